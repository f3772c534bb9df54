/*
 * Exports a tour into a folder of derived files. It saves the tour in the QDTP format, then writes
 * KML files with zipped KMZ copies, GPX files, gradient GIFs, mouseover JSON, a summary file and
 * finally a "success" marker. writeTippFiles handles a multi-day tour and adds per-day KML, GPX,
 * CRS and gradient files. writePassFiles handles one route named by an id string and writes a JSON
 * summary instead of XML. Both create the parent folder of the given file and derive every output
 * name from it. Both report progress through a Progress object, using the nested Interpolator to
 * spread the steps over fixed sub-ranges of 0 to 1.
 */
package de.elbelio.tourenplaner.tools;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.GsonBuilder;

import de.elbelio.tourenplaner.client.QdtpFileFormat;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.Progress;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TippExport
{
    /**
     * Two loggers looked up by name: actionlogger receives debug timings from logTime, and
     * errorlogger receives exceptions from the steps whose failures are logged and skipped.
     */
    private static final Logger actionlogger = LoggerFactory.getLogger("ActionLogger");
    private static final Logger errorlogger = LoggerFactory.getLogger("ErrorLogger");
    private static final DateFormat dateformatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    
    /**
     * Builds the message only when debug is enabled, so the concatenation costs nothing otherwise.
     * Null arguments print as the text "null", for example "makeKML folder null null 12 ms".
     */
    private static void logTime(String loadTour, String name, String what, String message, long start, long currentTimeMillis)
    {
        if(actionlogger.isDebugEnabled())
        {
            actionlogger.debug(loadTour+" "+name+" "+what+" "+message+" "+(currentTimeMillis-start)+" ms");
        }
    }
    
    /**
     * Writes every file of a multi-day tip into the parent folder of fileInDirectory, with names
     * built from tourid such as tour42_day_1.kml. Progress climbs from 0.1 to 0.95 through fixed
     * sub-ranges. Only the whole-tour KML/KMZ and whole-tour GPX steps catch and log their
     * exceptions. An exception from a per-day KML, GPX or CRS writer, or from the QDTP save,
     * propagates out and leaves no success marker.
     */
    public static void writeTippFiles(File fileInDirectory, String tourid, final Tour tour, Progress progress) throws Exception
    {
        // The folder is created only if missing; if mkdirs fails, an IOException stops the export
        // before anything is written.
        File emptyFolder = fileInDirectory.getParentFile();
        if(!emptyFolder.exists() && !emptyFolder.mkdirs())
        {
            throw new IOException("could not create "+emptyFolder+"/");
        }
        // The QDTP save comes first and outside any try block, so a failure here aborts the whole
        // export.
        QdtpFileFormat.save(""+fileInDirectory, tour, tour.getCreatedBy(), TourenplanerApp.VERSION);
        progress.progress(0.1);

        final String fileName = emptyFolder.getName();
        final String outputDir = emptyFolder+"/";
        String kmlName = outputDir+"tour"+tourid+".kml";
        String kmzName = outputDir+"tour"+tourid+".kmz";
        // A failure in the whole-tour KML or KMZ step is logged and skipped, so the per-day files
        // are still produced.
        try
        {
            long start = System.currentTimeMillis();
            KMLTool.writeTourKML(tour, new File(kmlName));
            progress.progress(0.2);
            logTime("makeKML", fileName, null, null, start, System.currentTimeMillis());
            start = System.currentTimeMillis();
            progress.progress(0.3);
            zipFile(kmlName, kmzName, "doc.kml");
            logTime("makeKMZ", fileName, null, null, start, System.currentTimeMillis());
            progress.progress(0.4);
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(), ex);
        }
        // The interpolator starts with the window 0.4 to 0.5 split into one share per day. With 4
        // days each day gets 0.025 of progress.
        final int days = tour.getSize();
        Interpolator intermediate = new Interpolator(0.4,0.5,days,progress);

        // Each day gets a KML and a KMZ; the day number in the file name is i+1, so names start at
        // _day_1.
        for (int i=0; i<days; i++)
        {
            final Day day = tour.getDay(i);
            kmlName = outputDir+"tour"+tourid+"_day_"+(i+1)+ ".kml";
            kmzName = outputDir+"tour"+tourid+"_day_"+(i+1)+ ".kmz";
            long start = System.currentTimeMillis();
            // The URL template passed here is built from tourid; #DAY# is left in as
            // written.
            KMLTool.writeDayKML(tour, day, new File(kmlName), "http://www.radtouren.example/qdtp/tipps/"+tourid+"/tour"+tourid+"_day_#DAY#.kml", "Tagesbeschreibung");
             intermediate.dayProgress(i, 0.5);
            logTime("makeKML", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            start = System.currentTimeMillis();
            zipFile(kmlName, kmzName, "doc.kml");
             intermediate.dayProgress(i, 1.0);
             logTime("makeKMZ", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
        }
        String gpxName = outputDir+"tour"+tourid+".gpx";

        // count and speed are passed unchanged to every GPX and CRS writer below, both here and in
        // writePassFiles.
        int count = -1;
        double speed = 30;
        try
        {
            long start = System.currentTimeMillis();
            GPXTool.writeTourGPXDistinct(tour, null, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeGPX", fileName, null, null, start, System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(), ex);
        }
        // Each nextTo reports the old upper bound and opens the next window. This call reports 0.5
        // and opens 0.5 to 0.55; the next reports 0.55 and opens 0.55 to 0.6, which the per-day
        // GPX loop then fills.
        intermediate.nextTo(0.55);

        intermediate.nextTo(0.6);

        for (int i=0; i<days; i++)
        {
            final Day day = tour.getDay(i);
            gpxName = outputDir+"tour"+tourid+"_day_"+(i+1)+ ".gpx";
            long start = System.currentTimeMillis();
            GPXTool.writeTourGPX(tour, day, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeGPX", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            intermediate.dayProgress(i, 1.0);
        }

        intermediate.nextTo(0.7);

        // The per-day CRS files fill the window 0.6 to 0.7 opened by the preceding nextTo(0.7).
        // They reuse the gpxName variable for the .crs path.
        for (int i=0; i<days; i++)
        {
            final Day day = tour.getDay(i);
            gpxName = outputDir+"tour"+tourid+"_day_"+(i+1)+ ".crs";
            long start = System.currentTimeMillis();
            CRSTool.writeDayCRS(tour, day, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeCRS", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            intermediate.dayProgress(i, 1.0);
        }

        // The scaling info of the whole tour is built once and reused for every day's "totalscale"
        // image and for the tour image. That way those images share one scale, while the per-day
        // image uses psi from the day's own profile.
        final Profile fullTourProfileScale = tour.getProfile();
        final ProfileScalingInfo fullPsi = new ProfileScalingInfo(fullTourProfileScale, false);
        intermediate.nextTo(0.8);

        for (int i=0; i<days; i++)
        {
            final Day day = tour.getDay(i);
            final Profile profile = day.getProfile();
            final ProfileScalingInfo psi = new ProfileScalingInfo(profile, false);
            intermediate.dayProgress(i, 0.2);
            {
                // The JSON is written first, and its returned base name gives the GIF name. For
                // day 1 of tour 42 this produces tour42_day_1_gradient_600.json and
                // tour42_day_1_gradient_600_50.gif.
                String nameTrunk = writeProfileMouseoverJson(day, outputDir, "tour"+tourid+"_day_"+(i+1)+"_gradient_600", 600);
                String gifName = outputDir+nameTrunk + "_50.gif";
                long start = System.currentTimeMillis();
                saveGraphics(gifName, profile, 1, 600, 50, false, false, psi);
                logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            }
            intermediate.dayProgress(i, 0.6);
            {
                String gifName = outputDir+"tour"+tourid+"_day_"+(i+1)+"_totalscale_gradient_600_50.gif";
                long start = System.currentTimeMillis();
                saveGraphics(gifName, profile, 1, 600, 50, false, false, fullPsi);
                logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            }
            intermediate.dayProgress(i, 1.0);
        }

        {
            // Uses tour.getDay(0), so a tour must have at least one day for this step to run.
            String nameTrunk = writeProfileMouseoverJson(tour.getDay(0), outputDir, "tour"+tourid+"_gradient_600", 600);
            String gifName = outputDir+nameTrunk + "_50.gif";
            long start = System.currentTimeMillis();
            saveGraphics(gifName, fullTourProfileScale, 1, 600, 50, false, false, fullPsi);
            logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
        }
        
        intermediate.nextTo(0.9);
        
        // The XML summary is written into outputDir with tourid alone as its name, for example
        // 42.xml, with no "tour" prefix.
        String xmlName = outputDir+tourid+".xml";
        writeXML(tour, xmlName);
        
        intermediate.nextTo(0.95);
        
        // The marker file is reached only after all earlier steps returned without throwing. A
        // failure to write it is ignored.
        try
        {
            OutputStreamWriter fXMLOut = new OutputStreamWriter(
                new FileOutputStream(outputDir+"success"), StandardCharsets.ISO_8859_1);
            fXMLOut.write("success");
            fXMLOut.close();
        }
        catch (Exception e)
        {
        }
        
        intermediate.nextTo(1.0);
    }

    /**
     * Writes one qd-tag element per day with its length and climb, and inside it one routen-item
     * per tour item whose landmark type is 1 or 2. Items of any other type are left out. The file
     * is encoded as ISO-8859-1 to match its XML declaration. Any exception prints a stack trace
     * and leaves the file as far as it got.
     */
    private static void writeXML(Tour tour, String file)
    {
        DecimalFormat fmtDistance = new DecimalFormat("#0.#");
        LocationReferenceList locarefs = TourenplanerEngine.getInstance().getLocationReferences();
        
        try
        {
            OutputStreamWriter fXMLOut = new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.ISO_8859_1);
            
            fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
            fXMLOut.write("<qd-tourentipp>\r\n");

            for (int i=0; i<tour.getSize(); i++)
            {
                final Day day = tour.getDay(i);
                fXMLOut.write("<qd-tag length=\"");
                // DecimalFormat uses the default locale, which may produce a comma as decimal
                // separator. For example, 12.34 can format as "12,3", and the replacement turns it
                // into "12.3". The pattern has no grouping, so no other commas occur.
                fXMLOut.write(fmtDistance.format(day.getLength()).replaceAll(",", "."));
                fXMLOut.write("\" climb=\"");
                fXMLOut.write(fmtDistance.format(day.getTotalclimb()).replaceAll(",", "."));
                fXMLOut.write("\">\r\n");
                fXMLOut.write("<route>\r\n");
                for(TourItem touritem : day.getTourItems())
                {
                    int type = touritem.getLandmark().getType();
                    if(type == 1 || type == 2)
                    {
                        fXMLOut.write("<routen-item LocationID=\"");
                        if(type == 1)
                        {
                            // Type 1 landmarks write their own id if it is below 1000000 and 0
                            // otherwise. For example, id 4711 is written as-is, and id 1000000
                            // becomes 0.
                            if(touritem.getLandmark().getId()<1000000)
                            {
                                fXMLOut.write(String.valueOf(touritem.getLandmark().getId()));
                            }
                            else
                            {
                                fXMLOut.write("0");
                            }
                        }
                        else
                        {
                            // Type 2 landmarks are mapped through the engine's location
                            // references; when there is no mapping, 0 is written.
                            Long locationid = locarefs.getLocationID(touritem.getLandmark().getId());
                            if(locationid == null)
                            {
                                fXMLOut.write("0");
                            }
                            else
                            {
                                fXMLOut.write(locationid.toString());
                            }
                        }
                        fXMLOut.write("\" Name=\"");
                        // The name goes into a double-quoted attribute, so it passes through
                        // escapeXml first.
                        fXMLOut.write(escapeXml(touritem.getLandmark().getNameOrID()));
                        fXMLOut.write("\" Km=\"");
                        fXMLOut.write(fmtDistance.format(touritem.getDistance()).replaceAll(",", "."));
                        fXMLOut.write("\" Hm=\"");
                        fXMLOut.write(fmtDistance.format(touritem.getTotalclimb()).replaceAll(",", "."));
                        fXMLOut.write("\" />\r\n");
                    }
                }
                fXMLOut.write("</route>\r\n");
                fXMLOut.write("</qd-tag>\r\n");
                
            }
            
            fXMLOut.write("</qd-tourentipp>\r\n");
            fXMLOut.close();
            }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // escapes text for use inside an XML attribute value
    private static String escapeXml(String text)
    {
        if(text == null)
        {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again. For example, "A&B <C>" becomes "A&amp;B &lt;C&gt;". Single quotes
        // stay as they are, which is enough because the attributes written here are double-quoted.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Copies the file src into a new zip archive dest as a single entry named entryname, in chunks
     * of up to 65535 bytes. Errors are printed or logged and never rethrown, so callers cannot
     * tell whether the archive is complete.
     */
    private static void zipFile(String src, String dest, String entryname)
    {
        byte[] buffer = new byte[65535];

        ZipOutputStream zos = null;
        FileInputStream fis = null;

        try
        {
            // The archive and its entry are created before the source is opened. If src cannot be
            // read, closing the stream still finishes dest, with an empty entry.
            zos = new ZipOutputStream(new FileOutputStream(dest));
            ZipEntry ze = new ZipEntry(entryname);
            zos.putNextEntry(ze);
            fis = new FileInputStream(src);

            int len;
            while ((len = fis.read(buffer)) != -1)
            {
                zos.write(buffer, 0, len);
            }
        }
        catch (IOException ioe)
        {
            System.err.println(ioe);
        } finally
        {
            // The input is closed before the archive. Closing the ZipOutputStream is what finishes
            // the entry and writes the archive directory, so dest is not a usable zip until then.
            if(fis!=null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioe)
                {
                    errorlogger.error("Cannot zip: " + src, ioe);
                }
            }
            if(zos!=null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException ioe)
                {
                    errorlogger.error("Cannot zip: " + src, ioe);
                }
            }
        }
    }
    
    /**
     * Renders a profile image of the given size through ProfilePanel and writes it as a GIF.
     * Exceptions are logged, not thrown. The callers here always pass mode 1, and either 600x50
     * without axes or level, or 1024x768 with both.
     */
    private static void saveGraphics(String filename, Profile profile, int mode, int width, int height,
            boolean showAxes, boolean showLevel, ProfileScalingInfo psi)
    {
        try
        {
            boolean showNames = true;
            boolean bHighResolution = false;
            double gradientScale = 0.1;
            // Names are drawn only together with axes, so the small 600x50 images carry neither.
            if(!showAxes)
            {
                showNames = false;
            }
            BufferedImage img = ProfilePanel.getImage(width, height, showNames, 
                showAxes, showLevel, profile, psi, false, mode, 
                gradientScale, null, false);
            
            // The image is quantized in place, with the same image as source and destination,
            // before encoding, because GIF holds at most 256 colours.
            new NeuQuantQuantizerOP().filter(img, img);
            
            GIFEncoder encode = new GIFEncoder(img);
            OutputStream output = new BufferedOutputStream( new FileOutputStream(filename) );
            encode.Write(output);
            output.close();
            
        }
        catch(Exception ex)
        {
            errorlogger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Maps progress inside the current window [from, to] onto the parent Progress, dividing the
     * window into equal shares per day. The window only moves forward through nextTo.
     */
    private static class Interpolator
    {
        private double from,to;
        private final int days;
        private final Progress parent;
        public Interpolator(double from, double to, int days, Progress progress)
        {
            this.from = from;
            this.to = to;
            this.days = days;
            this.parent = progress;
        }

        /**
         * Reports the current upper bound as reached, then makes it the lower bound of the next
         * window. For example, window 0.6 to 0.7 followed by nextTo(0.8) reports 0.7 and opens 0.7
         * to 0.8.
         */
        void nextTo(double nextTo)
        {
            parent.progress(to);
            from = to;
            to = nextTo;
        }

        /**
         * Reports from + day*perDay + perDay*fraction. With window 0.4 to 0.5 and 4 days, day 2 at
         * fraction 0.5 gives 0.4 + 0.05 + 0.0125 = 0.4625. The day index is zero-based and
         * fraction runs from 0 to 1.
         */
        void dayProgress(int day, double fraction)
        {
            double perDay = (to-from)/days;
            double progress = from+day*perDay+perDay*fraction;
            parent.progress(progress);
        }
    }
    
    /**
     * Exports a single route into the parent folder of fileInDirectory, naming every file after
     * idAndAnfahrt. It writes a KML/KMZ pair, one GPX, two gradient GIFs, the mouseover JSON, the
     * summary JSON and the success marker. Error handling matches writeTippFiles: only the KML/KMZ
     * and GPX steps catch their exceptions here.
     */
    public static void writePassFiles(File fileInDirectory, final String idAndAnfahrt, final Tour tour, Progress progress) throws Exception
    {
        File emptyFolder = fileInDirectory.getParentFile();

        if(!emptyFolder.exists() && !emptyFolder.mkdirs())
        {
            throw new IOException("could not create "+emptyFolder+"/");
        }
        QdtpFileFormat.save(""+fileInDirectory, tour, tour.getCreatedBy(), TourenplanerApp.VERSION);
        progress.progress(0.1);

        final String fileName = emptyFolder.getName();
        final String outputDir = emptyFolder+"/";
        String kmlName = outputDir+idAndAnfahrt+".kml";
        String kmzName = outputDir+idAndAnfahrt+".kmz";
        try
        {
            long start = System.currentTimeMillis();
            KMLTool.writeTourKML(tour, new File(kmlName));
            progress.progress(0.2);
            logTime("makeKML", fileName, null, null, start, System.currentTimeMillis());
            start = System.currentTimeMillis();
            progress.progress(0.3);
            zipFile(kmlName, kmzName, "doc.kml");
            logTime("makeKMZ", fileName, null, null, start, System.currentTimeMillis());
            progress.progress(0.4);
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(), ex);
        }
        // A single share (days = 1) is enough because no per-day loop follows. Only nextTo is
        // used, to step through 0.5, 0.55, 0.9 and 0.95.
        final Interpolator intermediate = new Interpolator(0.4,0.5, 1, progress);

        String gpxName = outputDir+idAndAnfahrt+".gpx";

        int count = -1;
        double speed = 30;
        try
        {
            long start = System.currentTimeMillis();
            GPXTool.writeTourGPXDistinct(tour, null, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeGPX", fileName, null, null, start, System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(), ex);
        }
        intermediate.nextTo(0.55);

        final Profile fullTourProfileScale = tour.getProfile();
        final ProfileScalingInfo fullPsi = new ProfileScalingInfo(fullTourProfileScale, false);
        {
            String gifName = outputDir+idAndAnfahrt+"_gradient.gif";
            long start = System.currentTimeMillis();
            // A large image with axes, names and level lines, and a small 600x50 strip without
            // them; both use the whole tour's scaling.
            saveGraphics(gifName, fullTourProfileScale, 1, 1024, 768, true, true, fullPsi);
            logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
        }
        {
            String gifName = outputDir+idAndAnfahrt+"_gradient_600_50.gif";
            long start = System.currentTimeMillis();
            saveGraphics(gifName, fullTourProfileScale, 1, 600, 50, false, false, fullPsi);
            logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
        }

        intermediate.nextTo(0.9);

        // The mouseover JSON takes idAndAnfahrt as its base name, so it sits next to the GIFs as
        // idAndAnfahrt.json.
        writeProfileMouseoverJson(tour.getDay(0), outputDir, idAndAnfahrt, 600);
        writeAnfahrtJson(tour, outputDir, idAndAnfahrt);
        
        intermediate.nextTo(0.95);
        
        // try-with-resources closes the writer even if write fails; any exception is swallowed, as
        // in writeTippFiles.
        try(OutputStreamWriter successOut = new OutputStreamWriter(
            new FileOutputStream(outputDir+"success"), StandardCharsets.ISO_8859_1))
        {
            successOut.write("success");
        }
        catch (Exception e)
        {
        } 
        
        intermediate.nextTo(1.0);
    }
    
    /**
     * Writes the mouseover data of the day's profile as a JSON list of strings.
     * @return filebasename
     */
    private static String writeProfileMouseoverJson(Day day, String outputDir, String filebasename, int width) 
    {
        // The whole-tour file and the pass file carry the first day's mouseover data.
        final List<MouseoverJsonLine> lines = day.calcMouseoverJson(width);
        // The target file is outputDir/filebasename.json, encoded as UTF-8. An IOException prints
        // a stack trace, and the base name is still returned.
        try (Writer writer = new OutputStreamWriter(
                new BufferedOutputStream(
                        new FileOutputStream(new File(outputDir, filebasename + ".json"))), Charsets.UTF_8)) 
        {
                // Each line becomes one "lat;lon;height;distance" string, so the JSON is a flat
                // array of strings. The TypeToken subclass supplies the List<String> type for
                // serialization, and Lists.transform gives the mapped view that Gson iterates.
                new GsonBuilder().create()
                    .toJson(Lists.transform(lines, line -> line.asStringWithSeparators()),
                    new TypeToken<List<String>>()
                    {
                    }.getType(), writer);
        } 
        catch (IOException e) 
        {
                e.printStackTrace();
        }        
        return filebasename;
    }

    
    /**
     * One sample point of a profile mouseover, as produced by Day.calcMouseoverJson.
     */
    public static class MouseoverJsonLine
    {
        public final double lat;
        public final double lon;
        public final double height;
        public final double distance;
        public MouseoverJsonLine(double lat, double lon, double height, double distance)
        {
            this.lat=lat;
            this.lon=lon;
            this.height=height;
            this.distance=distance;
        }
        @Override
        public String toString()
        {
            return asStringWithSeparators();
        }
        /**
         * Joins the four values with semicolons using Double.toString. For example, 51.05, 13.74,
         * 112 and 3.5 give "51.05;13.74;112.0;3.5".
         */
        private String asStringWithSeparators()
        {
            return lat+";"+lon+";"+height+";"+distance;
        }
    }

    /**
     * Fills an AnfahrtJson record and writes it with Gson to
     * outputDir/anfahrt_<idAndAnfahrt>.json. Two ids come from the name string; measures and
     * coordinates come from the tour, or sentinel values when the tour has no valid extent.
     */
    private static void writeAnfahrtJson(Tour tour, String outputDir, String idAndAnfahrt)
    {
        AnfahrtJson anfahrt = new AnfahrtJson();

        // Takes the first two runs of digits that are separated by at least one non-digit. For
        // example, "abc12-34xyz" gives 12 and 34, while "abc12" does not match. A run too long for
        // a long makes parseLong throw a NumberFormatException, which is not caught here.
        Matcher matcher = Pattern.compile("\\D*(\\d+)\\D+(\\d+).*").matcher(idAndAnfahrt);
        if(!matcher.matches())
        {
            // The exception is only printed, not thrown, and the method returns without writing
            // any JSON file.
            new RuntimeException("could not extract anfahrtsid from '"+idAndAnfahrt+"'").printStackTrace();
            return;
        }
        anfahrt.pass_id = Long.parseLong(matcher.group(1));
        anfahrt.anfahrt_id = Long.parseLong(matcher.group(2));
        
        // A missing or invalid extent yields sentinel values: -1000 for every coordinate, -1 for
        // the ids and the checksum, 0 for the measures, and good set to false.
        if(tour.getExtent()==null || !tour.getExtent().isValid())
        {
            anfahrt.length = 0;
            anfahrt.ll_x = -1000;
            anfahrt.ll_y = -1000;
            anfahrt.ur_x = -1000;
            anfahrt.ur_y = -1000;
            anfahrt.start_x = -1000;
            anfahrt.start_y = -1000;
            anfahrt.end_x = -1000;
            anfahrt.end_y = -1000;
            anfahrt.sqz = 0;
            anfahrt.qdhaerte = 0;
            anfahrt.checksum = -1;
            anfahrt.mithoehen = 0;
            anfahrt.maxgradient = 0;
            anfahrt.start_id = -1;
            anfahrt.end_id = -1;
            anfahrt.good=false;
        }
        else
        {
            // Start and end are the first and last items of the current day. An empty item list
            // would make get(0) throw.
            final List<TourItem> tourItems = tour.getCurrentday().getTourItems();
            
            final double anteilMitHoehen = tour.getAnteilMitHoehen();
            final Landmark start = tourItems.get(0).getLandmark();
            final Landmark end = tourItems.get(tourItems.size()-1).getLandmark();
            anfahrt.length = tour.getLength();
            anfahrt.ll_x = tour.getExtent().getLl().getX();
            anfahrt.ll_y = tour.getExtent().getLl().getY();
            anfahrt.ur_x = tour.getExtent().getUr().getX();
            anfahrt.ur_y = tour.getExtent().getUr().getY();
            anfahrt.start_x = start.getPosition().getX();
            anfahrt.start_y = start.getPosition().getY();
            anfahrt.end_x = end.getPosition().getX();
            anfahrt.end_y = end.getPosition().getY();
            anfahrt.sqz = tour.getSQZ();
            anfahrt.qdhaerte = tour.getQDHaerte();
            anfahrt.checksum = tour.getChecksum();
            // NaN is replaced by 0 because Gson's default configuration refuses to serialize NaN
            // doubles.
            anfahrt.mithoehen = Double.isNaN(anteilMitHoehen) ? 0 : anteilMitHoehen;
            anfahrt.maxgradient = tour.getMaxGradient();
            anfahrt.start_id = start.getId();
            anfahrt.end_id = end.getId();
            anfahrt.good=true;
        }
        // lastupdate is set in both branches, including for invalid tours.
        anfahrt.lastupdate=CommonUtils.getNowAsShortString(false);
        
        try (Writer writer = new OutputStreamWriter(
                new BufferedOutputStream(
                        new FileOutputStream(new File(outputDir, "anfahrt_"+idAndAnfahrt + ".json"))), Charsets.UTF_8))
        {
            new GsonBuilder().create().toJson(anfahrt, writer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    // JSON record written by writeAnfahrtJson; field names are the JSON keys
    public static class AnfahrtJson
    {
        /**
         * good is true only when the extent was valid and the values come from the tour, rather
         * than the sentinel values.
         */
        public boolean good;
        public long pass_id;
        public long anfahrt_id;
        public double length;
        public double ll_x;
        public double ll_y;
        public double ur_x;
        public double ur_y;
        public double start_x;
        public double start_y;
        public double sqz;
        public String lastupdate;
        public double end_x;
        public double end_y;
        public long start_id;
        public long end_id;
        public double qdhaerte;
        public long checksum;
        public double mithoehen;
        public double maxgradient;
    }
    
}
