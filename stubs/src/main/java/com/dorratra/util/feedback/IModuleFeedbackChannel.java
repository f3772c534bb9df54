// Stand-in for the host agent's log channel: the members the plug-in calls.
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {

	boolean isTraceEnabled();

	boolean isTraceEnabled(Module module);

	boolean isDebugEnabled();

	boolean isDebugEnabled(Module module);

	void trace(String message);

	void trace(Module module, String message);

	void trace(Module module, String message, Throwable t);

	void debug(String message);

	void debug(Throwable t);

	void debug(Module module, String message);

	void debug(Module module, String message, Throwable t);

	void info(String message);

	void info(String message, Throwable t);

	void info(Module module, String message);

	void warn(String message);

	void warn(Module module, String message);

	void error(String message);

	void error(Module module, String message);

	void verbose(Throwable t);
}
