// Stand-in for the host's static access to the running agent; the host installs it with setAgent.
package com.dorratra.introscope.agent;

public final class AgentShim {

	private static volatile IAgent sAgent;

	private AgentShim() {
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		IAgent agent = sAgent;
		if (agent == null) {
			throw new AgentNotAvailableException("No agent is running");
		}
		return agent;
	}

	public static void setAgent(IAgent agent) {
		sAgent = agent;
	}
}
