package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Basis der GPS-Importfilter: liest eine Datei und liefert deren Tracks als Wege.
 */
public abstract class GPSImport {
	protected String filename = null;
	protected final List<Path> paths = new ArrayList<>();

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public List<Path> getPaths() {
		return paths;
	}

	/**
	 * Liest die Datei; false, wenn sie nicht gelesen werden konnte oder keinen Weg enthaelt.
	 */
	public boolean doImport() {
		paths.clear();
		if (filename == null || !new File(filename).isFile()) {
			return false;
		}
		try {
			readFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return paths.size() > 0;
	}

	/** Liest die Datei filename und fuellt paths. */
	protected abstract void readFile() throws Exception;

	/** Fuegt einen Weg aus den Punkten hinzu, sofern er mindestens zwei Punkte hat. */
	protected void addPath(List<Position3D> points, String name) {
		if (points.size() < 2) {
			return;
		}
		Path path = new Path();
		path.getPoints().addAll(points);
		path.setName(name);
		paths.add(path);
	}

	protected static Document parseXml(InputStream in) throws Exception {
		SAXBuilder parser = new SAXBuilder();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return parser.build(in);
	}

	protected Document parseXmlFile() throws Exception {
		try (InputStream in = new FileInputStream(filename)) {
			return parseXml(in);
		}
	}

	/** Alle Nachfahren mit dem lokalen Namen, unabhaengig vom Namensraum, in Dokumentreihenfolge. */
	protected static List<Element> descendants(Element element, String localName) {
		List<Element> rc = new ArrayList<>();
		for (Element child : element.getChildren()) {
			if (localName.equals(child.getName())) {
				rc.add(child);
			}
			rc.addAll(descendants(child, localName));
		}
		return rc;
	}

	/** Text des ersten Kinds mit dem lokalen Namen, oder null. */
	protected static String childText(Element element, String localName) {
		for (Element child : element.getChildren()) {
			if (localName.equals(child.getName())) {
				return child.getTextTrim();
			}
		}
		return null;
	}

	protected static double parseDouble(String s, double def) {
		if (s == null || s.isEmpty()) {
			return def;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
