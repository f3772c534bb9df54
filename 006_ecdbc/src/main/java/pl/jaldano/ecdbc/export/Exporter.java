/*
 * Drives an export from the user interface. export shows a glass pane, asks for a target file
 * through a save dialog, runs doExport off the event thread with foxtrot's Worker.post, and
 * reports success or failure in a message box. Subclasses supply the suggested name through
 * getDefaultFileName, the stream through openOutputStream and the data through
 * export(OutputStream, String); the base versions give "default_file", a plain file stream and no
 * output. Filters registered with addFileFilter set what the dialog lists and which extension is
 * added to the chosen name. The export_dir setting keeps the last folder used.
 */
package pl.jaldano.ecdbc.export;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import pl.jaldano.ecdbc.EcdbcProperties;

public class Exporter {
  JFrame frame_;

  public Exporter(JFrame frame) {
    frame_ = frame;
    filters = new Vector<String[]>();
  }

  protected FileFilter createFileFilter(String description_, String extension_) {
    return new FileFilter() {
      String extension = extension_;
      String description = description_;
        
      // Directories are always accepted so the user can browse. Files match on a case-insensitive
      // suffix, so "a.XML.GZ" passes ".xml.gz".
      public boolean accept(File f) {
        if (f == null)
          return false;
        if (f.isDirectory())
          return true;
        String fname = f.toString();
        int index = fname.length() - extension.length();
        if (index < 0)
          return false;
        return fname.substring(index).compareToIgnoreCase(extension) == 0;
      }
    
      public String getDescription() {
        return description;
      }
    };
  }

  Vector<String[]> filters;
    
  void addFileFilter(String description, String extension) {
    // Inserting at index 0 puts the filter added last at the front of the list.
    filters.add(0, new String[] {description, extension});
  }

  void addFilters(JFileChooser fileChooser) {
    Iterator iter = filters.iterator();
    while (iter.hasNext()) {
      String[] ary = (String[]) iter.next();
      fileChooser.addChoosableFileFilter(createFileFilter(ary[0], ary[1]));
    }
  }
    
  /**
   * Returns the extension of the first filter with this description, or null when none matches.
   */
  String getFilterExtension(String description) {
    Iterator iter = filters.iterator();
    while (iter.hasNext()) {
      String[] ary = (String[]) iter.next();
      if (ary[0].equals(description)) {
        return ary[1];
      }
    }
    return null;
  }

  /**
   * Appends ext unless the path already ends with it, ignoring case: "report" becomes
   * "report.xml.gz", while "Report.XML.GZ" is kept as it is.
   */
  File normalizeFile(File file, String ext) {
    String path = file.getAbsolutePath();
    int index = path.length() - ext.length();
    if (	(index >= 0) &&
		(path.substring(index).compareToIgnoreCase(ext) == 0))
      return file;
    return new File(path + ext);
  }

  /**
     This function should be overriden by derived exporters.
     Default result is "default_file".
  */
  protected String getDefaultFileName() {
    return "default_file";
  }

  protected Object[] getExportFile() {
    final JFileChooser fileChooser = new JFileChooser();
    addFilters(fileChooser);
    // With the all-files filter turned off, the chosen filter is one built from filters, so
    // getFilterExtension can find its extension.
    fileChooser.setAcceptAllFileFilterUsed(false);

    String exportDir = EcdbcProperties.getProperty("export_dir", ".");
    fileChooser.setCurrentDirectory(new File(exportDir));

    fileChooser.setSelectedFile(new File(getDefaultFileName()));

    // keep the typed file name when the user switches the file filter
    class CustomPropertyChangeListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if (propertyName == JFileChooser.FILE_FILTER_CHANGED_PROPERTY) {
          final String selectedFile = ((BasicFileChooserUI)fileChooser.getUI()).getFileName();
          // The name is put back later on the event thread, so it lands after the chooser finishes
          // its own update for the filter change.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              ((BasicFileChooserUI)fileChooser.getUI()).setFileName(selectedFile);
            }
          });
        }
      }
    }
    fileChooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new CustomPropertyChangeListener());

    String filterDescription;
    File file;
    // Loops so that Cancel in the overwrite prompt reopens the save dialog. Yes, or a name that
    // does not exist yet, leaves the loop, while No or closing the prompt returns null.
    while (true) {
      if (fileChooser.showSaveDialog(frame_) != JFileChooser.APPROVE_OPTION)
        return null;
            
      filterDescription = fileChooser.getFileFilter().getDescription();
      String ext = getFilterExtension(filterDescription);
            
      file = normalizeFile(fileChooser.getSelectedFile(), ext);
      if (!file.exists()) {
        break;
      }

      switch (JOptionPane.showConfirmDialog(frame_, "File \"" + file.getAbsolutePath() + "\" already exists. Overwrite?")) {
      case JOptionPane.YES_OPTION:
        EcdbcProperties.setProperty("export_dir", exportDir);
        break;
          
      case JOptionPane.CLOSED_OPTION:
      case JOptionPane.NO_OPTION:
        return null;

      case JOptionPane.CANCEL_OPTION:
        continue;
      }
      break;
    }
        
    // Saves the folder the user ended in as the next starting directory.
    exportDir = fileChooser.getCurrentDirectory().toString();
    EcdbcProperties.setProperty("export_dir", exportDir);
    return new Object[] {file, filterDescription};
  }

  /**
   * Same row loop as the processor in DataExporter, except that process_row may throw only
   * SQLException.
   */
  protected class QueryProcessor {
    public void process(ResultSet rs) throws SQLException {
      while (rs.next())
        process_row(rs);
    }

    public void process_row(ResultSet rs) throws SQLException {
    }
  }

  public void export() {
    GlassPane glassPane = new GlassPane(frame_);

    try {
      glassPane.start();

      Object[] ary = getExportFile();
      if (ary == null)
        return;
            
      final File file = (File) ary[0];
      final String description = (String) ary[1];
            
      // Worker.post returns only when the task ends, so the wait cursor covers the whole export
      // and is reset in finally, even on failure.
      frame_.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
      try {
        Worker.post(new Task() {
          public Object run() throws Exception {
            doExport(file, description);
            return true;
          }
        });
      } finally {
        frame_.setCursor(Cursor.getDefaultCursor());
      }
            
      JOptionPane.showMessageDialog(frame_, "Export completed successfully.", "Export finished", JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame_, "Export failed: " + e.getMessage(), "Export failure", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    } finally {
      glassPane.stop();
    }
  }

  /**
   * A failed export deletes the partial file; the stream is closed on that path before the
   * delete.
   */
  protected void doExport(File file, String description) throws IOException, SQLException {
    // On success the stream is closed inside the try, and the finally block quietly closes it once
    // more.
    OutputStream out = openOutputStream(file, description);
    try {
      export(out, description);
      out.close();
    } catch (IOException e) {
      closeQuietly(out);
      file.delete();
      throw e;
    } catch (SQLException e2) {
      closeQuietly(out);
      file.delete();
      throw e2;
    } finally {
      closeQuietly(out);
    }
  }

  private static void closeQuietly(OutputStream out) {
    try {
      out.close();
    } catch (IOException ignored) {
    }
  }

  protected OutputStream openOutputStream(File file, String description) throws IOException {
    return new FileOutputStream(file);
  }

  /**
   * The gzip header is written at once and the trailer only on close, so the stream must be closed
   * for the file to be readable.
   */
  protected OutputStream openGZIPOutputStream(File file) throws IOException {
    FileOutputStream fout = new FileOutputStream(file);
    GZIPOutputStream gzout = new GZIPOutputStream(fout);
    return gzout;
  }

  public void export(OutputStream out, String description) throws SQLException, IOException {
  }
}
