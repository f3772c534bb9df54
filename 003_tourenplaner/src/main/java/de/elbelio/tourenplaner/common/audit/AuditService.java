/*
 * Keeps one process-wide registry of named information collectors and forwards values and
 * checkpoints to them by key. init must run first: until then getInstance returns null, and init
 * builds the instance and registers a statistical collector for each paint and load stage.
 * registerCollector creates each collector reflectively and stores it both in a map for lookup and
 * in a list that fixes the order dump prints them in. Calls for keys that were never registered do
 * nothing, and audit exceptions are printed rather than passed to the caller.
 */
package de.elbelio.tourenplaner.common.audit;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AuditService {
	/**
	 * Stays null until init runs; calling init again replaces the instance and discards all data
	 * collected so far.
	 */
	private static AuditService theInstance = null;
	
	/**
	 * The map serves lookups by key and the list keeps registration order; registering a key twice
	 * replaces the map entry but lists the key twice, so dump prints the newer collector twice.
	 */
	private final Map<String,InformationCollector> hsCollectors = new Hashtable<>();
	private final List<String> listCollectors = new ArrayList<>();
	
	private AuditService() 
		{ super();
		}
	
	public static void init () {
		theInstance = new AuditService();
		theInstance.registerCollector("MapPanel.paintComponent.Total", "StatisticalCollector");
		theInstance.registerCollector("MapPanel.paintComponent.Landscape", "StatisticalCollector");
		theInstance.registerCollector("MapPanel.paintComponent.Landscape.Lakes", "StatisticalCollector");
		theInstance.registerCollector("MapPanel.paintComponent.Landscape.Borders", "StatisticalCollector");
		theInstance.registerCollector("MapPanel.paintComponent.Map", "StatisticalCollector");
		theInstance.registerCollector("MapPanel.paintComponent.relief", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Countries", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Lakes", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Borders", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Regionborders", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Map", "StatisticalCollector");
		theInstance.registerCollector("LoadData.Relief", "StatisticalCollector");
	} // init ()
	
	public static AuditService getInstance () {
		return theInstance;
	} // getInstance ()
	
	public void registerCollector (String key, String classname) {
		try {
	    	// The class name is resolved inside the audit package; a missing class, a failed
	    	// construction or a class that is not an InformationCollector is printed, and nothing
	    	// is registered.
	    	Object obj = Class.forName("de.elbelio.tourenplaner.common.audit." + classname).newInstance();
	    	InformationCollector collector = (InformationCollector) obj;
	    	collector.setName(key);
			hsCollectors.put(key, collector);
			listCollectors.add(key);
		} // try
		catch (Exception e) {
			e.printStackTrace();
		} // catch (Exception e)
	} // registerCollector (String key, String classname)
	
	/**
	 * Returns the internal list itself, so changes made by a caller alter the order used by dump.
	 */
	public List<String> listCollectors() {
		return listCollectors;
	} // listCollectors ()
	
	/**
	 * A checkpoint closes the collector's current set and opens a new one; errors such as a set
	 * that is already closed are only printed.
	 */
	public void addCheckpoint (String key, String name) {
		InformationCollector collector = hsCollectors.get(key);
		try {
			if (collector != null) {
				collector.addCheckpoint(name);
			}
		} // try
		catch (AuditException e) {
			e.printStackTrace();
		} // catch (AuditException e)
	} // addCheckpoint (String key, String name)
	
	/**
	 * Values for unknown keys are dropped silently, and rejected values such as non-Double objects
	 * are only printed.
	 */
	public synchronized void addInformation (String key, Object value, String additionalinformation) {
		try {
			InformationCollector collector = hsCollectors.get(key);
			if (collector!=null) {
				collector.addInformation(value, additionalinformation);
			}
		} // try
		catch (AuditException ae) {
			ae.printStackTrace();
		}
	}
	
	/**
	 * With null every collector is printed in registration order; a name that was never registered
	 * yields a null collector here, and the call throws NullPointerException.
	 */
	public synchronized void dump (String collectorname) {
		if (collectorname != null) {
			InformationCollector collector = hsCollectors.get( collectorname );
			System.out.println( collector.toXMLString(""));
		} // if (collectorname!=null)
		else {
			for (Object listCollector : listCollectors) {
				InformationCollector collector = hsCollectors.get(listCollector);
				// Each collector's XML already ends with a line feed, so print adds no extra blank
				// line.
				System.out.print(collector.toXMLString(""));
			} // for (Object listCollector : listCollectors)
		} // else
	} // dump (String collectorname)

} // public class AuditService
