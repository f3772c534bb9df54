/*
 * Running statistics for one named interval: sum, average, minimum, maximum, last value and count,
 * plus opening and closing times. addValue folds in one value at a time, and close stamps the end
 * time that isClosed checks. close does not stop later addValue calls; the owning collector checks
 * isClosed before adding.
 */
package de.elbelio.tourenplaner.common.audit;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StatisticalInformation {

	private final String name;
	private double sum = 0D;
	/**
	 * Stays NaN until the first value, so an empty set prints NaN as its average.
	 */
	private double avg = Double.NaN;
	/**
	 * Starting at the extremes lets the first value replace both min and max; a set with no values
	 * prints these extremes.
	 */
	private double min = Double.MAX_VALUE;
	private double max = -1 * Double.MAX_VALUE;
	private double last = 0D;
	/**
	 * Held as a double so that sum / count is floating-point division; it prints as, for example,
	 * 2.0.
	 */
	private double count = 0D;
	private final Date start;
	private Date end = null;
	
	final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public StatisticalInformation (String name) {
		this.name = name;
		this.start = Calendar.getInstance().getTime ();
	} // StatisticalInformation (String name)
	
	public void addValue (double val) {
		// A NaN value is not counted and changes nothing; infinite values are counted. Example:
		// values 3 and 5 give sum 8, count 2, avg 4, min 3, max 5 and last 5.
		if (Double.isNaN(val)) return;
		count++;
		sum = sum + val;
		avg = sum / count;
		min = Math.min(min, val);
		max = Math.max(max, val);
		last = val;
	} // addValue (double val)

	public void close () {
		end = Calendar.getInstance().getTime ();
	} // close
	
	public boolean isClosed() {
		return (end != null);
	} // isClosed()
	
	public String toXMLString (String indent) {
		StringBuffer sbRes = new StringBuffer();
		sbRes.append(indent).append("<StatisticalInformation>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Name>").append(name).append("</Name>")
			.append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Start>").append(dateformat.format(start)).append("</Start>")
			.append(TourenplanerApp.LINEFEED);
		// End stays empty while the set is open.
		sbRes.append(indent).append("   <End>").append(end != null ? dateformat.format(end) : "").append("</End>"). append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Sum>").append(sum).append("</Sum>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Avg>").append(avg).append("</Avg>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Min>").append(min).append("</Min>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Max>").append(max).append("</Max>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Last>").append(last).append("</Last>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Count>").append(count).append("</Count>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("</StatisticalInformation>").append(TourenplanerApp.LINEFEED);
		return sbRes.toString();
	} // toXMLString (String indent)
	
} // public class StatisticalInformation
