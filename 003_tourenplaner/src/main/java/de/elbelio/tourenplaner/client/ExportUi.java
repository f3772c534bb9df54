/*
 * Exports a tour as files and uploads it. Single days can be saved as TCX, GPX or PDF files; the
 * whole tour goes into a folder with gpx, tcx and pdf subfolders; Tipp files go into a numbered
 * directory; and the tour can be posted to a URL as a multipart upload. Each single-day export
 * runs checkPreconditions, an optional GPSExportDialog, getFileName to suggest a name and
 * selectFileName to confirm it, then a writer from CRSTool, GPXTool or Tour. The full export and
 * the upload run on a background thread while a ProgressDialog is shown, and they reach Swing
 * through invokeLater. Export directories, the GPS speed and the waypoint limit are shared through
 * UserSettings.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.ProgressDialog;
import de.elbelio.tourenplaner.client.gui.dialog.TippIdDialog;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.Progress;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.TippExport;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI-Klasse zum Exportieren von Tourdaten.
 */
public class ExportUi {
    private final static Logger LOG = LoggerFactory.getLogger(ExportUi.class);

    /**
     * Export eines Tages der Tour als TCX.
     */
    public static void tourExportTCX(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        // The day is fetched before the checks because checkPreconditions needs it to test for an
        // empty day.
        final Day day = currentTour.getDay(iDay);
        if (!checkPreconditions(currentTour, mappanel, day))
            return;

        // The base name for suggestions is the current file name without its extension, or null
        // when the tour has no file name; getFileName then yields an empty suggestion.
        String tourname = currentTour.getCurrentfilename() != null ? OtherUtils
                .removeFileExtension(currentTour.getCurrentfilename()) : null;

        // The estimate is rounded to a whole number before it is stored, e.g. 24.6 becomes 25. The
        // setting is read back after the dialog closes, so the writer gets whatever the setting
        // holds at that point.
        double speed = calculateSpeed(currentTour.getDay(iDay));
        UserSettings.getInstance().key_GPS_EXPORT_SPEED.set((long) (speed + 0.5));

        final GPSExportDialog exportdialog = showExportDialog(mainwnd, tourname, day);

        // Cancelling the dialog ends the export before any file chooser opens.
        if (exportdialog.isCancelled)
            return;

        String filename = getFileName(currentTour, iDay, tourname, ".tcx");
        filename = selectFileName(filename, ".tcx", "MENU_TOUR_EXPORT_TCX", mainwnd, mappanel);

        // selectFileName returns null when the user closes the chooser, which ends the export
        // without writing.
        if (filename == null)
            return;

        try {
            // The writer takes the day's name from its title, so the title is swapped for the
            // dialog text during the write and put back afterwards.
            String sOldDescription = day.getTitle();
            day.setTitle(exportdialog.txtBezeichnung.getText());

            speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();

            // getMaxPointCount gives -1 for no reduction or a point limit of at least 10; the
            // calendar chosen in the dialog is handed to the writer.
            CRSTool.writeDayCRS(currentTour, day, new File(filename), getMaxPointCount(), speed, exportdialog.cal);

            day.setTitle(sOldDescription);

        } catch (Exception ce) {
            ce.printStackTrace();
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    /**
     * Chooses what tourUpload sends: none uploads only the saved tour file, while tipp and pass
     * build files with TippExport and also send the rendered files together with their success
     * marker.
     */
    public enum FileSet {none, tipp, pass}

    /**
     * Shows an error and returns false when the tour or the given day has no items. The tour is
     * checked first, so an empty tour reports MSG_EMPTY_TOUR even if the day is empty too.
     */
    private static boolean checkPreconditions(Tour currentTour, MapPanel mappanel, Day day) {
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        } else if (day.getTourItems().isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        }
        return true;
    }

    /**
     * Counts map tiles that failed to load while a PDF is rendered, so that a single message can
     * report the total afterwards instead of one message per tile.
     */
    public static class NotificationDialogTileLoadEnforcer implements GMMapPanel.MapTileLoadEnforcer {
        /**
         * Incremented on each failure and never reset, so it accumulates across every export this
         * instance is used for.
         */
        int failed = 0;

        @Override
        public void onFailedToLoad() {
            ++failed;
            LOG.debug("failed to load {}", failed);
        }

        public void showNotificationIfSomeFailed(JFrame mainwnd) {
            LOG.debug("checking failed to load {} {}", failed, mainwnd);
            // Nothing is shown when all tiles loaded or when there is no window to attach the
            // message to.
            if (failed == 0 || mainwnd == null) {
                return;
            }
            JOptionPane.showMessageDialog(mainwnd, TPStrings.get("ERROR_MISSING_TILES_n", failed),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    /**
     * Export aller zur Tour verfuegbaren Dateien im eigenen Unterverzeichnis.
     */
    public static void tourExportAll(final Tour currentTour, final MapPanel mappanel, final JFrame mainwnd) {
        // Only the tour as a whole is checked here; empty days are still passed to the writers.
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        // One enforcer is shared by every day's PDF, so the failure count covers the whole export.
        final NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();

        // The starting directory is the last one used for GPS exports, and this setting is shared
        // with selectFileName.
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        File folder = null;

        String currentfilename = currentTour.getCurrentfilename();
        if (currentfilename != null) {
            // The pattern matches only a name that ends in a dot followed by one non-dot
            // character. When it matches, the folder is named after the whole trimmed file name
            // inside the tour's own directory.
            Matcher matcher = Pattern.compile("(.*[^.])[.]([^.])").matcher(currentfilename);
            if (matcher.matches()) {
                folder = new File(currentTour.getCurrentfilepath(), currentfilename.trim());
            }
        }

        // Otherwise the folder goes under the start directory. It is named by the first non-empty
        // of the tour title, the file name without a trailing .qdtp, or export.
        if (folder == null) {
            folder = new File(startdir, Nullsafe.firstNonempty(currentTour.getTitle(),
                    Nullsafe.defaultIfEmpty(currentfilename, "").trim().replaceAll("\\.qdtp$", ""), "export").trim());
        }

        // The dialog is prefilled with the folder name; its text can rename the folder, and its
        // calendar dates the exported days.
        final GPSExportDialog exportdialog = new GPSExportDialog(mainwnd, folder.getName(), true);

        exportdialog.setTitle(TPStrings.get("MENU_TOUR_EXPORT_ALL"));
        exportdialog.setResizable(false);
        exportdialog.setModal(true);
        exportdialog.pack();

        exportdialog.setVisible(true);
        if (exportdialog.isCancelled) {
            return;
        }

        String nameFromDialog = Nullsafe.string(exportdialog.txtBezeichnung.getText()).trim();
        // A different non-blank name from the dialog replaces only the last path element and keeps
        // the parent directory.
        if (Nullsafe.hasText(nameFromDialog) && !folder.getName().equals(nameFromDialog.trim())) {
            folder = new File(folder.getParentFile(), nameFromDialog.trim());
        }

        // Repeats the directory chooser until the user picks a path that is new or agrees to reuse
        // an existing one. Closing the chooser ends the export without writing anything.
        while (true) {
            // A fresh final copy on each pass lets the anonymous filter below compare against the
            // current suggestion.
            final File filestart = folder;

            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setSelectedFile(filestart);

            // With the basic look-and-feel UI, the name field is filled in explicitly, so the
            // suggested folder name shows even though the folder may not exist yet.
            if (fc.getUI() instanceof BasicFileChooserUI) {
                ((BasicFileChooserUI) fc.getUI()).setFileName(filestart.getName());
            }

            fc.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Keeps the suggested folder visible even before it exists, alongside every
                    // directory.
                    return f.equals(filestart) || f.isDirectory();
                }

                @Override
                public String getDescription() {
                    return TPStrings.get("MSG_CREATE_OUTPUTDIR");
                }

            });

            int state = fc.showSaveDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION)
                return;

            File file = fc.getSelectedFile();
            folder = file;
            // The parent is remembered so that the next export chooser starts next to this folder.
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

            // A path that does not exist is accepted as it is; exportAllNoUi creates it together
            // with its subfolders.
            if (!file.exists()) {
                break;
            }

            boolean isDirectory = file.isDirectory();
            int rc = JOptionPane.showOptionDialog(mappanel,
                    isDirectory ? TPStrings.get("QUESTION_INTEGRATEFOLDER") : TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"), null, null);
            // Answering no reopens the chooser rather than ending the export.
            if (rc != JOptionPane.OK_OPTION) {
                continue;
            }

            try {
                // An existing plain file with the chosen name is replaced by an empty directory.
                // An existing directory is reused, and its files are checked one by one later
                // through checkForSkip.
                if (!isDirectory) {
                    if (!file.delete())
                        throw new IOException("could not delete " + file);
                    if (!file.mkdir())
                        throw new IOException("could not create " + file);
                }
                break; // break on success
            } catch (IOException ce) {
                // After the error message the loop runs again, so the user can pick another path.
                ce.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        TourenplanerApp.getImageIcon("information2_48.png"));
            }
        }

        // export all the files
        int reduceWaypoints = -1;
        // Same rule as getMaxPointCount: -1 disables reduction, and a stored limit below 10 also
        // disables it.
        if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
            reduceWaypoints = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
            if (reduceWaypoints < 10)
                reduceWaypoints = -1;
        }
        double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();
        // A stored speed outside 1 to 100 falls back to 30.
        if (speed < 1 || speed > 100) {
            speed = 30;
        }

        // Shared between calls of the skip check, so that choosing All once stops further
        // overwrite questions for the rest of this export.
        final AtomicBoolean overwriteAll = new AtomicBoolean(false);

        // The lambda adapts checkForSkip to the SkipCheck interface; it returns true when the file
        // should be written.
        SkipCheck skipCheck = skipFile -> checkForSkip(skipFile, mappanel, overwriteAll);

        Progress.StateCancellable cancellable = new Progress.StateCancellable();

        final ProgressDialog progressDialog = new ProgressDialog(TPStrings.get("MENU_TOUR_EXPORT_ALL"),
                TPStrings.get("MSG_EXPORT_PROGRESS"), cancellable);

        // Effectively final copies are needed because the worker lambda captures them.
        final File finalFolder = folder;
        final int finalReduceWaypoints = reduceWaypoints;
        final double finalSpeed = speed;
        // The writing runs on its own thread so that the progress dialog can be shown and updated
        // meanwhile.
        new Thread(() -> {
            try {
                // note: if error occurs, some files will already be written!
                exportAllNoUi(currentTour, finalFolder, exportdialog.cal, finalReduceWaypoints, finalSpeed, skipCheck,
                        enforcer, cancellable, prog -> progressDialog.progress(prog * 0.95));
                // exportAllNoUi reports its share scaled by 0.95, e.g. 0.5 × 0.95 = 0.475 after 2
                // of 4 days, so the bar reaches full only here.
                progressDialog.progress(1.0);

                // The tile warning is shown only after a normal finish; a failure goes to the
                // catch block instead.
                enforcer.showNotificationIfSomeFailed(mainwnd);
            } catch (Exception te) {
                te.printStackTrace();
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mappanel,
                        TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        TourenplanerApp.getImageIcon("information2_48.png")));
            } finally {
                // The dialog is hidden on the Swing thread whether the export finished, failed or
                // was cancelled.
                SwingUtilities.invokeLater(() -> progressDialog.setVisible(false));
            }
        }, "export").start();

        // Shown after the worker has started; the worker hides it through invokeLater when it is
        // done.
        progressDialog.setVisible(true);
    }

    @FunctionalInterface
    private interface SkipCheck {
        /**
         * Returns true when the given file should be written, after any existing file has been
         * removed; throws when the removal fails.
         */
        boolean checkForSkip(File file) throws IOException;
    }

    /**
     * Writes a TCX, a GPX and a PDF file for each day in tour order into the tcx, gpx and pdf
     * subfolders, and asks skipCheck before each file. Returns the folder, or null when cancelled
     * between days; files already written stay in place.
     */
    public static File exportAllNoUi(final Tour currentTour, File folder, Calendar exportCal, int reduceWaypoints,
            double speed, SkipCheck skipCheck,
            GMMapPanel.MapTileLoadEnforcer enforcer, Progress.StateCancellable cancellable,
            Progress progress) throws Exception {
        File gpxFolder = new File(folder, "gpx");
        File tcxFolder = new File(folder, "tcx");
        File pdfFolder = new File(folder, "pdf");

        // Existing subfolders are reused; the export stops only if creating a missing one fails.
        if (!gpxFolder.exists() && !gpxFolder.mkdirs()) {
            throw new IOException("failed to create gpx folder in " + folder);
        }
        if (!tcxFolder.exists() && !tcxFolder.mkdirs()) {
            throw new IOException("failed to create tcx folder in " + folder);
        }
        if (!pdfFolder.exists() && !pdfFolder.mkdirs()) {
            throw new IOException("failed to create pdf folder in " + folder);
        }

        // Zero-based day index, used for the fallback file name and for progress.
        int i = 0;

        // determine if all days have short day
        boolean addDays = true;
        // Day dates are spread out only if every day has a short day key in its title. A single
        // day without a key makes all days share the date from the dialog.
        for (Day day : currentTour) {
            if (day.getShortDayFromTitle() == null) {
                addDays = false;
                break;
            }
        }

        for (Day day : currentTour) {
            if (cancellable.isCancelled())
                return null;

            Calendar cal;
            if (addDays) {
                cal = new GregorianCalendar();
                Day.ShortDayKey shortDayFromTitle = day.getShortDayFromTitle();
                // The offset is the key's number minus one, so a day with number 3 is dated two
                // days after the chosen date.
                int dayOffset = shortDayFromTitle == null ? i - 1 : shortDayFromTitle.number - 1;
                // A new calendar is copied from exportCal, so adding days never changes the shared
                // calendar.
                cal.setTime(exportCal.getTime());
                cal.add(Calendar.DATE, dayOffset);
            } else {
                // Without short day keys, every day uses the same calendar object.
                cal = exportCal;
            }

            // The cleaned title serves as the file base name, and also as the day's title while
            // the TCX and GPX files are written.
            String dayFilename = cleanDayFilename(i, day.getTitle());
            String actualTitle = day.getTitle();
            day.setTitle(dayFilename);

            File tcxFile = new File(tcxFolder, dayFilename + ".tcx");
            // A false result means the user kept the existing file, so that file is not rewritten.
            if (skipCheck.checkForSkip(tcxFile))
                CRSTool.writeDayCRS(currentTour, day, tcxFile, reduceWaypoints, speed, cal);

            File gpxFile = new File(gpxFolder, dayFilename + ".gpx");
            if (skipCheck.checkForSkip(gpxFile))
                GPXTool.writeTourGPX(currentTour, day, gpxFile, reduceWaypoints, speed, cal);

            // The title is restored before the PDF is written, so the PDF shows the original
            // title.
            day.setTitle(actualTitle);

            File pdfFile = new File(pdfFolder, dayFilename + ".pdf");
            if (skipCheck.checkForSkip(pdfFile))
                currentTour.saveToPDF(pdfFile, currentTour, day, enforcer);

            i++;

            // Progress after each day is the share of days done, e.g. 3 of 4 gives 0.75.
            progress.progress((double) i / currentTour.getSize());
        }
        return folder;
    }

    /**
     * Builds the files for the chosen FileSet in a new temporary directory and posts them as
     * multipart form data to url on a background thread, with a cancellable progress dialog shown
     * meanwhile. The key is knownKey or, when that is null, the current time in milliseconds.
     */
    public static void tourUpload(Tour currentTour, final MapPanel mappanel, final FeedbackClient feedbackClient,
            final JFrame mainwnd, FeedbackClient.LoginData user,
            FileSet fileset, final String url, final String knownKey) {
        final FeedbackClient.CancellableWithStateAndDelegate cancellable = new FeedbackClient.CancellableWithStateAndDelegate();
        final ProgressDialog exportdialog = new ProgressDialog(TPStrings.get("MENU_TOUR_EXPORT_TIPPSITE_UPLOAD"),
                TPStrings.get("MSG_UPLOAD_PROGRESS"), cancellable);

        // Rendered files, together with the success marker they need, are only sent for tipp and
        // pass.
        final boolean includeRendered = fileset != FileSet.none;

        // newBuilder starts from the configuration of the feedback client's OkHttp client, so the
        // changes below affect only this upload client.
        OkHttpClient.Builder clientBuilder = feedbackClient.feedbackOkHttp.get().newBuilder();

        // trust all if configured
        FeedbackClient.trustAllIfConfigured(clientBuilder);

        // no redirect allowed!
        final OkHttpClient client =
                clientBuilder.followRedirects(false).followSslRedirects(true).readTimeout(2, TimeUnit.MINUTES).callTimeout(2,
                        TimeUnit.MINUTES).build();

        new Thread(() -> {
            exportdialog.progress(0);
            LOG.debug("beginning on thread");

            // The bar is split into 30% for building the files and 65% for the upload, so it peaks
            // at 0.95 before the dialog closes.
            double uploadPart = 0.65;
            double renderPart = 0.3;

            final File tempFile;
            try {
                tempFile = Files.createTempDirectory("qdtp_tipp_").toFile();
                String key = knownKey != null ? knownKey : "" + System.currentTimeMillis();

                if (fileset == FileSet.tipp) {
                    // Tipp and plain uploads name the file after the user id and the key; pass
                    // uploads use a pass_ prefix instead.
                    String qdtpFile = user.userId + "_" + key + ".qdtp";
                    TippExport.writeTippFiles(new File(tempFile, qdtpFile), key, currentTour,
                            fraction -> exportdialog.progress(renderPart * fraction));
                } else if (fileset == FileSet.pass) {
                    String qdtpFile = "pass_" + key + ".qdtp";
                    TippExport.writePassFiles(new File(tempFile, qdtpFile), key, currentTour,
                            fraction -> exportdialog.progress(renderPart * fraction));
                } else {
                    String qdtpFile = user.userId + "_" + key + ".qdtp";
                    QdtpFileFormat.save("" + new File(tempFile, qdtpFile), currentTour, currentTour.getCreatedBy(),
                            TourenplanerApp.VERSION);
                    // The plain save reports no progress of its own, so the render share is marked
                    // complete right after it.
                    exportdialog.progress(renderPart);
                }
            } catch (Exception te) {
                // An exception after cancellation is treated as part of the cancel and ends the
                // worker silently.
                if (cancellable.isCancelled()) {
                    return;
                }
                te.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    exportdialog.setVisible(false);
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                            TourenplanerApp.getImageIcon("information2_48.png"));
                });
                return;
            }

            if (cancellable.isCancelled()) {
                return;
            }

            File success = null;
            if (includeRendered) {
                // For tipp and pass, a file named success in the temporary directory marks a
                // complete render; without it nothing is uploaded.
                success = new File(tempFile, "success");
                if (!success.exists()) {
                    LOG.error("success file not created");
                    SwingUtilities.invokeLater(() -> {
                        exportdialog.setVisible(false);
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                    return;
                }
            }

            // listFiles returns null on an I/O error; both that and an empty directory end with
            // the error message.
            File[] files = tempFile.listFiles();
            if (files == null || files.length == 0) {
                LOG.error("files missing after success found???");
                SwingUtilities.invokeLater(() -> {
                    exportdialog.setVisible(false);
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                            TourenplanerApp.getImageIcon("information2_48.png"));
                });
                return;
            }

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            MediaType formData = MediaType.parse("multipart/form-data");
            if (formData != null) {
                multipartBuilder.setType(formData);
            }
            // The form field erlebnisbericht is always sent with the value 0.
            multipartBuilder.addFormDataPart("erlebnisbericht", null, RequestBody.create(null, "0"));

            MediaType mediatype = MediaType.parse("application/octet-stream");

            // Only the first .qdtp file in the listing is attached, under the field name qdtp.
            for (File file : files) {
                if (file.getName().endsWith(".qdtp")) {
                    multipartBuilder.addFormDataPart("qdtp", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file));
                    break;
                }
            }

            if (includeRendered) {
                int i = 0;
                // Every other file except the marker is numbered in listing order as rendered_0,
                // rendered_1 and so on.
                for (File file : files) {
                    String name = file.getName();
                    if ("success".equals(name) || name.endsWith(".qdtp")) {
                        continue;
                    }

                    multipartBuilder.addFormDataPart("rendered_" + i, name, RequestBody.create(mediatype, file));
                    ++i;
                }

                if (cancellable.isCancelled()) {
                    return;
                }

                // The success marker is appended as the last part.
                multipartBuilder.addFormDataPart("success", success.getName(), RequestBody.create(mediatype, success));
            }

            MultipartBody multipartBody = multipartBuilder.build();

            // The wrapper maps upload progress into the 65% share that follows the 30% render
            // share. It is handed to cancellable as its delegate, so that a cancel request reaches
            // the body being sent.
            FeedbackClient.ProgressCancellableRequestBody cancellableRequestBody = new FeedbackClient.ProgressCancellableRequestBody(multipartBody,
                    fraction -> exportdialog.progress(renderPart + uploadPart * fraction));
            cancellable.setDelegate(cancellableRequestBody);

            Request.Builder reqBuilder = new Request.Builder().url(url).header("Accept", "text/html");

            reqBuilder.post(cancellableRequestBody);

            // enqueue returns at once; the result arrives on an OkHttp thread, and all dialog work
            // is moved to the Swing thread.
            client.newCall(reqBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    SwingUtilities.invokeLater(() -> {
                        LOG.debug("failure on UI", e);
                        exportdialog.setVisible(false);
                        // A failure that follows a cancel is not reported.
                        if (cancellable.isCancelled()) {
                            return;
                        }

                        LOG.error("upload failed", e);
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_UPLOADING_TIPP"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is closed at once because only the status code and the headers are
                    // used.
                    Nullsafe.consume(response.body(), ResponseBody::close);
                    SwingUtilities.invokeLater(() -> {
                        LOG.debug("success on UI {}", response.code());
                        exportdialog.setVisible(false);
                        // This client does not follow redirects, so a redirect response arrives
                        // here; a non-empty Location is opened in the browser and counts as
                        // success.
                        if (response.isRedirect()) {
                            String location = response.header("Location");
                            if (Nullsafe.hasText(location)) {
                                TourenplanerApp.startBrowser(location);
                                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_UPLOAD_SUCCESS_BROWSER"),
                                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.PLAIN_MESSAGE,
                                        TourenplanerApp.getImageIcon("check.png"));
                                return;
                            }
                        }
                        // Any other status outside 2xx is reported as an upload error.
                        if (!response.isSuccessful()) {
                            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_UPLOADING_TIPP"),
                                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                    TourenplanerApp.getImageIcon("information2_48.png"));
                            return;
                        }
                        JOptionPane.showMessageDialog(mappanel,
                                TPStrings.get("MSG_UPLOAD_SUCCESS") + "\n(not true: we got a 200 but a real success would be 302\n"
                                        + "and open the redirect target)",
                                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.PLAIN_MESSAGE,
                                TourenplanerApp.getImageIcon("information2_48.png"));
                    });
                }
            });
            // Logged right after enqueuing, before the request completes.
            LOG.debug("done on thread");
        }, "upload").start();

        // The worker and the callbacks hide it through invokeLater when they finish or stop with
        // an error.
        exportdialog.setVisible(true);
    }

    /**
     * Export der Tipp-Dateien in ein nummeriertes Unterverzeichnis.
     */
    public static void tourExportTipp(Tour currentTour, MapPanel mappanel, JFrame mainwnd) {
        // The try block covers both the dialog and the export, so the cursor is reset in finally
        // on every path.
        try {
            if (currentTour.isEmpty()) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                return;
            }
            mappanel.setCursor(TourenplanerApp.hourglassCursor);
            // The Tipp dialog works in the Tipp export directory taken from the settings; idOrNull
            // stays null when the user cancels.
            File parentDir = new File(UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.get());
            TippIdDialog dialog = new TippIdDialog(parentDir);
            dialog.pack();
            dialog.center();
            dialog.setVisible(true);

            String idOrNull = dialog.idOrNull;
            if (idOrNull == null) {
                return;
            }

            // The first run of digits in the id is the tour number. For example, the id tp042x
            // gives 42, with the leading zero dropped; the files go into the subdirectory 42, and
            // the .qdtp file is named after the full id.
            Matcher matcher = Pattern.compile("\\D*(\\d+).*").matcher(idOrNull);

            // An id without digits ends the export silently.
            if (!matcher.matches()) {
                return;
            }
            int tourNumber = Integer.parseInt(matcher.group(1));

            File numberedDirectory = new File(parentDir, "" + tourNumber);

            // Progress is discarded because no progress dialog is shown here.
            TippExport.writeTippFiles(new File(numberedDirectory, idOrNull + ".qdtp"), "" + tourNumber, currentTour, prog -> {
            });
        } catch (Exception te) {
            te.printStackTrace();
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        } finally {
            mappanel.setCursor(TourenplanerApp.defaultCursor);
        }
    }

    /**
     * Decides whether exportAllNoUi may write file. A new file is always written. An existing file
     * is written only if the user answers Yes or All, and it is deleted first, recursively if it
     * is a directory. Once All is chosen, the shared flag skips the question for the rest of the
     * export.
     */
    private static boolean checkForSkip(File file, Component mappanel, AtomicBoolean all) throws IOException {
        if (!file.exists()) {
            return true;
        }

        // With custom options the result is the button index: 0 is Yes, which equals OK_OPTION, 1
        // is No and 2 is All. Closing the dialog returns -1, which counts as No.
        int rc = all.get()
                ? JOptionPane.OK_OPTION
                : JOptionPane.showOptionDialog(mappanel, file + "\n" + TPStrings.get("QUESTION_REPLACEFILE"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                TourenplanerApp.getImageIcon("help2_48.png"),
                new String[] {TPStrings.get("OPTION_YES"), TPStrings.get("OPTION_NO"), TPStrings.get("OPTION_ALL")},
                TPStrings.get("OPTION_YES"));

        // The hourglass cursor is set whatever the answer, since the export goes on with the next
        // file either way.
        mappanel.setCursor(TourenplanerApp.hourglassCursor);
        if (rc != JOptionPane.OK_OPTION && rc != 2) {
            return false;
        }

        if (rc == 2) {
            all.set(true);
        }

        // The old file is deleted up front so that the writers create it afresh; a failed delete
        // aborts the whole export.
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else if (!file.delete()) {
            throw new IOException("failed to delete " + file);
        }

        return true;
    }

    /**
     * Turns a day title into a file base name. Umlauts and ß are spelled out, every character
     * other than letters, digits, dot and hyphen becomes an underscore, runs of underscores
     * collapse, and the result is cut to 15 characters. For example, Tag 1: Müritz gives
     * Tag_1_Mueritz, Lange Etappe nach Norden gives Lange_Etappe_na, and a blank title gives the
     * one-based day number, e.g. 3 for i = 2.
     */
    private static String cleanDayFilename(int i, String title) {
        final String cleaned = Nullsafe.string(title).trim().replace("ä", "ae").replace("Ä", "AE").replace("ö", "oe")
                .replace("Ö", "OE").replace("ü", "ue").replace("Ü", "UE").replace("ß", "sz").replaceAll("[^-.a-zA-Z0-9]",
                        "_").replaceAll("_+", "_");
        if (cleaned.isEmpty()) {
            return "" + (i + 1);
        }
        final int maxlen = 15;
        if (cleaned.length() > maxlen) {
            return cleaned.substring(0, maxlen);
        }
        return cleaned;
    }

    /**
     * Follows the same flow as the GPS exports but without the export dialog: checks, a suggested
     * name, the chooser, then the PDF is written and opened in the PDF viewer.
     */
    public static void dayExportPDF(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);

        if (!checkPreconditions(currentTour, mappanel, day))
            return;

        String tourname = currentTour.getCurrentfilename() != null ? OtherUtils
                .removeFileExtension(currentTour.getCurrentfilename()) : null;

        String filename = getFileName(currentTour, iDay, tourname, ".pdf");
        filename = selectFileName(filename, ".pdf", "PDF-Dateien (*.pdf)", mainwnd, mappanel);

        if (filename == null)
            return;

        NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();
        try {
            currentTour.saveToPDF(new File(filename), currentTour, day, enforcer);

            TourenplanerApp.startPdfViewer(filename);
        } catch (Exception ce) {
            ce.printStackTrace();
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        } finally {
            // Placed in finally, so missing tiles are reported even when writing failed.
            enforcer.showNotificationIfSomeFailed(mainwnd);
        }
    }

    /**
     * Suggests tourname plus the one-based day number when the tour has more than one day; e.g.
     * alpen, day index 2 and five days give alpen_3.gpx. A tour without a file name gets an empty
     * suggestion.
     */
    private static String getFileName(Tour currentTour, int iDay, String tourname, String extension) {
        String filename = "";
        if (currentTour.getCurrentfilename() != null) {
            filename = tourname + (currentTour.getSize() > 1 ? "_" + (iDay + 1) : "") + extension;
        }
        return filename;
    }

    public static void dayExportGPX(Tour currentTour, int iDay, MapPanel mappanel, JFrame mainwnd) {
        final Day day = currentTour.getDay(iDay);

        if (!checkPreconditions(currentTour, mappanel, day))
            return;

        String tourname = currentTour.getCurrentfilename() != null ? OtherUtils
                .removeFileExtension(currentTour.getCurrentfilename()) : null;

        // Same speed handling as in tourExportTCX: the rounded estimate is stored first and read
        // back after the dialog.
        double speed = calculateSpeed(currentTour.getDay(iDay));
        UserSettings.getInstance().key_GPS_EXPORT_SPEED.set((long) (speed + 0.5));

        final GPSExportDialog exportdialog = showExportDialog(mainwnd, tourname, day);

        if (exportdialog.isCancelled)
            return;

        String filename = getFileName(currentTour, iDay, tourname, ".gpx");
        filename = selectFileName(filename, ".gpx", "MENU_TOUR_EXPORT_GPX", mainwnd, mappanel);

        if (filename == null)
            return;

        try {
            String sOldDescription = day.getTitle();
            // The title is swapped the same way as in tourExportTCX, so the GPX writer takes its
            // name from the dialog text.
            day.setTitle(exportdialog.txtBezeichnung.getText());

            speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();

            GPXTool.writeTourGPX(currentTour, day, new File(filename), getMaxPointCount(), speed, exportdialog.cal);

            day.setTitle(sOldDescription);

        } catch (Exception ce) {
            ce.printStackTrace();
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    /**
     * Prefills the dialog with the day's title when it is valid, otherwise with the tour's file
     * name, and returns only after the modal dialog closes; callers then check isCancelled.
     */
    private static GPSExportDialog showExportDialog(JFrame mainwnd, String tourname, Day day) {
        final String tourDescription = OtherUtils.isValid(day.getTitle()) ? day.getTitle() : tourname;

        final GPSExportDialog exportdialog = new GPSExportDialog(mainwnd, tourDescription, true);

        exportdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        exportdialog.setResizable(false);
        exportdialog.setModal(true);
        exportdialog.pack();

        exportdialog.setVisible(true);
        return exportdialog;
    }

    /**
     * Reopens the save chooser until a usable file is chosen and returns its absolute path, or
     * returns null when the chooser is closed. The start directory comes from the shared GPS
     * export setting and is updated with each chosen file's parent.
     */
    private static String selectFileName(String filename, String extension, String key, JFrame mainwnd, MapPanel mappanel) {
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        String fname = filename;
        boolean fileChoosen = false;
        do {
            File filestart = new File(fname);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(extension, key));
            int state = fc.showSaveDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION)
                return null;

            File file = fc.getSelectedFile();
            fname = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

            // An extension is appended when the last dot is not within the final five characters.
            // For example, /a/tour has no dot, and -1 < 2, so it becomes /a/tour.gpx; /a/tour.gpx
            // has its dot at 7, which is not below 6, so it is kept.
            int idxExtension = fname.lastIndexOf('.');
            if (idxExtension < (fname.length() - 5)) {
                fname = fname + extension;
                file = new File(fname);
            }

            // A new file, or one whose name equals the suggested name, is taken without asking. A
            // directory with that name is refused with a message, and the chooser reopens.
            if (!file.exists() || file.getName().equals(filename)) {
                if (file.isDirectory()) {
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                            .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                } else {
                    fileChoosen = true;
                }
            } else {
                // For any other existing file the user must confirm replacing it; No reopens the
                // chooser.
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp
                        .getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.OK_OPTION) {
                    fileChoosen = true;
                }
            }
        } while (!fileChoosen);
        return fname;
    }

    /**
     * Estimates the day's average speed from the day's path and the speed model configured in the
     * settings, capped at 40.
     */
    private static double calculateSpeed(Day day) {
        final SpeedCalculator calculator = new SpeedCalculator(UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_V0, 0),
                UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_CLIMB, 0),
                UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_VMAX, 0));

        ArrayList<Path> list = new ArrayList<>();
        day.getTotalPath(list);
        // Only the first entry of the total path list is used.
        Path path = list.get(0);
        int duration = calculator.estimateDuration(path, day.getStartLandmark());

        double length = path.estimateLength();

        // Length over duration, scaled by 3,600,000; e.g. 50 over 7,200,000 gives 25. A zero
        // duration makes the quotient infinite, which the cap turns into 40.
        double speed = length / duration * 3600000;
        return Math.min(speed, 40);
    }

    /**
     * Returns the waypoint limit for the writers: -1 when reduction is off or the stored count is
     * below 10, so 5 gives -1 and 200 gives 200.
     */
    private static int getMaxPointCount() {
        int count = -1;
        if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
            count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
            if (count < 10)
                count = -1;
        }
        return count;
    }
}
