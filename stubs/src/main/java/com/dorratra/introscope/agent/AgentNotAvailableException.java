// Stand-in for the host's exception when no agent runs in this JVM.
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentNotAvailableException(String message) {
		super(message);
	}
}
