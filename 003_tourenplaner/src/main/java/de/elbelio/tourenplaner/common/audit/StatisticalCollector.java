/*
 * Gathers numeric samples into a sequence of StatisticalInformation sets, one per checkpoint, and
 * renders them as XML. The constructor opens a set named "init", and each checkpoint closes the
 * current set before opening the next, so values always go to the newest set. The collector also
 * records when its first value arrived and when a set was last closed; these appear as Start and
 * End.
 */
package de.elbelio.tourenplaner.common.audit;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticalCollector implements InformationCollector {
	
	private final List<StatisticalInformation> informationsets = new ArrayList<>();
	/**
	 * Becomes null after close and stays null until the next checkpoint; in that state
	 * addInformation fails.
	 */
	StatisticalInformation current;
	private String name = null;
	private Date start = null;
	private Date end = null;
	
	final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public StatisticalCollector() {
		current = new StatisticalInformation("init");
		informationsets.add(current);
	} // StatisticalCollector()
	
	@Override
	public void setName(String name) {
		this.name = name;
	} // setName (String name)

	/**
	 * close throws when no set is open or the open set is already closed, and in that case no new
	 * set is started.
	 */
	public void addCheckpoint (String name) throws AuditException {
		close();
		current = new StatisticalInformation(name);
		informationsets.add(current);
	} // addCheckpoint (String name)
	
	@Override
	public void addInformation (Object value, String additionalinformation) throws AuditException {
		// The additional information is ignored; only the value is recorded.
		if (current == null) 
			throw new AuditException ("AUDITEXC_NO_INFORMATIONCOLLECTOR");
		if (current.isClosed())
			throw new AuditException ("AUDITEXC_INFORMATIONCOLLECTOR_CLOSED");
		// Only Double values are accepted; an Integer or Long is rejected even though it is
		// numeric.
		if (!(value instanceof Double)) 
			throw new AuditException ("AUDITEXC_INFORMATIONCOLLECTOR_WRONGTYPE");
		// Set only once, by the first accepted value, so Start stays empty for a collector that
		// never got a value.
		if (start == null) start = Calendar.getInstance().getTime ();
		current.addValue((Double) value);
	} // addInformation (Object value, String additionalinformation)
	
	public void close() throws AuditException {
		// Set before the checks, so End moves even when close then throws.
		end = Calendar.getInstance().getTime ();
		if (current == null) throw new AuditException ("AUDITEXC_NO_INFORMATIONCOLLECTOR");
		if (current.isClosed()) throw new AuditException ("AUDITEXC_INFORMATIONCOLLECTOR_CLOSED");
		current.close();
		current = null;
	} // close ()

	@Override
	public String toXMLString (String indent) {
		StringBuffer sbRes = new StringBuffer();
		sbRes.append(indent).append("<StatisticalCollector>").append(TourenplanerApp.LINEFEED);
		sbRes.append(indent).append("   <Name>").append(name).append("</Name>"). append(TourenplanerApp.LINEFEED);
		if (start != null) 
			sbRes.append(indent).append("   <Start>").append(dateformat.format(start)).append("</Start>")
				.append(TourenplanerApp.LINEFEED);
		else 
			sbRes.append(indent).append("   <Start></Start>").append(TourenplanerApp.LINEFEED);
		if (end != null) sbRes.append(indent).append("   <End>").append(dateformat.format(end)).append("</End>")
				.append(TourenplanerApp.LINEFEED);
		else sbRes.append(indent).append("   <End></End>").append(TourenplanerApp.LINEFEED);
		// Sets are printed in creation order, closed ones included, each indented three spaces
		// deeper than the collector.
		for (int i = 0; i < informationsets.size(); i++) {
			StatisticalInformation info = informationsets.get(i);
			sbRes.append(info.toXMLString(indent + "   "));
		} // for (int i = 0; i < informationsets.size (); i++)
		sbRes.append(indent).append("</StatisticalCollector>").append(TourenplanerApp.LINEFEED);
		return sbRes.toString();
	} // toXMLString(String indent)
	
} // public class StatisticalCollector
