// Stand-in for the host agent's heartbeat task type.
package com.dorratra.util.heartbeat;

public interface ITimestampedRunnable {

	void ITimestampedRunnable_execute(long now);
}
