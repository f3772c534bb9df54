/*
 * Exports the anonymous XML data as a gzip-compressed file of the "EACTS data" type. The suggested
 * name is built from the hospital code, the current date and a running export number.
 */
package pl.jaldano.ecdbc.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.SQLException;

import javax.swing.JFrame;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcProperties;

public class AnonymousExporterGUI extends Exporter {
    public AnonymousExporterGUI(JFrame frame) {
        super(frame);
        addFileFilter("EACTS data", ".xml.gz");
    }
    
    @Override protected String getDefaultFileName() {
        String hospital_code = EcdbcDataSource.getInstance().getHospitalCode();
        String exportNo = EcdbcProperties.getProperty("export_no");
        // The counter is raised and saved whenever a name is suggested, even if the user then
        // cancels; with the default "1", the first name ends in "_2".
        exportNo = String.valueOf(Integer.valueOf(exportNo) + 1);
        EcdbcProperties.setProperty("export_no", exportNo);
        return hospital_code + "_" + new Date(System.currentTimeMillis()).toString() + "_" + exportNo;
    }
    
    @Override protected OutputStream openOutputStream(File file, String description) throws IOException {
        return openGZIPOutputStream(file);
    }

    @Override public void export(OutputStream out, String description) throws SQLException, IOException {
        XmlExporter xmlExporter = new XmlExporter();
        xmlExporter.exportAnonymous(out);
    }
}
