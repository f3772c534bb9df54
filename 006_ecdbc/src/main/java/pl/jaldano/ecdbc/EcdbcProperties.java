/*
 * Keeps the program settings in one static Properties set backed by the file given to
 * setPropertiesFile, which must be called before any read or write. Each getProperty call reloads
 * that file into the set, so changes made outside the program are seen. A key missing from the
 * file falls back first to the built-in defaults map and then to the caller's default. setProperty
 * changes the set in memory and then rewrites the whole file. Load and save failures are passed to
 * EcdbcMsg.criticalError with a fixed code instead of being thrown.
 */
package pl.jaldano.ecdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

public class EcdbcProperties {
    static File propertiesFile = null;
    static Properties properties = null;
    /**
     * Fallbacks for keys the file lacks; for example getProperty("mainwidth") gives "793" until
     * the file holds its own value.
     */
    static HashMap<String, String> defaults = new HashMap<String, String>();
    static {
        defaults.put("date_format", "yyyy-MM-dd");
        defaults.put("mainwidth", "793");
        defaults.put("mainheight", "687");
        defaults.put("dbdriver", "org.apache.derby.jdbc.EmbeddedDriver");
        defaults.put("dbname", "EactsCongenitalDatabase");
        defaults.put("export_no", "1");
    }
    
    private EcdbcProperties() {
    }
    
    private static Properties getProperties() {
        if (properties == null)
            properties = new Properties();
        return properties;
    }
    
    public static void setPropertiesFile(File propertiesFile) {
        EcdbcProperties.propertiesFile = propertiesFile;
    }

    public static String getProperty(String propertyName) {
        loadProperties();
        String result = getProperties().getProperty(propertyName);
        if (result == null)
            result = defaults.get(propertyName);
        return result;
    }

    public static String getProperty(String propertyName, String defaultValue) {
        String value = getProperty(propertyName);
        if (value == null)
            value = defaultValue;
        return value;
    }

    public static void setProperty(String propertyName, String propertyValue) {
        getProperties().setProperty(propertyName, propertyValue);
        saveProperties();
    }

    private static void loadProperties() {
        try {
            DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(propertiesFile)));
            try {
                // Loading merges into the existing set: keys read from the file replace values in
                // memory, while keys the file lacks keep their current values.
                getProperties().load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            EcdbcMsg.criticalError(null, "EP_lP_71", e.getMessage());
        }
    }

    private static void saveProperties() {
        try {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(propertiesFile)));
            getProperties().store(os, "ecdbc settings");
            os.close();
        } catch (Exception e) {
            EcdbcMsg.criticalError(null, "EP_sP_83", e.getMessage());
        }
    }
}
