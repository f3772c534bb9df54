package pl.jaldano.ecdbc.export;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Node;

class SqlFromXmlBuilder extends SqlBuilder {
    /* Node to read tag values from. */
    Node node;

    /** Creates XML to SQL builder.
     *
     * @param table_ table name
     * @param node_ non-null node
     */
    public SqlFromXmlBuilder(String table_, Node node_) {
        super(table_);
        node = node_;

    }

    /** Finds XML tags containing the data and adds set-fields to the query.
     *
     * @param desc non-null descriptor
     */
    void addSets(Vector<NodeTableDescriptor> desc) {
        for (Iterator<NodeTableDescriptor> iter = desc.iterator();
             iter.hasNext(); )
        {
            NodeTableDescriptor ntd = iter.next();

            // DATE values are passed through as text, so the tag must already hold an
            // SQL-acceptable date string.
            switch (ntd.type) {
            case STRING:
                addSetTextTag(ntd.field, ntd.tag);
                break;
            case INT:
                addSetIntTag(ntd.field, ntd.tag);
                break;
            case FLOAT:
                addSetFloatTag(ntd.field, ntd.tag);
                break;
            case BOOLEAN:
                addSetYesNoTag(ntd.field, ntd.tag);
                break;
            case DATE:
                addSetTextTag(ntd.field, ntd.tag);
                break;
            default:
                throw new IllegalArgumentException("unknown type: " + ntd.type);
            }
        }
    }

    /** Finds XML tags containing the data and adds set-fields to the query.
     * If a field is not present or does not differ, it is not added to the
     * set-fields.
     *
     * @param rs result set of a SELECT query
     * @param desc non-null descriptor
     *
     * @throws SQLException
     */
    void addSets(ResultSet rs, Vector<NodeTableDescriptor> desc)
        throws SQLException
    {
        for (Iterator<NodeTableDescriptor> iter = desc.iterator();
             iter.hasNext(); )
        {
            NodeTableDescriptor ntd = iter.next();

            // FLOAT and DATE are not supported for updates and throw here.
            switch (ntd.type) {
            case STRING:
                addSetTextTag(ntd.field, ntd.tag, rs);
                break;
            case INT:
                addSetIntTag(ntd.field, ntd.tag, rs);
                break;
            case BOOLEAN:
                addSetYesNoTag(ntd.field, ntd.tag, rs);
                break;
            default:
                throw new IllegalArgumentException("unknown type: " + ntd.type);
            }
        }
    }


    /** Finds XML tag value.
     *
     * @param tag non-null XML tag name
     */
    String tagValue(String tag) {
        String value = node.valueOf(tag);
        // Empty tag text is treated the same as a missing tag, so neither can clear a column.
        if ((value != null) && (value.length() > 0))
            return value;
        else
            return null;
    }

    // VALUE FIELD
    //
    /** Adds a string value to be included in SET. If value
     * is null it will not be added to the set fields.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     */
    public void addSetTextTag(String field, String tag) {
        String value = tagValue(tag);
        if (value != null)
            addSet(field, value);
    }

    /** Adds an integer value to be included in SET, unless it equals
     * to the one present in the database.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     *
     * @return true if value was added.
     */
    public boolean addSetIntTag(String field, String tag, ResultSet rs)
        throws SQLException
    {
        String newValue = valueForUpdate(field, tag, rs);
        if (newValue == null)
            return false;
        else {
            // An update sends the parsed integer, but the comparison in valueForUpdate is on text,
            // so "07" differs from a stored "7".
            addSet(field, Integer.parseInt(newValue));
            return true;
        }
    }

    /** Adds a string value to be included in SET, unless it equals
     * to the one present in the database.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     *
     * @return true if value was added.
     */
    public boolean addSetTextTag(String field, String tag, ResultSet rs)
        throws SQLException
    {
        String newValue = valueForUpdate(field, tag, rs);
        if (newValue == null)
            return false;
        else {
            addSet(field, newValue);
            return true;
        }
    }

    /** Adds an integer value to be included in SET. If value
     * is null it will not be added to the set fields.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     */
    public void addSetIntTag(String field, String tag) {
        String value = tagValue(tag);
        if (value != null)
            addSet(field, Integer.parseInt(value));
    }

    /** Adds a float value to be included in SET. If value
     * is null it will not be added to the set fields.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     */
    public void addSetFloatTag(String field, String tag) {
        String value = tagValue(tag);
        if (value != null)
            addSet(field, Float.parseFloat(value));
    }

    // YES-NO FIELD
    //
    /** Adds an yes-no value to be included in SET.
     *
     * @param field
     * @param tag xml tag name whose content is contained in the field
     */
    public void addSetYesNoTag(String field, String tag) {
        String value = tagValue(tag);
        // Tag values other than "yes" or "no", including a missing tag, add nothing.
        if ("yes".equals(value))
            addSetNoCheck(field, "'t'");
        else if ("no".equals(value))
            addSetNoCheck(field, "'f'");
    }

    /** Adds a yes-no value to be included in SET, unless it equals
     * to the one present in the database.
     *
     * @param field
     * @param tag non-null tag name
     * @param rs database record
     *
     * @return true if the field was added.
     */
    public boolean addSetYesNoTag(String field, String tag, ResultSet rs)
        throws SQLException
    {
        String newValue = tagValue(tag);
        String dbValue = rs.getString(field);
        // Booleans are stored as 't' or 'f'; a database null counts as different and gets
        // overwritten.
        if (("yes".equals(newValue)) && (!"t".equals(dbValue))) {
            addSetNoCheck(field, "'t'");
            return true;
        }
        if (("no".equals(newValue)) && (!"f".equals(dbValue))) {
            addSetNoCheck(field, "'f'");
            return true;
        }
        return false;
    }

    String valueForUpdate(String field, String tag, ResultSet rs)
        throws SQLException
    {
        String newValue = tagValue(tag);
        if (newValue == null)
            return null;
        String dbValue = rs.getString(field);
        // A database null never equals the tag value, so that field is always updated.
        if (newValue.equals(dbValue)) {
            return null;
        } else
            return newValue;
    }
}
