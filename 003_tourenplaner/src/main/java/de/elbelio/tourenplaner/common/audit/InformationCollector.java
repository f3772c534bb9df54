package de.elbelio.tourenplaner.common.audit;

/**
 * Contract for an audit collector: it receives a name, values and checkpoints, and renders its
 * content as indented XML.
 */
interface InformationCollector {

	public void setName (String name);
	public void addInformation (Object value, String additionalinformation) throws AuditException;
	public void addCheckpoint (String name) throws AuditException;
	public String toXMLString (String indent);
	
} // interface InformationCollector
