// Stand-in for the host agent's handle on a scheduled heartbeat behavior.
package com.dorratra.util.heartbeat;

public interface IRegisteredBehavior {

	void close();
}
