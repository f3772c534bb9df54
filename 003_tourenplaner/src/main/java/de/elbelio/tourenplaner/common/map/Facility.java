package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.util.Nullsafe;

public class Facility extends Landmark {

	public static final long serialVersionUID = 1;
	
	private String url = "";
	private String city = "";
	private String description = "";
	private Landmark nextlandmark = null;
	
	/**
	 * Construct a Hotel landmark.
	 */
	public Facility(double x, double y, double z) {
		super(x, y, z);
		setSize(2);
		// Facility labels are always drawn regardless of the inherited rules.
		forceTextDraw = true;
	}
	
	@Override
	public boolean isConnected() { return true;	}
	/**
	 * Set the URL.
	 * @param url the complete URL.
	 */
	public void setUrl(String url) { this.url = url; }
	
	/**
	 * Set the city name.
	 * @param city the city name.
	 */
	public void setCity(String city) { this.city = city; }
	
	/**
	 * Set a short description/review of the facility to be shown when hovering over the facility object.
	 * @param description the description line (HTML formated).
	 */
	public void setDescription(String description) { this.description = description; }
	
	@Override
	public String getNameOrID()
	{ 
		// When a landmark groups more than one facility, the grouped label replaces this
		// facility's own name.
		if (nextlandmark != null && nextlandmark.getFacilityCount() > 1)
			return nextlandmark.getName() + ": " + nextlandmark.getFacilityCount() + " Hotels";
		else
			return getNameAndCity();
	}

	/**
	 * get name and city as text line.
	 * @return the name and city.
	 */
	public String getNameAndCity() { return name + " (" + city + ")"; }

	/**
	 * get name only.
	 * @return the name.
	 */
	public String getName() { return name; }

	/**
	 * Can be used to let this Facility object behave like a Landmark object when it comes to hover for
	 * a tooltip. If more than one facility object is connected to a Landmark, the tooltip is popping up
	 * with a list of all facilities.
	 * @param mark - the connected Landmark object. In the case this facility is the only connected facility
	 * to it, this landmark has no real impact.
	 */
	public void referenceLandmark(Landmark mark) {
		nextlandmark = mark;
		/* the landmark also keeps a reference back to its facility objects */
		mark.referenceFacility(this);		
	}
	
	public Landmark getNextLandmark() { return nextlandmark; }
	
	public String getHTMLToolTipText(String tailHtml) 
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html><style type=\"text/css\">");
		sb.append(".atooltip {background-color:#ffffff;color:#000055}");
		sb.append("</style><body class=\"atooltip\">");
		/* show all hotels */
		if (nextlandmark != null && nextlandmark.getFacilityCount() > 1)
		{
			long facilitycount = nextlandmark.getFacilityCount();
			int count = 0;
			// The facility order is shuffled each time the tooltip is built, so the listing order
			// varies between calls.
			nextlandmark.randomizeFacilities();

			sb.append("<b>&nbsp;");
			sb.append(nextlandmark.getName());
			sb.append(": ");
			sb.append(nextlandmark.getFacilityCount());
			sb.append(" Hotels");
			sb.append("</b>");
			sb.append("<hr>");
			sb.append("<table>");
			// Facilities fill two per row. With 3 facilities, row 1 holds 0 and 1, row 2 holds 2
			// and a blank cell. The first cell is filled unconditionally, which is valid because
			// this branch needs a count above 1.
			while (true)
			{
				sb.append("<tr><td valign=\"top\">");
					sb.append(nextlandmark.getFacility(count++).getDescriptionTable(true));
				sb.append("</td><td valign=\"top\">");
				if (count < facilitycount)
					sb.append(nextlandmark.getFacility(count++).getDescriptionTable(true));
				else
					sb.append("&nbsp;");
				sb.append("</tr>");
				if (count >= facilitycount)
					break;
			}
			sb.append("</table>");
		}
		else
			/* show a single hotel */
			sb.append(getDescriptionTable(false));
		sb.append("<hr>");
		sb.append(TPStrings.get("MSG_MORE_INFORMATION"));
		sb.append("<br>");
		sb.append("(");
		sb.append(TPStrings.get("MSG_HOWTO_SHOW_HOTEL"));
		sb.append(")");
		// tailHtml is appended as raw HTML.
		sb.append(Nullsafe.string(tailHtml));
		sb.append("</body></html>");

		return sb.toString();
	
	}

	private String getDescriptionTable(boolean bNameOnly)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<table>");
		sb.append("<tr><td colspan=\"2\" valign=\"top\"><b>");
		if (bNameOnly)
			sb.append(getName());
		else
			sb.append(getNameAndCity());
		sb.append("</b></td>");
		// The URL and description are inserted without escaping. The description is expected to be
		// HTML already.
		if (url != null && url.length() > 0)
		{
			sb.append("<tr><td>Homepage:</td><td>");
			sb.append(url);
			sb.append("</td></tr>");
		}
		if (description != null && description.length() > 0)
		{
			sb.append("<tr><td colspan=\"2\" valign=\"top\">");
			sb.append(description);
			sb.append("</td></tr>");
		}
		sb.append("</table>");

		return sb.toString();
	}
}
