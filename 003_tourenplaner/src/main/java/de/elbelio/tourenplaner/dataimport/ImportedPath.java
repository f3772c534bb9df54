package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein importierter Weg (GPS-Track o.ae.) mit den Wegpunkten, die bei der Bearbeitung fuer ihn
 * gefunden wurden. Entsteht ein Weg durch Teilen eines anderen, zeigt parent auf diesen.
 */
public class ImportedPath {
	private final Path path;
	private final ImportedPath parent;
	private List<Landmark> waypoints = new ArrayList<>();

	public ImportedPath(Path path) {
		this(path, null);
	}

	public ImportedPath(Path path, ImportedPath parent) {
		this.path = path;
		this.parent = parent;
	}

	public Path getPath() {
		return path;
	}

	public ImportedPath getParent() {
		return parent;
	}

	public List<Landmark> getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(List<Landmark> waypoints) {
		this.waypoints = waypoints;
	}
}
