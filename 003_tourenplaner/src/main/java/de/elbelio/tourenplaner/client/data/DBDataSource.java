/*
 * Reads and edits tour-planning map data over a JDBC connection that a subclass supplies through
 * getConnection. open stores that connection in con, which every query and update method then
 * uses, and close closes it and drops the cached prepared statements so they are prepared again on
 * the next connection. loadMap builds a RegionMap for one region from the pass, place, path and
 * facility tables, linking each path to endpoints found either in the new map or in maps loaded
 * before. The list methods turn whole tables into model objects, the set methods change single
 * columns, and the import methods insert or complete rows through lazily prepared statements. Most
 * methods catch exceptions, print them and return what they gathered so far, or false.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReference;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.LocationRegionReference;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MapSplitter;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class DBDataSource implements TourenplanerDataSource {
	/**
	 * Called once by each open; whatever it throws makes open return false and leaves con null.
	 */
	protected abstract Connection getConnection() throws Exception;

	/**
	 * Creates the tables of the shipped schema for dialect that con lacks; when that fails, con is
	 * closed before the failure goes on.
	 */
	protected static Connection withMissingTables(Connection con, String dialect) throws Exception {
		try {
			DBStructure.required(dialect).createMissingTables(con, DBStructure.current(con));
		} catch (Exception e) {
			try {
				con.close();
			} catch (Exception closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
		return con;
	}
	
	/**
	 * Null until open succeeds and again after close. The query methods use it without a check, so
	 * open must have succeeded before any of them is called.
	 */
	public Connection con = null;
	
	@Override
	public boolean open(boolean bServer) {
		// Returns true only when getConnection returns without throwing; on failure con is reset
		// to null and the stack trace is printed.
		try {
			con = getConnection();
			return true;
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void close() {
		try {
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			con = null;
			pstmtUpdateLocationRef = null;
			pstmtInsertLocationRef = null;
			pstmtInsertRegionRef = null;
			pstmtInsertFeedbackInfo = null;
			pstmtInsertPaesse = null;
			pstmtUpdatePaesseLon = null;
			pstmtUpdatePaesseLat = null;
			pstmtUpdatePaesseHoehe = null;
			pstmtUpdatePaesseRegion = null;
			pstmtInsertHotels = null;
		}
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public RegionMap loadMap(String sCountry, long regionid, MapList loadedmaps, List<Country> countryList, Extent focusExtent) {
		// Every landmark, path and facility created below is added to this map, and the map is
		// returned even when a query fails part way.
		RegionMap map = new RegionMap(Region.identify(regionid, countryList, sCountry), "db:region:");
		Statement stmt = null;
		List<Landmark> alreadyloaded = new ArrayList<Landmark>();		
		
		try {
					
			// The region column holds IDs wrapped in semicolons, such as ";12;15;", so LIKE
			// '%;12;%' matches region 12 but not 112. Rows without coordinates or with disabled =
			// '1' are left out.
			String sSQL = "SELECT * FROM Paesse where  NOT Latitude is null and not longitude is null AND region like '%;" + regionid + ";%' and (disabled is null or not disabled = '1') order by size, PassID desc";
			stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery(sSQL);			
			while (rset.next()){
				
				long PassID = rset.getInt("PassID");				
				long ReferenceID = rset.getInt("ReferenceID");
				String Passname = rset.getString("Passname");	
				double longitude = rset.getDouble("Longitude");
				double latitude =  rset.getDouble("Latitude");
				
				int hoehe = rset.getInt("Hoehe");
				
				int size = rset.getInt("Size");
				boolean bHatBilder = rset.getInt("Bilder") == 1;
				String sAlternativeNames = rset.getString("AlternativeNames");
				
				// A pass that already exists in loadedmaps is not created again, so each ID keeps
				// a single Landmark object across all loaded maps.
				Landmark test = loadedmaps.getLandmarkByID(PassID);
				if(test != null){
					alreadyloaded.add(test);
					continue;
				}
				Pass pass = new Pass(longitude, latitude, hoehe);
				pass.setName(FormatUtils.decodeHTMLCodes(Passname));
				pass.setAlternativenamesFromString(sAlternativeNames);
				pass.setAltitude(hoehe);
				pass.setPictures(bHatBilder);
				
				pass.setId(PassID);			
				pass.setReferenceid(ReferenceID);
				pass.setRegion(""+regionid);
				pass.setSize(size);					
				map.addLandmark(pass);					
			}
			rset.close();
			
			// Places use the same region and disabled filter as passes, but are ordered by
			// descending size.
			sSQL = "SELECT * FROM Orte where NOT Latitude is null and not longitude is null AND region like '%;" + regionid + ";%' and (disabled is null or not disabled = '1') order by size desc, OrtsID desc";			
			rset = stmt.executeQuery(sSQL);
			while (rset.next()){
				
				long PassID = rset.getInt("OrtsID");		
				String Passname = rset.getString("Ortsname");
				double longitude = rset.getDouble("Longitude");
				double latitude =  rset.getDouble("Latitude");				
				int hoehe = rset.getInt("Hoehe");
				int size = rset.getInt("Size");				
				String sAlternativeNames = rset.getString("AlternativeNames");				
				//Orte ohne Namen erhalten Größe -1
				if(Passname == null || Passname.length() == 0){
					size = -1;
				}
				
				// As with passes, a place that already exists in loadedmaps is skipped, after its
				// size has possibly been set to -1 above.
				Landmark test = loadedmaps.getLandmarkByID(PassID);
				if(test != null){
					alreadyloaded.add(test);
					continue;
				}					
				Ort ort = new Ort(longitude, latitude, hoehe);
				ort.setName(FormatUtils.decodeHTMLCodes(Passname));
				ort.setAlternativenamesFromString(sAlternativeNames);				
				ort.setAltitude(hoehe);
				ort.setId(PassID);
				ort.setSize(size);
				ort.setRegion(""+regionid);
				map.addLandmark(ort);
									
			}
			rset.close();
			
			long lStart = System.currentTimeMillis();
			
			boolean tryAuthor = true;
			int count = 0;
			// Paths carry the same semicolon-wrapped region list but have no coordinate or
			// disabled filter; they are read after both landmark queries so their endpoints can be
			// looked up in the map.
			sSQL = "SELECT * FROM Wege where region like '%;" + regionid + ";%' ORDER BY ID";
			rset = stmt.executeQuery(sSQL);
			while (rset.next()){				
				long ID = rset.getInt("ID");		
				long StartID = rset.getInt("StartID");
				long EndID = rset.getInt("EndID");	
				String Stuetzpunkte = rset.getString("Stuetzpunkte");
				double laenge = rset.getDouble("Laenge");
				// A stored length of practically zero (below 0.0001 either way) falls back to the
				// estimated length, so Laenge 0.0 with LaengeGeschaetzt 3.2 gives 3.2.
				if(Math.abs(laenge) < 0.0001){
					laenge = rset.getDouble("LaengeGeschaetzt");
				}
				long priority = rset.getInt("priority");
				long state = rset.getInt("state");
				int versionid = rset.getInt("Created");
				// Counted before the skip checks, so the printed count is rows read rather than
				// paths added.
				count++;
				
				//EndPoints benötigt
				if(StartID <= 0 || EndID <= 0){
					continue;
				}
				
				//Only add if not already loaded
				Path testpath = loadedmaps.getPathByID(ID);
				if(testpath != null){
					continue;
				}
				
				Path path;
				// The data file version picks Path2, which carries the Oneway, Forbidden, Ferry
				// and Cobblestone columns read below; the same check before the cast keeps it
				// valid.
				if(TourenplanerApp.DATAFILE_VERSION >= 6){
					path = new Path2();
				} else {
					path = new Path();
				}
				
				path.setLaenge(laenge);
				path.setPriority(priority);				
				path.setState(state);	
				path.setId(ID);				
				path.setImportVersionID(versionid);
				
				// The first failure reading Author, for example when the column does not exist,
				// clears tryAuthor so later rows skip the read instead of failing again.
				if(tryAuthor){
					try {
						path.setAuthor(rset.getString("Author"));
					}
					catch(Exception e){
						tryAuthor = false;
					}
				}
				
				if(TourenplanerApp.DATAFILE_VERSION >= 6){
					Path2 path2 = ((Path2)path);
					path2.setOneWay((short) rset.getInt("Oneway"));
					path2.setForbidden((short) rset.getInt("Forbidden"));
					path2.setFerry((short) rset.getInt("Ferry"));
					path2.setCobblestone((short) rset.getInt("Cobblestone"));
					
					// Only the value 1 is recorded, as additional data "EXRT" = "1"; any other
					// value adds nothing.
					short excludeFromRouting = (short) rset.getInt("ExcludeFromRouting");
					if(excludeFromRouting == 1){
						path2.addAdditionalData("EXRT", "1");
					}
				}
				
				path.setStartID(StartID);
				path.setEndID(EndID);								
				
				
				// Endpoints are searched in the map being built first and then in loadedmaps, so a
				// path can connect to a landmark of a region loaded earlier.
				Landmark start = map.getLandmarkByID(StartID);
				if(start == null){
					start = loadedmaps.getLandmarkByID(StartID);
				}
				Landmark end = map.getLandmarkByID(EndID);
				if(end == null){
					end = loadedmaps.getLandmarkByID(EndID);
				}
				
				// When either endpoint is not found, the path is still added with only its start
				// and end IDs and is registered on neither landmark.
				if(start != null && end != null){				
					path.setStartPoint(start);
					path.setEndPoint(end);	
					
					start.registerPath(path);
					end.registerPath(path);
										
				}
							
				// A null or blank Stuetzpunkte string leaves the path without coordinates.
				if(Stuetzpunkte != null){
					Stuetzpunkte = Stuetzpunkte.trim();
					if(Stuetzpunkte.length() > 0){
						path.setKoordinaten(Stuetzpunkte);
					}
				}				
				map.addPermanentPath(path);
			}
			rset.close();
			
			
			long lEnd = System.currentTimeMillis();			
			System.out.println("Load Region (" + count + "), elapsed: " + (float)((lEnd - lStart) / 1000));
			
			//Facilities
			try {
				sSQL = "SELECT * FROM Facilities where NOT Latitude is null and not longitude is null AND region like '%;" + regionid + ";%' and (disabled is null or not disabled = '1')";			
				rset = stmt.executeQuery(sSQL);
				while (rset.next()){				
					long id = rset.getInt("id");
					String name = rset.getString("name");
					String type = rset.getString("type");
					double longitude = rset.getDouble("Longitude");
					double latitude =  rset.getDouble("Latitude");				
					Facility mark = new Facility(longitude, latitude, 0);
					// The type letter is compared ignoring case: "s" becomes type 5 and "h" type
					// 4; any other value is logged and the row is skipped without being added.
					if("s".equalsIgnoreCase(type)){
						mark.setType(5);
					} else if("h".equalsIgnoreCase(type)){
						mark.setType(4);
					} else {
						System.out.println("Unknown type '" + type + "' for facility id: "+ id);
						continue;
					}
					mark.setUrl(rset.getString("url"));
					mark.setCity(rset.getString("city"));
					mark.setDescription(rset.getString("description"));
					mark.setName(FormatUtils.decodeHTMLCodes(name));
					mark.setId(id);
					mark.setRegion(""+regionid);
					
					map.addFacility(mark);
					
					// If a nearest landmark is found, it is passed into a second call and the
					// result of that second call becomes the facility's reference; if the first
					// call finds none, no reference is set.
					Landmark nextmark = map.guessBestLandmarkFit(longitude, latitude, null, 2, true, null);
					if(nextmark != null){
						nextmark = map.guessBestLandmarkFit(longitude, latitude, nextmark, 2, true, null);
						mark.referenceLandmark(nextmark);
					}
				}
				rset.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the statement also closes its last ResultSet, which matters when a query
			// loop ended in an exception before rset.close.
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// the map is drawn and clicked through its hierarchy: it holds the loaded objects as a part of the data files would
		de.elbelio.tourenplaner.common.map.Map loaded = new MapSplitter(map).buildSerializableMap();
		// Every hierarchical entry of the map receives the same serializable map built from its
		// contents.
		map.hierarchicals().forEach(h -> h.add(loaded));
		return map;
	}

	@Override
	public List<Country> listCountries() {
		List<Country> rc = new ArrayList<Country>();

		try {
			String sSQL = "SELECT * FROM Laender where (disabled is null or not disabled = '1') order by Name ";
			Statement stmt = con.createStatement();

			ResultSet rset = stmt.executeQuery("SELECT * FROM Laender where (disabled is null or not disabled = '1') order by Name ");
			// One Country per enabled row, in name order; on a failure the countries read so far
			// are returned.
			while (rset.next()) {
				String id = rset.getString("ID");
				String name = rset.getString("Name");
				rc.add(new Country(id, name));
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<Region> listRegions(Country country, List<String> criteria) {
		List<Region> rc = new ArrayList<Region>();

		try {
			// The land column is compared with = against ";ID;", so it must hold exactly one
			// semicolon-wrapped country ID for a region to match.
			StringBuilder sSQL = new StringBuilder("SELECT * FROM Regionen WHERE land = ? and (disabled is null or not disabled = '1')");
			// Each criterion is appended as raw SQL straight after the disabled filter and before
			// ORDER BY, so it must begin with its own connector, such as " and ...".
			if(criteria != null && criteria.size() > 0){
				for(String criterion : criteria){
					sSQL.append(criterion);
				}
			}			
			sSQL.append(" order by Region");
			
			PreparedStatement stmt = con.prepareStatement(sSQL.toString());
			stmt.setString(1, ";" + country.getID() + ";");

			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				long ID = rset.getLong("ID");
				String sRegion = rset.getString("Region");
				String sBoundary = rset.getString("Boundary");
				String sNamePosition = rset.getString("NamePosition");
				long showTextLimit = rset.getLong("showTextLimit");
				
				// Stays -1 when the quaeldichid column cannot be read, so tables without that
				// column still load.
				long quaeldichid = -1;
				try {
					quaeldichid = rset.getLong("quaeldichid");
				} catch (Exception e) {

				}
				Region region = new Region(ID, sRegion);

				// An empty or null boundary leaves the region without one; otherwise the
				// coordinate string is parsed into a Path.
				if (sBoundary != null && sBoundary.length() > 0) {
					Path path = new Path();
					path.setKoordinaten(sBoundary);
					path.setAuthor("X");
					region.setBoundary(path);
				}

				if (sNamePosition != null && sNamePosition.length() > 0) {
					// The name position string is parsed by the Position3D constructor; empty
					// values leave it unset.
					region.setNameposition(new Position3D(sNamePosition));
				}

				// The region also gets its country and both numeric settings whether or not a
				// boundary or name position was present.
				region.setShowTextLimit(showTextLimit);
				region.setCountry(country);
				region.setQuaeldichid(quaeldichid);

				rc.add(region);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<Lake> listLakes() {
		List<Lake> rc = new ArrayList<Lake>();

		try {
			String sSQL = "SELECT * FROM Lakes where (disabled is null or not disabled = '1')";
			Statement stmt = con.createStatement();

			ResultSet rset = stmt.executeQuery("SELECT * FROM Lakes where (disabled is null or not disabled = '1')");
			// Each enabled lake gets its ID, name, coordinate points and border flag; a failure
			// returns the lakes read so far.
			while (rset.next()) {
				long ID = rset.getLong("ID");
				String sName = rset.getString("name");
				String sCoordinates = rset.getString("coordinates");
				boolean showborder = rset.getBoolean("showborder");				
				
				Lake lake = new Lake();
				lake.setId(ID);
				lake.setName(sName);
				lake.setAuthor("X");
				lake.setPointsFromKoordinatenString(sCoordinates, null);
				lake.setShowborder(showborder);

				rc.add(lake);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<River> listRiver() {
		List<River> rc = new ArrayList<River>();

		try {
			String sSQL = "SELECT * FROM River";
			Statement stmt = con.createStatement();

			ResultSet rset = stmt.executeQuery("SELECT * FROM River");
			// Unlike the other list methods, rivers are read without the disabled filter, so every
			// row becomes a River.
			while (rset.next()) {
				long ID = rset.getLong("ID");
				String sCoordinates = rset.getString("coordinates");
								
				River river = new River();
				river.setId(ID);				
				river.setPointsFromKoordinatenString(sCoordinates, null);				
				rc.add(river);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<Border> listBorders() {
		List<Border> rc = new ArrayList<Border>();

		try {
			String sSQL = "SELECT * FROM Borders where (disabled is null or not disabled = '1')";
			Statement stmt = con.createStatement();

			ResultSet rset = stmt.executeQuery("SELECT * FROM Borders where (disabled is null or not disabled = '1')");
			// Each enabled border row becomes a Border with its name and coordinate points.
			while (rset.next()) {
				long ID = rset.getLong("ID");
				String sName = rset.getString("name");
				String sCoordinates = rset.getString("coordinates");
								
				Border border = new Border();
				border.setId(ID);				
				border.setName(sName);
				border.setAuthor("X");
				border.setPointsFromKoordinatenString(sCoordinates, null);				
				rc.add(border);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<Border> listRegionborders() {
		List<Border> rc = new ArrayList<Border>();

		try {
			String sSQL = "SELECT * FROM RegionBorders where (disabled is null or not disabled = '1')";
			Statement stmt = con.createStatement();

			ResultSet rset = stmt.executeQuery("SELECT * FROM RegionBorders where (disabled is null or not disabled = '1')");
			// Rows of RegionBorders become the same Border type as in listBorders, so the result
			// carries nothing that tells the two lists apart.
			while (rset.next()) {
				long ID = rset.getLong("ID");
				String sName = rset.getString("name");
				String sCoordinates = rset.getString("coordinates");
								
				Border border = new Border();
				border.setId(ID);				
				border.setName(sName);
				border.setAuthor("X");
				border.setPointsFromKoordinatenString(sCoordinates, null);				
				rc.add(border);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	
	@Override
	public List<Landmark> listImportantCities() {
		List<Landmark> rc = new ArrayList<Landmark>();		
		try {
			
			String sSQL = "SELECT * FROM Orte where NOT Latitude is null and not longitude is null and (disabled is null or not disabled = '1') and size >= 5 order by size, OrtsID desc";
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery("SELECT * FROM Orte where NOT Latitude is null and not longitude is null and (disabled is null or not disabled = '1') and size >= 5 order by size, OrtsID desc");
			// Only enabled places of size 5 or more, in ascending size. Unlike loadMap, nameless
			// places are skipped rather than given size -1, and no region is set on them.
			while (rset.next()){
				
				long PassID = rset.getInt("OrtsID");		
				String Passname = rset.getString("Ortsname");
				double longitude = rset.getDouble("Longitude");
				double latitude =  rset.getDouble("Latitude");				
				int hoehe = rset.getInt("Hoehe");
				int size = rset.getInt("Size");				
				String sAlternativeNames = rset.getString("AlternativeNames");				
				if(Passname == null || Passname.length() == 0){
					continue;
				}
				Ort ort = new Ort(longitude, latitude, hoehe);
				ort.setName(FormatUtils.decodeHTMLCodes(Passname));
				ort.setAlternativenamesFromString(sAlternativeNames);				
				ort.setAltitude(hoehe);
				ort.setId(PassID);
				ort.setSize(size);
								
				rc.add(ort);
									
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	@Override
	public boolean setLandmarkSize(long ID, int size) {
		boolean rc = true;
		try {
			String sqlUpdate;
			String sqlSelect;
			// IDs below 2000000 are treated as passes in PAESSE and all others as places in Orte,
			// so 1500 updates PAESSE and 2000123 updates Orte.
			if(ID < 2000000){
				sqlUpdate = "UPDATE PAESSE SET SIZE = " + size + " WHERE PassID = " + ID;
				sqlSelect = "SELECT * FROM PAESSE  WHERE PassID = " + ID;
			} else {
				sqlUpdate = "UPDATE Orte SET SIZE = " + size + " WHERE OrtsID = " + ID;
				sqlSelect = "SELECT * FROM Orte  WHERE OrtsID = " + ID;
			}
			Statement stmt = con.createStatement();
			// The result is true whenever nothing throws, even when no row has the given ID.
			stmt.executeUpdate(sqlUpdate);			
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setLandmarkHeight(long ID, int height, String comment) {
		boolean rc = true;
		try {
			String sqlSelect;
			if(ID < 2000000){
				sqlSelect = "SELECT * FROM PAESSE  WHERE PassID = " + ID;
			} else {
				sqlSelect = "SELECT * FROM Orte  WHERE OrtsID = " + ID;
			}
			Statement stmt = con.createStatement();
					
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setLandmarkName(long ID, String newName, String comment) {
		boolean rc = true;
		try {
			String sqlUpdate;
			String sqlSelect;
			// Uses the same 2000000 split between passes and places as setLandmarkSize.
			if(ID < 2000000){
				sqlUpdate = "UPDATE PAESSE SET Passname = ? WHERE PassID = " + ID;
				sqlSelect = "SELECT * FROM PAESSE  WHERE PassID = " + ID;
			} else {
				sqlUpdate = "UPDATE Orte SET Ortsname = ? WHERE OrtsID = " + ID;
				sqlSelect = "SELECT * FROM Orte  WHERE OrtsID = " + ID;
			}
			// The new name is bound as a parameter, so quotes in it need no escaping; the ID is
			// written into the SQL text as a number.
			PreparedStatement pstmt = con.prepareStatement(sqlUpdate);
			pstmt.setString(1, newName);
			
			pstmt.executeUpdate();
			Statement stmt = con.createStatement();			
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
			pstmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setPathState(long ID, int state){
		boolean rc = true;
		try {
			// The state value is written unchecked into the row with that ID; as with the other
			// path setters, true is returned whenever nothing throws, even if no row matched.
			String sqlUpdate = "UPDATE WEGE SET STATE = " + state + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	
	@Override
	public boolean setPathFerry(long ID, int state){
		boolean rc = true;
		try {
			// Same pattern as setPathState, writing the FERRY column.
			String sqlUpdate = "UPDATE WEGE SET FERRY = " + state + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setPathOneWay(long ID, int state){
		boolean rc = true;
		try {
			// Same pattern as setPathState, writing the ONEWAY column.
			String sqlUpdate = "UPDATE WEGE SET ONEWAY = " + state + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	
	
	@Override
	public boolean setPathForbidden(long ID, int state){
		boolean rc = true;
		try {
			// Same pattern as setPathState, writing the FORBIDDEN column.
			String sqlUpdate = "UPDATE WEGE SET FORBIDDEN = " + state + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setPathExcludeFromRouting(long ID, int state){
		boolean rc = true;
		try {
			// Same pattern as setPathState, writing the ExcludeFromRouting column that loadMap
			// turns into the "EXRT" entry.
			String sqlUpdate = "UPDATE WEGE SET ExcludeFromRouting = " + state + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setPathAuthor(long ID, String author){
		boolean rc = true;
		try {
			// The author is bound as a parameter; the prepared statement is closed before the
			// plain statement is created.
			String sqlUpdate = "UPDATE WEGE SET AUTHOR = ? WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			PreparedStatement pstmt = con.prepareStatement(sqlUpdate);
			pstmt.setString(1, author);
			pstmt.executeUpdate();
			pstmt.close();
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public boolean setPathPriority(long ID, int priority){
		boolean rc = true;
		try {
			// Same pattern as setPathState, writing the PRIORITY column that loadMap reads into
			// the path.
			String sqlUpdate = "UPDATE WEGE SET PRIORITY = " + priority + " WHERE ID = " + ID;
			String sqlSelect = "SELECT * FROM WEGE  WHERE ID = " + ID;		
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlUpdate);
			ResultSet rset = stmt.executeQuery(sqlSelect);
			while (rset.next()){				
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}
	
	@Override
	public int getNextOrtsID() {
		int rc = -1;
		try {
			Statement stmt = con.createStatement();
			// MAX+1 of the existing IDs, so a highest OrtsID of 2000457 gives 2000458. On an empty
			// table MAX is NULL and getInt returns 0; on an error the result stays -1.
			ResultSet rset = stmt.executeQuery("SELECT MAX(OrtsID)+1 FROM Orte");
			while (rset.next()){
				rc = rset.getInt(1);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return rc;
	}
	
	
	@Override
	public int getNextPathID() {
		int rc = -1;
		try {
			Statement stmt = con.createStatement();
			// Same calculation as getNextOrtsID for path IDs: 0 on an empty table, -1 on an error.
			ResultSet rset = stmt.executeQuery("SELECT MAX(ID)+1 FROM Wege");
			while (rset.next()){
				rc = rset.getInt(1);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return rc;
	}
	
	@Override
	public LandmarkReplacementList listLandmarkReplacements() {		
		LandmarkReplacementList replacementlist = new LandmarkReplacementList();
		
		Statement stmt = null;
		try {
			String sSQL = "SELECT oldID, newID FROM LandmarkReplacements where (disabled is null or not disabled = '1')";
			stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT oldID, newID FROM LandmarkReplacements where (disabled is null or not disabled = '1')");
			// Each enabled row maps an old landmark ID to its new ID, read by column position from
			// the two selected columns.
			while (rset.next()){
				long oldID = rset.getLong(1);
				long newID = rset.getLong(2);
				replacementlist.put(oldID, newID);
			}
			rset.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {					
					e.printStackTrace();
				}
			}
		}
		return replacementlist;
	}
	
	@Override
	public List<Region> loadAllRegions(List<String> criteria) throws Exception {
		List<Region> rc = new ArrayList<Region>();
		List<Country> countrylist = listCountries();		
		// Calls listRegions once per enabled country in country name order, passing the same
		// criteria each time; failures inside those calls are printed there and do not reach this
		// method.
		for (Country country : countrylist) {
			List<Region> listForCountry = listRegions(country, criteria);
			rc.addAll(listForCountry);
		}		
		return rc;
	}
	

	@Override
	public List<String[]> getAuthorStatistics(){
		// Sums the estimated path length per author by joining wege to author, leaving out the
		// entries 'SYS' and '-'.
		String sSQL = "SELECT author.Name, Sum(wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, author.ID, author.qdID FROM wege, author "
				+ "WHERE (((author.ID)=[wege].[author])) and not author in ('SYS','-')"
				+ " GROUP BY author.Name, author.ID, author.qdID"
				+ " ORDER BY author.Name";
		
		
		List<String[]> statistics = new ArrayList<String[]>();
		DecimalFormat fmtDistance = new DecimalFormat("#####0.0");
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			// The query runs twice: the first pass only finds the longest name, starting from 3,
			// and 4 is added. A longest name of 9 characters gives a width of 13, and every name
			// is padded with spaces to that width.
			int maxlength = 3;
				
			ResultSet rset = stmt.executeQuery(sSQL);
			while(rset.next()){
				String name = rset.getString(1);
				maxlength = Math.max(maxlength, name.length());
			}
			rset.close();
			maxlength += 4;
			
			rset = stmt.executeQuery(sSQL);
			
			while(rset.next()){
				StringBuilder name = new StringBuilder(rset.getString(1));
				while(name.length() < maxlength){
					name.append(" ");
				}
				String id = rset.getString(3);
				String qdid = rset.getString(4);
				double length = rset.getDouble(2);
				// DecimalFormat uses the default locale's decimal separator, so commas are
				// replaced with dots; 1234.56 becomes "1234.6" in every locale.
				String sLength = fmtDistance.format(length);
				sLength = sLength.replaceAll(",", ".");
				// Each author entry holds the padded name, the formatted length, the author ID and
				// qdID, in that order.
				String[] authorinfo = new String[]{name.toString(), sLength, id, qdid};
				statistics.add(authorinfo);
			}
			rset.close();
			
			// The closing "Gesamt" row sums every path, author or not, and its array has only
			// three elements, so callers must not read index 3 of the last entry.
			rset = stmt.executeQuery("Select 'Gesamt', Sum(wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, 'SYS' FROM wege");
			while(rset.next()){
				StringBuilder name = new StringBuilder(rset.getString(1));
				while(name.length() < maxlength){
					name.append(" ");
				}				
				double length = rset.getDouble(2);
				String sLength = fmtDistance.format(length);
				sLength = sLength.replaceAll(",", ".");
				String id = rset.getString(3);
				String[] authorinfo = new String[]{name.toString(), sLength, id};
				statistics.add(authorinfo);
			}
			rset.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
				
		
		return statistics;
	}
	
	@Override
	public HashMap<String, String> getAuthorNames(){
		String sSQL = "SELECT author.ID, author.Name FROM author";
		HashMap<String, String> rc = new HashMap<String, String>();
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery(sSQL);
			// Maps author ID to name; if an ID occurs twice, the later row wins.
			while(rset.next()){
				rc.put(rset.getString(1),rset.getString(2));
			}
			rset.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return rc;
	}
	
	@Override
	public LocationReferenceList listLocationReferences() {
		LocationReferenceList rc = new LocationReferenceList();
		try {
			String sSQL = "SELECT * FROM Locations";
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery("SELECT * FROM Locations");
			// The first pass keeps rows with a positive PassID or OrtsID; NULL reads as 0. The
			// reference ID is the larger of the two, so PassID 0 and OrtsID 2000123 give 2000123.
			while (rset.next()){
								
				long elbelioID = rset.getLong("LocationID");
				long sPassID = rset.getLong("PassID");
				long sOrtsID = rset.getLong("OrtsID");
				if(sPassID <= 0 && sOrtsID <= 0){
					continue;
				}
				
				LocationReference ref = new LocationReference();
				ref.setElbelioID(elbelioID);
				ref.setQdtpID(Math.max(sPassID, sOrtsID));				
				rc.add(ref);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The second pass reads the same table again for country and region links. A row can
		// produce both kinds of reference, and CountryID is preferred when both columns are
		// filled.
		try {
			String sSQL = "SELECT * FROM Locations";
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery("SELECT * FROM Locations");
			while (rset.next()){					
				
				long elbelioID = rset.getLong("LocationID");
				String sCountryID = rset.getString("CountryID");
				String sRegionID = rset.getString("RegionID");
				
				if((sCountryID == null || sCountryID.length() == 0) && (sRegionID == null || sRegionID.length() == 0)){
					continue;
				}
				
				LocationRegionReference ref = new LocationRegionReference();
				ref.setElbelioID(elbelioID);
				if(sCountryID != null && sCountryID.length() > 0){
					ref.setQdtpID(sCountryID);
				} else {
					ref.setQdtpID(sRegionID);
				}
				
				rc.add(ref);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rc;
	}
	
	
	@Override
	public List<LocationRegion> listLocationRegions() {
	List<LocationRegion> rc = new ArrayList<LocationRegion>();
		try {
			String sSQL = "SELECT * FROM Locations where not boundary IS null";
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery("SELECT * FROM Locations where not boundary IS null");
			// Only rows with a boundary become regions, each carrying the row's ID, boundary
			// coordinates, type and name.
			while (rset.next()){
								
				long elbelioID = rset.getLong("LocationID");
								
				LocationRegion locationRegion = new LocationRegion();
				locationRegion.setId(elbelioID);
				locationRegion.setKoordinaten(rset.getString("boundary"));
				locationRegion.setType(rset.getString("Typ"));
				locationRegion.setName(rset.getString("Name"));
				rc.add(locationRegion);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rc;
	}
	
	

	/**
	 * One cached statement per import query, prepared on first use against the current con and
	 * reset to null by close.
	 */
	private PreparedStatement pstmtUpdateLocationRef = null;
	private PreparedStatement pstmtInsertLocationRef = null;
	private PreparedStatement pstmtInsertRegionRef = null;
	private PreparedStatement pstmtInsertFeedbackInfo = null;
	private PreparedStatement pstmtInsertPaesse = null;
	private PreparedStatement pstmtUpdatePaesseLon = null;
	private PreparedStatement pstmtUpdatePaesseLat = null;
	private PreparedStatement pstmtUpdatePaesseHoehe = null;
	private PreparedStatement pstmtUpdatePaesseRegion = null;
	private PreparedStatement pstmtInsertHotels = null;
	
	/**
	 * Links a elbelio location of type "Ort" to a local place ID. Any other type returns at
	 * once. It tries an update first and inserts only when no row matched, so repeated calls for
	 * the same LocationID stay idempotent.
	 */
	public void setLocationReference(String type, String name, String tpid,  String quaeldichid) throws SQLException{
		if(!"Ort".equals(type)){
			return;
		}		
		boolean bDebug = false;
		
		
		// The prepared statements are created lazily and cached per instance on con. close()
		// drops them, so after open() they are created again on the new connection.
		if(pstmtUpdateLocationRef == null){
			pstmtUpdateLocationRef = con.prepareStatement("Update Locations set OrtsID = ? where LocationID = ? and Typ = 'Ort'");		
		}
		if(pstmtInsertLocationRef == null){
			pstmtInsertLocationRef = con.prepareStatement("INSERT INTO Locations (LocationID, Name, Typ, Typ_intern, OrtsID) Values (?, ?, 'Ort', 12, ?)");
		}
		 	 
		  // OrtsID receives tpid and the row is matched by LocationID from quaeldichid; only rows
		  // of type 'Ort' are updated.
		  pstmtUpdateLocationRef.setString(1, tpid);
		  pstmtUpdateLocationRef.setString(2, quaeldichid);
		  int res = pstmtUpdateLocationRef.executeUpdate();
		  //Kein bestehender Eintrag aktualisiert: neu anlegen
		  if(res == 0){
			  // A failed insert is printed and swallowed, while a failing update propagates as
			  // SQLException to the caller.
			  try {
				  pstmtInsertLocationRef.setString(1, quaeldichid);
				  pstmtInsertLocationRef.setString(2, name);
				  pstmtInsertLocationRef.setString(3, tpid);
				  res = pstmtInsertLocationRef.executeUpdate();
			  } catch (Exception e) {					
					e.printStackTrace();
			  }
		  }
		  
		  
		  
	}
	
	public void setUpdateRegion(String type, String name, String tpid, String quaeldichid) throws SQLException{
		// Region, Unterregion and Distrikt map to the internal types 1, 2 and 3; any other type is
		// printed and nothing is written.
		int typ_intern = -1;
		if("Region".equals(type)){
			typ_intern = 1;
		} else if("Unterregion".equals(type)){
			typ_intern = 2;
		} else if("Distrikt".equals(type)){
			typ_intern = 3;
		}
		if(typ_intern == -1){
			System.out.println("Unbekannter Typ: " + type);
			return;
		}
		
		if(pstmtInsertRegionRef == null){
			pstmtInsertRegionRef = con.prepareStatement("INSERT INTO Locations (LocationID, Name, Typ, Typ_intern) Values (?, ?, ?,?)");		
		}
				
		// Existence is checked by LocationID alone, so a row of any type blocks the insert, and
		// existing rows are never updated.
		boolean bFound = false;
		// This lookup is prepared and closed on every call, unlike the cached insert statement.
		PreparedStatement stmt = con.prepareStatement("SELECT * from Locations where LocationID = ?");
		stmt.setString(1, quaeldichid);
		ResultSet rset = stmt.executeQuery(); 
		if(rset.next()){
			bFound = true;
		}
		rset.close();
		stmt.close();
		if(!bFound){			 
			  try {
				  pstmtInsertRegionRef.setString(1, quaeldichid);
				  pstmtInsertRegionRef.setString(2, name);
				  pstmtInsertRegionRef.setString(3, type);
				  pstmtInsertRegionRef.setInt(4, typ_intern);
				  System.out.println("Inserting :"  + name +  ", " + quaeldichid + " , " + type);
				  int res = pstmtInsertRegionRef.executeUpdate();
				  if(res == 0){
					  System.out.println("No Insert for :"  + name +  ", " + quaeldichid );
				  }
			  } catch (Exception e) {					
					e.printStackTrace();
			  }
		  }		  		  		 	  
	}

	
	
	public void setUpdateHotel(String type, String name, String tpid, String LocationID, String longitude, String latitude, String ImOrtName, String href) {
		System.out.println("################################################# HOTEL: " + name);
		
		// A hotel without both coordinates is skipped before any query runs.
		if(longitude == null || latitude == null){
			return;
		}		
					
		boolean bExists = false;
		PreparedStatement stmt = null;
		try {
			
			// Existence is checked by ID together with type 'H', so a facility with the same ID
			// but another type does not block the insert.
			stmt = con.prepareStatement("SELECT * from Facilities where ID = ? AND type = 'H'");
			stmt.setString(1, LocationID);
			
			ResultSet rset = stmt.executeQuery();
			if(rset.next()){
				bExists = true;
			}
			rset.close();
			if(!bExists){
				if(href.startsWith("http://")){
					href = href.substring(7);
				}
				if(pstmtInsertHotels == null){
					pstmtInsertHotels = con.prepareStatement("INSERT INTO Facilities (ID , name, city, longitude, latitude, land, region, type, description, url) Values (?, ?, ?, ?, ?, ?, ?, 'H', NULL, ?)");
				}
				// A coordinate that does not parse throws here, is printed by the catch below, and
				// the hotel is not inserted.
				double lon = Double.parseDouble(longitude);
				double lat = Double.parseDouble(latitude);
				pstmtInsertHotels.setString(1, LocationID);
				pstmtInsertHotels.setString(2, name);
				pstmtInsertHotels.setString(3, ImOrtName);
				pstmtInsertHotels.setDouble(4, lon);
				pstmtInsertHotels.setDouble(5, lat);
				// The land and region columns are filled by point-in-region tests against the
				// engine's region list, so that list must already be loaded for them to be
				// non-empty.
				pstmtInsertHotels.setString(6, getCountriesToPosition(lon, lat));
				pstmtInsertHotels.setString(7, getRegionsToPosition(lon, lat));
				pstmtInsertHotels.setString(8, href);
				int count = pstmtInsertHotels.executeUpdate();
				System.out.println("              " + count + " Datens\u00e4tze eingef\u00fcgt");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}				
	}
	
	/**
	 * Imports one pass row keyed by the elbelio ID. A new row is inserted with only ID and name
	 * and its ID is added to hsIncompletePaesse. Coordinates and height are filled in only for IDs
	 * in that set, so callers must pass the same set across calls for later updates to apply.
	 */
	public void setUpdatePass(String name, String quaeldichid, String hoehe, String longitude, String latitude, HashSet<String>  hsIncompletePaesse) throws SQLException{		
		boolean bDebug = false;
		
		double valLatitude = Double.NaN;
		double valLongitude = Double.NaN;
				
		if(pstmtInsertPaesse == null){
			pstmtInsertPaesse = con.prepareStatement("INSERT INTO Paesse (PassID , Passname) Values (?, ?)");		
		}
		
		if(pstmtUpdatePaesseLon == null){
			pstmtUpdatePaesseLon = con.prepareStatement("Update Paesse SET Longitude = ? WHERE PassID = ?");			
		}
		if(pstmtUpdatePaesseLat == null){
			pstmtUpdatePaesseLat = con.prepareStatement("Update Paesse SET Latitude = ? WHERE PassID = ?");			
		}
		if(pstmtUpdatePaesseHoehe == null){
			pstmtUpdatePaesseHoehe = con.prepareStatement("Update Paesse SET Hoehe = ? WHERE PassID = ?");			
		}
		if(pstmtUpdatePaesseRegion == null){
			pstmtUpdatePaesseRegion = con.prepareStatement("Update Paesse SET Region = ? WHERE PassID = ?");			
		}
		
				
		String currentLongitude = null;
		String currentLatitude = null;
		String currentHoehe = null;
		
		// An existing row supplies its current coordinates and height; a missing row is inserted
		// with only ID and name, so all three stay null.
		PreparedStatement stmt = con.prepareStatement("SELECT * from Paesse where PassID = ?");
		stmt.setString(1, quaeldichid);
		ResultSet rset = stmt.executeQuery(); 
		if(!rset.next()){
			try {
				  pstmtInsertPaesse.setString(1, quaeldichid);
				  pstmtInsertPaesse.setString(2, name);				  
				  int res = pstmtInsertPaesse.executeUpdate();
				  if(res == 0){
					  System.out.println("No Insert for :"  + name +  ", " + quaeldichid );
				  }
				  hsIncompletePaesse.add(quaeldichid + "");
			  } catch (Exception e) {					
					e.printStackTrace();
			  }
		} else {
			currentLongitude = rset.getString("Longitude");
			currentLatitude = rset.getString("Latitude");
			currentHoehe = rset.getString("Hoehe");
		} 
		rset.close();
		stmt.close();
		
		
		boolean longitudeUpdated = false;
		boolean latitudeUpdated = false;
		// Latitude and height are checked only inside this block, so they are filled only when the
		// pass is in the set and its longitude is still empty.
		if(hsIncompletePaesse.contains(quaeldichid + "")
				&& (currentLongitude == null || (currentLongitude.length() == 0 && longitude != null))) {
			try {
				double dblVal = Double.parseDouble(longitude);
				// Values within 0.00001 of zero count as missing, and values that do not parse are
				// ignored, so neither writes anything.
				if(Math.abs(dblVal) > 0.00001){
					pstmtUpdatePaesseLon.setDouble(1, dblVal);
					pstmtUpdatePaesseLon.setString(2, quaeldichid);
					pstmtUpdatePaesseLon.executeUpdate();
					valLongitude = dblVal;
					longitudeUpdated = true;
				}
			} catch (Exception e) {}
			
			if(currentLatitude == null || (currentLatitude.length() == 0 && latitude != null)) {
				try {
					double dblVal = Double.parseDouble(latitude);
					if(Math.abs(dblVal) > 0.00001){
						pstmtUpdatePaesseLat.setDouble(1, dblVal);
						pstmtUpdatePaesseLat.setString(2, quaeldichid);
						pstmtUpdatePaesseLat.executeUpdate();
						valLatitude = dblVal;
						latitudeUpdated = true;
					}				
				} catch (Exception e){}
			}
			
			if(currentHoehe == null || (currentHoehe.length() == 0 && hoehe != null)) {
				try {
					int intVal = Integer.parseInt(hoehe);
					// Only a positive height is written; zero, negative or unparsable values leave
					// Hoehe unchanged.
					if(intVal > 0){
						pstmtUpdatePaesseHoehe.setInt(1, intVal);
						pstmtUpdatePaesseHoehe.setString(2, quaeldichid);
						pstmtUpdatePaesseHoehe.executeUpdate();
					}				
				} catch (Exception e){}
			}
			
			// The Region column is recomputed from the written coordinates; an empty result, when
			// no region contains the point, leaves it unchanged.
			if(longitudeUpdated || latitudeUpdated){				
				String sRegion = getRegionsToPosition(valLongitude, valLatitude);
				if(sRegion.length() > 0){
					pstmtUpdatePaesseRegion.setString(1, sRegion);
					pstmtUpdatePaesseRegion.setString(2, quaeldichid);
					pstmtUpdatePaesseRegion.executeUpdate();
				}
			}
						
		}
	}
	
	@Override
	public void saveFeedbackInfo(FeedbackInfo info) {
		try {
			// Builds the receive time as year-month-day, then hour-minute-second joined by dashes,
			// each part padded to two digits, so 9:05:03 gives "09-05-03".
			Calendar now = Calendar.getInstance();
			StringBuffer sbNow = new StringBuffer();
			sbNow.append(now.get(Calendar.YEAR));
			sbNow.append("-");
			// Calendar.MONTH counts from 0, so 1 is added to get the month number.
			int iVal = (now.get(Calendar.MONTH) + 1);
			if(iVal < 10){			
				sbNow.append("0");
			}
			sbNow.append(iVal);
			sbNow.append("-");
			iVal = now.get(Calendar.DAY_OF_MONTH);
			if(iVal < 10){			
				sbNow.append("0");
			}
			sbNow.append(iVal);
			sbNow.append(" ");
			iVal = now.get(Calendar.HOUR_OF_DAY);
			if(iVal < 10){			
				sbNow.append("0");
			}
			sbNow.append(iVal);
			sbNow.append("-");
			iVal = now.get(Calendar.MINUTE);
			if(iVal < 10){			
				sbNow.append("0");
			}
			sbNow.append(iVal);							
			sbNow.append("-");
			iVal = now.get(Calendar.SECOND);
			if(iVal < 10){			
				sbNow.append("0");
			}
			sbNow.append(iVal);
					
			if(pstmtInsertFeedbackInfo == null){
				// Every feedback row is stored with state 'N'.
				pstmtInsertFeedbackInfo = con.prepareStatement("INSERT INTO FeedbackInfos (Type, Subtype, ObjektID, ValueString, ValueLong, ValueDouble, DateSent, DateReceived, Author, CommentAuthor, State) Values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')");
			}			
			pstmtInsertFeedbackInfo.setString(1, info.getObjecttype());
			pstmtInsertFeedbackInfo.setString(2, info.getMode());
			// The object ID and the submitter ID are cast to int, which keeps only the low 32 bits
			// of a long.
			pstmtInsertFeedbackInfo.setInt(3, (int)info.getId());
			pstmtInsertFeedbackInfo.setString(4, info.getValue());
			// ValueLong and ValueDouble are always stored as 0 and CommentAuthor as an empty
			// string; only the string value comes from info.
			pstmtInsertFeedbackInfo.setInt(5, 0);
			pstmtInsertFeedbackInfo.setDouble(6, 0d);
			pstmtInsertFeedbackInfo.setString(7, info.submittedTime);
			pstmtInsertFeedbackInfo.setString(8, sbNow.toString());
			pstmtInsertFeedbackInfo.setInt(9, (int)info.submitterId);
			pstmtInsertFeedbackInfo.setString(10, "");
			pstmtInsertFeedbackInfo.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<ImportVersion> listVersions() {
		List<ImportVersion> list = new ArrayList<ImportVersion>();
		try {
			String sSQL = "SELECT * FROM Version order by VersionID";
			Statement stmt = con.createStatement();
			
			ResultSet rset = stmt.executeQuery("SELECT * FROM Version order by VersionID");
			// One ImportVersion per row in VersionID order, carrying its ID and date string.
			while (rset.next()){
								
				ImportVersion version = new ImportVersion();
				version.setVersionID(rset.getInt("VersionID"));
				version.setDatum(rset.getString("Datum"));				
				list.add(version);
								
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
		
	/**
	 * Appends ";ID;" for every region that contains the point, so a point in regions 3 and 7 gives
	 * ";3;;7;", the format that the LIKE filters in loadMap match. No match gives an empty string.
	 */
	public String getRegionsToPosition(double lon, double lat){
		Position3D pos = new Position3D(lon, lat);
		List<Region> regionen = TourenplanerEngine.getInstance().getRegionList();
		StringBuilder sRegion = new StringBuilder();
		
		for(Region region : regionen){						
			if(region.isInRegion(pos)){
				sRegion.append(";").append(region.getID()).append(";");					
			}
		}
		return sRegion.toString();
	}
	
	/**
	 * Like getRegionsToPosition but per country: the set keeps each country ID once, in the order
	 * its first containing region appears.
	 */
	public String getCountriesToPosition(double lon, double lat){
		Position3D pos = new Position3D(lon, lat);
		List<Region> regionen = TourenplanerEngine.getInstance().getRegionList();
		StringBuilder sCountry = new StringBuilder();
		HashSet<String> hsCountries = new HashSet<String>();
		
		for(Region region : regionen){						
			if(region.isInRegion(pos) && !hsCountries.contains(region.getCountryID())){
				sCountry.append(";").append(region.getCountryID()).append(";");	
				hsCountries.add(region.getCountryID());
			}
		}
		return sCountry.toString();
	}
	
}
