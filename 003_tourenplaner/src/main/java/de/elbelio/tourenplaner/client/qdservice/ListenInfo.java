/*
 * Read-only holder for one list entry's name, id and group, filled in by Gson from JSON.
 */
package de.elbelio.tourenplaner.client.qdservice;

public class ListenInfo {
	private String name;
	private long id;
	private int group;

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public int getGroup() {
		return group;
	}

}
