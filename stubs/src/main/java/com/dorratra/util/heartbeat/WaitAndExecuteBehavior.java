// Stand-in for the host agent's retrying behavior: registers itself on the heartbeat when made and
// calls execute() every intervalMs until it returns true or kill() is called.
package com.dorratra.util.heartbeat;

public abstract class WaitAndExecuteBehavior {

	private final IRegisteredBehavior fHandle;

	private volatile boolean fKilled;

	public WaitAndExecuteBehavior(IntervalHeartbeat heartbeat, long intervalMs, String name) {
		fHandle = heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long now) {
				if (!fKilled && execute()) {
					kill();
				}
			}
		}, name, true, intervalMs, false);
	}

	protected abstract boolean execute();

	public void kill() {
		fKilled = true;
		if (fHandle != null) {
			fHandle.close();
		}
	}
}
