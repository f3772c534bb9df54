/*
 * Offers three export formats in a file chooser and runs the chosen one in two steps:
 * openOutputStream wraps the target file according to the selected filter description, then export
 * writes either XML or zipped CSV into that stream. Both steps key on the same description
 * strings, so they must be called with the same value.
 */
package pl.jaldano.ecdbc.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;

/** Exporter capable of creating either XML file or bunch of files.
 *
 */
public class FullExporterGUI extends Exporter {

    /** Plain file export constructor.
     *
     * @param frame
     */
    public FullExporterGUI(JFrame frame) {
        super(frame);
        addFileFilter("compressed XML", ".xml.gz");
        addFileFilter("XML", ".xml");
        addFileFilter("Zipped bunch of CSV files", ".zip");
    }


    /**
     * java.sql.Date.toString renders the current day as yyyy-mm-dd, so the name is export_
     * followed by that day; the extension comes from the selected filter.
     */
    @Override
    protected String getDefaultFileName() {
        /* File name e.g. "export_yyyy-mm-dd" */
        return "export_" + new Date(System.currentTimeMillis()).toString();
    }

    @Override
    protected OutputStream openOutputStream(File file, String description) throws IOException {
        // The description must match a filter name exactly; any other value yields null rather
        // than an exception.
        if (description.equals("compressed XML")) {
            return openGZIPOutputStream(file);
        } else if (description.equals("XML")) {
            return super.openOutputStream(file, description);
        } else if (description.equals("Zipped bunch of CSV files")) {
            return new ZipOutputStream(super.openOutputStream(file, null));
        } else
            return null;
    }

    @Override
    public void export(OutputStream out, String description) throws SQLException, IOException {
        // The cast holds only because openOutputStream returned a ZipOutputStream for this same
        // description.
        if (description.equals("Zipped bunch of CSV files")) {
            new CsvExporter().export((ZipOutputStream)out);
        } else
            new XmlExporter().export(out);
    }

}
