/*
 * Holds an ordered list of days as one tour, keeps each day's number equal to its list position,
 * and keeps figures summed over all days: length, climb, altitude and gradient range, extent,
 * profile and contributions, all rebuilt in the recalc object's applyChanges. The current day is
 * shared state. Drawing paints it last, the tour-item lookups search only it, and saveMapToPDF and
 * saveMapToRoadbookPDF move it while they work and restore it by day number afterwards. The export
 * methods build iText PDF pages, PNG map images or per-day CSV files, and each catches and prints
 * its own exceptions instead of passing them on.
 */
package de.elbelio.tourenplaner.common.tour;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.elbelio.tourenplaner.client.ExportUi;
import de.elbelio.tourenplaner.client.QdtpLink;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.PngEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enthält alle Informationen einer Tour. 
 * Diese besteht aus den dafür benötigten Etappen (beginnend mit 0) und den Gesamtinformationen. 
 */
public class Tour implements Iterable<Day> {
	
	private static final Logger LOG = LoggerFactory.getLogger(Tour.class);

	/**
	 * Pixel tolerance for findTourItem: an item is a candidate only if its screen position lies
	 * within this many pixels of the click on both the x and the y axis.
	 */
	private static int MIN_DIST = 10;
	
	/**
	 * The days in this tour.
	 */
	private List<Day> days = new ArrayList<Day>();

	/**
	 * The day object that should be painted highlighted.
	 */
	private Day currentday = null;

	/**
	 * Das Höhenprofil der Tour, zusammengesetzt aus allen Etappen.
	 */
	private final Profile profile = new Profile();  
	
	
	/**
	 * The contributions of all days, with percentages of the tour length.
	 */
	ContributionList contributionlist = new ContributionList();
	
    /**
	 * The extent of the current tour.
	 */
	private Extent extent = new Extent();

	/**
	 * The overall length of the whole tour in km.
	 */
	private double length = 0;

	/**
	 * The highest point of the whole tour.
	 */
	private double maxAltitude = 0;

	/**
	 * The lowest point of the whole tour.
	 */
	private double minAltitude = 100000;

	/**
	 * The total amount of climbs on the tour.
	 */
	private double totalclimb = 0;
	
	/**
	 * The minimal gradient of the whole tour.
	 */
	private double minGradient = 0;

	/**
	 * The maximal gradient of the whole tour.
	 */
	private double maxGradient = 0;
	
	/**
	 * The file path where this tour was last loaded/saved.
	 */
	private String currentfilepath = null;

	/**
	 * The file name where this tour was last saved.
	 */
	private String currentfilename = null;

	/**
	 * The title of the tour. 
	 */
	private String title = "";
	
	
	/**
	 * Plain text with no rule attached; it is only stored and returned by getCreatedBy and
	 * setCreatedBy.
	 */
	private String createdBy = "";
	
	/**
	 * The description of the tour. 
	 */
	private String description = "";
	
	/**
	 * The daysplit settings of the tour.
	 */
	private String splitSettings = "";
	
	/**
	 * Can be used to format float numbers.
	 */
	final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	
	/**
	 * Can be used to format float numbers.
	 */
	final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	
	/**
	 * The tour's own dirty flag; isModified also reports true when any day reports itself
	 * modified, even if this flag is false.
	 */
	private boolean modified; 
	
	/**
	 * Additional data for QDTP link (number of uphill days, cadence).
     */
	public QdtpLink.TourAttachment qdtpLinkAttachment;
	
	/**
	 * The new tour holds exactly one day with number 0, so getDay(0) and the day loops have
	 * something to work on. The tour's figures are not computed until recalc runs.
	 */
	public static Tour createEmpty( TourenplanerApp tpa) {
		Tour t = new Tour();
		Day day = new Day( t, tpa);
		day.setDaynumber( 0);
		t.days.add( day);
		return t;
	}

	public Day getCurrentday() {
		return currentday;
	}

	/**
	 * Only stores the reference; the day is not checked for membership in this tour, and draw and
	 * the lookups use it as given.
	 */
	public void setCurrentday(Day currentday) {
		this.currentday = currentday;
	}
	
	/**
	 * Returns the number of days of this tour.
	 */
	public int getSize(){
		return days.size();
	}

	/**
	 * Returns the live list, not a copy: adding, removing or reordering through it skips
	 * renumberDays, so day numbers and the modified flag are not updated.
	 */
	public List<Day> getDays() {
		return days;
	}


	/**
	 * Indexes past the end give null rather than an exception; a negative index is still passed to
	 * List.get and throws there.
	 */
	public Day getDay(int i){
		if (i>= days.size()) 
			return null;
		return days.get(i);
	}
	public Extent getExtent() {
		return extent;
	}
	public double getLength() {
		return length;
	}
	public double getMaxAltitude() {
		return maxAltitude;
	}
	public double getMinAltitude() {
		return minAltitude;
	}
	
	public double getTotalclimb() {
		return totalclimb;
	}
	public double getMinGradient() {
		return minGradient;
	}

	public double getMaxGradient() {
		return maxGradient;
	}

	public String getCurrentfilepath() {
		return currentfilepath;
	}

	public void setCurrentfilepath(String currentfilepath) {
		this.currentfilepath = currentfilepath;
	}

	public String getCurrentfilename() {
		return currentfilename;
	}
	
	public void setCurrentfilename(String currentfilename) {
		this.currentfilename = currentfilename;
	}

	/**
	 * Differs from setCurrentfilename: the whole argument becomes the path and only its last
	 * component becomes the name, e.g. "/tmp/a.tour" gives path "/tmp/a.tour" and name "a.tour".
	 */
	public void setCurrentFileName( String filename) {
		this.currentfilepath = filename;
		this.currentfilename = new File( filename).getName();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getSplitSettings() {
		return splitSettings;
	}

	public void setSplitSettings(String splitSettings) {
		this.splitSettings = splitSettings;
	}
	
	public ContributionList getContributionlist() {
		return contributionlist;
	}
	
	/**
	 * The days' own flags are OR-ed in, so a change made inside one day marks the tour without the
	 * tour being told.
	 */
	public boolean isModified() {
		return modified || days.stream().anyMatch( Day::isModified);
	}

	/**
	 * Clearing cascades to every day so that isModified can become false; setting true touches
	 * only the tour flag, because one true flag is enough for isModified.
	 */
	public void setModified( boolean modified) {
		this.modified = modified;
		if( !modified)
			days.forEach( day->day.setModified( false));
	}

	
	/**
	 * @return Is this tour empty? That means no day has any tour items.
	 */
	public boolean isEmpty() {
		// An empty day list also counts as empty, since the loop then never reaches the false
		// branch.
		for (Iterator<Day> iter = days.iterator(); iter.hasNext();) {
			Day day = iter.next();
			if ( day.getTourItems().size() > 0) 
				return false;
		}
		return true;
	}	

	/**
	 * A plain sum of the day checksums, so the result does not depend on the order of the days:
	 * swapping two days gives the same value.
	 */
	public long getChecksum() {
		long checksum = 0;
		for (Iterator<Day> iter = days.iterator(); iter.hasNext();) {
			Day day = iter.next();
			checksum += day.getChecksum();
		}
		return checksum;
	}


	/**
	 * Appending then renumbering gives the new day the number size-1 and marks the tour modified.
	 */
	public void addDay(Day day) {
		days.add(day);
		renumberDays();	
		// Once a second day exists, the marked-path colour on the static DrawSettings field is
		// switched to green. This affects all drawing that reads that static field, not only this
		// tour.
		if ( days.size() > 1) {
			DrawSettings.markedPathColor = new Color( 51, 204, 102);
		}
	}

	/**
	 * Shifts the position of a specific day to the beginning of the tour.
	 * @param idx
	 */
	public boolean shiftDayPrev(int idx) {
		
		// The first day cannot move further forward. idx must otherwise be a valid index, or
		// List.get throws; the swap with idx-1 is followed by renumbering so the day numbers match
		// the new positions.
		if (idx == 0)
			return false; //nichts tun
		
		Day shiftDay = days.get(idx);
		days.set( idx, days.get( idx-1));
		days.set( idx-1, shiftDay);
		renumberDays();
		return true;
	}

	/**
	 * Shifts the position of a specific day to the end of the tour.
	 * @param idx
	 */
	public boolean shiftDayNext(int idx) {

		// The last day cannot move further back. Otherwise the day is swapped with idx+1, e.g. idx
		// 1 in a three-day tour swaps days 1 and 2 and returns true.
		if (idx == days.size()-1)
			return false; //nichts tun
		
		Day shiftDay = days.get( idx);
		days.set( idx, days.get( idx+1));
		days.set( idx+1, shiftDay);
		renumberDays();
		return true;
	}
	

	/**
	 * Inserts a new day into the tour, right after the current day. 
	 * @param day	The new day.
	 */
	public int insertAfterCurrent(Day day) {
		int index = -1;
		// Finds the current day by identity (==), not equals, and inserts the new day directly
		// after it; when the current day is the last one, the new day is appended instead.
		for (int i = 0; i < days.size(); i++) {
			Day dayinlist = days.get( i);
			if ( currentday == dayinlist) {
				if ( i == days.size()-1) {
					days.add( day);
					// Returns -1, and adds nothing, when currentday is not in the list.
					index = days.size()-1;		
				} else {
					days.add( i+1, day);
					index = i+1;
				}
				break;
			}
		}
		renumberDays();
		return index;
	}

	/**
	 * Renumbering closes the gap, e.g. removing day 1 of days 0,1,2 turns the old day 2 into day
	 * 1.
	 */
	public void removeDay(Day day) {
		days.remove(day);
		renumberDays();
	}

	/**
	 * Always marks the tour modified, so every structural change that goes through here (add,
	 * insert, remove, shift, reverse) sets the dirty flag.
	 */
	private void renumberDays() {
		setModified( true);
		
		for (int i = 0; i < days.size(); i++) {
			Day day = days.get(i);
			day.setDaynumber( i);
		}
	}

	/**
	 * Draws the tour into the main map.
	 */
	public void draw( Graphics2D g2, DrawSettings settings, boolean drawMarker) {

    	// In all-stages mode every other day is drawn first; the current day is then drawn
    	// separately and last, so it ends up on top of the others.
    	if (!settings.isShowOnlyCurrentStage()) {
			for (Day day : days) {
				if (day != currentday)
					day.draw(g2, settings, true,null,0,0,0,drawMarker);
			}    		
    	}
    	
		// The current day is drawn even in show-only-current-stage mode; with no current day and
		// that mode set, nothing is drawn.
		if ( currentday != null) {
			currentday.draw(g2, settings, true,null,0,0,0,drawMarker);
		}
	}


	/**
	 * Draws the current day into the google maps panel.
	 */
	public void drawGM( Day dayToHighlight, 
			Graphics2D g2, DrawSettings settings, Extent tileExtent, int zoomlevel, 
			MercatorProjection projection, long offsetx, long offsety, GMDrawSettings gmsettings, boolean printMode) {

    	// The other days are passed false for highlight and for dot symbols, so only the
    	// highlighted day gets its symbols in the Google-style map.
    	if (!settings.isShowOnlyCurrentStage()) {
        	//Alle anderen Stages ohne Symbole
			for (Day day : days) {
				if ( day == dayToHighlight)
					continue;

				day.drawGM( false, printMode, false, true /*drawCurrentLocation */, zoomlevel,
						tileExtent, settings, gmsettings, offsetx, offsety, projection, g2);
			}
    	}
		
		// The highlighted day is drawn after all others so it lies on top; a null day draws
		// nothing highlighted.
		if ( dayToHighlight != null) {
			dayToHighlight.drawGM( true, printMode, true /*now with original dot symbols*/, true /*drawCurrentLocation */, zoomlevel,
					tileExtent, settings, gmsettings, offsetx, offsety, projection, g2);			
		
			// The marker is placed by projecting the alternative position (y is latitude, x is
			// longitude) to global pixel coordinates at the zoom level and subtracting the panel
			// offset, giving a screen position inside the current tile view.
			if ( dayToHighlight.hasAlternative()) {
				
				Point2D.Double pos = dayToHighlight.alternativePos;
				VideoMarker marker = new VideoMarker( dayToHighlight.getAlternativeHTMLString(), pos, 0, 0);
				marker.setPosition( 3);
				
				long[] pixelPos = MercatorProjection.getInstance().fromLatLngToPixel(pos.getY(), pos.getX(), zoomlevel);

				Point2D scrpos = new Point2D.Double(pixelPos[0]-offsetx, pixelPos[1]-offsety);
				
				marker.draw( g2, scrpos);
			}
		}
	}	


	public void reverseTour() {
		
		// Each day is reversed in place while the list is read backwards, e.g. days A,B,C become
		// C',B',A', where each primed day runs in the opposite direction.
		List<Day> newdays = new ArrayList<Day>();
		//Tage in umgekehrter Reihenfolge, jeder Tag wird dabei selbst umgedreht
		for (int i = days.size()-1; i >= 0; i--) {
			Day day = days.get(i);
			day.reverse();
			newdays.add( day);
		}
		// The list is replaced and renumbered, so day numbers follow the new order.
		days = newdays;
		renumberDays();
		
		setModified( true);
	}
	

	/**
     * Returns a list of the paths of this tour.
     * 
     * NOTE: THe paths itself are directly taken from the TourItems, 
     * so they MUST NOT be changed. For modification purposes 
     * use Path.clone instead!
     *      
     * @return
     */
	public List<Path> getPaths() {
		// Each day appends its own paths to the shared list, in day order.
		List<Path> list = new ArrayList<Path>();
		for (Iterator<Day> iter = days.iterator(); iter.hasNext();) {
			Day day = iter.next();
			day.getPaths(list);
		}
		return list;
	}
	
	/**
	 * Combines all paths of all days together to one tour path.
	 * @param list	Output parameter. Sorry...
	 */
	public void getTotalPath(List<Path> list) {
		// Builds a single new Path whose point list is filled in place through getPoints, so the
		// points added below end up in newpath.
		Path newpath = new Path();
		List<Position3D> points = newpath.getPoints();

		for (Iterator<Day> iter = days.iterator(); iter.hasNext();) {
			Day day = iter.next();
			List<TourItem> tourItems = day.getTourItems();
			if ( tourItems.size() > 0) {
				Landmark start = tourItems.get( 0).getLandmark();
				// Walks consecutive pairs of tour items in a day; for each pair the stored path
				// between the two landmarks is taken in the direction leaving start. A pair with
				// no stored path adds nothing.
				for ( int i=1; i<tourItems.size(); i++) {
					Landmark next = tourItems.get( i).getLandmark();
					Path path = start.getPathTo(next);
					// Days are concatenated one after the other with no joining segment between
					// the last item of one day and the first item of the next.
					if ( path != null) {
						List<Position3D> pathpoints = path.getPointsDirected(start);
						points.addAll( pathpoints);
					}
					start = next;
				}
			}
		}
		// Exactly one path is added to the output list, even for an empty tour; callers such as
		// saveMapToRoadbookPDF rely on list.get(0) existing.
		newpath.setName( TPStrings.get("MENU_TOUR"));
		list.add( newpath);
	}

	/**
	 * @return Returns the height profile.
	 */
	public Profile getProfile() {
		return profile;
	}
	
	/** 
	 * Recalculates length, climbs etc for this tour. For day objects also.
	 */
	public void recalcTour( boolean andAllDays){
		
		// The tour's own edit is opened before the days recalculate and closed with done
		// afterwards, so the day recalculations are enclosed in one tour edit instead of the tour
		// being recalculated from inside each day.
		if ( andAllDays) {
    		final Recalculator<Tour>.Edit edit = recalc.later();
    		for ( Day day : days) 
    			day.recalc.nowOrLater();

			edit.done();			
		} else {
	    	recalc.nowOrLater();
		}
	}

	/**
	 * applyChanges rebuilds every tour aggregate from scratch from the days' current values;
	 * nothing is updated incrementally, so the days must be recalculated for the totals to be
	 * current.
	 */
	public final Recalculator<Tour> recalc = new Recalculator<Tour>(){
		@Override
		protected void applyChanges() {

			// A new extent and a new contribution list replace the old objects, so references
			// fetched earlier through the getters keep the old values.
			extent = new Extent();
			length = 0;
			maxAltitude = 0;
			minAltitude = 100000;
			totalclimb = 0;
			minGradient = Double.MAX_VALUE;
			// Starts at the most negative double so the first day's max gradient always replaces
			// it; if there is no day, the check below resets it to 0.
			maxGradient = -Double.MAX_VALUE;
			// minAltitude starts at the 100000 sentinel so the first day's minimum replaces it;
			// with no days it stays 100000 and maxAltitude stays 0.
			profile.reset();
			contributionlist = new ContributionList();

			for (Day day : days) {
				// The running length passed here is the total before this day is added, so each
				// day's profile starts where the previous one ended, e.g. days of 50 and 30 km are
				// placed at offsets 0 and 50.
				profile.addDay( day, length);

				if ( day.getMaxAltitude() > maxAltitude) 
					maxAltitude = day.getMaxAltitude();
				if ( day.getMinAltitude() < minAltitude) 
					minAltitude = day.getMinAltitude();
				if ( day.getMaxGradient() > maxGradient) 
					maxGradient = day.getMaxGradient();
				if ( day.getMinGradient() < minGradient) 
					minGradient = day.getMinGradient();

				length += day.getLength();
				totalclimb += day.getTotalclimb();
				extent.include(day.getExtent());
				contributionlist.addContribution( day.getContributionlist());
			}
			// Percentages are set only after the loop, because they need the final total length as
			// their base.
			contributionlist.setPercentage( length);

			// With no days the sentinels are still in place, and both gradients are reported as 0
			// instead of the extreme double values.
			if ( minGradient == Double.MAX_VALUE)
				minGradient = 0;

			if ( maxGradient == -Double.MAX_VALUE)
				maxGradient = 0;

			// Only a valid extent is logged, so an empty tour does not log undefined corner
			// values.
			if ( extent.isValid())
				LOG.debug( "Tour extent LL{}, UR{}", extent.getLl().toString(), extent.getUr().toString());
		}
    };

    /**
     * Retrieves all regions in which the current days of the tour are located.
     *
     * @return A list of region ids.
     */
    public List<String> getRegionIDs() {
    	
    	// The list keeps first-seen order while the set makes membership checks fast, e.g. items
    	// in regions 7, 3, 7 give ["7", "3"]. Null and empty region strings are skipped.
    	List<String> list = new ArrayList<String>();
    	HashSet<String> hsRegions = new HashSet<String>(); 
    	
    	for (Day day : days) {
			for (TourItem item : day.getTourItems()) {
				String region = item.getLandmark().getRegion();
				if(region != null && region.length() != 0 && !hsRegions.contains(region)){
					hsRegions.add(region);
					list.add(region);
				}
			}
		}
    	return list;
    }


    /**
     * Retrieves a string showing the length and total climbing of the tour.
     * @return The string.
     */
    public String getDistanceAndClimb() {
		// Format with one decimal for km and none for climb, using the default locale's
		// separators, e.g. 1234.56 km and 9876.4 m give "(1,234.6 km , 9,876 Hm)" with English
		// grouping.
		final StringBuilder rc = new StringBuilder();
		rc.append("(");
		rc.append( fmtDistance.format(getLength()));
		rc.append(" km");
		rc.append(" , ");	
		rc.append( fmtAltitude.format(getTotalclimb()));
		rc.append(" Hm");
		rc.append(")");		
		return rc.toString();
	}


    
    /**
     * Builds one A4 page for a single day: a title bar with logo, then a three-column table with
     * an info block and map on the left and roadbook and description on the right, then the height
     * profile and a footer. The tour argument is used only for title and description fallbacks.
     */
    public void saveToPDF_alt( File filename, Tour tour, Day day, GMMapPanel.MapTileLoadEnforcer enforcer) {
  	
    	Document document = new Document( PageSize.A4);
    	FileOutputStream out = null;
    	
    	// Marks the start and end items of the day for the export; the returned undo action is run
    	// in the finally block so the marking is reverted even when building the PDF fails.
    	Day.UndoMarkStartEndItems undoMarkStartEndItems = day.markStartEndItems();  		
  		try {
  			out = new FileOutputStream( filename);
  			PdfWriter.getInstance(document, out);
  			document.open();
  	        Font titleFont = new Font( Font.HELVETICA, 20, Font.BOLD);
  	        titleFont.setColor(Color.white);
  	        
  	        Font fontInfosLeft = new Font( Font.HELVETICA, 9, Font.BOLD);
  	        fontInfosLeft.setColor(Color.white);

  	        Font fontInfosRight = new Font( Font.HELVETICA, 9, Font.NORMAL);
  	        fontInfosRight.setColor(Color.white);

  	        Font fontDescription = new Font( Font.HELVETICA, 9, Font.NORMAL);
  	        fontDescription.setColor(Color.black);
  	        
  	        Font fontRoadbookHeader = new Font( Font.HELVETICA, 8, Font.BOLD);
  	        fontRoadbookHeader.setColor(Color.black);

  	        Font fontRoadbook = new Font( Font.HELVETICA, 8, Font.NORMAL);
  	        fontRoadbook.setColor(Color.black);
  	        
  	        // Title falls back from the day title to the tour title and then to a fixed text, each
  	        // trimmed, so a blank title is never printed.
  	        String title =  day.getTitle().trim();
  	        if(title.length() == 0){
  	        	title = tour.getTitle().trim();
  	        }
  	        if(title.length() == 0){
  	        	title = "pedalplan.example Tourentipp";
  	        }

  	        String description = day.getDescription().trim();
			if ( description.length() == 0)
				description = tour.getDescription().trim();
  	        
			// The label switches to its plural form as soon as a second region name is appended.
			// Region ids are strings parsed as long numbers to look up the region, and empty ids
			// are skipped.
			String regiontitle ="Region: ";
  	        List<String>listRegions = day.getRegionIDs();
			StringBuilder region = new StringBuilder();
			for (String s : listRegions) {
				if(Nullsafe.hasText(s)){
					// A string that is not a valid number makes Long.parseLong throw here, which
					// ends the whole export in the catch block below.
					Region reg = TourenplanerEngine.getInstance().getRegionByID(Long.parseLong(s));
					if(region.length() > 0){
						region.append(", ");
						regiontitle ="Regionen: ";
					}
					region.append(reg.getName());
				}
			}
  	        
  	        StringBuilder paesse = new StringBuilder();
			List<TourItem> tourItems = day.getTourItems();
			for (TourItem touritem : tourItems) {
				Landmark landmark = touritem.getLandmark();
				String s = landmark.getName(); 
				// Lists only named landmarks of type 1, each as "Name (altitude m)" joined by
				// commas, e.g. "Pass A (2,106 m), Pass B (1,980 m)".
				if(OtherUtils.isValid(s) && landmark.getType()==1) {
					if(paesse.length() > 0) 
						paesse.append(", ");

					paesse.append( s);
					paesse.append(" (");
					paesse.append( fmtAltitude.format( landmark.getAltitude()));
					paesse.append(" m)");
				}
			}  	        

			//Label + Wert
  	        String[] s = {"Länge","Höhendifferenz" , "Höchster Punkt"};
  	        // Parallel to the label array s: entry j of s is printed beside entry j here, so both
  	        // arrays must keep the same length.
  	        String[] i = {fmtDistance.format(day.getLength()) + " km"
  	        		,fmtAltitude.format(day.getTotalclimb()) + " m"  	        		
  	        		,fmtAltitude.format(day.getMaxAltitude()) + " m" };

  	      
  	        // Relative column widths: about 78% for the title, a 2% gap and 20% for the logo.
  	        PdfPTable tableTitle = new PdfPTable( new float[]{4.28F ,0.1F, 1.12F});
  	        tableTitle.setWidthPercentage(100);

  	        //Title & Logo
  	        Paragraph p = new Paragraph(" " + title, titleFont);
  	        p.setAlignment(Element.ALIGN_CENTER);
  	        PdfPCell cell = new PdfPCell(p);
  	        java.awt.Color titleRed = new java.awt.Color( 191, 0, 5);
  	        cell.setBackgroundColor(titleRed);
  	        cell.setBorder(0);
  	        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
  	        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
  	        cell.setFixedHeight(40);
  	        tableTitle.addCell(cell);
  	        
  	        // Reuses the white-font title paragraph on a white background, so the text is
  	        // invisible and the cell only serves as the narrow gap column.
  	        cell = new PdfPCell( p);
  	        cell.setBackgroundColor(Color.white);
  	        cell.setBorder(0);
  	        cell.setBorderWidth(0);
  	        cell.setFixedHeight(40);
  	        tableTitle.addCell(cell);
  	        
  	        // The fixed-height logo cell scales the image to fit because of the true flag in the
  	        // PdfPCell constructor.
  	        BufferedImage logo = ImageProvider.getBufferedImage("logo-2019-print.png");
  	        Image imgPDF = makePdfImage(logo);
  	        cell = new PdfPCell(imgPDF, true);
  	        cell.setPadding(0);
  	        cell.setUseBorderPadding(false);
  	        cell.setBackgroundColor(Color.white);
  	        cell.setBorder(0);
  	        cell.setBorderWidth(0);
  	        cell.setFixedHeight(40);
  	        tableTitle.addCell(cell);  	                	
  	      document.add( tableTitle);
  	    
  	      //Tabelle
  	        PdfPTable table = new PdfPTable( new float[]{1F, 0.06F, 1F});
  	        table.setWidthPercentage(100);

  	        //Spacer
  	        PdfPCell spacer = new PdfPCell();
  	        spacer.setColspan(3);
  	        spacer.setBorder(0);
  	        spacer.setFixedHeight(10);
  	        table.addCell( spacer);
  	        
  	        PdfPCell left = new PdfPCell();
  	        left.setBorderColor(Color.white);
  	        Paragraph pDummy = new Paragraph( " ", fontInfosRight);
  	        PdfPCell middle = new PdfPCell( pDummy);
  	        middle.setBackgroundColor( Color.white);
  	        middle.setBorderColor(Color.white);
  	        PdfPCell right = new PdfPCell();
	        right.setBorderColor(Color.white);
  	        	
  	        /* Tabelle mit den Infos und Bild*/  	        
  	        PdfPTable tableInfos = new PdfPTable( new float[]{0.8F, 1F});
  	        tableInfos.setWidthPercentage(100);
  	        Paragraph p2;
			// One row per label/value pair, drawn in the same colour with only the outer borders,
			// so label and value appear as a single band.
			for (int j = 0; j < s.length; j++) { 
  	            p2= new Paragraph("  " + s[j], fontInfosLeft);
  	            p2.setAlignment(Element.ALIGN_LEFT);
  	            cell= new PdfPCell( p2);
  	            cell.setBackgroundColor(new java.awt.Color( 113, 157, 168));   	            
  	            cell.setBorderColor(Color.WHITE);
  	            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
  	            cell.setBorderWidthRight(0);
  	            tableInfos.addCell(cell);
  	            
  	            p2= new Paragraph("  " + i[j], fontInfosRight);
  	            cell= new PdfPCell(p2);
  	            cell.setBackgroundColor(new java.awt.Color( 113, 157, 168));
  	            cell.setBorderColor(Color.WHITE);
  	            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
  	            cell.setFixedHeight(20);
  	            cell.setBorderWidthLeft(0);
  	            tableInfos.addCell(cell);
  	        }

  			//Paesse
  	        Paragraph pCols1 = new Paragraph("Pässe:", fontInfosLeft);
  	        pCols1.setAlignment(Element.ALIGN_LEFT);	
  	        Paragraph pCols2 = new Paragraph( paesse + "\r\n", fontInfosRight);
  	        pCols2.setAlignment(Element.ALIGN_LEFT);	
  	        PdfPCell cellCols= new PdfPCell( pCols1);
  	        // Calling addElement puts the cell in iText's composite mode, in which the phrase
  	        // passed to the constructor is not rendered; pCols1 therefore appears once, followed
  	        // by the pass list.
  	        cellCols.addElement( pCols1);
            cellCols.addElement( pCols2);
            cellCols.setColspan( 2);
  	        cellCols.setBackgroundColor(new java.awt.Color( 113, 157, 168));   	            
  	        cellCols.setBorderColor(Color.WHITE);
  	        pCols1.setLeading(10);
  	        cellCols.setPaddingLeft(8);
  	        cellCols.setPaddingBottom(6);
  	        tableInfos.addCell(cellCols);

  	      //Regionen
	        Paragraph pRegion1 = new Paragraph(regiontitle, fontInfosLeft);
	        pRegion1.setAlignment(Element.ALIGN_LEFT);	
	        Paragraph pRegion2 = new Paragraph( region + "\r\n", fontInfosRight);
	        pRegion2.setAlignment(Element.ALIGN_LEFT);	
	        // Built the same way as the passes cell: the label comes from the composite elements,
	        // and the region names follow on the next line.
	        PdfPCell cellRegions= new PdfPCell(pRegion1);
	        cellRegions.addElement( pRegion1);
	        cellRegions.addElement( pRegion2);
	        cellRegions.setColspan( 2);
	        cellRegions.setBackgroundColor(new java.awt.Color( 113, 157, 168));   	            
	        cellRegions.setBorderColor(Color.WHITE);
	        pRegion1.setLeading(10);
	        cellRegions.setPaddingLeft(8);
	        cellRegions.setPaddingBottom(6);
	        tableInfos.addCell(cellRegions);
  	        
  	        
  	        //Karte 
  	        PdfPCell cellMapSpacer = new PdfPCell( new Paragraph( " ", fontInfosRight));
  	        cellMapSpacer.setColspan(2);
  	        cellMapSpacer.setFixedHeight( 10);
  	        cellMapSpacer.setBorderColor( Color.white);
  	        tableInfos.addCell(cellMapSpacer);

			// The map is rendered at 1000x800 pixels for this day only (tour is null), with
			// start/end markers, and then scaled into the cell.
			int px_width = 1000;
			int px_height = 800;
			double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.get();
			BufferedImage imgMap = GMMapPanel.getImage( px_width, px_height , 
					null/*tour*/, day /*currentday*/, false, actTransparency, 
					null /*extentToExport*/, true /*drawStartEnd*/, true /*drawAlternateStartEnd*/, enforcer);

  	        Image imgPDFMap = makePdfImage(imgMap);
  	        PdfPCell cellMap= new PdfPCell(imgPDFMap, true);
  	        cellMap.setColspan(2);	        
  	        cellMap.setBorderColor(Color.white);
  	        tableInfos.addCell(cellMap);
  	        

  	        left.addElement(tableInfos);
  	        table.addCell(left);

  	        
  	        /*Tabelle mit Roadbook*/
  	        PdfPTable tableRoadbook = new PdfPTable( new float[]{3F, 1F ,0.8F, 0.8F, 0.35F});
  	        tableRoadbook.setWidthPercentage(100);
  	        
  	        String r[] = {"", "Strecke", "Höhe", "Hm", ""};
			for (int j = 0; j < r.length; j++) {
  	        	p2 = new Paragraph(r[j], fontRoadbookHeader);
  	        	cell= new PdfPCell( p2);
  	        	cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
  	        	cell.setPaddingRight(4);
  	        	cell.setBackgroundColor(new java.awt.Color(190, 190, 190));
  	        	cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
  	        	cell.setBorderColor( Color.white);
  	        	cell.setBorderWidthTop(0);
  	        	cell.setBorderWidthBottom(0);
  	        	tableRoadbook.addCell(cell);
  	        }
  	        
  	        PdfPCell cellRbName;
  	        PdfPCell cellRbDistance;
  	        PdfPCell cellRbAltitude;
  	        PdfPCell cellRbClimb;
  	        PdfPCell cellRbSymbol;
  	        // Counts roadbook rows from 1 so odd rows get the light grey and even rows the darker
  	        // grey, which is also the header's colour.
  	        int roadbookcount = 1;
  			// Keeps items flagged for the roadbook; items on user-defined landmarks are kept only
  			// when they carry a marker type, so they have a symbol to show.
  			for (TourItem touritem : tourItems.stream().filter( (TourItem item)-> { 
  				return item.isShowInRoadbook() 
  						&& ( !( item.getLandmark() instanceof UserLandmark) || item.getMarkerType() != null );
  			}).collect( Collectors.toList())) {
  				
				p2 = new Paragraph( getRoadbookName( touritem), fontRoadbookHeader);
				p2.setAlignment(Element.ALIGN_RIGHT);
				cellRbName = new PdfPCell(p2);
	  	        if((roadbookcount) % 2 == 0){
	  	        	cellRbName.setBackgroundColor(new java.awt.Color(190, 190, 190));
		        }else{
		        	cellRbName.setBackgroundColor(new java.awt.Color(230, 230, 230));
		        }
				cellRbName.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRbName.setBorderColor(Color.white);
				cellRbName.setBorderWidthTop(0);
				cellRbName.setBorderWidthBottom(0);
	        	tableRoadbook.addCell(cellRbName);
				
				Paragraph p3 = new Paragraph(fmtDistance.format(touritem.getDistance()) + " ", fontRoadbook);
				p3.setAlignment(Element.ALIGN_RIGHT);
				cellRbDistance = new PdfPCell(p3);
	  	        if((roadbookcount) % 2 == 0){
	  	        	cellRbDistance.setBackgroundColor(new java.awt.Color(190, 190, 190));
		        }else{
		        	cellRbDistance.setBackgroundColor(new java.awt.Color(230, 230, 230));
		        }
				cellRbDistance.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRbDistance.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cellRbDistance.setPaddingRight(4);
				cellRbDistance.setBorderColor(Color.white);
				cellRbDistance.setBorderWidthTop(0);
				cellRbDistance.setBorderWidthBottom(0);
				tableRoadbook.addCell(cellRbDistance);                            
  				
				Paragraph p4 = new Paragraph(fmtAltitude.format(touritem.getLandmark().getAltitude()) + " ", fontRoadbook);
				p4.setAlignment(Element.ALIGN_RIGHT);
				cellRbAltitude = new PdfPCell(p4);
	  	        if((roadbookcount) % 2 == 0){
	  	        	cellRbAltitude.setBackgroundColor(new java.awt.Color(190, 190, 190));
		        }else{
		        	cellRbAltitude.setBackgroundColor(new java.awt.Color(230, 230, 230));
		        }
				cellRbAltitude.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRbAltitude.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cellRbAltitude.setPaddingRight(4);
				cellRbAltitude.setBorderColor(Color.white);
				cellRbAltitude.setBorderWidthTop(0);
				cellRbAltitude.setBorderWidthBottom(0);
				tableRoadbook.addCell(cellRbAltitude); 
  	        

				Paragraph p5 = new Paragraph(fmtAltitude.format(touritem.getTotalclimb()) + " ", fontRoadbook);
				p5.setAlignment(Element.ALIGN_RIGHT);
				cellRbClimb = new PdfPCell(p5);
	  	        if((roadbookcount) % 2 == 0){
	  	        	cellRbClimb.setBackgroundColor(new java.awt.Color(190, 190, 190));
		        }else{
		        	cellRbClimb.setBackgroundColor(new java.awt.Color(230, 230, 230));
		        }
				cellRbClimb.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRbClimb.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cellRbClimb.setPaddingRight(4);
				cellRbClimb.setBorderColor(Color.white);
				cellRbClimb.setBorderWidthTop(0);
				cellRbClimb.setBorderWidthBottom(0);
				tableRoadbook.addCell(cellRbClimb); 
				
	  	        // Symbole
		        if(touritem.getMarkerType() != null) {
			        // The marker's symbol icon becomes the image; items without a marker get a
			        // blank text cell so every row still has five cells.
			        ImageIcon icon = TourenplanerApp.getImageIcon(touritem.getMarkerType().symbol);
			        java.awt.Image img3 = icon.getImage();
			        Image imgSymbol = makePdfImage(img3);
			        if((roadbookcount) % 2 == 0){
	  	        		imgSymbol.setBackgroundColor( new java.awt.Color( 190, 190, 190));
			        }else{
			        	imgSymbol.setBackgroundColor( new java.awt.Color( 230, 230, 230));
			        }
			        cellRbSymbol = new PdfPCell( imgSymbol, true);
			        cellRbSymbol.setFixedHeight( 10);
		        } else {
		        	Paragraph p6 = new Paragraph("  ", fontRoadbook);
					cellRbSymbol = new PdfPCell( p6);
		        }
		        if((roadbookcount) % 2 == 0){
		        	cellRbSymbol.setBackgroundColor(new java.awt.Color(190, 190, 190));
		        }else{
		        	cellRbSymbol.setBackgroundColor(new java.awt.Color(230, 230, 230));
		        }
		        cellRbSymbol.setHorizontalAlignment(Element.ALIGN_MIDDLE);
		        cellRbSymbol.setBorderColor(Color.white);
		        cellRbSymbol.setBorderWidthTop(0);
		        cellRbSymbol.setBorderWidthBottom(0);
		        tableRoadbook.addCell(cellRbSymbol);
		        
		        ++roadbookcount;
			}
  	        right.addElement( tableRoadbook);

  	        String s2 = day.getDescription();
  	        if ( OtherUtils.isEmpty( s2))
  	        	s2 = " ";
  	        p2 = new Paragraph( s2, fontDescription);
  	        right.addElement( p2);
  	        
  	        table.addCell( middle);
  	        table.addCell( right);
  	        
  	        //Spacer
  	        PdfPCell profileCellspacer = new PdfPCell( new Paragraph(" " , fontRoadbook));
  	        profileCellspacer.setColspan(3);
  	        profileCellspacer.setFixedHeight(5);
  	        profileCellspacer.setBorderColor(Color.white);
  	        table.addCell(profileCellspacer);
  	        
			//Profilbild
			ProfileScalingInfo scalingInfo = new ProfileScalingInfo(day.getProfile(), false);
			BufferedImage imgProfile = ProfilePanel.getImage(1200, 700, 
					true, true, true, day.getProfile(), scalingInfo, 
					false, 1, 0.1, null, false);

  	        Image imgPDFProfile = makePdfImage(imgProfile);
  	        PdfPCell profileCell = new PdfPCell(imgPDFProfile, true);
  	        // 15 combines iText's top, bottom, left and right border flags, and the border colour
  	        // is white.
  	        profileCell.setBorder(15);
  	        profileCell.setColspan(3);
  	        profileCell.setFixedHeight(300);
  	        profileCell.setBorderColor( Color.white);
  	        profileCell.setHorizontalAlignment(Element.ALIGN_CENTER);
  	        table.addCell( profileCell);
  	        
  	      //Footer
  	        PdfPCell footer = new PdfPCell( new Paragraph(
            		"© pedalplan.example GmbH " + new SimpleDateFormat( "yyyy").format( new Date()), fontRoadbook));
  	        // Spans all three columns of the main table; the year comes from the current date.
  	        footer.setColspan(3);
  	        footer.setFixedHeight(15);
  	        footer.setVerticalAlignment(Element.ALIGN_BOTTOM);
  	        footer.setHorizontalAlignment(Element.ALIGN_RIGHT);
  	        footer.setBorderColor( Color.white);
  	        table.addCell( footer);
  	        
  	        document.add( table);
  	        // Closing here writes the PDF; the finally block closes again only if the document is
  	        // still open, i.e. after a failure.
  	        document.close();
        } catch (Exception e) {
               e.printStackTrace();
        } finally {
        	// Runs on both success and failure, so the day's start/end marking never stays in
        	// place after the export.
        	undoMarkStartEndItems.run();
        	if ( document.isOpen()) {
        		try {
        			document.close();
        		} catch ( Exception e) {
        			e.printStackTrace();
        		}
        	}
        	if ( out != null) {
        		try {
        			out.close();
        		} catch ( IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
  	}

    /**
     * Picks the first usable name: the item's roadbook name, then the landmark name, then the
     * marker type's name, else empty. A leading space is always prepended for cell padding.
     */
    private String getRoadbookName(TourItem touritem) {
		String s;
		if(OtherUtils.isValid(touritem.getRoadbookName())){
			s = touritem.getRoadbookName();
		}else if(OtherUtils.isValid(touritem.getLandmark().getName())){
			s = touritem.getLandmark().getName();
		}else{
			s = touritem.getMarkerType() != null ? touritem.getMarkerType().getName() : "";
		}
		return " " + s;
	}

    /**
     * Converts an AWT image with no transparency colour and without forcing black-and-white; any
     * conversion error reaches the caller through the throws clause.
     */
    private Image makePdfImage( java.awt.Image img) throws BadElementException, IOException {
        Image imgPDF = Image.getInstance(img, null, false);  	            
        return imgPDF;
    }

	/**
	 * Delegates unchanged to saveToPDF_alt.
	 */
	public void saveToPDF( File filename, Tour tour, Day day,  GMMapPanel.MapTileLoadEnforcer enforcer) {
		saveToPDF_alt(filename, tour, day, enforcer);
  	}
  
    /**
     * With a day, only that day's profile page is written; with null, every day gets its own
     * landscape page, and the current day is moved to each in turn and left on the last one.
     */
    public void saveProfileToPDF(String filename, Tour tour, Day day) {
  		try {
  			Document document = new Document( PageSize.A4.rotate());
  			PdfWriter.getInstance(document, new FileOutputStream(filename));
  			document.open();
  			// The title and subject metadata come from the tour's description field, not from the
  			// day.
  			document.addTitle(description);
  			document.addAuthor("pedalplan.example Tourenplaner");
  			document.addSubject(description);
  			document.addKeywords("pedalplan.example Tourenplaner");
  			document.addCreator("pedalplan.example Tourenplaner");
  			// Unterscheidung fuer Print EINE Etappe vs ALLE Etappen
  			if (day!=null){
		        addProfileForDay(document, day);
  			}else{
  	  			for (int i= 0; i<this.getSize(); i++){  		
  	  				Day actday = this.getDay(i);
  	  				this.setCurrentday(this.getDay(i));
  	  				addProfileForDay(document, actday);
  	  			}
  			}

  			document.close();
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}

    private void addProfileForDay(Document document, Day day) throws Exception {
        Font titleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
        Font copyrightFont = new Font(Font.HELVETICA, 8, Font.NORMAL);

        BufferedImage imgLogo = ImageProvider.getBufferedImage("logo-2019-print.png");
        Image imgLogoPDF = makePdfImage(imgLogo);
        
        
        // Tabelle
        PdfPTable table = new PdfPTable( new float[]{5.5F, 1F});
        // Wide left column for the profile image and legend beside it; the lower row repeats the
        // split for title text and logo.
        table.setWidthPercentage(100);

		// Fixed landscape pixel size; the cell below scales it to a height of 470 points.
		final int width = 1200;
		final int height = 840; //da ja immer QUERFORMAT PRINT
		BufferedImage imgProfile = ProfilePanel.getImage(width, height, 
				true, true, true, day.getProfile(), new ProfileScalingInfo(day.getProfile(), false), 
				false, 1, 0.1, null, false);

        Image imgPDFProfile = makePdfImage(imgProfile);
        
        PdfPCell upperleft = new PdfPCell(imgPDFProfile, true);
        upperleft.setFixedHeight(470);
        upperleft.setBorder(Rectangle.NO_BORDER);
        table.addCell(upperleft);

        GradientColorScheme scheme = new GradientColorScheme();
        // A vertical gradient legend image is drawn to match the profile's colouring.
        BufferedImage imgLegend = scheme.getImageVertical( 80, 600, 0, 20);
        
        Image imgPDFLegend = makePdfImage(imgLegend);
        PdfPCell upperright = new PdfPCell( imgPDFLegend, true);
        upperright.setBorder(Rectangle.NO_BORDER);
        upperright.setFixedHeight(470);
        table.addCell(upperright);

        // Falls back to the day's KML title when the day title is null or empty.
        String title= day.getTitle();
        if((title==null) || title.length()==0)
        	title=day.getKMLTitle();
        
        Paragraph p = new Paragraph( "     " + title, titleFont);  
        p.setAlignment(Element.ALIGN_LEFT);
        PdfPCell lowerleft = new PdfPCell(p);
        // As in the other composite cells, the constructor paragraph is replaced by the elements
        // added here: title, blank line, credit line.
        lowerleft.addElement(p);
        
        Paragraph pEmptyline = new Paragraph( "   ", copyrightFont);
        lowerleft.addElement(pEmptyline);

        Paragraph pCopyright = new Paragraph(
        		"         " +
        		"Created by pedalplan.example Tourenplaner    |   Offline Download unter: http://tourenplaner.pedalplan.example    |    Online: http://www.online-planer.example"
        		, copyrightFont);
        lowerleft.addElement(pCopyright);

        lowerleft.setBorder(Rectangle.NO_BORDER);
        lowerleft.setVerticalAlignment(Element.ALIGN_LEFT);
        table.addCell(lowerleft);
        

        PdfPCell lowerright = new PdfPCell(imgLogoPDF, true);
        lowerright.setFixedHeight(50);
        lowerright.setBorder(Rectangle.NO_BORDER);
        lowerright.setHorizontalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(lowerright);
        
        
        document.add(table);
       
    }

    /**
     * Creates a picture of the map for a whole tour or a single day. 
     * 
     * @param filename
     * @param tour
     * @param day
     * @param pageorientation
     */
    public void saveMapToPDF(String filename, Tour tour, Day day, int pageorientation) {
  		// Remembers the current day's number (not the object) so it can be restored at the end; a
  		// current day must be set, or this throws before anything else runs.
  		int iCurrent = this.getCurrentday().getDaynumber();		

  		ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
  		
  		try {
			// Orientation 0 means automatic, and only for a single day: an extent narrower than
			// 0.95 width/height chooses portrait (1), otherwise landscape (2), e.g. a ratio of 0.8
			// gives portrait.
			if (pageorientation==0 && day!=null) {
				final Extent extent = day.getExtent();
				if ( extent != null && extent.getWidthHeightRatio() < 0.95)
					pageorientation = 1;
				else
					pageorientation = 2;
			}
			
			Document document;
			// Only 2 rotates the page; 1, and 0 left over when day is null, both give a portrait
			// A4 page.
			if (pageorientation==2)
			document = new Document(PageSize.A4.rotate());
			else
			document = new Document(PageSize.A4);

	    	PdfWriter.getInstance(document, new FileOutputStream(filename));
	    	document.open();
			// Unterscheidung fuer Print EINE Etappe vs ALLE Etappen
	    	if (day!=null) {
	        	this.setCurrentday(day);
	        	addMapForDay(document, day, pageorientation, enforcer);
	    	} else {
	    		// Each day becomes current while its page is built, so the map renders it as the
	    		// highlighted day.
	    		for (int i= 0; i<this.getSize(); i++) {
	    			Day actday = this.getDay(i);
	    			this.setCurrentday(this.getDay(i));
	    			addMapForDay(document, actday, pageorientation, enforcer);
	    		}
	    	}

	    	document.close();
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
		// Failed tile loads collected by the enforcer are reported once, after the whole document,
		// whether or not an exception occurred.
		enforcer.showNotificationIfSomeFailed( TourenplanerApp.getMainWnd());
  		// Restores the current day by its remembered number, so if the day list changed in
  		// between, another day may become current.
  		this.setCurrentday(this.getDay(iCurrent));		
    }

    
    /**
     * Creates a series of pictures for the roadbook. 
     * 
     * The path is split into numberOfSplits parts (or at the given distances), each of which is stored to a single picture.
     * 
     * @param filename
     * @param tour
     * @param day
     * @param pageorientation
     */
	public void saveMapToRoadbookPDF( String filename, Tour tour, Day day, int numberOfSplits, double splits[], int imagewidth, int imageheight, int pageorientation) {
	
		// Writes PNG files, one per section of the path; nothing is written with fewer than two
		// sections or with neither a tour nor a day.
		if ( day == null && tour == null)
			return;

		if ( numberOfSplits < 2)
			return;
		
		int zoom = 1; 
        // A trailing ".png" is removed because each section adds its own number and extension,
        // e.g. "route.png" with 3 sections gives route_1.png, route_2.png and route_3.png.
        if(filename.endsWith(".png")){
        	filename = filename.substring(0, filename.length() - 4);
        }     
        
        // Formate für PDF-Druck
        final int A4_Quarter_Width = imagewidth / 1;
        final int A4_Quarter_Height = imageheight / 1;

        // Needs a current day for the same reason as saveMapToPDF; its number is restored at the
        // end.
        int iCurrent = this.getCurrentday().getDaynumber();		
        boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
        
		try {
			List<Path> list = new ArrayList<Path>();
			// A non-null tour wins: the whole tour's joined path is split even when a day is also
			// given.
			if (tour != null) {
				tour.getTotalPath( list);
			} else {
				day.getTotalPath( list);
			}	
			Path path = list.get( 0);
			Path splitpaths[];
			// Given distances take priority over equal splitting. Either way the resulting array
			// must hold at least numberOfSplits entries, because the loop below indexes it up to
			// that count.
			if ( splits != null) {
				splitpaths = path.splitToGivenDistance( splits);
			} else {
				splitpaths = path.splitToEqualDistance( numberOfSplits);
			}
			for (int i = 0; i < numberOfSplits; ++i) {
				// Null sections are skipped but keep their number, so output file numbers can have
				// gaps.
				if ( splitpaths[i] == null)
					continue;

				final Path pathToPrint = splitpaths[i];
				int width = A4_Quarter_Width;
				int height = A4_Quarter_Height;
				// Width and height are swapped for portrait (1), or, in automatic mode (0), for
				// sections whose extent ratio is below 0.95; orientation 2 and other values keep
				// the given size.
				if (pageorientation==0) {
					final Extent extent = pathToPrint.getExtent();
					if ( extent != null && extent.getWidthHeightRatio() < 0.95) {
						height = A4_Quarter_Width;
						width = A4_Quarter_Height;
					} 
				} else if ( pageorientation == 1) {
					height = A4_Quarter_Width;
					width = A4_Quarter_Height;
				}
				
				// Each image shows only the current section's extent, but the whole tour or day is
				// drawn into it.
				final String outputfilename = filename + "_" + (i + 1) +  ".png";
				BufferedImage imgMap = GMMapPanel.getImage( width, height, tour, day, bGreyscale, actTransparency, pathToPrint.getExtent(), 
						true /*drawStartEnd*/, true /*drawAlternateStartEnd*/, enforcer);
		        
	            // The stream is closed in finally so a failed encode does not leave the file open;
	            // the exception still ends the loop.
	            FileOutputStream out = new FileOutputStream( outputfilename);
	            try {
	                final PngEncoder encoder = new PngEncoder( imgMap, true, null, 3);
	                encoder.encode( out);
	            } finally {
	                out.close();
	            }
			}
			
			// Overwritten by the restore after the try block, which always runs.
			setCurrentday( day);		
		} catch ( Exception e) {
			e.printStackTrace();
		}
		enforcer.showNotificationIfSomeFailed( TourenplanerApp.getMainWnd());
		setCurrentday( getDay( iCurrent));
	}

	/**
	 * Writes one PNG of the whole tour or day at the given size, without start/end markers and
	 * without a fixed extent, using the greyscale and transparency print settings.
	 */
	public void saveMapToPNG( String filename, Tour tour, Day day, int width, int height) {
		
		boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
		double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
		ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
		
		try {
			BufferedImage imgMap = GMMapPanel.getImage( width, height, tour, day, bGreyscale, 
					actTransparency, null, false, false, enforcer);
	        
	        FileOutputStream out = new FileOutputStream( filename);
	        try {
	            final PngEncoder encoder = new PngEncoder( imgMap, true, null, 3);
	            encoder.encode( out);
	        } finally {
	            out.close();
	        }
		} catch ( Exception e) {
			e.printStackTrace();
		}
		enforcer.showNotificationIfSomeFailed( TourenplanerApp.getMainWnd());
	}
	
    
    /**
     * Adds one map page for the day: a single-column table with the map, then a two-column row
     * with title and credit text on the left and the logo on the right.
     */
    private void addMapForDay( Document document, Day day, int pageorientation, GMMapPanel.MapTileLoadEnforcer enforcer) throws Exception {

    	Font titleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
        Font copyrightFont = new Font(Font.HELVETICA, 8, Font.NORMAL);

        // Metadata is set again on every call, so with several days the document receives it once
        // per page.
        document.addTitle(description);
        document.addAuthor("pedalplan.example Tourenplaner");
        document.addSubject(description);
        document.addKeywords("pedalplan.example Tourenplaner");
        document.addCreator("pedalplan.example Tourenplaner");
        
        BufferedImage imgLogo = ImageProvider.getBufferedImage("logo-2019-print.png");
        Image imgLogoPDF = makePdfImage(imgLogo);
        
        
        // Tabelle
        PdfPTable table = new PdfPTable( new float[]{5.5F});
        table.setWidthPercentage(100);
        
        // von der Größe des Bildes hängt es ab, wie groß die Textteile im Bild werden
        double zoomFactor = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
        boolean bGreyscale = UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
        // The long side shrinks as the text zoom grows, so when the image is scaled to the page
        // its text appears larger, e.g. zoom 2 gives 1000 pixels: 1000x600 in landscape, 700x1000
        // otherwise.
        double longSide = 2000.00;
        longSide = longSide / zoomFactor;
        int width = (int)longSide;
        int height = (int)(width * 0.6);
        
        // Anything but 2 is treated as portrait, including automatic mode left at 0.
        if( pageorientation != 2){
			height = (int)longSide;
			width = (int)(height * 0.7);
        }
        
        BufferedImage imgMap = GMMapPanel.getImage( width, height, null, day, bGreyscale, actTransparency, null /*extent*/, false, false, enforcer);
        
        Image imgPDFProfile = makePdfImage(imgMap);
        PdfPCell upperleft = new PdfPCell(imgPDFProfile, true);
        // The cell height matches the page: 470 points on landscape A4, 700 on portrait.
        if( pageorientation == 2){
        	upperleft.setFixedHeight(470);
        }else{
        	upperleft.setFixedHeight(700);
        }
        upperleft.setBorder(Rectangle.NO_BORDER);
        upperleft.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(upperleft);  

        PdfPTable table2 = new PdfPTable( new float[]{5.5F, 1F});
        table2.setWidthPercentage(100);
        
        String title= day.getTitle();
        if((title==null) || title.length()==0)
        	title=day.getKMLTitle();
        
        Paragraph p = new Paragraph( "     " + title, titleFont);  
        p.setAlignment(Element.ALIGN_LEFT);
        PdfPCell lowerleft = new PdfPCell(p);
        lowerleft.addElement(p);
        
        Paragraph pEmptyline = new Paragraph( "   ", copyrightFont);
        lowerleft.addElement(pEmptyline);
        
        String sCopyrightText =  "         " +
        		"Created by pedalplan.example Tourenplaner    |   Offline Download unter: http://tourenplaner.pedalplan.example";
        
        // The second link is appended only in landscape, where the wider line has room for it.
        if( pageorientation == 2) {
        	sCopyrightText += "    |    Online: http://www.online-planer.example";
        	//Nur im Landscape/A4_Querformat
        }
        
        Paragraph pCopyright = new Paragraph( sCopyrightText, copyrightFont );

        lowerleft.addElement(pCopyright);

        lowerleft.setBorder(Rectangle.NO_BORDER);
        lowerleft.setVerticalAlignment(Element.ALIGN_LEFT);
        table2.addCell(lowerleft);
        

        PdfPCell lowerright = new PdfPCell(imgLogoPDF, true);
        lowerright.setFixedHeight(50);
        lowerright.setBorder(Rectangle.NO_BORDER);
        lowerright.setHorizontalAlignment(Element.ALIGN_LEFT);
        lowerright.setVerticalAlignment(Element.ALIGN_BOTTOM);
        table2.addCell(lowerright);
               
        document.add(table);
        document.add(table2);
    }

	/**
	 * @return Does every day start at the landmark where the previous day ended?
	 */
	public boolean isContinuous() {
		// Compares landmark ids, not objects, between each day's start and the previous day's end;
		// a tour with zero or one day counts as continuous.
		for (int i = 1; i < getSize(); i++) {
			Day day = getDay(i);
			Day previousday = getDay( i - 1);

			Landmark start = day.getStartLandmark();
			Landmark end = previousday.getEndLandmark();
			if ( start.getId() != end.getId())
				return false;
		}	
		return true;
	}	

	
	/**
	 * Erstellt je eine CSV-Datei pro Tag in einem angegebenen Verzeichnis.
	 * @param rootdir
	 */
	public void dumpHoehenmeterCheck(String rootdir)
    {
		// Ensures exactly one trailing separator so file names can be appended directly.
		if ( !rootdir.endsWith( "" + File.separatorChar))
			rootdir += File.separatorChar;
		
	      final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	      final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	      final DecimalFormat fmtGradient = new DecimalFormat("###,##0.000");

	      for (int i = 0 ; i < getSize() ; i++) 
		        {
		        // One file per day, named by list index, e.g. Day_0.csv, Day_1.csv; an existing
		        // file is overwritten.
		        String filename = rootdir + "Day_" + i + ".csv";

		        String csvseparator = ";";        	
		        Day day = getDay(i);
		        	
			  try {
				   // Each day's writer is closed in the inner finally; an error on one day is
				   // printed and the loop goes on with the next day.
				   final OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(filename));
				   try {
				   TourItem lastitem = null;
				   // Writes one row per consecutive item pair and no header; the first item only
				   // seeds lastitem, so a day with n items gives n-1 rows.
				   for (int j = 0; j < day.getTourItems().size(); j++) {
					   TourItem item = day.getTourItems().get(j);
					   if (j>0){
						   final StringBuilder sbOut = new StringBuilder();
						   // Worked row: distances 2.0 and 2.5 with altitudes 300 and 320 and
						   // total climbs 100 and 130 give len 500, simpleClimb 20, climb 30,
						   // delta 10 and gradient 2.000.
						   double len = (item.getDistance() - lastitem.getDistance()) * 1000;
						   // The direct altitude gain is clamped at 0, so a descent counts as no
						   // gain.
						   double simpleClimb = Math.max(item.getLandmark().getAltitude() - lastitem.getLandmark().getAltitude(), 0);
						   // The item's total climb is cumulative, so the difference gives the
						   // climb counted on this leg alone.
						   double climb = item.getTotalclimb() - lastitem.getTotalclimb();
						   double delta = climb - simpleClimb;
						   double gradient = (delta/len) * 100;

						   sbOut.append(lastitem.getLandmark().getNameOrID());
						   sbOut.append(" - ");
						   sbOut.append(item.getLandmark().getNameOrID());
                           sbOut.append(csvseparator);
						   sbOut.append(fmtDistance.format(len));
                           sbOut.append(csvseparator);
						   sbOut.append(fmtAltitude.format(simpleClimb));
                           sbOut.append(csvseparator);
						   sbOut.append(fmtAltitude.format(climb));
                           sbOut.append(csvseparator);
						   sbOut.append(fmtAltitude.format(delta));
                           sbOut.append(csvseparator);
						   sbOut.append(fmtGradient.format(gradient));
						   sbOut.append(TourenplanerApp.LINEFEED);
						   fOut.write(sbOut.toString());						
					   }
					   lastitem = item;
				   }
				   
				   } finally {
				       fOut.close();
				   }
			  } catch (Exception e) {
				   e.printStackTrace();
			  }		        
	        }
    }



	/**
	 * Plain sum of the per-day values; an empty tour gives 0.
	 */
	public double getSQZ() {
		double sqz = 0;
		for (int i = 0 ; i < getSize() ; i++) {
			sqz += getDay(i).getSQZ();
		}
		return sqz;
	}

	/**
	 * Plain sum of the per-day values; an empty tour gives 0.
	 */
	public double getQDHaerte() {
		double qdhaerte = 0;
		for (int i = 0 ; i < getSize() ; i++) {
			qdhaerte += getDay(i).getQDHaerte();
		}
		return qdhaerte;
	}

	public double getAnteilMitHoehen() {
		double anteilmithoehen = 0;
		double totallength = 0;

		for (int i = 0 ; i < getSize() ; i++) {
			anteilmithoehen += getDay(i).getLengthMitHoehen();
			totallength += getDay(i).getLength();
		}

		// Ratio of the summed per-day getLengthMitHoehen to the summed length, in percent, e.g. 10
		// of 40 km and 30 of 60 km give 40.
		return (anteilmithoehen * 100)/ totallength;
	}

	

	/**
	 * @param mark	Checks if this landmark is used in any tour item
	 * @return	<code>true</code>, if the landmark is somewhere used	
	 */
	public boolean isLandmarkUsed( Landmark mark) {
		// Stops at the first day that reports the landmark as used.
		for ( int j = 0; j < getSize(); j++) {
			Day day = getDay( j);
			if ( day.isLandmarkUsed( mark))
				return true;
		}	
		return false;
	}

	/**
	 * Iterates the live list; removing through this iterator bypasses renumberDays and leaves
	 * stale day numbers.
	 */
	@Override
	public Iterator<Day> iterator() {
		return days.iterator();
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	
	public void setCreatedBy( String createdBy) {
		this.createdBy = createdBy;
	}
	
	/**
	 * Searches only the current day and matches by landmark id, returning the first hit; with no
	 * landmark or no current day it returns null.
	 */
	public TourItem findTourItem( Landmark landmark) {
		if (landmark == null || currentday == null)
			return null;
			
		return currentday.getTourItems().stream()
			.filter( ti -> ti.getLandmark().getId() == landmark.getId()).findFirst().orElse( null);
	}
	
	/**
	 * Returns the TourItem for a screen coordinate reference on the active map panel.
	 * @param screenRef Referencing screen coordinate.
	 * @return TourItem located close to the point or null, if no such TourItem.
	 */
	public TourItem findTourItem( IMapPanelInterface mappanel, Point screenRef) {
		// The application's active map panel takes priority; the panel passed in is used only when
		// none is active.
		IMapPanelInterface iPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
		if (iPanel == null)
			iPanel = mappanel;
		
		TourItem minDistItem = null;
		double minDist = Double.MAX_VALUE;
		Point2D geoRef = null;
		// Requires a current day. Candidates are items within MIN_DIST pixels on both axes; among
		// them the geographically closest to the clicked point wins.
		for (TourItem item : currentday.getTourItems()) {
			final Point2D screenItem = iPanel.userToScreen( item.getLandmark().getPosition());
			if ( Math.abs( screenItem.getX() - screenRef.x) < MIN_DIST &&
				 Math.abs( screenItem.getY() - screenRef.y) < MIN_DIST) {
					// The click is converted to map coordinates once, lazily, only when the first
					// candidate is found.
					if ( geoRef == null)
						geoRef = iPanel.screenToUser( screenRef);
					
					final double dist = getDistance( item.getLandmark().getPosition(), geoRef);
					
					// A selectable leader can only be replaced by an item less than half its
					// squared distance away, e.g. a selectable item at 4 keeps its place against
					// one at 3, because 3 is not below 2.
					double distanceToBeat;
					if ( minDistItem != null && minDistItem.isSelectable())
						distanceToBeat = minDist / 2.0;
					else
						distanceToBeat = minDist;

					if ( dist < distanceToBeat) {
						minDist = dist;
						minDistItem = item;
					}
			}				
		}
		return minDistItem;
	}	

	/**
	 * Returns the squared planar distance in map coordinates, with no square root; that is enough
	 * for comparisons, but it is why the halving above acts on squared values.
	 */
	private double getDistance( Position3D pos1, Point2D pos2) {
		return (pos1.x - pos2.getX()) * (pos1.x - pos2.getX()) + (pos1.y - pos2.getY()) * (pos1.y - pos2.getY());	
	}
}
