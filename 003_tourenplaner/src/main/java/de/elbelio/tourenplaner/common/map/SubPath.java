/*
 * Declares an empty class with no fields or methods.
 */
package de.elbelio.tourenplaner.common.map;

public class SubPath {
}
