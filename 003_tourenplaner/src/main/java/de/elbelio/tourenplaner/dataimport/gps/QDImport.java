package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;

import org.jdom2.Element;

/**
 * Importfilter fuer gesicherte Bearbeitungen (*.qdtp_imp, geschrieben von
 * GPSPathEditDialog.saveCurrentWork): jeder track wird ein Weg aus seinen coordinates.
 */
public class QDImport extends GPSImport {

	@Override
	protected void readFile() throws Exception {
		Element root = parseXmlFile().getRootElement();
		for (Element track : descendants(root, "track")) {
			Path path = new Path();
			path.setPointsFromKoordinatenString(childText(track, "coordinates"), null);
			if (path.getPoints().size() >= 2) {
				paths.add(path);
			}
		}
	}
}
