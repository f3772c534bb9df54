package de.elbelio.tourenplaner.common.map;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out ids for paths made at run time (e.g. by splitting), above the ids of the data set.
 */
public class MapObjectIDProvider {

	private static final AtomicLong nextPathID = new AtomicLong(8000000);

	public static long getNextPathID() {
		return nextPathID.getAndIncrement();
	}
}
