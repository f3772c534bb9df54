/*
 * Writes a day's route, or an imported path, as a Training Center Database XML course with a lap
 * summary, a timed track and, for day exports, course points. writeDayCRS and writePathlist open a
 * UTF-8 file and call writeHeader, then writePath (and for a day writeCoursePoints), then
 * writeFooter, closing the file in a finally block. This order matters because the header opens
 * the Course element that the other writers fill and the footer closes. Times come from a
 * per-section speed table read by estimateTime or from a constant speed. They are added to a start
 * time and printed in UTC, using static formats shared by every call.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CRSTool {

  /**
   * Format strings for CRS tool
   */
  private static final DecimalFormat fmtSimple = new DecimalFormat("0.0######");
  /**
   * One fraction digit, used for altitudes, per-point distances and the lap's total seconds.
   */
  private static final DecimalFormat fmtAltitude = new DecimalFormat("0.0");

  /**
   * The literal Z suffix only matches the printed fields because the static block sets the zone to
   * UTC.
   */
  static final SimpleDateFormat dateAndTime = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss'Z'");
  static {
    dateAndTime.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * day may be null, and the tour's current day is then used. Only the first path of the day's
   * total path is written. If maxcount is above 10, that path is first reduced toward maxcount
   * points with DouglasPeucker; at 10 or less all points stay.
   */
  public static void writeDayCRS(Tour tour, Day day, File file, int maxcount,
      double speed, Calendar starttime) throws IOException {
    OutputStreamWriter fTCXOut = new OutputStreamWriter(
        new FileOutputStream(file), StandardCharsets.UTF_8);
    try {

    /**
     * Write main CRS Header
     */
    writeHeader(fTCXOut);

    if (day == null) {
      day = tour.getCurrentday();
    }

    List<Path> list = new ArrayList<Path>();
    day.getTotalPath(list);

    /**
     * Calculate speeds for day
     */
    UserSettings settings = UserSettings.getInstance();
    SpeedCalculator calc = new SpeedCalculator(
        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_V0, 0),
        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_CLIMB, 0),
        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_VMAX, 0));

    List<GradientProfileSection> gradientprofile = day.calculateMinMaxGradient();
    // Row layout read by estimateTime: 0 begin in m, 1 end in m, 2 length in m, 3 speed in m/s, 4
    // gradient. Sections arrive in km and km/h, so a section from 1.2 to 3.0 km at an estimated 18
    // km/h becomes 1200, 3000, 1800 and 5.0.
    double[][] speedList = new double[gradientprofile.size()][5];
    for (int j = 0; j < gradientprofile.size(); j++) {
      GradientProfileSection section = gradientprofile.get(j);
      double sectionspeed = calc.estimateSpeed(section.getGradient());
      speedList[j][0] = section.getBegin() * 1000.0;
      speedList[j][1] = section.getEnd() * 1000.0;
      speedList[j][2] = (section.getEnd() - section.getBegin()) * 1000.0;
      speedList[j][3] = sectionspeed;
      speedList[j][3] /= 3.6; // m/s
      speedList[j][4] = section.getGradient();
    }

    // speedList is never null here, so writePath and writeCoursePoints take their times from this
    // table and the speed argument does not change them. A day without paths gets only header and
    // footer.
    if (list.size() > 0) {
      /**
       * Write reduced polygon
       */
      Path path = list.get(0);
      if (maxcount > 10) {
        DouglasPeucker algorithm = new DouglasPeucker();
        algorithm.reduceToMaxCount(path, maxcount);
      }

      writePath(path, fTCXOut, day.getTitle(), speed, starttime, speedList);
      writeCoursePoints(fTCXOut, day, path, speed, starttime, speedList);
    }

    /**
     * Write main CRS footer
     */
    writeFooter(fTCXOut);
    } finally {
      // Closing in finally releases the file even when a write fails; the footer is then not
      // written, so such a file is incomplete.
      fTCXOut.close();
    }
  }

  /**
   * Write TCX file for custom export.
   */
  public static void writePathlist(List<Path> pathlist, File file, int maxcount,
      double speed, GregorianCalendar time, double[][] speedList)
      throws Exception {

    // Only the first path of pathlist is written, titled "Imported Path", with no point reduction
    // and no course points; maxcount is not read. speedList may be null, in which case writePath
    // falls back to the constant speed.
    OutputStreamWriter fTCXOut = new OutputStreamWriter(
        new FileOutputStream(file), StandardCharsets.UTF_8);
    try {

    /**
     * Write main CRS Header
     */
    writeHeader(fTCXOut);

    if (pathlist.size() > 0) {
      writePath(pathlist.get(0), fTCXOut, "Imported Path", speed, time,
          speedList);
    }

    /**
     * Write main CRS footer
     */
    writeFooter(fTCXOut);
    } finally {
      fTCXOut.close();
    }
  }

  /**
   * path must hold at least one point, since its first and last points are read directly. speed
   * arrives in km/h and is used only when speedList is null and speed is at least 1e-8; with
   * neither, the lap time stays 0 and every trackpoint gets the start time.
   */
  private static void writePath(Path path, OutputStreamWriter fTCXOut,
      String sTitle, double speed, Calendar time, double[][] speedList)
      throws IOException {

    // Sentinel below any real altitude, so no missing altitude is replaced until a positive one
    // has been seen.
    double lastvalidAltitude = -100000000.0;

    speed = speed / 3.6; // m/s

    List<Position3D> points = path.getPoints();

    fTCXOut.write("         <Name>");
    // Null or empty titles get a fixed default, and longer titles are cut to 14 characters before
    // escaping.
    if (sTitle == null || sTitle.length() == 0) {
      sTitle = "elbelio.de";
    }
    if (sTitle.length() > 14)
      sTitle = sTitle.substring(0, 14);
    fTCXOut.write(escapeXml(sTitle));
    fTCXOut.write("</Name>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    double totaldist = Path.estimateLength(path) * 1000.0; // in [m]

    fTCXOut.write("         <Lap>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("            <TotalTimeSeconds>");
    double secondstotal = 0;
    if (speedList != null) {
      // estimate time self
      secondstotal = estimateTime(speedList, totaldist);
    } else if (speed >= 0.00000001) {
      // estimate time very simple
      secondstotal = totaldist / speed;
    } else {
      // estimate time by Garmin
    }
    // Adding 0.0499999 before formatting to one decimal makes nearly every value round up to the
    // next tenth: 100.01 becomes 100.0599999 and prints as 100.1.
    fTCXOut.write(fmtAltitude.format(secondstotal + 0.0499999).replaceAll(",", "."));
    fTCXOut.write("</TotalTimeSeconds>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("            <DistanceMeters>");
    fTCXOut.write(fmtSimple.format(totaldist).replaceAll(",", "."));
    fTCXOut.write("</DistanceMeters>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    Position3D startpos = points.get(0);
    fTCXOut.write("            <BeginPosition>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("                  <LatitudeDegrees>");
    fTCXOut.write(fmtSimple.format(startpos.getY()).replaceAll(",", "."));
    fTCXOut.write("</LatitudeDegrees>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("                  <LongitudeDegrees>");
    fTCXOut.write(fmtSimple.format(startpos.getX()).replaceAll(",", "."));
    fTCXOut.write("</LongitudeDegrees>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("            </BeginPosition>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    Position3D endpos = points.get(points.size() - 1);
    fTCXOut.write("            <EndPosition>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("                  <LatitudeDegrees>");
    fTCXOut.write(fmtSimple.format(endpos.getY()).replaceAll(",", "."));
    fTCXOut.write("</LatitudeDegrees>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("                  <LongitudeDegrees>");
    fTCXOut.write(fmtSimple.format(endpos.getX()).replaceAll(",", "."));
    fTCXOut.write("</LongitudeDegrees>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("            </EndPosition>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("            <Intensity>Active</Intensity>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("         </Lap>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("         <Track>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    // dist is the running sum of real distances between consecutive points, so each trackpoint
    // carries the distance from the start, printed with one decimal.
    double dist = 0;
    Position3D lastpos = null;
    for (Position3D pos : points) {
      if (lastpos != null) {
        dist += CoordinateUtils.getRealDistance(lastpos, pos);
      }

      if (speedList != null) {
        // estimate time self
        secondstotal = estimateTime(speedList, dist);
      } else if (speed >= 0.00000001) {
        // estimate time very simple
        secondstotal = dist / speed;
      } else {
        // estimate time by Garmin
        secondstotal = 0.0;
      }

      // Adding 0.499 before truncating to whole seconds rounds fractions from .501 up and .5 or
      // less down.
      secondstotal += 0.499;

      // Splits the total into days, hours, minutes and seconds. For example, 3725.6 s becomes
      // 3726.099, giving 6 s, then 62.10 min for 2 min, then 1.035 h for 1 h, and 0 days.
      int seconds = ((int) secondstotal) % 60;
      secondstotal /= 60;
      int minutes = ((int) secondstotal) % 60;
      secondstotal /= 60;
      int hours = ((int) secondstotal) % 24;
      secondstotal /= 24;
      int days = (int) (secondstotal);

      // Copies the start time field by field into a new calendar in the JVM default zone, dropping
      // milliseconds, so the add calls below leave the caller's calendar unchanged. Calendar.add
      // carries overflow into higher fields.
      GregorianCalendar cal2 = new GregorianCalendar(time.get(Calendar.YEAR),
          time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
          time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
          time.get(Calendar.SECOND));

      cal2.add(GregorianCalendar.SECOND, seconds);
      cal2.add(GregorianCalendar.MINUTE, minutes);
      cal2.add(GregorianCalendar.HOUR_OF_DAY, hours);
      cal2.add(GregorianCalendar.DAY_OF_MONTH, days);

      fTCXOut.write("            <Trackpoint>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("               <Time>" + dateAndTime.format(cal2.getTime())
          + "</Time>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("               <Position>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("                  <LatitudeDegrees>");
      fTCXOut.write(fmtSimple.format(pos.getY()).replaceAll(",", "."));

      fTCXOut.write("</LatitudeDegrees>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("                  <LongitudeDegrees>");
      fTCXOut.write(fmtSimple.format(pos.getX()).replaceAll(",", "."));
      fTCXOut.write("</LongitudeDegrees>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("               </Position>");
      fTCXOut.write(TourenplanerApp.LINEFEED);

      fTCXOut.write("               <AltitudeMeters>");

      // In export file, replace missing altitudes by last valid altitude
      double altitude = pos.getZ();
      // Altitudes below 1e-8 count as missing and take the last positive altitude; until one has
      // been seen the raw value is written. Each valid altitude becomes the new fallback.
      if (altitude < 0.00000001) {
        if (lastvalidAltitude > 0.0) {
          altitude = lastvalidAltitude;
        }
      } else {
        lastvalidAltitude = altitude;
      }
      fTCXOut.write(fmtAltitude.format(altitude).replaceAll(",", "."));
      fTCXOut.write("</AltitudeMeters>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("               <DistanceMeters>");
      fTCXOut.write(fmtAltitude.format(dist).replaceAll(",", "."));
      fTCXOut.write("</DistanceMeters>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("               <SensorState>Absent</SensorState>");
      fTCXOut.write(TourenplanerApp.LINEFEED);
      fTCXOut.write("            </Trackpoint>");
      fTCXOut.write(TourenplanerApp.LINEFEED);

      lastpos = pos;
    }
    fTCXOut.write("         </Track>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
  }

  /**
   * Expects a array of speed values with meters in columns 0 and 1 of an array.
   * Sum and return the time.
   */
  private static double estimateTime(double[][] speedList, double dist) {
    // Sums travel time up to dist over sections in order, which must be sorted by begin. Sections
    // ending before dist add length / speed, and the section containing dist adds only its part up
    // to dist. The first section starting at or beyond dist ends the loop by pushing i past the
    // end. Example: sections 0–1200 m at 4 m/s and 1200–3000 m at 5 m/s with dist 2000 give 300 +
    // 160 = 460 s. An empty table gives 0.
    double time = 0;
    for (int i = 0; i < speedList.length; i++) {
      if (speedList[i][1] < dist) {
        // ganzer Abschnitt wird durchfahren
        time = time + speedList[i][2] / speedList[i][3];

      } else if (speedList[i][0] < dist) {
        // nur ein Teil wird durchfahren
        time = time + (dist - speedList[i][0]) / speedList[i][3];

      } else {
        // nicht durchfahren: Abbruch!
        i = speedList.length + 1;

      }
    }
    return time;
  }

  /**
   * Writes one CoursePoint, after the Track, for each day item with a GPS marker type, in
   * getTourItems order. Each time comes from the landmark's distance along path, worked out as for
   * trackpoints. Without a speed table or a positive speed it is the start time.
   */
  private static void writeCoursePoints(OutputStreamWriter fTCXOut, Day day,
      Path path, double speed, Calendar time, double[][] speedList)
      throws IOException {

    speed = speed / 3.6; // m/s

    for (TourItem item : day.getTourItems()) {
      if (item.getGPSMarkerType() != null) {
        // Begin write course point

        Position3D pos = item.getLandmark().getPosition();
        double dist = path.getDistanceOnPath(pos);
        double secondstotal = 0;
        if (speedList != null) {
          // estimate time self
          secondstotal = estimateTime(speedList, dist);
        } else if (speed >= 0.00000001) {
          // estimate time very simple
          secondstotal = dist / speed;
        } else {
          // estimate time by Garmin
        }

        secondstotal += 0.499;

        int seconds = ((int) secondstotal) % 60;
        secondstotal /= 60;
        int minutes = ((int) secondstotal) % 60;
        secondstotal /= 60;
        int hours = ((int) secondstotal) % 24;
        secondstotal /= 24;
        int days = (int) (secondstotal);

        GregorianCalendar cal2 = new GregorianCalendar(time.get(Calendar.YEAR),
            time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
            time.get(Calendar.SECOND));

        cal2.add(GregorianCalendar.SECOND, seconds);
        cal2.add(GregorianCalendar.MINUTE, minutes);
        cal2.add(GregorianCalendar.HOUR_OF_DAY, hours);
        cal2.add(GregorianCalendar.DAY_OF_MONTH, days);

        fTCXOut.write("            <CoursePoint>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("               <Name>");

        // The climb setting wins over the height setting. Either way the name is shortened so the
        // suffix fits: 8 characters for the climb, 9 for the altitude. The number is printed
        // without decimals in the default locale.
        if (UserSettings.getInstance().key_TCX_EXPORT_CLIMB.getBoolean()) {
          fTCXOut.write(escapeXml(getShortName(item, 8)));
          fTCXOut.write(String.format("(%.0f Hm)", item.getTotalclimb()));
        } else if (UserSettings.getInstance().key_TCX_EXPORT_HEIGHT.getBoolean()) {
          fTCXOut.write(escapeXml(getShortName(item, 9)));
          fTCXOut.write(String.format("(%.0f m)", item.getLandmark().getAltitude()));
        } else {
          fTCXOut.write(escapeXml(getName(item)));
        }
        fTCXOut.write("</Name>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("               <Time>"
            + dateAndTime.format(cal2.getTime()) + "</Time>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("               <Position>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("                  <LatitudeDegrees>");
        fTCXOut.write(fmtSimple.format(pos.getY()).replaceAll(",", "."));
        fTCXOut.write("</LatitudeDegrees>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("                  <LongitudeDegrees>");
        fTCXOut.write(fmtSimple.format(pos.getX()).replaceAll(",", "."));
        fTCXOut.write("</LongitudeDegrees>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("               </Position>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("               <AltitudeMeters>");

        // Written as stored, without the missing-altitude replacement used for trackpoints.
        fTCXOut.write(fmtAltitude.format(pos.getZ()).replaceAll(",", "."));

        fTCXOut.write("</AltitudeMeters>");
        fTCXOut.write(TourenplanerApp.LINEFEED);

        fTCXOut.write("               <PointType>");
        fTCXOut.write(item.getGPSMarkerType());
        fTCXOut.write("</PointType>");
        fTCXOut.write(TourenplanerApp.LINEFEED);
        fTCXOut.write("            </CoursePoint>");
        fTCXOut.write(TourenplanerApp.LINEFEED);

        // end write course point
      }
    }
  }

  /**
   * Prefers the GPS name when OtherUtils.isValid accepts it, then a non-null custom name, then the
   * landmark's name or ID.
   */
  private static String getName(TourItem item) {
    final String name;
    if (OtherUtils.isValid(item.getGPSName())) {
      name = item.getGPSName();
    } else if (item.getCustomName() != null) {
      name = item.getCustomName();
    } else {
      name = item.getLandmark().getNameOrID();
    }
    return name;
  }

  /**
   * & must be replaced first; otherwise the ampersands of entities added by the later replacements
   * would be escaped again.
   */
  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static String getShortName(TourItem item, int length) {
    // Truncate to length and mark with '.', otherwise append a blank
    final String name = getName(item);
    // With length 8, "Marktplatz" gives "Marktpla." and "Dorf" gives "Dorf "; an exactly
    // 8-character name also gets the dot, making 9 characters before the suffix.
    return name.length() >= length ? name.substring(0, length) + "." : name + " ";
  }

  /**
   * Opens four elements down to Course, in which writePath and writeCoursePoints nest their
   * output; writeFooter closes them in reverse order.
   */
  private static void writeHeader(OutputStreamWriter fTCXOut)
      throws IOException {
    fTCXOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> ");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("<TrainingCenterDatabase xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v1\">");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("   <Courses>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("      <CourseFolder Name=\"Courses\">");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("         <Course>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
  }

  private static void writeFooter(OutputStreamWriter fTCXOut)
      throws IOException {
    fTCXOut.write("         </Course>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
    fTCXOut.write("      </CourseFolder>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("   </Courses>");
    fTCXOut.write(TourenplanerApp.LINEFEED);

    fTCXOut.write("</TrainingCenterDatabase>");
    fTCXOut.write(TourenplanerApp.LINEFEED);
  }
}
