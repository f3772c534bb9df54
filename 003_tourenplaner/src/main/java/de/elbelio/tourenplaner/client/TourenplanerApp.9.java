package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TourenplanerApp extends JApplet implements ActionListener
{


	private static JFrame mainwnd;
	public static final Cursor hourglassCursor;
	public static final Cursor defaultCursor;
    private MapPanel mappanel       = null;
    private Tour       currentTour  = new Tour();


    public void onDaySaveAsAll(ActionEvent e, String param, String subparam)
    {
        // Falls back to day 0 when param does not yield a number; this index names the default
        // file, e.g. index 2 gives "<tour>_3.gpx".
        final int iDay = intFromStringArg(param, 0);
        refreshTourInfo();
        // Collects tile-load failures from the PDF export so they are reported once, after all
        // files are written.
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();

        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Stays empty when the tour has never been saved, so the chooser opens without a preset
        // name.
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_" + (iDay + 1) + ".gpx";
        }
        // The last directory used for GPS export is reused for every export and profile or map PDF
        // in this class.
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        boolean bHabeFile = false;
        Day day = null;
        if (null != param)
        {
            day = currentTour.getDay(Integer.parseInt(param));
        }
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        GPSExportDialog exportdialog = new GPSExportDialog(mainwnd, day.getTitle(), true);
        exportdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        exportdialog.setResizable(false);
        exportdialog.setModal(true);
        exportdialog.pack();
        exportdialog.setVisible(true);
        if (exportdialog.isCancelled)
        {
            return;
        }

        // Repeats the chooser until a name is accepted. Cancel leaves the method, while declining
        // an overwrite or picking a directory reopens the chooser.
        do
        {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "MENU_TOUR_EXPORT_GPX"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            // Remembers the chosen directory even if the name is later rejected.
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            // A dot within the last five characters counts as an extension. "/t/tour" (length 7,
            // dot at -1) gets ".gpx" appended, but "/t/a.gpx" (length 8, dot at 4, 4 < 3 false) is
            // kept.
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".gpx";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + filename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));

            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);

        if (bHabeFile)
        {
            // Start time comes from the export dialog and is shared by the GPX, CRS and TCX
            // writes.
            GregorianCalendar startTime = exportdialog.cal;


            try
            {
                // -1 is passed when waypoint reduction is off or the configured count is below 10.
                int count = -1;

                if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                {
                    count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                    if (count < 10)
                    {
                        count = -1;
                    }
                }

                // longValue drops any fraction; values outside 1..100 fall back to 30.
                double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                if ((speed < 1.0) || (speed > 100))
                {
                    speed = 30;
                }
                // The dialog's name is used only for this write, and the day's own title is put
                // back afterwards.
                String sOldDescription=day.getTitle();
                day.setTitle(exportdialog.txtBezeichnung.getText());
                GPXTool.writeTourGPX(currentTour, day, new File(filename), count, speed, startTime);
                day.setTitle(sOldDescription);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }

            // CRS-Track-Dateiname:
            String filenameOhneExtension = filename.substring(0, filename.length() - 4);
            String CRSfilename = filenameOhneExtension + ".crs";
            // Each sibling file gets its own overwrite question; declining skips only that file,
            // and the remaining exports still run.
            bHabeFile = false;

            File file = new File(CRSfilename);
            // Unlike the GPX step, there is no directory check or re-prompt here; a "no" just
            // skips this file.
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + CRSfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    // Same reduction and speed rules as the GPX export, read again from the
                    // settings.
                    int count = -1;

                    if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                    {
                        count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                        if (count < 10)
                        {
                            count = -1;
                        }
                    }

                    double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                    if ((speed < 1.0) || (speed > 100))
                    {
                        speed = 30;
                    }
                    String sOldDescription=day.getTitle();
                    day.setTitle(exportdialog.txtBezeichnung.getText());
                    CRSTool.writeDayCRS(currentTour, day, new File(CRSfilename), count, speed, startTime);
                    day.setTitle(sOldDescription);
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }


            // TCX-Track-Dateiname:
            String TCXfilename = filenameOhneExtension + ".tcx";
            // Reset so the TCX decision does not inherit the CRS answer.
            bHabeFile = false;

            file = new File(TCXfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + TCXfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    int count = -1;

                    if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                    {
                        count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                        if (count < 10)
                        {
                            count = -1;
                        }
                    }

                    double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                    if ((speed < 1.0) || (speed > 100))
                    {
                        speed = 30;
                    }
                    String sOldDescription=day.getTitle();
                    day.setTitle(exportdialog.txtBezeichnung.getText());
                    CRSTool.writeDayCRS(currentTour, day, new File(TCXfilename), count, speed, startTime);
                    day.setTitle(sOldDescription);
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

            // PDF-Dateiname:
            String PDFfilename = filenameOhneExtension + ".pdf";
            // Reset so the PDF decision does not inherit the TCX answer.
            bHabeFile = false;

            file = new File(PDFfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + PDFfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {

                    // The shared enforcer records tile-load problems here instead of failing the
                    // export.
                    currentTour.saveToPDF(file, currentTour, day, enforcer);

                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

            // KML-Track-Dateiname:
            String KMLfilename = filenameOhneExtension + ".kml";
            // Reset so the KML decision does not inherit the PDF answer.
            bHabeFile = false;

            file = new File(KMLfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + KMLfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    List<Path> paths=new ArrayList<>();
                    day.getPaths(paths);
                    // A KML file is only written when the day has at least one path; otherwise
                    // nothing is created, and no message is shown.
                    if (paths.size()!=0)
                    {
                     File KMLfile = new File(KMLfilename);
                     KMLTool.writeDayKML(currentTour, day, KMLfile);
                    }
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

        }
        // Shown once for all exports, including when the overwrite of every sibling file was
        // declined.
        enforcer.showNotificationIfSomeFailed(mainwnd);

    }

    /**
     * Exports the elevation profile of the whole tour; a null day selects the full tour.
     */
    public void onTourSaveProfileAsPDF(ActionEvent e, String param, String subparam)
    {
        // The empty-tour check comes before refreshTourInfo, so an empty tour is rejected without
        // refreshing.
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Default name is the tour file's base name plus "_Profil.pdf".
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Profil.pdf";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            // Same extension rule as the GPX export, appending ".pdf" when no dot lies within the
            // last five characters.
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            // Unlike the day export, this prompt does not show the file name.
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                currentTour.saveProfileToPDF(filename, currentTour, null);
                // The viewer is only started when the PDF was written without an exception.
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }


    }

    /**
     * Exports the profile of one day, chosen by param, which defaults to index 0.
     */
    public void onDaySaveProfileAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        int iDay = intFromStringArg(param, 0);

        Day day = currentTour.getDay(iDay);
        // A day without tour items has no profile to draw, so the export stops here.
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Day index 0 yields "<tour>_Profil_1.pdf"; the file name counts days from 1.
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Profil_" + (iDay + 1) + ".pdf";
        }

        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                currentTour.saveProfileToPDF(filename, currentTour, day);
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }


    }

    /**
     * Exports the map of the whole tour; the page orientation is read from the print settings.
     */
    public void onTourSaveMapAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Default name is the tour file's base name plus "_Map.pdf".
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Map.pdf";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                // Hourglass is shown while the map is rendered. Both the success path and the
                // catch block reset the cursor so it never stays busy.
                mainwnd.setCursor(hourglassCursor);
                // A null day selects the whole tour; the stored orientation is narrowed from long
                // to int.
                currentTour.saveMapToPDF(filename, currentTour, null, (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
                mainwnd.setCursor(defaultCursor);
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                mainwnd.setCursor(defaultCursor);
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }
    }

    /**
     * Checks the tour and the chosen day, then hands off to onDaySaveMapAsPDFactual for the file
     * dialog and writing.
     */
    public void onDaySaveMapAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Falls back to day 0 when param does not yield a number.
        int iDay = intFromStringArg(param, 0);

        Day day = currentTour.getDay(iDay);
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Refresh happens only after both emptiness checks have passed.
        refreshTourInfo();
        onDaySaveMapAsPDFactual(iDay, day);
    }

    // Renders the day's map into an image and shows it in a dialog
    private void onDaySaveMapAsPDFDummy(Day day)
    {
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
        // Renders at 933 x 1333 pixels with factor 0.5; tile failures go into this local enforcer
        // and are not reported further.
        BufferedImage imgMap = GMMapPanel.getImage(933, 1333, null, day, false, 0.5, null, false, false, enforcer);
        JOptionPane.showMessageDialog(mainwnd, "rendered", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, new ImageIcon(imgMap));

    }
}
