// Stand-in for the host agent's log channel: writes info, warnings and errors to System.err
// (debug and trace too when the system property dorratra.debug is true).
package com.dorratra.util.feedback;

public class ConsoleFeedbackChannel implements IModuleFeedbackChannel {

	private final boolean fDebug = Boolean.getBoolean("dorratra.debug");

	private void print(String level, Module module, String message, Throwable t) {
		System.err.println("[" + level + "] " + (module == null ? "" : "[" + module + "] ") + (message == null ? "" : message));
		if (t != null) {
			t.printStackTrace();
		}
	}

	public boolean isTraceEnabled() { return fDebug; }
	public boolean isTraceEnabled(Module module) { return fDebug; }
	public boolean isDebugEnabled() { return fDebug; }
	public boolean isDebugEnabled(Module module) { return fDebug; }
	public void trace(String message) { if (fDebug) print("TRACE", null, message, null); }
	public void trace(Module module, String message) { if (fDebug) print("TRACE", module, message, null); }
	public void trace(Module module, String message, Throwable t) { if (fDebug) print("TRACE", module, message, t); }
	public void debug(String message) { if (fDebug) print("DEBUG", null, message, null); }
	public void debug(Throwable t) { if (fDebug) print("DEBUG", null, null, t); }
	public void debug(Module module, String message) { if (fDebug) print("DEBUG", module, message, null); }
	public void debug(Module module, String message, Throwable t) { if (fDebug) print("DEBUG", module, message, t); }
	public void info(String message) { print("INFO", null, message, null); }
	public void info(String message, Throwable t) { print("INFO", null, message, t); }
	public void info(Module module, String message) { print("INFO", module, message, null); }
	public void warn(String message) { print("WARN", null, message, null); }
	public void warn(Module module, String message) { print("WARN", module, message, null); }
	public void error(String message) { print("ERROR", null, message, null); }
	public void error(Module module, String message) { print("ERROR", module, message, null); }
	public void verbose(Throwable t) { if (fDebug) print("VERBOSE", null, null, t); }
}
