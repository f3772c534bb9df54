/*
 * Keeps one hospital row in memory and moves it to and from the hospital table over a connection
 * and a scrollable statement opened by init. restore loads the row only when the table holds
 * exactly one, and records its code as the old code. store replaces the table's contents with the
 * in-memory row inside one transaction. When the code changed, or an update was forced, store also
 * writes the new code into every row of ten dependent tables. dispose closes the result set,
 * statement and connection.
 */
package pl.jaldano.ecdbc.forms.hospital;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;
import pl.jaldano.ecdbc.forms.db.DBString;

public class HospitalModel implements DBEntityModel {
    private DBString hospitalCode, name, address1,
        address2, zipCode, city, countryName, phone, fax;
    /**
     * Code as last restored or successfully stored; store compares it with the current code to
     * decide whether the dependent tables need rewriting.
     */
    private String oldHospitalCode;
    /**
     * When set, store rewrites the code in the dependent tables even if it is unchanged; within
     * this class only setForceCodeUpdate changes it.
     */
    private boolean forceCodeUpdate;
    private Connection conn;
    private Statement stat;
    private ResultSet rs;

    public HospitalModel() throws SQLException {
        init();
        restoreOrDispose();
    }

    private void init() throws SQLException {
        conn = EcdbcDataSource.getInstance().getConnection();
        // Scroll-insensitive so that restore can call last() and getRow() to count rows; a
        // forward-only result set would reject last().
        stat = conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        hospitalCode = new DBString();
        name = new DBString();
        address1 = new DBString();
        address2 = new DBString();
        zipCode = new DBString();
        city = new DBString();
        countryName = new DBString();
        phone = new DBString();
        fax = new DBString();

    }

    /**
     * Yields an insert into hospital naming the nine columns from hospital_code to fax with nine
     * placeholders. The column order must match the parameter indexes in bindInsert. The first
     * field is taken before the loop, so the list must not be empty.
     */
    private String getSQL() {
        ArrayList <DBField> fields = new ArrayList <DBField> ();
        fields.add(new DBField("hospital_code", "?"));
        fields.add(new DBField("name", "?"));
        fields.add(new DBField("address_1", "?"));
        fields.add(new DBField("address_2", "?"));
        fields.add(new DBField("zip_code", "?"));
        fields.add(new DBField("city", "?"));
        fields.add(new DBField("country_name", "?"));
        fields.add(new DBField("phone", "?"));
        fields.add(new DBField("fax", "?"));

        ListIterator <DBField> it = fields.listIterator();
        DBField currentField = it.next();
        String names = currentField.getName();
        String values = currentField.getValue();

        while(it.hasNext()) {
            currentField = it.next();
            names += ", " + currentField.getName();
            values += ", " + currentField.getValue();
        }
        return "insert into hospital (" + names + ") values (" + values + ")";
    }

    private void bindInsert(PreparedStatement ps) throws SQLException {
        // Indexes 1 to 9 follow the column order built in getSQL.
        ps.setString(1, hospitalCode.getString());
        ps.setString(2, name.getString());
        ps.setString(3, address1.getString());
        ps.setString(4, address2.getString());
        ps.setString(5, zipCode.getString());
        ps.setString(6, city.getString());
        ps.setString(7, countryName.getString());
        ps.setString(8, phone.getString());
        ps.setString(9, fax.getString());
    }

    /**
     * Removes every hospital row under whatever autocommit state the connection currently has,
     * with no transaction of its own.
     */
    public void delete() throws SQLException {
        String sql = "delete from hospital";
        stat.executeUpdate(sql);
    }

    public void restore() throws SQLException {
        String sql = "select hospital_code, name, address_1, address_2, " +
                "zip_code, city, country_name, phone, fax from hospital";
        rs = stat.executeQuery(sql);
        // last() followed by getRow() gives the row count: with one row the values are loaded,
        // while an empty table or two or more rows leave the fields unchanged.
        if(rs.last() && rs.getRow()==1) {
            setHospitalCode(rs.getString("hospital_code"));
            setName(rs.getString("name"));
            setAddress1(rs.getString("address_1"));
            setAddress2(rs.getString("address_2"));
            setZipCode(rs.getString("zip_code"));
            setCity(rs.getString("city"));
            setCountryName(rs.getString("country_name"));
            setPhone(rs.getString("phone"));
            setFax(rs.getString("fax"));
        }
        rs.close();

        // Runs even when nothing was loaded, in which case the old code is whatever the field
        // already held.
        oldHospitalCode = hospitalCode.getString();
    }

    public void store() throws SQLException {
        String sqlDelete = "delete from hospital";
        // The delete, the insert and any code updates share one transaction, so a failure at any
        // step rolls back instead of leaving the table empty.
        conn.setAutoCommit(false);
        boolean committed = false;
        try {
            stat.executeUpdate(sqlDelete);
            PreparedStatement insert = conn.prepareStatement(getSQL());
            try {
                bindInsert(insert);
                insert.executeUpdate();
            } finally {
                insert.close();
            }

            // Rewrites when the code differs from the last restored or stored one (old ABC, new
            // XYZ), or when clearHospitalCode forced it.
            if(!oldHospitalCode.equals(hospitalCode.getString()) ||
                    forceCodeUpdate) {
                ArrayList <String> tables = new ArrayList<String>();
                tables.add("admission");
                tables.add("admission_factor");
                tables.add("declared_ops");
                tables.add("operation");
                tables.add("operation_cause_result");
                tables.add("operation_factor");
                tables.add("participates");
                tables.add("patient");
                tables.add("patient_factor");
                tables.add("staff");

                // On PostgreSQL this postpones checks on deferrable constraints until commit
                // rather than after each update in the loop.
                if(EcdbcDataSource.getInstance().getEngine().equals("postgresql")) {
                    stat.executeUpdate("set constraints all deferred");
                }

                for (String table: tables) {
                    // The update has no where clause, so every row of each table receives the new
                    // code.
                    PreparedStatement update = conn.prepareStatement(
                            "update " + table + " set hospital_code = ?");
                    try {
                        update.setString(1, hospitalCode.getString());
                        update.executeUpdate();
                    } finally {
                        update.close();
                    }
                }
            }
            conn.commit();
            committed = true;
        } finally {
            try {
                // Rolls back whenever commit was not reached; the inner finally restores
                // autocommit even if the rollback itself throws.
                if (!committed)
                    conn.rollback();
            } finally {
                conn.setAutoCommit(true);
            }
        }
        // Reached only after a successful commit, so a failed store keeps the previous old code
        // for the next comparison.
        oldHospitalCode = hospitalCode.getString();
    }

    public String getHospitalCode() {
        return hospitalCode.getString();
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode.setString(hospitalCode);
    }

    public String getName() {
        return name.getString();
    }

    public void setName(String name) {
        this.name.setString(name);
    }

    public String getAddress1() {
        return address1.getString();
    }

    public void setAddress1(String address1) {
        this.address1.setString(address1);
    }

    public String getAddress2() {
        return address2.getString();
    }

    public void setAddress2(String address2) {
        this.address2.setString(address2);
    }

    public String getZipCode() {
        return zipCode.getString();
    }

    public void setZipCode(String zipCode) {
        this.zipCode.setString(zipCode);
    }

    public String getCity() {
        return city.getString();
    }

    public void setCity(String city) {
        this.city.setString(city);
    }

    public String getCountryName() {
        return countryName.getString();
    }

    public void setCountryName(String countryName) {
        this.countryName.setString(countryName);
    }

    public String getPhone() {
        return phone.getString();
    }

    public void setPhone(String phone) {
        this.phone.setString(phone);
    }

    public String getFax() {
        return fax.getString();
    }

    public void setFax(String fax) {
        this.fax.setString(fax);
    }

    public boolean isForceCodeUpdate() {
        return forceCodeUpdate;
    }

    public void setForceCodeUpdate(boolean forceCodeUpdate) {
        this.forceCodeUpdate = forceCodeUpdate;
    }

    public void dispose() throws SQLException {
        // Each resource is null-checked so that dispose can run after a partial init; they close
        // in the reverse order of opening.
        if (rs != null)
            rs.close();
        if (stat != null)
            stat.close();
        if (conn != null)
            conn.close();
    }
}
