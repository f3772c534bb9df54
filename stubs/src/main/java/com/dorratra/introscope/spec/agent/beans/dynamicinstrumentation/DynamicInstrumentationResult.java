// Stand-in for the host's result bean of dynamic instrumentation requests: a status (0 = ok), an
// exception, instrumentation infos filed by a key and method calls.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicInstrumentationResult implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final DynamicInstrumentationResult kNotImplemented = new DynamicInstrumentationResult(105);

	private int fStatus;

	private Throwable fException;

	private Boolean fActive;

	private Map fInstrumentationInfo;

	private Collection fMethodCalls;

	public static class ClassMethodPair implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String fClassName;

		private final String fMethodName;

		public ClassMethodPair(String className, String methodName) {
			fClassName = className;
			fMethodName = methodName;
		}

		public String getClassName() {
			return fClassName;
		}

		public String getMethodName() {
			return fMethodName;
		}

		public String toString() {
			return fClassName + "." + fMethodName;
		}
	}

	public DynamicInstrumentationResult() {
	}

	public DynamicInstrumentationResult(int status) {
		fStatus = status;
	}

	public void setStatus(int status) {
		fStatus = status;
	}

	public int getStatus() {
		return fStatus;
	}

	public void setException(Throwable exception) {
		fException = exception;
	}

	public Throwable getException() {
		return fException;
	}

	public boolean isError() {
		return fStatus != 0 || fException != null;
	}

	/** Takes over the status and exception of another result. */
	public void importAll(DynamicInstrumentationResult other) {
		fStatus = other.getStatus();
		fException = other.getException();
	}

	public DynamicInstrumentationResult setActive(Boolean active) {
		fActive = active;
		return this;
	}

	public Boolean getActive() {
		return fActive;
	}

	public DynamicInstrumentationResult addIntrumentationInfo(List infos) {
		for (Iterator i = infos.iterator(); i.hasNext();) {
			InstrumentationInfo info = (InstrumentationInfo) i.next();
			addInstrumentationInfo(info.getGroupName(), info);
		}
		return this;
	}

	public DynamicInstrumentationResult addInstrumentationInfo(String key, InstrumentationInfo info) {
		if (fInstrumentationInfo == null) {
			fInstrumentationInfo = new LinkedHashMap();
		}
		List values = (List) fInstrumentationInfo.get(key);
		if (values == null) {
			values = new ArrayList();
			fInstrumentationInfo.put(key, values);
		}
		if (info != null) {
			values.add(info);
		}
		return this;
	}

	/** Key (group or label) to the list of infos filed under it; null when none was added. */
	public Map getIntrumentationInfo() {
		return fInstrumentationInfo;
	}

	public DynamicInstrumentationResult setMethodCalls(Collection methodCalls) {
		fMethodCalls = methodCalls;
		return this;
	}

	public Collection getMethodCalls() {
		return fMethodCalls;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return getClass().getSimpleName() + "[status=" + fStatus + (fException == null ? "" : ", exception=" + fException) + "]";
	}
}
