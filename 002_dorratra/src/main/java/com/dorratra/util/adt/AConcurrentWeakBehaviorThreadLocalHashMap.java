/*
 * Extends the concurrent thread-local hash map with periodic removal of keys that the garbage
 * collector has enqueued on fWeakReferenceQueue. A WaitAndExecuteBehavior on a heartbeat drains
 * that queue at the configured frequency and removes each polled reference as a key. Only
 * references created against this queue ever show up there. The get/put hooks do nothing here, so
 * reads and writes never ask for thread-local views to be flushed.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.lang.ref.ReferenceQueue;
import java.util.Date;

/**
 * A concurrent behavior based weak hash map. Keys whose references were
 * enqueued by the gc are removed from the map by a behavior that runs at a
 * configured frequency on a heartbeat.
 * 
 * This map can use thread local views of the map.
 * 
 * 
 */
public class AConcurrentWeakBehaviorThreadLocalHashMap<K, V>
		extends
			ConcurrentThreadLocalHashMap<K, V> {
    
	private volatile long fStaleCheckFrequency ;

	private volatile IntervalHeartbeat fHeartbeat;
	
	protected static Module kModule = new Module("AConcurrentWeakBehaviorThreadLocalHashMap");

	/**
	 * Protected so that code creating the weak keys can bind them to this queue; references bound
	 * to other queues are never cleaned here.
	 */
	protected transient volatile ReferenceQueue<Object> fWeakReferenceQueue;

	private volatile com.dorratra.util.heartbeat.WaitAndExecuteBehavior fStaleCheckBehavior;

	private final Object fBehaviorKillLock = new Object();
	
	private static final long serialVersionUID = 1;

	/**
	 * Uses defaults of initial size 750, thread-local size 75, load factor 0.75 and 8 threads.
	 */
	public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, long staleCheckFrequency) {
		this(beat, feedback, useThreadLocal, 750, 75, 0.75f, staleCheckFrequency, 8);
	}

	public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, int initialSize, int threadLocalSize, float loadFactor, long staleCheckFrequency,
			int numThreads) {
		super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize, loadFactor, numThreads);
		fWeakReferenceQueue = new ReferenceQueue<Object>();
		// A null heartbeat leaves the map without stale checking until startStaleCheck is called.
		if (beat != null)
			startStaleCheck(beat, staleCheckFrequency);
	}

	/**
	 * No queue draining is scheduled by this constructor.
	 */
	public AConcurrentWeakBehaviorThreadLocalHashMap() {
		super();
		fWeakReferenceQueue = new ReferenceQueue<Object>();
	}

	/**
	 * Calling this again kills the previous behavior and replaces it, so at most one stale-check
	 * behavior is active per map. A pass holds fBehaviorKillLock, so it cannot overlap a restart.
	 */
	public void startStaleCheck(IntervalHeartbeat heartbeat, long staleCheckFrequency) {
		synchronized (fBehaviorKillLock) {
			if (fStaleCheckBehavior != null) {
				fStaleCheckBehavior.kill();
			}
			fHeartbeat = heartbeat;
			fStaleCheckFrequency = staleCheckFrequency;
			fStaleCheckBehavior = new WaitAndExecuteBehavior(fHeartbeat, fStaleCheckFrequency, "concurrentMapStaleCheck") {

				@Override
				protected boolean execute() {
					synchronized (fBehaviorKillLock) {
						removeStaleKeys();
					}
					return false;
				}
			};
		}
	}

	public void removeStaleKeys() {
	    // Sizes and removal counts are computed only when tracing is on, since size() is only
	    // needed for the trace messages.
	    boolean isTraceEnabled = getFeedback().isTraceEnabled(kModule);
		int initialSize = 0;
		if (isTraceEnabled) {
			initialSize = size();
		}
		if (isTraceEnabled) {
            getFeedback().trace(
                    kModule,
                    "Starting check for stale keys at "
                            + new Date() + " on a map size of " + initialSize);
		}
		int removeCount = 0;
		Object key;
		// poll does not block, so one pass removes exactly the references enqueued so far; later
		// ones wait for the next beat.
		while ((key = fWeakReferenceQueue.poll()) != null) {
			remove(key);
			if (isTraceEnabled) {
				removeCount++;
			}
		}
		if (isTraceEnabled) {
            getFeedback().trace(kModule,
                    "End check for stale keys at " + new Date() + ": map size = " + size());
		}
		if (isTraceEnabled && removeCount > 0) {
            getFeedback().trace(
                    kModule,
                    "Check for stale keys: initial size = " + initialSize
                            + ", removed = " + removeCount + ", size = "
                            + size());
		}
	}

	/**
	 * not needed for weak bhv maps
	 * 
	 * @see com.dorratra.util.adt.ConcurrentThreadLocalHashMap#onGet()
	 */
	protected void onGet() {
		// NOP
	}

	/**
	 * not needed for weak bhv maps
	 * 
	 * @see com.dorratra.util.adt.ConcurrentThreadLocalHashMap#onPut()
	 */
	protected void onPut() {
		// NOP
	}

}
