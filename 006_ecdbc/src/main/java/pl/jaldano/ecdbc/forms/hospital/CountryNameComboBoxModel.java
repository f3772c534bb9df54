/*
 * Feeds the parent combo box model a fixed query that selects every country name from dict_country
 * in alphabetical order.
 */
package pl.jaldano.ecdbc.forms.hospital;

import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;

public class CountryNameComboBoxModel extends DBComboBoxModel {
    static String query = "select country_name from dict_country order by country_name";

    public CountryNameComboBoxModel() throws SQLException {
        super(query);
    }
}
