package pl.jaldano.ecdbc;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import pl.jaldano.ecdbc.database.HospitalCodeCheck;
import pl.jaldano.ecdbc.forms.MainWindowForm;

/**
 * Starts the program: the settings file, the splash while the database opens (a new one gets its
 * schema), the hospital code check, then the main window.
 */
public class Ecdbc {
    private Ecdbc() {
    }

    /**
     * Points EcdbcProperties at ~/.EactsCongenitalDatabase/ecdbc.properties, creating it if absent.
     */
    public static void setPropertiesFile() throws IOException {
        String propertiesDirectoryName = ".EactsCongenitalDatabase";
        String propertiesFileName = "ecdbc.properties";

        File propertiesDirectory = new File(System.getProperty("user.home")+"/"+propertiesDirectoryName);
        if(!propertiesDirectory.exists()) {
            propertiesDirectory.mkdir();
        }

        File propertiesFile = new File(System.getProperty("user.home")+"/"+propertiesDirectoryName+"/"+propertiesFileName);
        if(!propertiesFile.exists()) {
            propertiesFile.createNewFile();
        }

        EcdbcProperties.setPropertiesFile(propertiesFile);
    }

    public static void main(String args[]) throws Exception {
        setPropertiesFile();

        final Splash splash = new Splash();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                splash.setIndeterminate(true);
                splash.setVisible(true);
            }
        });
        EcdbcMsg.setDefaultParent(splash);

        // opens the database; a new one gets the schema and the dictionaries
        EcdbcDataSource.getInstance().getConnection().close();

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new HospitalCodeCheck().execute();
                MainWindowForm mainWindowForm = new MainWindowForm();
                EcdbcMsg.setDefaultParent(mainWindowForm);
                splash.dispose();
                mainWindowForm.setVisible(true);
                mainWindowForm.getPatientsForm().refresh();
            }
        });
    }
}
