package pl.jaldano.ecdbc.export;

import java.sql.Date;

/** Builder that can assemble SQL queries.
 *
 */
public class SqlBuilder {
    /* Table name to build the query for. */
    protected String table;

    /* Fields to fetch in select. */
    protected String selectFields;
    /* Fields to set in insert. */
    protected String setFields;
    /* Field values to insert. */
    protected String setValues;
    /* Where-clause. */
    protected String whereClause;
    /* Set-clause for update. */
    protected String updateClause;

    /** Creates a new builder for the given table.
     *
     * @param table_ table name
     */
    public SqlBuilder(String table_) {
        table = table_;
    }

    /** Checks if nothing has been added yet to set fields.
     *
     * @return true if no set fields were added
     */
    public boolean isSetEmpty() {
        // setFields and setValues are only ever created together, so one check covers both.
        return setFields == null;
    }

    /** Returns built INSERT SQL query.
     *
     * @return the query
     */
    public String getInsert() {
        // If no field was set, this yields "(null)"; callers check isSetEmpty first.
        return "insert into " + table + " (" + setFields + ") values (" +
            setValues + ")";
    }

    /** Returns built UPDATE SQL query.
     *
     * @return the query
     */
    public String getUpdate() {
        // Both clauses carry their own leading space; with no where clause the text "null" is
        // appended, so a where must have been added.
        return "update " + table + updateClause + whereClause;
    }

    /** Returns built SELECT SQL query.
     *
     * @return the query
     */
    public String getSelect() {
        return "select " + selectFields + " from " + table + whereClause;
    }

    /** Returns built DELETE SQL query.
     *
     * @return the query
     */
    public String getDelete() {
        return "delete from " + table + whereClause;
    }

    /** Adds a field to be included in SET.
     *
     * @param field
     * @param value
     */
    protected void addSetNoCheck(String field, String value) {

        // Every set feeds both the INSERT lists and the UPDATE clause, so one builder can emit
        // either query.
        if (setFields == null) {
            setFields = ""; setValues = "";
        } else {
            setFields += ",";
            setValues += ",";
        }
        setFields += field;
        setValues += value;

        if (updateClause == null)
            updateClause = " set ";
        else
            updateClause += ", ";
        updateClause += field + "=" + value;
    }

    /** Adds a field and value for WHERE clause.
     *
     * @param field
     * @param value
     */
    protected void addWhereNoCheck(String field, String value) {
        if (whereClause == null)
            whereClause = " where ";
        else
            whereClause += " and ";
        whereClause += field + "=" + value;
    }

    /** Adds a field to be included in SELECT.
     *
     * @param field
     */
    public void addSelect(String field) {
        if (selectFields == null)
            selectFields = "";
        else
            selectFields += ", ";

        selectFields += field;
    }

    /** Escape string using SQL conventions.
     *
     * @param s
     *
     * @return the escaped SQL string.
     */
    String escapeString(String s) {
        // Doubling quotes, for example O'Brien becomes O''Brien, keeps the value inside its
        // literal.
        s = s.replace("'", "''");
        return s;
    }

    /** Adds an integer value to be included in SET.
     *
     * @param field
     * @param value
     */
    public void addSet(String field, int value) {
        addSetNoCheck(field, String.valueOf(value));
    }

    /** Adds a float value to be included in SET.
     *
     * @param field
     * @param value
     */
    public void addSet(String field, float value) {
        addSetNoCheck(field, String.valueOf(value));
    }

    /** Adds a string value to be included in SET.
     *
     * @param field
     * @param value
     */
    public void addSet(String field, String value) {
        addSetNoCheck(field, "'" + escapeString(value) + "'");
    }

    /** Adds a date value to be included in SET.
     *
     * @param field
     * @param value
     */
    public void addSet(String field, Date value) {
        // java.sql.Date prints as yyyy-mm-dd, which is inserted as a quoted literal.
        addSetNoCheck(field, "'" + value.toString() + "'");
    }

    /** Adds a field and an integer value for WHERE clause.
     *
     * @param field
     * @param value
     */
    public void addWhere(String field, int value) {
        addWhereNoCheck(field, String.valueOf(value));
    }

    /** Adds a field and a string value for WHERE clause.
     *
     * @param field
     * @param value
     */
    public void addWhere(String field, String value) {
        addWhereNoCheck(field, "'" + escapeString(value) + "'");
    }
}
