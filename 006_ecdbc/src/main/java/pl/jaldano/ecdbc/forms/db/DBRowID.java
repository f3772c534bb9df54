/*
 * Marker interface with no members; DBRowIDCreator returns it to identify table rows.
 */
package pl.jaldano.ecdbc.forms.db;

public interface DBRowID {
}
