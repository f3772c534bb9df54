package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * This class defines the visible area on the map.
 * Additionally, it is used in several places where you need to specify a 
 * rectangular area on the map.
 */
public class Extent	implements Serializable
{
	private Position3D ll;
	private Position3D ur;
	
	public static final long serialVersionUID = 1;
	
	/***
	 * Creates a new and invalid extent.
	 * invoke include(Position) at least twice to make it valid
	 */
	public Extent()
	{
		ll=null;
		ur=null;
	}
	
	/***
	 * @param ll defines the left lower coordinates
	 * @param ur defines the right upper coordinates
	 */
	public Extent(Position3D ll,Position3D ur)
	{
		this.ll=ll;
		this.ur=ur;
		/*additionally: force the co-dimension*/
		double urx=ur.x;
		double ury=ur.y;
		ur.x=ll.x;
		ur.y=ll.y;
		include(urx,ury);
	}
	
	public static boolean areIdentical(Extent e1, Extent e2)
	{
		/* some simple tests */
		if(e1==null && e2==null)
			return true;
		if(e1!=null && e2==null) 
			return false;
		if(e1==null && e2!=null)
			return false;
		// Two null corners count as equal. Only x and y are compared, so z is ignored.
		if(e1.ll!=null || e2.ll!=null)
		{
			if(e1.ll==null || e2.ll==null)
				return false;
			if(e1.ll.x!=e2.ll.x)
				return false;
			if(e1.ll.y!=e2.ll.y)
				return false;
		}
		if(e1.ur!=null || e2.ur!=null)
		{
			if(e1.ur==null || e2.ur==null)
				return false;
			if(e1.ur.x!=e2.ur.x)
				return false;
			if(e1.ur.y!=e2.ur.y)
				return false;
		}
		return true;
	}
	
	/***
	 * Extend this extent object to include the coordinate "point". 
	 * @param point is the coordinate to include
	 */
	public void include(Position3D point)
	{
		if(point == null)
			return;
		include(point.x, point.y);
	}
	
	/***
	 * Extend this extent object to include the coordinate [x,y]. 
	 * @param x is the x-coordinate to include
	 * @param y is the y-coordinate to include
	 */
	public void include(double x, double y)
	{
		// On the first call both corners are created at the point, giving a zero-size extent.
		// Later calls only widen it, never shrink it.
		if (ll == null) 
			ll = new Position3D(x, y);
		else 
		{
			ll.x = Math.min(ll.x, x);
			ll.y = Math.min(ll.y, y);
		}
		if (ur == null) 
			ur = new Position3D(x, y);
		else 
		{
			ur.x = Math.max(ur.x, x);
			ur.y = Math.max(ur.y, y);
		}
	}
	
	/***
	 * Extend this extent object to include the all points of "extent". 
	 * @param extent is the extent to include
	 */
	
	public void include(Extent extent)
	{
		if(extent==null)
			return;
		include(extent.getLl());
		include(extent.getUr());	
	}
	
	/**
	 * creates a new extent with a margin around this extent
	 * @param dist specifies the margin
	 * @return an extent on the same midpoint as this 
	 */
	public Extent getExtentWithMargin(double dist)
	{
		if(!isValid())
			return new Extent();
		return new Extent(	
				new Position3D(ll.x-dist, ll.y-dist),
				new Position3D(ur.x+dist, ur.y+dist));
	}

	/**
	 * Add a relative margin/padding around this extent.
	 * @param marginx the relative margin size in x direction. The param must be smaller than 0.4
	 * @param marginy the relative margin size in y direction. The param must be smaller than 0.4
	 * @return the new extent
	 */
	public Extent getExtentWithRelativeMargin(double marginx, double marginy) {
		if(!isValid())
			return new Extent();
		// Outside the open range -0.4..0.4 the margin is ignored and a copy of the same corners is
		// returned. The corners are copied, so the result shares no corner objects with this
		// extent.
		if (Math.abs(marginx)>=0.4 || Math.abs(marginy)>=0.4)
			return new Extent(new Position3D(ll), new Position3D(ur)); // unsupported margin size;
		// The margin is relative to the size. For width 10 and marginx 0.1, each side grows by 1,
		// so the width becomes 12. A negative margin shrinks the extent.
		double widthmargin = (ur.x-ll.x)*marginx;
		double heightmargin = (ur.y-ll.y)*marginy;
		return new Extent( 
				new Position3D(ll.x-widthmargin, ll.y-heightmargin),
				new Position3D(ur.x+widthmargin, ur.y+heightmargin));
	}	
	
	/***
	 * @return Position of the left lower position of this extent
	 */
	public Position3D getLl() { return ll; }
	/***
	 * @return Position of the right upper position of this extent
	 */
	public Position3D getUr() { return ur; }
	
	/***
	 * Searches the last stored extent in the user settings
	 * @return the last extent, null if not stored or disabled
	 */
	public static Extent parseStored()
	{
		if(UserSettings.getInstance().key_STARTUP_SHOWLASTEXTENT.getBoolean())
		{
			String sExtent=UserSettings.getInstance().key_STARTUP_LASTEXTENT.get();
			Extent ret=parse(sExtent);
			return ret;
		}	
		else
		{
			return null;
		}
	}

	/**
	 * The string is parsed once when the class loads. The result is a shared, mutable instance.
	 */
	final public static Extent defaultExtent=Extent.parse("(5.0, 45.0) - (17.0, 55.0)");

	/***
	 * Converts a String 	to an extent.
	 * Expects the format
	 * (x1,y1) - (x2,y2)
	 * where x1,y1,x2,y2
	 * are floating point values.
	 * @param s the String to convert to an extent object
	 * @return a regular extent or null to parse error
	 */
	public static Extent parse(String s)
	{
		if(s == null || s.length()<=0)
			return null;
		
		// The corners are split on the exact separator " - ". Parsing each half is left to
		// Position3D.
		int idx=s.indexOf(" - ");
		if(idx!=-1)
			return new Extent(new Position3D(s.substring(0,idx)),
					new Position3D(s.substring(idx+3)));
		else
			return null;
	}

	public String toString()
	{
		StringBuffer rc = new StringBuffer();
		rc.append("(");
		if (ll == null) 
			rc.append("null");
		else 
			rc.append(ll.getX()).append(",").append(ll.getY());
		rc.append(") - (");
		if (ur == null) 
			rc.append("null");
		else 
			rc.append(ur.getX()).append(",").append(ur.getY());
		rc.append(")");
		return rc.toString();
	}

	/***
	 * @return whether this is a valid extent object
	 */
	public boolean isValid()
	{
		if(ll==null || ur==null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Check if the extent contains the given point
	 * @param pos, the point to search.
	 * @return true if the given coordinate is in the extent. False if not or if the extent is invalid.
	 */
	public boolean contains(Point2D.Double pos) 
	{
		if (!isValid())
			return false;
		// The lower and left edges are inclusive and the upper and right edges are exclusive, so a
		// point on ur is outside. A null pos throws.
		if (ll.getX() <= pos.getX() && pos.getX() < ur.getX() && ll.getY() <= pos.getY() && pos.getY() < ur.getY())
			return true;
		else
			return false;
	}

	/***
	 * Tells whether the given extent doesn't have any overlapping areas with this extent.
	 * @param ext the extent to check with this extent
	 * @return true if both extents are valid and neither touch nor overlap.
	 */
	public boolean isDisjunct(Extent ext)
	{
		if(!this.isValid())
			return false;
		if(!ext.isValid())
			return false;
		// Comparisons are strict, so extents that share only an edge are not disjunct. A null ext
		// throws.
		if(ll.x>ext.ur.x)
			return true;
		if(ur.x<ext.ll.x)
			return true;
		if(ll.y>ext.ur.y)
			return true;
		if(ur.y<ext.ll.y)
			return true;
		return false;
	}
	
	/***
	 * @return the height to width ratio of this extent
	 */
	public double getHeightToWidthRatio()
	{
		// Neither validity nor zero width is checked here. Zero width gives infinity or NaN.
		double width=ur.getX()-ll.getX();
		double height=ur.getY()-ll.getY();
		return (height/width);
	}
	
	public Position3D getMidpoint()
	{
		if(!isValid())
			return null;
		return new Position3D((ur.getX()+ll.getX())/2,(ur.getY()+ll.getY())/2);
	}

	/**
	 * @return the ratio of width to height, 0 if the extent is invalid or has no height. The value is >=0
	 */
	public double getWidthHeightRatio() {
		double rc = 0;
		if (isValid())
		{
			double width = Math.abs(ur.getX() - ll.getX());
			double height = Math.abs(ur.getY() - ll.getY());
			if (height > 0)
				rc = width/height;
		}
		return rc;
	}

	/**
	 * Finds the longest of the upper, lower and right side of the extent.
	 * @return the real length of that side 
	 */
	public double getRealLongestSide() {
		// Only the top, bottom and right sides are measured. The top and bottom can differ in real
		// length, so both are compared.
		double rc_x1 = CoordinateUtils.getRealDistance(ur, new Position3D(ll.x, ur.y));
		double rc_x2 = CoordinateUtils.getRealDistance(ll, new Position3D(ur.x, ll.y));
		double rc = Math.max(rc_x1, rc_x2);
		rc = Math.max(rc, CoordinateUtils.getRealDistance(ur, new Position3D(ur.x, ll.y)));
		return rc;
	}

	/**
	 * Make an educated guess how big an extent should be so that it contains at least
	 * the given distance around the center (it is a square, not circle)
	 * 
	 * @param center
	 * @param distance the minimum distance
	 * @return a guess extent
	 */
	public static Extent guessExtentWithMinimumDistance(Position3D center, double distance) {
		// first compute the max value
		double ur_x = center.getX();
		double ur_y = center.getY();
		double ll_x = center.getX();
		double ll_y = center.getY();
		// The extent grows in steps of 0.01 along each axis until the real distance reaches at
		// least the given distance. A distance of 0 or less still moves each side out by one step.
		// A distance that is never reached never terminates.
		do
		{ ur_x+=0.01; }
		while (CoordinateUtils.getRealDistance(center, new Position3D(ur_x,center.getY())) < distance);
		do
		{ ur_y+=0.01; }
		while (CoordinateUtils.getRealDistance(center, new Position3D(center.getX(),ur_y)) < distance);
		do
		{ ll_x-=0.01; }
		while (CoordinateUtils.getRealDistance(center, new Position3D(ll_x,center.getY())) < distance);
		do
		{ ll_y-=0.01; }
		while (CoordinateUtils.getRealDistance(center, new Position3D(center.getX(),ll_y)) < distance);
			
		Extent rc = new Extent();
		rc.include(new Position3D(ur_x, ur_y));
		rc.include(new Position3D(ll_x, ll_y));
		return rc;
	}
	
	/**
	 * implements contributor pattern to scale up this extent to include a contributors area.
	 *
	 */
	interface Contributor
	{
		void includeIn(Extent aExtent);
		boolean atLeastPartiallyInExtent(Extent aExtent);
		boolean completelyInExtent(Extent aExtent);
	}
	
	public void copy(Extent other)
	{
		if(other==null)
		{
			ll=null;
			ur=null;
			return;
		}
		// Existing Position3D objects are overwritten in place, so anyone holding the old corner
		// sees the new values. New objects are created only where a corner was null.
		if(other.ll==null)
			ll=null;
		else if(ll==null)
			ll=new Position3D(other.ll);
		else
		{
			ll.x=other.ll.x;
			ll.y=other.ll.y;
			ll.z=other.ll.z;
		}
		if(other.ur==null)
			ur=null;
		else if(ur==null)
			ur=new Position3D(other.ur);
		else
		{
			ur.x=other.ur.x;
			ur.y=other.ur.y;
			ur.z=other.ur.z;
		}
	}

	/** 
	 * An unmodifiable extent that covers every coordinate
	 */
	public static final Extent everywhere = new Extent()
	{
		{ 
			/* extent covers the whole range of double values */
			include(-Double.MAX_VALUE, -Double.MAX_VALUE);
			include(Double.MAX_VALUE, Double.MAX_VALUE);
		}
	    @Override public boolean contains(Point2D.Double pos) { return true; }  
	    @Override public boolean isDisjunct(Extent ext) { return false; }  
	    @Override public Extent getExtentWithMargin(double dist) { return this; }
	    @Override public Extent getExtentWithRelativeMargin(double marginx, double marginy) { return this; }
	    // include(double,double) is not overridden, so that overload can still change this shared
	    // instance.
	    @Override public void include(de.elbelio.tourenplaner.common.map.Position3D p) {}
	    @Override public void include(Extent extent) {}
	    @Override public boolean isValid() { return true; }
	    @Override public double getHeightToWidthRatio() { return 1.0f; }
	    @Override public Position3D getMidpoint() { return new Position3D(0.0, 0.0); }
	    @Override public double getWidthHeightRatio() { return 1.0; }
	    @Override public double getRealLongestSide() { return Double.MAX_VALUE; }
	    @Override public void copy(Extent other) {}
	};

}
