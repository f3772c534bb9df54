package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;

import java.text.DecimalFormat;

import javax.swing.JTabbedPane;

// --------------------------------------------------------------------------

/**
 * This panel implements the day panel to be shown as top level ui component having a maximized mappanel for one day of the tourenplaner.
 * It is a tabpane containing the map tab on first position, the info tab on second and the course points tab on third.
 *
 */
public class DayPanelV2 extends JTabbedPane implements DayListener
{
	/**
	 * Tab order is fixed: index 0 map, 1 info, 2 course points; onDayChange relies on index 1
	 * being the info tab.
	 */
	private static final long serialVersionUID=-1;
    final TourenplanerApp tpa;
	private Day day;
	
    public final DayMapTab mapTab;
    private final DayWaypointTab waypointTab;
    private final DayInfoTab infoTab;

	private static final DecimalFormat fmtDistance=new DecimalFormat("###,##0.0");
    private static final DecimalFormat fmtAltitude=new DecimalFormat("###,##0");

// --------------------------------------------------------------------------

    public DayPanelV2(Day day, TourenplanerApp tpa)
    {
    	super();
    	this.day=day;
    	this.tpa=tpa;
        mapTab=new DayMapTab(day,tpa);
        add(TPStrings.get("COMMON_MAP"), mapTab);
        
        final Extent extent=day.getExtent();
        // Sets the starting zoom of the map to the extent the day has at construction.
        mapTab.getMappanel().setZoomExtent(extent);
        
        infoTab=new DayInfoTab(tpa,day); 
        
        add(TPStrings.get("COMMON_INFO"), infoTab);
        waypointTab = new DayWaypointTab(day);
    
    add(TPStrings.get("COMMON_COURSEPOINTS"), waypointTab);   
    
    // This panel and all three tabs are registered on the day given here; setDay later changes the
    // tabs' day and moves these listener registrations to the new day.
    day.addDayListener(this);
    day.addDayListener(mapTab);
    day.addDayListener(infoTab);
    day.addDayListener(waypointTab); 
    
    
    }

// --------------------------------------------------------------------------
    
    public DayInfoTab getInfoTab()
    {
    	return infoTab;
    }

// --------------------------------------------------------------------------

    public IMapPanelInterface  getMapPanel()
    {
        return mapTab.getMappanel();
    }

// --------------------------------------------------------------------------

     public void onDayChange(Day day) {
        // Refreshes the info tab title so its distance and climb track the day.
        setTitleAt(1, getTabInfo());
        tpa.updateDaypanelTitle(day);
    }

// --------------------------------------------------------------------------

    public void setDay(Day day)
    {
        if (this.day!=day)
        {
            this.day.removeDayListener(this);
            this.day.removeDayListener(mapTab);
            this.day.removeDayListener(infoTab);
            this.day.removeDayListener(waypointTab);
            day.addDayListener(this);
            day.addDayListener(mapTab);
            day.addDayListener(infoTab);
            day.addDayListener(waypointTab);
        }
        this.day=day;
        mapTab.  setDay(day);
        infoTab. setDay(day);
        waypointTab. setDay(day);
    }

// --------------------------------------------------------------------------

    public Day getDay()
    {
        return day;
    }

// --------------------------------------------------------------------------

    public String getTabTitle()
    {
    	return day.toShortString();
    }

    /**
     * Produces a title like "Info (1,234.5 km, 2,345 Hm)"; grouping and decimal signs follow the
     * default locale of DecimalFormat.
     */
    public String getTabInfo()
    {
		StringBuffer rc=new StringBuffer(TPStrings.get("COMMON_INFO"));
		rc.append(" (");
		rc.append(fmtDistance.format(day.getLength()));
		rc.append(" km");
		rc.append(", ");
		rc.append( fmtAltitude.format(day.getTotalclimb()));
		rc.append(" Hm");
		rc.append(")");
		
		
		return rc.toString();
    }
}
