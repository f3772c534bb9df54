/*
 * Extends the base dynamic instrumentation result with a map from group name to the list of
 * InstrumentationInfo for that group, a collection of method calls and a recoverable flag. Infos
 * are grouped by name as they are added, and serialization writes a clone of the object instead of
 * the object itself.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;

import java.io.ObjectStreamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseResult extends DynamicInstrumentationResult {
	private static final long serialVersionUID = 1L;

	private Map instrumentationInfo;
	private Collection methodCalls;
	private boolean isRecoverable = false;

	public DatabaseResult (int status) {
		super(status);
	}
	
	public DatabaseResult () {
		super ();
	}
	
	public DatabaseResult (SQLException e) {
		setSQLException (e);
	}
	
	public void setSQLException(SQLException e) {
		// Records the exception and marks the result with status 103.
		setException(e);
		setStatus(103);
	}
	
	private Object writeReplace () throws ObjectStreamException {
		// Java serialization writes the object returned here, a clone, in place of this instance.
		return clone ();
	}
	
	@Override
	public Object clone () {
        return super.clone();
    }
	
	public DynamicInstrumentationResult addIntrumentationInfo (List infos) {
		Iterator i = infos.iterator ();
		while (i.hasNext ()) {
			InstrumentationInfo info = (InstrumentationInfo) i.next ();
			// Each info is filed under its own group name. A null element in the list fails here
			// with NullPointerException.
			addInstrumentationInfo (info.getGroupName (), info);
		}
		
		return this;
	}

	public DynamicInstrumentationResult addInstrumentationInfo (String group, InstrumentationInfo info) {
		// The map is created on first use, so getIntrumentationInfo returns null until something
		// has been added.
		if (instrumentationInfo == null) {
			instrumentationInfo = new HashMap ();
		}
		
		// For an existing group the info is appended even when null. A new group gets an empty
		// list when info is null, so a group can be registered with no entries.
		if (instrumentationInfo.containsKey (group)) {
			((List) instrumentationInfo.get (group)).add (info);
		} else {
			List values = new ArrayList ();
			if (info != null) {
				values.add (info);
			}
			instrumentationInfo.put (group, values);
		}
		
		return this;
	}

	private void setInstrumentationInfo(Map instrumentationInfo){
		this.instrumentationInfo = instrumentationInfo;
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it affect this result.
	 */
	public Map getIntrumentationInfo (){
		return instrumentationInfo;
	}
	
	public void clearIntrumentationInfo (){
		if (instrumentationInfo != null) {
			// Empties the map but keeps it, so afterwards the getter returns an empty map rather
			// than null.
			instrumentationInfo.clear();
		}
	}

	public DynamicInstrumentationResult setMethodCalls (Collection methodCalls){
		this.methodCalls = methodCalls;
		return this;
	}
	
	public void setRecoverable (boolean recoverable) {
		isRecoverable = recoverable;
	}
	
	public boolean isRecoverable () {
		return isRecoverable;
	}
}
