package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;

import java.util.HashMap;
import java.util.List;

/**
 * Datenquelle für die App.
 */
public interface TourenplanerDataSource {

	/***
	 * Verbindet die Datenbank/öffnet Dateien etc. pp.
	 * 
	 * @param readWrite
	 *            'true' wenn auf die Datenbank schreibend zugegriffen werden
	 *            soll. 'false' wenn nur lesend zugegriffen werden soll.
	 * @return 'true' wenn alles auf Anhieb geklappt hat
	 */
	public boolean open(boolean readWrite);

	/***
	 * Trennt die Verbindung
	 */
	public void close();

	/****
	 * Lädt eine Karte.
	 * 
	 * @param mapfile
	 *            Dateiname der Karte
	 * @param hashcode
	 *            Hash-Code der Karte
	 * @param mapList
	 *            Liste der Karten
	 * @param countries
	 *            Alle Länder, die nötig sind
	 * @param extent
	 *            Umriss, zu welche die Fläche passen muss.
	 * @return Liefert das Objekt für die RegionMap.
	 */
	public RegionMap loadMap(String mapfile, long hashcode, MapList mapList, List<Country> countries, Extent extent);

	/****
	 * Listet alle Länder auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Ländern.
	 */
	public List<Country> listCountries();

	/****
	 * Listet alle (Kern-)Regionen auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Regionen.
	 */
	public List<Region> listRegions(Country country, List<String> hierarchy);

	/****
	 * Listet alle Seen auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Seen.
	 */
	public List<Lake> listLakes();

	/****
	 * Listet alle Flüße auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Flüßen.
	 */
	public List<River> listRiver();

	/****
	 * Listet alle Grenzen auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Grenzen.
	 */
	public List<Border> listBorders();

	/****
	 * Listet alle Kernregion-Grenzen auf, die in der Datenbank definiert sind.
	 * 
	 * @return Liefert eine Liste mit allen Kernregion-Grenzen.
	 */
	public List<Border> listRegionborders();

	/****
	 * Lädt alle wichtigen Orte.
	 * 
	 * @return Liefert alle wichtigen Orte zum darstellen in der Übersichtskarte
	 */
	public List<Landmark> listImportantCities();

	/****
	 * Lädt alle Ortsersetzungen.
	 * 
	 * @return Liefert alle Ortsersetzungen.
	 */
	public LandmarkReplacementList listLandmarkReplacements();

	/****
	 * Lädt alle Orte aus denen eine Landmark besteht
	 * 
	 * @return Liefert alle Orte aus denen eine Landmark besteht
	 */
	public LocationReferenceList listLocationReferences();

	/****
	 * Lädt alle Kernregionen
	 * 
	 * @return Liefert alle Kernregionen
	 */
	public List<LocationRegion> listLocationRegions();

	/***
	 * Setzt die Größe eines Ortes neu.
	 * 
	 * @param id
	 *            ID des Ortes, welcher geupdated werden soll.
	 * @param newSize
	 *            neue Größe
	 * @return 'true' wenn alles Erfolgreich war
	 */
	public boolean setLandmarkSize(long id, int newSize);

	/**
	 * Setzt die Höhe eines Ortes neu.
	 * 
	 * @param landmarkId
	 *            ID des Ortes, welcher geupdated werden soll.
	 * @param height
	 *            neue Höhe
	 * @param overwriteMode
	 *            Überschreibmodus
	 * @return 'true' wenn alles erfolgreich war.
	 */
	public boolean setLandmarkHeight(long landmarkId, int height, String overwriteMode);

	/***
	 * Setzt die deklanation eines Ortes neu.
	 * 
	 * @param landmarkId
	 *            ID des Ortes, welcher geupdated werden soll.
	 * @param declination
	 *            neue Deklination
	 * @param overwriteMode
	 *            Überschreibmodus
	 * @return 'true' wenn alles Erfolgreich war
	 */
	public boolean setLandmarkName(long landmarkId, String declination, String overwriteMode);

	/***
	 * Setzt den Status neu.
	 * 
	 * @param pathId
	 *            Der zu setzende Pfad-Kandidat
	 * @param state
	 *            Der zu setzende Status
	 */
	public boolean setPathState(long pathId, int state);

	/***
	 * Öffnet oder schließt eine Fähre
	 * 
	 * @param pathId
	 *            ID des Pfades
	 * @param state
	 *            Fähren-Status
	 */
	public boolean setPathFerry(long pathId, int state);

	/***
	 * Legt für den Pfad fest, ob er eine Einbahnstraße ist
	 * 
	 * @param pathId
	 *            ID des Pfades
	 * @param bitmap
	 *            Einbahnstraßen-Zustand als Bitmaske
	 */
	public boolean setPathOneWay(long pathId, int bitmap);

	/***
	 * Legt fest, das ein Pfad verboten ist
	 * 
	 * @param state
	 *            Verbots-Status
	 */
	public boolean setPathForbidden(long pathId, int state);

	/***
	 * Legt fest, das ein Pfad nicht zur Routing-Berechnung herangezogen werden sollte.
	 * 
	 * @param value
	 *            Ausschluss-Status
	 */
	public boolean setPathExcludeFromRouting(long pathId, int value);

	/***
	 * Setzt den Autor eines Pfades neu.
	 * 
	 * @param pathId
	 *            Pfad, der geändert werden soll.
	 * @param author
	 *            neuer Autor
	 */
	public boolean setPathAuthor(long pathId, String author);

	/***
	 * Setzt die Priorität eines Pfades neu.
	 * 
	 * @param pathId
	 *            Pfad, der geändert werden soll.
	 * @param priority
	 *            neue Priorität
	 */
	public boolean setPathPriority(long pathId, int priority);

	/**
	 * Liefert die nächste Orts-ID
	 * 
	 * @return nächste ID
	 */
	public int getNextOrtsID();

	/**
	 * Liefert die ID für den nächsten Pfad
	 * 
	 * @return nächste ID
	 */
	public int getNextPathID();

	/**
	 * Lädt die angegeben Regionen
	 * 
	 * @param hierarchy
	 *            Regionshierarchie
	 * @return geladene Regionen
	 */
	public List<Region> loadAllRegions(List<String> hierarchy) throws Exception;

	/***
	 * Liest die Autorenstatistik aus
	 * 
	 * @return Statistikzeilen
	 */
	public List<String[]> getAuthorStatistics();

	/**
	 * Liefert die Autorennamen
	 * 
	 * @return Zuordnung der Autorennamen
	 */
	public HashMap<String, String> getAuthorNames();

	/**
	 * Speichert ein Feedback für die Karte.
	 * 
	 * @param feedbackInfo
	 *            Informationen zum Feedback.
	 */
	public void saveFeedbackInfo(FeedbackInfo feedbackInfo);

	/**
	 * Listet alle Versionen auf.
	 * 
	 * @return Versionsdaten
	 */
	public List<ImportVersion> listVersions();
}
