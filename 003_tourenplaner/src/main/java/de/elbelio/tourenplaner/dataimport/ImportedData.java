package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Die importierten Daten (GPS-Dateien, CSV, QD-Import): Liste der importierten Wege samt
 * Anzeigezustand fuer Karte und Bearbeitungsdialog.
 */
public class ImportedData {
	private List<ImportedPath> importedPaths = new ArrayList<>();
	private ImportedPath selectedPath = null;
	private String filename = null;
	private String filepath = null;
	private boolean visible = true;
	private boolean suppressPath = false;
	/** Index des letzten angezeigten Wegs, -1 = alle */
	private int visibleUpTo = -1;

	public List<ImportedPath> getImportedPaths() {
		return importedPaths;
	}

	public void setImportedPaths(List<ImportedPath> importedPaths) {
		this.importedPaths = importedPaths;
	}

	/**
	 * Uebernimmt die Wege der Liste als importierte Wege; mit bReplace werden die bisherigen
	 * verworfen, sonst wird angehaengt.
	 */
	public void setImportedPathsFromPathList(List<Path> paths, boolean bReplace) {
		if (bReplace) {
			importedPaths = new ArrayList<>();
			selectedPath = null;
		}
		for (Path path : paths) {
			importedPaths.add(new ImportedPath(path));
		}
	}

	public Extent getExtent() {
		Extent extent = new Extent();
		for (ImportedPath importedPath : importedPaths) {
			for (Position3D pos : importedPath.getPath().getPoints()) {
				extent.include(pos);
			}
		}
		return extent;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Verzeichnis der importierten Datei; wird ein Dateiname uebergeben, gilt dessen Verzeichnis.
	 */
	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		java.io.File file = new java.io.File(filepath);
		this.filepath = file.isDirectory() ? file.getAbsolutePath() : file.getAbsoluteFile().getParent();
	}

	/**
	 * Name fuer die Sicherung der Bearbeitung: der Name der importierten Datei mit der Endung .qdtp_imp
	 */
	public String guessSaveFilename() {
		String name = (filename == null) ? "import" : filename;
		int idx = name.lastIndexOf('.');
		if (idx > 0) {
			name = name.substring(0, idx);
		}
		return name + ".qdtp_imp";
	}

	/**
	 * Sucht fuer Anfang und Ende jedes importierten Wegs die Landmarks der geladenen Karten.
	 */
	public void setPathEndpoints() {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		for (ImportedPath importedPath : importedPaths) {
			tpa.setPathEndpoints(importedPath.getPath(), false);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getVisibleUpTo() {
		return visibleUpTo;
	}

	public void setVisibleUpTo(int visibleUpTo) {
		this.visibleUpTo = visibleUpTo;
	}

	public boolean isSuppressPath() {
		return suppressPath;
	}

	public void setSuppressPath(boolean suppressPath) {
		this.suppressPath = suppressPath;
	}

	public ImportedPath getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(ImportedPath selectedPath) {
		this.selectedPath = selectedPath;
	}

	public void delete(ImportedPath importedPath) {
		importedPaths.remove(importedPath);
		if (selectedPath == importedPath) {
			selectedPath = null;
		}
	}

	public void eliminateDuplicatePoints() {
		for (ImportedPath importedPath : importedPaths) {
			importedPath.getPath().eliminateDuplicatePoints();
		}
	}

	/**
	 * Haengt den Weg an Index idxSecond an den Weg an Index idxFirst an und entfernt ihn aus der
	 * Liste. Der erste Punkt des zweiten Wegs entfaellt, wenn er dem letzten des ersten gleicht.
	 */
	public void merge(int idxFirst, int idxSecond) {
		ImportedPath first = importedPaths.get(idxFirst);
		ImportedPath second = importedPaths.get(idxSecond);
		Path path = first.getPath();
		List<Position3D> points = path.getPoints();
		for (Position3D pos : second.getPath().getPoints()) {
			if (!points.isEmpty() && points.get(points.size() - 1).isIdentical(pos)) {
				continue;
			}
			points.add(pos);
		}
		path.setEndPoint(second.getPath().getEndPoint());
		path.resetExtent();
		path.resetDrawPoints();
		importedPaths.remove(idxSecond);
		if (selectedPath == second) {
			selectedPath = first;
		}
	}
}
