// Stand-in for the host agent's heartbeat: runs behaviors on one daemon scheduler thread.
package com.dorratra.util.heartbeat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IntervalHeartbeat {

	private final ScheduledExecutorService fScheduler;

	public IntervalHeartbeat(final String name) {
		fScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Runs the behavior first at firstRunTimeMs (wall clock), then every intervalMs while repeat is
	 * true, until the returned handle is closed.
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean repeat, long intervalMs, long firstRunTimeMs) {
		long delay = Math.max(0, firstRunTimeMs - System.currentTimeMillis());
		return schedule(runnable, repeat, intervalMs, delay);
	}

	/**
	 * Runs the behavior every intervalMs while repeat is true; runNow starts it at once instead of
	 * after the first interval.
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean repeat, long intervalMs, boolean runNow) {
		return schedule(runnable, repeat, intervalMs, runNow ? 0 : intervalMs);
	}

	private IRegisteredBehavior schedule(final ITimestampedRunnable runnable, boolean repeat, long intervalMs, long delayMs) {
		Runnable task = () -> {
			try {
				runnable.ITimestampedRunnable_execute(System.currentTimeMillis());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		};
		final ScheduledFuture<?> future = repeat
				? fScheduler.scheduleWithFixedDelay(task, delayMs, Math.max(1, intervalMs), TimeUnit.MILLISECONDS)
				: fScheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
		return () -> future.cancel(false);
	}

	public void shutdown() {
		fScheduler.shutdownNow();
	}
}
