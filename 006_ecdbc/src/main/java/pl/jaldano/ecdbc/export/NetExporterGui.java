/*
 * Runs a network upload of the database in the background while blocking the main window. export
 * disables the frame, shows a ProgressDialog, starts an ExportThread and then a Swing Timer. The
 * thread writes a gzipped anonymous XML export to a temp file and uploads it with NetExporter. The
 * timer's listener polls the thread every 200 ms on the event thread and, once it finishes, closes
 * the dialog, re-enables the frame and reports the result.
 */
package pl.jaldano.ecdbc.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import pl.jaldano.ecdbc.EcdbcMsg;

/** Handles common GUI stuff for net-exporter.
 *
 */
public class NetExporterGui {
    private JFrame frame_;
    private ProgressDialog progressDialog_;
    /**
     * Shared between export and TimerListener; the listener reads its status, so export must
     * assign it before starting the timer.
     */
    private ExportThread task_;
    private Timer timer_;

    /** Export thread representation. */
    private class ExportThread extends WorkerThread {
        @Override
        protected boolean doRun() throws Exception {
            /* Get exported data */
            XmlExporter exporter = new XmlExporter();
            // deleteOnExit removes the temporary file only when the JVM exits, not after the
            // upload.
            File tmpFile = File.createTempFile("ecdbc", ".export");
            tmpFile.deleteOnExit();
            FileOutputStream fout = new FileOutputStream(tmpFile);
            try {
                OutputStream out = new GZIPOutputStream(fout);
                try {
                    exporter.exportAnonymous(out);
                } finally {
                    // The GZIP stream is closed first so its trailer reaches the file before the
                    // underlying stream closes.
                    out.close();
                }
            } finally {
                fout.close();
            }

            /* Send exported data */
            NetExporter netExporter = new NetExporter();
            // NetExporter.export either returns true or throws, so the thread ends DONE or FAILED,
            // not CANCELED.
            return netExporter.export(tmpFile);
        }
    }

    private ResourceBundle resources_;

    /** Creates a new NetExporterGui and binds it with the main Frame.
     */
    public NetExporterGui(JFrame frame) {
        frame_ = frame;
        resources_ = ResourceBundle.getBundle(
            "pl/jaldano/ecdbc/lang/ecdbc_lang");
    }

    /** Exports database per network.
     */
    public void export() {
        /* Disable the frame and display progress dialog */
        frame_.setEnabled(false);
        progressDialog_ = new ProgressDialog(frame_,
           resources_.getString("NetExporterGui.exporting"));
        progressDialog_.setVisible(true);

        /* Start worker thread */
        task_ = new ExportThread();
        task_.start();

        /* Start timer */
        timer_ = new Timer(200, new TimerListener());
        // Started after the thread, so the first tick already finds task_ set; ticks run on the
        // event thread, which keeps the dialog and frame updates there.
        timer_.start();
    }

    /** Handles timer events.
     */
    class TimerListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            /* If task is finished, close the progress dialog */
            if (task_.isFinished()) {
                timer_.stop();
                progressDialog_.dispose();
                frame_.setEnabled(true);
                // CANCELED and any other status fall to default and show no message.
                switch (task_.getStatus()) {
                case DONE:
                    JOptionPane.showMessageDialog(frame_,
                        resources_.getString("NetExporterGui.export_succeeded"),
                        "", JOptionPane.INFORMATION_MESSAGE);
                    break;
                case FAILED:
                    EcdbcMsg.nonCriticalError(frame_, "NEX",
                        resources_.getString("NetExporterGui.export_failed"));
                    break;
                default:
                    break;
                }
            }
        }
    }
}
