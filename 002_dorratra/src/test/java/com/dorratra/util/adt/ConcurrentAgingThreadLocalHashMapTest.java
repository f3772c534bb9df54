/*
 * Checks the aging map end to end: a heartbeat drives the aging, so the test polls for at most
 * five seconds until the map is empty, then checks that the listener heard of the entry once, with
 * its last value. The finally block shuts the heartbeat down even when an assertion fails.
 */
package com.dorratra.util.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorratra.util.feedback.ConsoleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ConcurrentAgingThreadLocalHashMapTest {

	@Test
	void keepsValuesUntilTheyAgeAndTellsListeners() throws Exception {
		IntervalHeartbeat beat = new IntervalHeartbeat("test");
		try {
			ConcurrentAgingThreadLocalHashMap<String, Integer> map = new ConcurrentAgingThreadLocalHashMap<String, Integer>(beat,
					new ConsoleFeedbackChannel(), true, 200, 20);
			List<Object> aged = new CopyOnWriteArrayList<Object>();
			map.addListenerOnAging((key, value, date, aging) -> aged.add(key + "=" + value));
			assertNull(map.putAged("a", 1));
			// putAgedIfAbsent keeps 1 and returns it, while putAged replaces it and returns the
			// old value; get returns the wrapped value, hence the extra get().
			assertEquals(1, map.putAgedIfAbsent("a", 2));
			assertEquals(1, map.putAged("a", 3));
			assertEquals(3, map.get("a").get());
			long end = System.currentTimeMillis() + 5000;
			while (!map.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(0, map.size());
			// One aging event with the value 3, so the replaced values were never reported.
			assertEquals(List.of("a=3"), aged);
		} finally {
			beat.shutdown();
		}
	}
}
