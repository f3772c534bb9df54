// Stand-in for the host agent's link to its monitoring server (type name guessed).
package com.dorratra.introscope.agent.connection;

public interface IServerConnection {

	boolean isConnected();
}
