package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This is a small collection of static methods which allows to write GPX files
 */
public class GPXTool {

	/**
	 * At least one fraction digit and up to seven, so 8 prints as "8.0".
	 */
	private static final DecimalFormat fmtCoordinate = new DecimalFormat("0.0######");
	private static final DecimalFormat fmtAltitude = new DecimalFormat("0.0");
	/**
	 * UTC times (the 'Z'). SimpleDateFormat is not thread safe and this instance is shared.
	 */
	static final SimpleDateFormat dateAndTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		dateAndTime.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static long tempid_sequence=3000000;

	/**
	 * Write the given tour day to a GPX file<BR>
	 * Remark: This includes Tourmarker-landmarks as waypoints
	 * 
	 * @param tour Tour object to be save
	 * @param day Day from which we want to generate GPX-Data - if this is null use the tour's current day
	 * @param file File to write the GPX-Data to
	 * @param maxcount Limit output to that number of points - if you specify a value of 10 or below there will be no limit
	 * @param speed The average speed in km/h
	 * @param starttime Start time in date+time format
	 * @throws Exception Thrown on any occuring IO-Problems
	 */
	public static void writeTourGPX(Tour tour,Day day,File file, int maxcount, double speed, Calendar starttime) throws Exception{
		// The writer is closed even if any write below throws.
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
		try {

		if (day==null) {day=tour.getCurrentday();}
		String sTitle = day.getTitle();
		if (OtherUtils.isEmpty(sTitle)) {sTitle = "tourplan.example trip planner";}
		ArrayList<Path> list = new ArrayList<Path>();
		day.getTotalPath(list);
		// Only the first path from getTotalPath is exported; an empty list leaves the track
		// without a segment.
		Path path = list.isEmpty() ? null : list.get(0);
		writeHeader(fKMLOut,sTitle,path!=null ? path.getExtent() : new Extent());

		for (TourItem item:day.getTourItems()) {
			// Only items with a marker type become waypoints.
			if(item.getMarkerType()!=null) {
				fKMLOut.write("   <wpt lat=\"");
				// GPX puts latitude (Y) first; commas are replaced because DecimalFormat uses the
				// default locale's decimal separator.
				fKMLOut.write(GPXTool.fmtCoordinate.format(item.getLandmark().getPosition().getY()).replaceAll(",",	"."));
				fKMLOut.write("\" lon=\"");
				fKMLOut.write(GPXTool.fmtCoordinate.format(item.getLandmark().getPosition().getX()).replaceAll(",",	"."));
				fKMLOut.write("\">");
				fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <name>");
				String name = item.getLandmark().getNameOrID();
				// A custom name overrides the landmark name.
				if (item.getCustomName()!=null){
					name = item.getCustomName();
				}
				fKMLOut.write(escapeXml(name));
				fKMLOut.write("</name> ");
				fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <sym>");
				fKMLOut.write("Golf Course");
				fKMLOut.write("</sym> ");
				fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("   </wpt>");
				fKMLOut.write(TourenplanerApp.LINEFEED);
			}
		}


		fKMLOut.write("   <trk>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <name>");fKMLOut.write(escapeXml(sTitle));fKMLOut.write("</name>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		if (list.size()>0) {
			// Values of 10 or below mean no limit. reduceToMaxCount modifies the path in place.
			if(maxcount>10) {
				DouglasPeucker algorithm = new DouglasPeucker();
				algorithm.reduceToMaxCount(path,maxcount);
			}
			writePath(path, fKMLOut, sTitle, speed, starttime);
		}
		writeFooter(fKMLOut);
		} finally {
			fKMLOut.close();
		}
	}

	/**
	 * Write the given tour to a GPX file, writing one track segment per day<BR>
	 * NOTE: We do not include Tourmarkers as waypoints here
	 * 
	 * @param tour Tour object to be save
	 * @param day Day whose title names the track - if this is null use the tour's current day
	 * @param file File to write the GPX-Data to
	 * @param maxcount Limit output to that number of points - if you specify a value of 10 or below there will be no limit
	 * @param speed The average speed in km/h
	 * @param starttime Start time in date+time format
	 * @throws Exception Thrown on any occuring IO-Problems
	 */
	public static void writeTourGPXDistinct(Tour tour,Day day,File file, int maxcount, double speed, GregorianCalendar starttime) throws Exception{
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
		try {

		if (day==null) {day=tour.getCurrentday();}
		String sTitle = day.getTitle();
		if (sTitle == null || sTitle.length() == 0) {sTitle = "tourplan.example trip planner";}
		// Bounds come from the whole tour because every day is written into this one track.
		writeHeader(fKMLOut,sTitle,tour.getExtent());

		fKMLOut.write("   <trk>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <name>");fKMLOut.write(escapeXml(sTitle));fKMLOut.write("</name>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		// Each day becomes its own trkseg under one trk. Every day continues in time after the
		// previous one by chaining writePath's returned end time.
		for (int i=0; i<tour.getSize(); i++) {
			Day thisday = tour.getDay(i);
			sTitle = thisday.getTitle();
			if (sTitle == null || sTitle.length() == 0) {sTitle = "tourplan.example trip planner";}

			ArrayList<Path> list = new ArrayList<Path>();
			thisday.getTotalPath(list);
			if (list.isEmpty()) {continue;}
			Path path = list.get(0);
			if(maxcount>10) {
				DouglasPeucker algorithm = new DouglasPeucker();
				algorithm.reduceToMaxCount(path,maxcount);
			}
			starttime=(GregorianCalendar)writePath(path, fKMLOut, sTitle, speed, starttime);
		}
		writeFooter(fKMLOut);
		} finally {
			fKMLOut.close();
		}
	}


	/**
	 * Write the given paths to a GPX file
	 * 
	 * @param pathlist List of Paths to be saved as GPX
	 * @param file File to write the GPX-Data to
	 * @param sTitle Title of the file 
	 * @param speed The average speed in km/h
	 * @param starttime Start time in date+time format
	 * @throws Exception Thrown on any occuring IO-Problems
	 */
	public static void writePathlist(List<Path> pathlist,File file, String sTitle,double speed, Calendar starttime) throws Exception{
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
		if (sTitle == null || sTitle.length() == 0) {sTitle = "tourplan.example trip planner";}

		Extent extent = new Extent();
		for (Path path:pathlist) {extent.include(path.getExtent());}
		writeHeader(fKMLOut,sTitle,extent);

		fKMLOut.write("   <trk>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <name>");fKMLOut.write(escapeXml(sTitle));fKMLOut.write("</name>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		for (Path path:pathlist) {
			// Chaining the returned end time makes each path continue in time after the previous
			// one.
			starttime=writePath(path, fKMLOut, "Imported Path", speed, starttime);
		}
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	/**
	 * Write out a single path into the GPX file.<BR>
	 * Every coordinate is created with an "time" value. The time is assumed to be at start time for the first coordinate
	 * and calculated from the distances of the following coordinates. For all of this we need the average speed
	 * 
	 * @param path Path to be saved
	 * @param fKMLOut File to write the GPX-Data to
	 * @param sTitle Title of the file 
	 * @param speed The average speed in km/h
	 * @param start Start time in date+time format
	 * @return Calendar with end time of this segment<BR>
	 *         Remark: We return the ending time here so we can directly start the next segment right after it...
	 * @throws Exception Thrown on any occuring IO-Problems
	 */
	private static Calendar writePath(Path path, OutputStreamWriter fKMLOut, String sTitle, double speed, Calendar start) throws Exception {
		Calendar end = start;

		fKMLOut.write("      <trkseg>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		double dist=0;
		Position3D lastpos = null;
		double secondstotal=0;
		// Converts km/h to m/s, e.g. 18 km/h becomes 5 m/s.
		speed = speed / 3.6; // -> m/s
		List<Position3D> points = path.getPoints();
		for (Position3D pos:points) {
			if (lastpos!=null) {
				dist+= CoordinateUtils.getRealDistance(lastpos,pos);
				// <time> is asumed to be at start time for the beginning of the path
				// and derived from the distance covered so far for the following coordinates
				if (speed>=0.00000001) {
					secondstotal = dist/speed;
				}
			} else {
				secondstotal = 0;
			}
			// round up ~ 0.5 seconds
			secondstotal=secondstotal+0.499;
			// compute seconds, minutes, hours and days from secondstotal
			int seconds = ((int)secondstotal) % 60; secondstotal=secondstotal/60;
			int minutes = ((int)secondstotal) % 60; secondstotal=secondstotal/60;
			int hours   = ((int)secondstotal) % 24; secondstotal=secondstotal/24;
			int days    = (int)secondstotal; 
			// we use another calendar var and the secondstotal info certainly could also do the job 
			end = new GregorianCalendar(start.get(Calendar.YEAR),start.get(Calendar.MONTH),start.get(Calendar.DAY_OF_MONTH),
			                            start.get(Calendar.HOUR_OF_DAY),start.get(Calendar.MINUTE),start.get(Calendar.SECOND));
			end.add(Calendar.SECOND, seconds);
			end.add(Calendar.MINUTE, minutes);
			end.add(Calendar.HOUR_OF_DAY,hours);
			end.add(Calendar.DAY_OF_MONTH,days);
			// finally generate the data
			fKMLOut.write("         <trkpt lat=\"");
			fKMLOut.write(GPXTool.fmtCoordinate.format(pos.getY()).replaceAll(",","."));
			fKMLOut.write("\" lon=\"");
			fKMLOut.write(GPXTool.fmtCoordinate.format(pos.getX()).replaceAll(",","."));
			fKMLOut.write("\">");
			fKMLOut.write(TourenplanerApp.LINEFEED);
			fKMLOut.write(	"            <ele>"+GPXTool.fmtAltitude.format(pos.getZ()).replaceAll(",","."	)+"</ele>");
			fKMLOut.write(TourenplanerApp.LINEFEED);
			fKMLOut.write(	"            <time>"+GPXTool.dateAndTime.format(end.getTime())	+"</time>");
			fKMLOut.write(TourenplanerApp.LINEFEED);
			fKMLOut.write("         </trkpt>");
			fKMLOut.write(TourenplanerApp.LINEFEED);
			lastpos=pos;
		}
		fKMLOut.write("      </trkseg>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		// add one second to <end> to avoid having two coords with the exact same time in neighboring segments
		end.add(Calendar.SECOND,1);
		return end;
	}

	/**
	 * Write the header of the given GPX file
	 * 
	 * @param fKMLOut File to write the GPX-Data to
	 * @param sTitle Title of the file 
	 * @param extent Extent of the data to be written to the file
	 * @throws Exception Thrown on any occuring IO-Problems
	 */
	private static void writeHeader(OutputStreamWriter fKMLOut, String sTitle, Extent extent) throws Exception {
		Calendar now = Calendar.getInstance();
		fKMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?> ");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<gpx version=\"1.0\" creator=\"tourplan.example Tourenplaner http://www.tourplan.example\" ");
		fKMLOut.write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		fKMLOut.write("  xmlns=\"http://www.topografix.com/GPX/1/0\" ");
		fKMLOut.write("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <name>");fKMLOut.write(escapeXml(sTitle));fKMLOut.write("</name> ");fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <author>tourplan.example Tourenplaner</author>");fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <email>editor@tourplan.example</email> ");fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <url>http://www.tourplan.example</url> ");fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <time>");fKMLOut.write(dateAndTime.format(now.getTime()));fKMLOut.write("</time> ");fKMLOut.write(TourenplanerApp.LINEFEED);
		// Bounds are written only for a valid extent, for instance not for an empty path list.
		if (extent.isValid()) {
			fKMLOut.write("   <bounds");
			fKMLOut.write(" minlat=\"");fKMLOut.write(fmtCoordinate.format(extent.getLl().getY()).replaceAll(",","."));
			fKMLOut.write("\" minlon=\"");fKMLOut.write(fmtCoordinate.format(extent.getLl().getX()).replaceAll(",","."));
			fKMLOut.write("\" maxlat=\"");fKMLOut.write(fmtCoordinate.format(extent.getUr().getY()).replaceAll(",","."));
			fKMLOut.write("\" maxlon=\"");fKMLOut.write(fmtCoordinate.format(extent.getUr().getX()).replaceAll(",","."));
			fKMLOut.write("\"></bounds> ");fKMLOut.write(TourenplanerApp.LINEFEED);
		}
	}

	private static void writeFooter(OutputStreamWriter fKMLOut) throws Exception {
		// Closes the trk that each caller opened after the header.
		fKMLOut.write("   </trk>");
		fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("</gpx>");
	}

	/**
	 * Escape the XML special characters of a text written as element content
	 */
	private static String escapeXml(String text) {
		if (text == null) {return text;}
		// Ampersand is replaced first so the entities added afterwards are not escaped again.
		// Quotes are left alone, which works only for element content.
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
}
