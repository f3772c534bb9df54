/*
 * Uploads the file named by the first command-line argument through NetExporter; main prints the
 * stack trace of any failure, including a missing argument.
 */
package pl.jaldano.ecdbc.export;

import java.io.File;

/**
 * Exports local file specified in command-line to the server using NetExporter.
 */
public class StandaloneExporter {
  public static void main(String[] args) {
    try {
      new StandaloneExporter(args);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The whole upload happens inside the constructor.
   */
  public StandaloneExporter(String[] args) throws NetExporter.ExportException {
    if (args.length < 1)
       throw new IllegalArgumentException("Missing filename");
    File file = new File(args[0]);
    NetExporter netExporter = new NetExporter();
    netExporter.export(file);
  }
}
