/*
 * Point2D.Double extended with a height z. It parses "(x,y[,z])" strings with any delimiter and
 * formats itself for state output or as comma-separated coordinates. It uses compact Java
 * serialization: floats for x and y, and z in tenths as a short.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.gson.annotations.Expose;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

public class Position3D extends Point2D.Double implements Serializable {

	@Expose(serialize=false,deserialize=false)
	double z;

	public static final long serialVersionUID = 1L;


	public Position3D(Position3D src) {
		x = src.getX();
		y = src.getY();
		z = src.getZ();
	}
	
	/**
	 * Any non-Position3D, including null, yields 0.
	 */
	public static double zFromPoint2D(Point2D point2D) {
		if (point2D instanceof Position3D) {
			return ((Position3D) point2D).getZ();
		} else {
			return 0;
		}
	}

	
	public Position3D(double x, double y) {
		super(x, y);
		z = 0;
	}

	public Position3D(Point2D.Double src) {
		x = src.getX();
		y = src.getY();
		z = 0;
	}

	/* Expects to receive a 2D or 3D position as string */
	public Position3D(String s) {
		x = 0;
		y = 0;
		
		// Strips one leading "(" and one trailing ")", so toString output "(1.0, 2.0, 3.0)" parses
		// back; parseDouble trims the spaces. Fewer than two tokens throws NoSuchElementException.
		if (s.startsWith("("))
			s = s.substring(1);
		if (s.endsWith(")"))
			s = s.substring(0, s.length() -1);
		StringTokenizer tokenizer = new StringTokenizer(s, ",");

		x = java.lang.Double.parseDouble(tokenizer.nextToken());
		y = java.lang.Double.parseDouble(tokenizer.nextToken());	
		if (tokenizer.hasMoreTokens())
			z = java.lang.Double.parseDouble(tokenizer.nextToken());
		
		// A z within 0.01 of this constant is reset to 0.
		if (Math.abs(z - 2280.38) < 0.01)
			z = 0;
		
	}

	/* Expects to receive a 2D or 3D position as string, and a third parameter determining the
	 * delimiter to be used with the Java StringTokenizer */
	public Position3D(String s, String delimiter) {
		x = 0;
		y = 0;
		
		if (s.startsWith("("))
			s = s.substring(1);
		if (s.endsWith(")"))
			s = s.substring(0, s.length() -1);
		// For example, delimiter " " accepts "1 2 3".
		StringTokenizer tokenizer = new StringTokenizer(s, delimiter);

		x = java.lang.Double.parseDouble(tokenizer.nextToken());
		y = java.lang.Double.parseDouble(tokenizer.nextToken());	
		if (tokenizer.hasMoreTokens())
			z = java.lang.Double.parseDouble(tokenizer.nextToken());			

		if (Math.abs(z - 2280.38) < 0.01)
			z = 0;
	}

	public Position3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getZ() {
		// Only the returned value is 0 for NaN; the field keeps NaN for toString and isIdentical.
		if (java.lang.Double.isNaN(z))
			return 0;
		return z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}



	/* Only to be used for state output */
	public String toString() {
		StringBuffer sbRes = new StringBuffer();
		sbRes.append('(');
		sbRes.append(x);
		sbRes.append(", ");
		sbRes.append(y);
		sbRes.append(", ");
		sbRes.append(z);
		sbRes.append(')');
		return sbRes.toString();
	}

	/* Returns the GE-Coordinate-Representation which is "longitude,latitude,altitude" format */
	public String toGECoordinate() {
		StringBuffer sbRes = new StringBuffer();
		sbRes.append(x);
		sbRes.append(",");
		sbRes.append(y);
		sbRes.append(",");
		sbRes.append(z);		
		return sbRes.toString();
	}


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// z is truncated to tenths: 123.45 is read back as 123.4. Values beyond about ±3276.7 wrap
		// in the short cast.
		out.writeFloat((float) x);
		out.writeFloat((float) y);
		out.writeShort((short) (z*10) );
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Must read in the same order and types that writeObject wrote.
		x = in.readFloat();
		y = in.readFloat();
		z = in.readShort()/10.0;
	}


	public boolean isIdentical(Position3D other)
	{
		// Exact comparison of raw fields, so a NaN coordinate is never identical.
		if (x != other.x) return false;
		if (y != other.y) return false;
		if (z != other.z) return false;
		
		return true;
	}
	
	public void roundToDigits(int digits) {
		// Adds 0.5 and truncates: 7.456 with 2 digits gives 745.6+0.5=746.1, then 746, then 7.46.
		double factor = Math.pow(10, digits);
		x = ((int)((x*factor) + 0.5))/factor;
		y = ((int)((y*factor) + 0.5))/factor;
		
		// keine relevanz bei der Hoehe
	}
	
	
	public void addOffset(double offsetx, double offsety) {
		x += offsetx;
		y += offsety;
	}
}
