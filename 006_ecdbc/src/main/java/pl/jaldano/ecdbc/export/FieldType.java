/*
 * Lists five kinds of field value: string, integer, boolean, date and float.
 */
package pl.jaldano.ecdbc.export;

enum FieldType {
    STRING,
    INT,
    BOOLEAN,
    DATE,
    FLOAT
}
