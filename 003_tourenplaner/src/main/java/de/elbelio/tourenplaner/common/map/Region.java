package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.io.Serializable;
import java.util.List;

public class Region implements Serializable {
	private long ID;

	private String name;
	
	private String countryID = null;
	private transient Country country = null;
	
	private long showTextLimit = 0;
	
	private long quaeldichid = -1;
	
	private Position3D nameposition = null;	
	/**
	 * Recomputed on every draw call; transient, so not serialized.
	 */
	protected transient Position3D screenpos = new Position3D( 0,0 );//entsprechende Bildschirmposition
	protected transient boolean isVisible = false;  //Muss vor und nach jedem Zeichnen neu gesetzt werden	
	
	private Path boundary = null;
	
	protected transient boolean loaded = false; 

	private transient GeneralPath gp = null;
	
	public static final transient Color REGIONCOLOR = new Color(155,154,204,255);
	public static final transient Font regionFont = new Font("SansSerif", Font.BOLD, 14);
	
	public static final long serialVersionUID = 1;
	
	
	public Region( long ID, String name )	{
		this.ID = ID;
		this.name = name;
	}

	
	public long getID() {
		return ID;
	}

	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public Country getCountry() {
		return country;
	}
	
	
	public void setCountry(Country country) {
		this.country = country;
		// A null country throws NullPointerException here.
		countryID = country.getID();
	}
	
	
	public String getCountryID() {
		return countryID;
	}

	
	public Path getBoundary() {
		return boundary;
	}


	public void setBoundary(Path boundary) {
		this.boundary = boundary;
		gp = null;
	}
	
	
	public void setNameposition(Position3D nameposition) {
		this.nameposition = nameposition;
	}


	public void setShowTextLimit(long showTextLimit) {
		this.showTextLimit = showTextLimit;
	}


	public boolean isLoaded() {
		return loaded;
	}

	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}



	public long getQuaeldichid() {
		return quaeldichid;
	}


	public void setQuaeldichid(long quaeldichid) {
		this.quaeldichid = quaeldichid;
	}


	/**
	 * Übernimmt das eigentliche Zeichnen des Punktes
	 * @param g2			Graphics-Objekt, das zum Zeichnen behutzt wird
	 * @param settings		Einstellungen des Touren-Panels wie z.B. Zoomfaktor. 
	 * @param forcecolor	Erzwingt die Farbe, die bei der Darstellung benutzt wird.
	 * 		Wird dieser Parameter mit null belegt, wird die Standardfarbe benutzt
	 */
	public void draw(Graphics2D g2, DrawSettings settings, Color forcecolor) {
		if ( (nameposition==null) || (name==null) || (name.length()==0) ||
			 !settings.isTextDisplayRegion() )
			return;
		
		// Grenze des naechsten Ranges gewaehlt
		if (showTextLimit > 0) {
			// Names are hidden below the scale threshold; the region's own limit overrides the
			// default of 150.
			if (settings.scale < showTextLimit )
				return;
		} else {
			if (settings.scale < 150)  // Default Wert
				return;
		}
				
		// umgerechnete Bildschirmkoordinaten
		screenpos = new Position3D( settings.userToScreen( nameposition ) );

		
		// Zeichnen
		double textwidth = g2.getFontMetrics( regionFont ).stringWidth( name ) / 2.0;		
		double textheight = g2.getFontMetrics( regionFont ).getHeight();
		double x = screenpos.x+5 - 1.0*textwidth;		
		double y = screenpos.y + textheight;		
	
		// noch im sichtbaren Bereich?		
		Rectangle rect = new Rectangle( (int)x-1,
				(int)y-1,
				(int)textwidth+2,
				(int)textheight+2 );
		// wenn 1 Ecke im Intervall?
		if ( (rect.x>=0) && (rect.y>=0) && (rect.x<=settings.screenwidth) && (rect.y<=settings.screenheight) ) {
			Font oldfont = g2.getFont();
			Color oldcolor = g2.getColor();
			g2.setColor( REGIONCOLOR );
			if ( forcecolor!=null)
				g2.setColor( forcecolor );
			g2.setFont( regionFont );		
			String s = this.name;
			if ( !this.loaded )
				s = "("+ this.name +")";
			g2.drawString( s, (float)x, (float)y );
			g2.setFont( oldfont );
			g2.setColor( oldcolor );
			this.isVisible = true;
		} else {
			this.isVisible = false; // kein setVisible sondern direkte Manipulation
		}	
	}


	public boolean isInRegion(Position3D position) {
		if (boundary == null)
			return false;
		
		Extent extent = boundary.getExtent();
		if ( (extent != null) && (!extent.contains(position)) )
			return false;	
		// Called for its side effect of building gp; gp is read directly below.
		getGeneralPath();
		// A tiny box around the point stands in for a point-in-polygon test.
		if (gp.intersects(position.getX(), position.getY(), 0.001, 0.001))
			return true;
		return false;
	}

	
	/**
	 * Builds the closed outline once and caches it; setting a new boundary clears the cached
	 * outline.
	 */
	private GeneralPath getGeneralPath() {
		if (gp == null) {
			gp = new GeneralPath();
			List<Position3D> points = this.boundary.getPoints();
			
			for (int i=0; i<points.size(); i++) {
				Position3D p = points.get(i);			
				if (i == 0)
					gp.moveTo((float) p.x, (float) p.y);
				else
					gp.lineTo((float) p.x, (float) p.y);
			}			
			gp.closePath();			
		}
		return gp;
	}
	
	
	/**
	 * Liegt Weg auch nur ein Teil des Weges in der Region?
	 * @param path
	 * @return
	 */
	public boolean isInRegion(Path path) {
		if (boundary == null)
			return false;
		
		// Test: Keine Verletzung der Extent-Grenzen?
		// Gut zur Optimierung!
		Extent extent = boundary.getExtent();
		if (extent != null) {
			Extent pathextent = path.getExtent();			
			if ( (pathextent != null) && (pathextent.isValid()) &&
				 (extent.isDisjunct(path.getExtent())) )
				return false;
		}		
		
		if (gp == null) {
			gp = new GeneralPath();
			List<Position3D> points = this.boundary.getPoints();
			
			for (int i=0; i<points.size(); i++) {
				Position3D p = points.get(i);			
				if (i == 0)
					gp.moveTo((float) p.x, (float) p.y);
				else
					gp.lineTo((float) p.x, (float) p.y);
			}
			
			gp.closePath();			
		}

		List<Position3D> points = path.getPoints();
		for (Position3D position : points) {
			if (gp.intersects(position.getX(), position.getY(), 0.001, 0.001))
				return true;
		}
		return false;
	}



	/**
	 * Die passende Region zur uebergebenen ID suchen
	 * @param regionid
	 * @param countryList
	 * @param sCountry falls bekannt, das Land in dem die Region gesucht werden soll
	 * @return
	 */
	public static Region identify(long regionid, List<Country> countryList, String sCountry) {
		for (Country country : countryList)			{
			if ((sCountry != null) && (sCountry.length() > 0) && (!sCountry.equals(country.getID())))
				continue;
			List<Region> regions = country.getRegions();
			for (Region testregion : regions) {
				if (regionid == testregion.getID()) {
					return testregion;
				}
			}		
		}
		
		// Never returns null; an unknown ID yields a new placeholder region that belongs to no
		// country.
		return new Region(regionid, "[region not found]");
	}
}
