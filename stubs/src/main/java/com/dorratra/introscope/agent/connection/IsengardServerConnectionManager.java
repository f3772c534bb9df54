// Stand-in for the host agent's server connection manager. No server exists here: the host
// decides whether the connection counts as up.
package com.dorratra.introscope.agent.connection;

public class IsengardServerConnectionManager {

	private volatile boolean fConnected;

	public IsengardServerConnectionManager(boolean connected) {
		fConnected = connected;
	}

	public void setConnected(boolean connected) {
		fConnected = connected;
	}

	public IServerConnection getConnectedServer() {
		return () -> fConnected;
	}
}
