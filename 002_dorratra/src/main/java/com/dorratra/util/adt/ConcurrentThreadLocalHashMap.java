package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The concurrent hash map under the aging and weak maps. Every get calls onGet and every put
 * calls onPut, so subclasses can react to use of the map.
 *
 * A thread that uses thread-local views has one view per map, known here by its creation time.
 * setShouldFlushLocalMap drops the calling thread's view; the next use starts a new one. Reads
 * and writes always go to the shared map, so a view never holds a stale value.
 */
public class ConcurrentThreadLocalHashMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1;

	protected boolean fUseThreadLocal;

	private transient volatile IModuleFeedbackChannel fFeedback;

	private transient ThreadLocal<long[]> fLocalMapCreationTime;

	public ConcurrentThreadLocalHashMap() {
		super();
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean useThreadLocalOnPut) {
		super();
		fFeedback = feedback;
		fUseThreadLocal = useThreadLocal || useThreadLocalOnPut;
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean useThreadLocalOnPut, int numThreads, int size) {
		super(size, 0.75f, numThreads);
		fFeedback = feedback;
		fUseThreadLocal = useThreadLocal || useThreadLocalOnPut;
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean useThreadLocalOnPut, int initialSize, int threadLocalSize,
			float loadFactor, int numThreads) {
		super(initialSize, loadFactor, numThreads);
		fFeedback = feedback;
		fUseThreadLocal = useThreadLocal || useThreadLocalOnPut;
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}

	public V get(Object key) {
		onGet();
		return super.get(key);
	}

	public V put(K key, V value) {
		onPut();
		return super.put(key, value);
	}

	public V putIfAbsent(K key, V value) {
		onPut();
		return super.putIfAbsent(key, value);
	}

	/**
	 * Creation time in ms of the calling thread's view; a thread without one gets a new view now.
	 */
	protected long getLocalMapCreationTime() {
		long[] created = localViews().get();
		if (created[0] == 0) {
			created[0] = System.currentTimeMillis();
		}
		return created[0];
	}

	protected void setShouldFlushLocalMap() {
		localViews().get()[0] = 0;
	}

	private ThreadLocal<long[]> localViews() {
		synchronized (this) {
			if (fLocalMapCreationTime == null) {
				fLocalMapCreationTime = ThreadLocal.withInitial(() -> new long[1]);
			}
			return fLocalMapCreationTime;
		}
	}

	protected void onGet() {
	}

	protected void onPut() {
	}
}
