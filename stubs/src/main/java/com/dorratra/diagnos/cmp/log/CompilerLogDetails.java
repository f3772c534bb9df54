// Stand-in for the host compiler's record of a skipped class or method.
package com.dorratra.diagnos.cmp.log;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompilerLogDetails {

	private final boolean fSkip;
	private final String fClassName;
	private final String fMethodName;
	private final int fSkipCause;
	private final Date fCreationTime = new Date();
	private final Map fDetails = new LinkedHashMap();

	public CompilerLogDetails(boolean skip, String className, String methodName, int skipCause) {
		fSkip = skip;
		fClassName = className;
		fMethodName = methodName;
		fSkipCause = skipCause;
	}

	public boolean isSkip() { return fSkip; }
	public String getClassName() { return fClassName; }
	public String getMethodName() { return fMethodName; }
	public int getSkipCause() { return fSkipCause; }
	public Date getCreationTime() { return fCreationTime; }
	public Map getDetails() { return fDetails; }
}
