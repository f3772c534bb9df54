/*
 * Keeps each value wrapped in a DatedValue and, on a heartbeat, drops entries whose stored date
 * has fallen behind the current aging window. Before each aged entry is removed, every listener
 * registered at the start of that pass is notified. Each pass records its start time in
 * fLastCheckAged. The get and put hooks compare that time with the thread-local view's creation
 * time and request a flush of views that predate the last pass, so they do not keep serving
 * removed entries.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An aging map that uses behaviors and timers to check for aging.
 *
 *
 */
public class ConcurrentAgingThreadLocalHashMap<K, V>
		extends
			ConcurrentThreadLocalHashMap<K, DatedValue<V>>
{

	/**
	 * Copy-on-write so listeners can be added or removed from any thread while a pass iterates its
	 * snapshot.
	 */
	private final CopyOnWriteArraySet fListenersOnAging = new CopyOnWriteArraySet();

    private volatile long fAgingTime;

    private volatile long fUpdateAgingFrequency;

	private volatile IntervalHeartbeat fHeartbeat;

	/**
	 * Starts at construction time, so a thread-local view only needs flushing once a pass has
	 * begun after that view was created.
	 */
	private volatile long fLastCheckAged = System.currentTimeMillis();

	private static final Module kModule = new Module("ConcurrentAgingThreadLocalHashMap");

	private volatile WaitAndExecuteBehavior agingBehavior;

	private final Object behaviorKillLock = new Object();

	private static final long serialVersionUID = 1;

	public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, int initialSize, int threadLocalSize,
			float loadFactor, long agingTime, long updateAgingFrequency, int numThreads) {
		super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize, loadFactor, numThreads);
		startAging(beat, agingTime, updateAgingFrequency);
	}

	public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, long agingTime,
			long updateAgingFrequency) {
        this(beat, feedback, useThreadLocal, 750, 75, (float) 0.75,
				agingTime, updateAgingFrequency, 8);
	}


    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
		super(feedback, useThreadLocal, useThreadLocal);
	}

	public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, int numberOfProcessors, int size) {
		// Passes twice the processor count along with the size to the superclass.
		super(feedback, useThreadLocal, useThreadLocal, numberOfProcessors*2, size);
	}

	public ConcurrentAgingThreadLocalHashMap() {
		super();
	}

	public void startAging(IntervalHeartbeat heartbeat, long agingTime, long updateAgingFrequency) {
		// With a null heartbeat only a debug message is written, and any behavior already running
		// keeps going.
		if (heartbeat != null) {
			synchronized (behaviorKillLock) {
				if (agingBehavior != null) {
					agingBehavior.kill();
				}
				fHeartbeat = heartbeat;
				fUpdateAgingFrequency = updateAgingFrequency;
				fAgingTime = agingTime;

				agingBehavior = new WaitAndExecuteBehavior(fHeartbeat, fUpdateAgingFrequency, "concurrentMapAging") {

					protected boolean execute() {
						// The aging time is read once per pass, so a setAging call takes effect
						// from the next pass.
						long currentAging = getAging();
						synchronized (behaviorKillLock) {

							// snapshot the current listeners
							List listOfListeners = new ArrayList();
							for (Iterator i = fListenersOnAging.iterator(); i.hasNext();) {
								listOfListeners.add(i.next());
							}
							IListenerOnAging[] listenersAsArray = new IListenerOnAging[listOfListeners.size()];
							listenersAsArray = (IListenerOnAging[]) listOfListeners.toArray(listenersAsArray);
							int lengthOfListeners = listenersAsArray.length;

							fLastCheckAged = System.currentTimeMillis();
							if (getFeedback().isTraceEnabled(kModule))
								getFeedback().trace(kModule, "Starting check for aging at " + new Date() + " on a map size of " + size());
							Iterator<Map.Entry<K, DatedValue<V>>> iterator = entrySet().iterator();
							// Entries strictly older than this are aged. For example, with aging
							// time 60000 and a pass at 1000000, the bound is 940000: a date of
							// 939999 is removed and a date of 940000 is kept.
							final long oldestValid = fLastCheckAged - currentAging;
							while (iterator.hasNext()) {
								Map.Entry<K, DatedValue<V>> entry = iterator.next();
								if (oldestValid > entry.getValue().fDate) {
									if (getFeedback().isTraceEnabled(kModule))
										getFeedback().trace(kModule, "Aging key " + entry.getKey());
									if (lengthOfListeners > 0) {
										for (int i = 0; i < lengthOfListeners; i++) {
											// Listeners receive the key, the unwrapped value, its
											// date and the aging time in use, before the entry is
											// removed.
											listenersAsArray[i].onAging(entry.getKey(), entry.getValue().fObject, entry.getValue().fDate, currentAging);
										}
									}
									// Removes through the entry-set iterator rather than by key,
									// so the iteration over the entries is not disturbed.
									iterator.remove();
								}
							}
							if (getFeedback().isTraceEnabled())
								getFeedback().trace(kModule, "End check for aging at " + new Date() + ": map size = " + size());
						}
						return false;
					}
				};
			}
		} else {
			if (getFeedback().isDebugEnabled(kModule)) {
				getFeedback().debug(kModule, "Cannot Start Aging: heartbeat supplied is null");
			}
		}
	}

	protected void onGet() {
		// Requests a flush only in thread-local mode, and only when an aging pass started after
		// this thread's local map was created.
		if (fUseThreadLocal && fLastCheckAged > getLocalMapCreationTime()) {
			setShouldFlushLocalMap();
		}
	}

    protected void onPut() {
		if (fUseThreadLocal  && fLastCheckAged > getLocalMapCreationTime()) {
			setShouldFlushLocalMap();
		}
	}

    /**
     * Stores the value wrapped with its date and returns the previous value, or null.
     */
    public V putAged(K name, V newProxy) {
        // The DatedValue's fDate is what aging compares, so replacing a value resets its age.
        DatedValue<V> result = put(name, new DatedValue<V>(newProxy));
        if (result != null)
            return result.get();
        return null;
    }

    public V putAgedIfAbsent(K name, V newProxy) {
        // When the key is already present, the existing entry and its date stay and the new
        // wrapper is discarded. The existing unwrapped value is returned.
        DatedValue<V> result = putIfAbsent(name, new DatedValue<V>(newProxy));
        if (result != null)
            return result.get();
        return null;
    }

    private long getAging()
    {
        synchronized (this.behaviorKillLock) {
            return fAgingTime;
        }
    }

    /**
     * Guarded by the same lock as the aging pass; the new value is read at the start of the next
     * pass.
     */
    public void setAging(long newValue)
    {
        synchronized (this.behaviorKillLock) {
            fAgingTime = newValue;
        }
    }

    public void addListenerOnAging(IListenerOnAging listener)
    {
        fListenersOnAging.add(listener);
    }

    public void removeListenerOnAging(IListenerOnAging listener)
    {
        fListenersOnAging.remove(listener);
    }

}
