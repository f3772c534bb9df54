/*
 * Builds zipped KML files, each a zip holding one doc.kml entry, from database tables. It writes a
 * file of location outlines, a file of all passes grouped by country and region, and one network
 * file per laender row with passes, places, crossings and ways. A row whose split flag is "1"
 * instead gets a file of two dividing lines plus four quadrant files. writeLocationsKML,
 * writePaesseKML and the Extent overload of writeElbelioKML each point the shared static writer
 * fKMLOut at a new zip stream over a temp file, open the shared statements with connectDB, and
 * write header, content and footer before closing and copying. The process and schreibe helpers
 * only append to whatever fKMLOut holds and query through the shared statements, so they must run
 * between connectDB and closeDB and between writeHeader and writeFooter.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KMLGenerate
{
	/**
	 * Output folder. The constructor replaces it when a non-null value is given and always makes
	 * it end with the platform separator.
	 */
	private String rootdir="C:\\QD\\server\\data\\ge";
	
	/**
	 * Declared final and null, so log and logParagraph return at their first check and write
	 * nothing, and the guarded close calls in the write methods do not run.
	 */
	private static final OutputStreamWriter fVerlaufLog=null;
	/**
	 * Shared target of every helper. Each generating method assigns a fresh writer here, so the
	 * helpers write into whichever file is currently open; nothing here supports two files being
	 * produced at once.
	 */
	private static OutputStreamWriter fKMLOut=null;
	
    /**
     * Set by connectDB and released by closeDB; each generating method opens and closes its own
     * connection.
     */
    private static Connection con = null;
    /**
     * Queries Paesse, Orte, Wege and the Regionen list; each result set on it is closed before the
     * next query is run on it.
     */
    private static Statement stmt = null;
    private static Statement stmt2 = null;
    private static Statement stmt3 = null;
    /**
     * Kept apart from stmt because processRegionen and writeLocations walk a result set on this
     * statement while processRegion runs its own queries on stmt. Under JDBC, a new query on the
     * same Statement closes the open ResultSet.
     */
    private static Statement stmtRegion = null;

	/**
	 * Columns per row: country id used in SQL filters, display and file name, optional region ID
	 * parsed as a long (it restricts the file to that one region), and a split flag where "1"
	 * produces quadrant files. Row order sets the order of the output files and of the country
	 * folders in the pass file.
	 */
	private static final String[][] laender= {
		{"ET","Aegypten",null,null},
		{"D","Baden-Wuerttemberg","108","1"},
		{"D","Bayern","107","1"},
		{"D","Berlin_Brandenburg","113",null},
		{"D","Hamburg","101",null},
		{"D","Hessen","103",null},
		{"D","Mecklenburg-Vorpommern","116",null},
   		{"D","Niedersachsen","112",null},
   		{"D","Nordrhein-Westfalen","106","1"},
   		{"D","Rheinland-Pfalz","110",null},
   		{"D","Saarland","109",null},
   		{"D","Sachsen","111",null},
   		{"D","Sachsen-Anhalt","105",null},
   		{"D","Schleswig-Holstein","117",null},
   		{"D","Thueringen","104",null},
	    {"AL","Albanien",null,null},
	    {"AND","Andorra",null,null},
	    {"B","Belgien",null,null},
	    {"BiH","Bosnien-Herzegowina",null,null},
	    {"DK","Daenemark",null,null},
	    {"F","Frankreich",null,"1"},
	    {"GR","Griechenland",null,null},
	    {"GB","Grossbritannien",null,null},
	    {"RI","Indonesien",null,null},
	    {"IRL","Irland",null,null},
	    {"I","Italien",null,"1"},
	    {"CAN","Kanada",null,null},
	    {"RKS","Kosovo",null,null},
	    {"CRO","Kroatien",null,null},
	    {"LAO","Laos",null,null},
	    {"LV","Lettland",null,null},
	    {"LI","Liechtenstein",null,null},
	    {"LUX","Luxemburg",null,null},
	    {"MAL","Malaysia",null,null},  	    
	    {"MA","Marokko",null,null},  	    
	    {"MNE","Montenegro",null,null},  	    
	    {"NL","Niederlande",null,null},  	    
		{"NOR","Norwegen",null,null},
		{"A","Oesterreich",null,"1"},
		{"PH","Philippinen",null,null},
		{"PL","Polen",null,null},
		{"P","Portugal",null,null},
		{"S","Schweden",null,null},
		{"CH","Schweiz",null,"1"},
		{"SLV","Slowakei",null,null},
		{"SLO","Slowenien",null,null},
		{"E","Spanien",null,null},
		{"ZA","SuedafrikaLesotho",null,null},
		{"RC","Taiwan",null,null},
		{"TH","Thailand",null,null},
		{"CZ","TschechischeRepublik",null,null},
		{"HR","Ungarn",null,null},
		{"USA","USA",null,null},
		{"VAE","VereinigteArabischeEmirate",null,null},     
		{"VTN","Vietnam",null,null},  	    
		{"CYP","Zypern",null,null}};
	
	
	/**
	 * Keeps the default folder when rootdir is null.
	 */
	public KMLGenerate(String rootdir)
	{
		if ( rootdir!=null )
		{
			this.rootdir=rootdir;
		}
		// File names are built by plain concatenation such as rootdir+"elbelio_"+name, so a
		// missing separator would glue the name onto the folder name. For example, "C:\data"
		// becomes "C:\data\".
		if ( !this.rootdir.endsWith(""+File.separatorChar) )
		{
			this.rootdir=this.rootdir+File.separatorChar;
		}
	}
	
	/**
	 * Writes the locations file first, then the pass file, then one network file (or split set)
	 * for each laender row in array order.
	 */
	public void generateAll()
	{
		writeLocationsKML();
		writePaesseKML();
		for (String[] landdata: laender)
		{
				writeElbelioKML(landdata[0], landdata[1],landdata[2],landdata[3]);
		}
	}
	
	/**
	 * @param args nicht verwendet
	 */
	public static void main(String[] args)
	{
		// kmlgenerate.jdbc.url and kmlgenerate.rootdir (default the Windows folder above) come from
		// Tourenplaner.properties in the working directory
		TourenplanerApp.initApplicationProperties();
		// the split entries take their extent from the engine's countries and regions, here those of
		// the Access database of -datasource:odbc (db.access.file)
		AuditService.init();
		// These three lines must run before writeElbelioKML, whose split branch asks
		// TourenplanerEngine for regions and countries.
		AccessDataSource datasource = new AccessDataSource();
		datasource.open(true);
		TourenplanerEngine.getInstance().setDatasource(datasource);
		// A missing property yields null, so the constructor keeps the field's default folder.
		KMLGenerate generate=new KMLGenerate(TourenplanerApp.getApplicationPropertyString("kmlgenerate.rootdir", null));
		generate.writeLocationsKML();
		generate.writePaesseKML();
	    // Same order of output as generateAll.
	    for (String[] landdata: laender)
		{
	    	generate.writeElbelioKML(landdata[0], landdata[1],landdata[2],landdata[3]);
		}
	}


	/**
	 * Methode zum erzeugen des KML-Dokuments
	 * Streckennetz für jedes Land; bei split="1" wird das Gebiet geviertelt:
	 * eine Datei mit den Trennlinien und je ein Streckennetz pro Viertel
	 */
	private void writeElbelioKML(String countryid, String name,String regionID, String split)
	{
		// Only the exact string "1" splits; null or any other value takes the else branch and
		// writes one unsplit file.
		if ( "1".equals(split))
		{
			Extent regionextent;
			// A row's region ID takes precedence, so the area split is that region's boundary
			// rather than the whole country.
			if ( regionID!=null )
			{
				Region region = TourenplanerEngine.getInstance().getRegion(Long.parseLong(regionID));
				// The extent passed through getExtentWithMargin(0.01) is the area both the
				// dividing lines and the quadrants are cut from.
				regionextent = region.getBoundary().getExtent().getExtentWithMargin(0.01);
			}
			else
			{
				Country country = TourenplanerEngine.getInstance().getCountry(countryid);
				regionextent = country.getExtent().getExtentWithMargin(0.01);
			}
			
			// Half spans, not full spans. For example, an extent from x=5 to x=15 gives width 5,
			// so the vertical line sits at x=10 and each quadrant is 5 wide.
			double width=(regionextent.getUr().getX()-regionextent.getLl().getX())/2;
			double height=(regionextent.getUr().getY()-regionextent.getLl().getY())/2;
			
			// Karte umbauen im Horizontalen und Vertikalen
			try
			{
				String filename=rootdir+"split_" + name + ".kmz";
				// The temp file is created inside the output folder, so the finished archive is
				// copied within one directory.
				File tempfile = File.createTempFile("~qd",".tmp",new File(rootdir));
		        ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(tempfile));
		        ZipEntry ze=new ZipEntry("doc.kml");
		        zos.putNextEntry(ze);

			    // Wrapping the zip stream means closing this writer also finishes the zip entry
			    // and archive.
			    fKMLOut=new OutputStreamWriter(zos);
				writeHeader(fKMLOut,"Split fuer " + name);
				Position3D pos1; 
				Position3D pos2; 
				
			    fKMLOut.write("<Placemark>\r\n");
			    fKMLOut.write("<name>horizontal</name>\r\n");
			    fKMLOut.write("<visibility>1</visibility>\r\n");
			    fKMLOut.write("<LineString>\r\n");
			    fKMLOut.write("<tessellate>1</tessellate>\r\n");
			    fKMLOut.write("<coordinates>\r\n");
				// The horizontal line runs from the left to the right edge at the vertical
				// midpoint ll.y+height.
				pos1=new Position3D(regionextent.getLl().getX(),regionextent.getLl().getY()+height,0);
				pos2=new Position3D(regionextent.getUr().getX(),regionextent.getLl().getY()+height,0);
			    fKMLOut.write(""+pos1.getX());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos1.getY());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos1.getZ());
			    fKMLOut.write(" ");
			    fKMLOut.write(""+pos2.getX());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos2.getY());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos2.getZ());
			    fKMLOut.write(" ");
			    fKMLOut.write("</coordinates>\r\n");
			    fKMLOut.write("</LineString>\r\n");
			    fKMLOut.write("</Placemark>\r\n");
			    
			    fKMLOut.write("<Placemark>\r\n");
			    fKMLOut.write("<name>vertikal</name>\r\n");
			    fKMLOut.write("<visibility>1</visibility>\r\n");
			    fKMLOut.write("<LineString>\r\n");
			    fKMLOut.write("<tessellate>1</tessellate>\r\n");
			    fKMLOut.write("<coordinates>\r\n");
				// The vertical line runs from the bottom to the top edge at the horizontal
				// midpoint ll.x+width.
				pos1=new Position3D(regionextent.getLl().getX()+width,regionextent.getLl().getY(),0);
				pos2=new Position3D(regionextent.getLl().getX()+width,regionextent.getUr().getY(),0);
			    fKMLOut.write(""+pos1.getX());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos1.getY());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos1.getZ());
			    fKMLOut.write(" ");
			    fKMLOut.write(""+pos2.getX());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos2.getY());
			    fKMLOut.write(",");
			    fKMLOut.write(""+pos2.getZ());
			    fKMLOut.write(" ");
			    fKMLOut.write("</coordinates>\r\n");
			    fKMLOut.write("</LineString>\r\n");
			    fKMLOut.write("</Placemark>\r\n");
			    
			    writeFooter(fKMLOut);
				// Closing has to come before the length check, because the zip stream writes its
				// remaining data only on close. Before that the temp file's length is not final.
				if ( fKMLOut!=null )	fKMLOut.close();
				File outfile = new File(filename);
				// The target is replaced only when it is missing or its byte length differs from
				// the new archive; a file of equal length is left as it is.
				if ( (!outfile.exists())||(outfile.length()!=tempfile.length()))
				{
					FileCopy.copyFile(tempfile.getAbsolutePath(),filename);
				}
				// The temp file is removed whether or not it was copied.
				tempfile.delete();
			}
		    catch (Exception e)
			{
				// Any failure in writing or copying prints the trace and ends the whole program
				// with status -99, so no later rows are processed.
				e.printStackTrace();
				System.exit(-99);
			}
			// The outer index moves in x and the inner in y, so the numbering is: 1 = lower left
			// (0,0), 2 = upper left (0,1), 3 = lower right (1,0), 4 = upper right (1,1).
			int iCount=0;
			for (int i=0;i<2;i++)
			{
				for (int j=0;j<2;j++)
				{
					iCount++;
					// Quadrant corner: ll plus 0 or 1 half span in each axis. For example, with
					// ll=(5,40), width 5 and height 2, i=1 and j=1 give (10,42), with ur at
					// (15,44).
					Position3D ll= new Position3D((regionextent.getLl().getX()+i*width),(regionextent.getLl().getY()+j*height));
					Position3D ur= new Position3D((ll.getX()+width),(ll.getY()+height));
					String sNewMapIndex=""+iCount;
					Extent newExtent = new Extent(ll,ur);
					// Each quadrant becomes its own file elbelio_<name>_<n>.kmz with the full
					// country or region content, filtered by this extent.
					writeElbelioKML(countryid,name+"_"+sNewMapIndex, regionID, newExtent);
					
				}
			}
		}
		else
		{
			// The cast chooses the Extent overload; a bare null would match both four-argument
			// overloads and not compile.
			writeElbelioKML(countryid, name, regionID, (Extent)null);
		}
	}

	/**
	 * Methode zum erzeugen des KML-Dokuments
	 * Streckennetz für jedes Land
	 */
	private void writeElbelioKML(String country, String name, String regionID, Extent extent)
	{
		try
		{
			// Split calls arrive here with names suffixed _1 to _4, so each quadrant gets its own
			// file.
			String filename=rootdir+"elbelio_" + name + ".kmz";
			File tempfile = File.createTempFile("~qd",".tmp",new File(rootdir));
	        ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(tempfile));
	        ZipEntry ze=new ZipEntry("doc.kml");
	        zos.putNextEntry(ze);

		    fKMLOut=new OutputStreamWriter(zos);
			// Opened per file, after fKMLOut is set, because the helpers below both query the
			// shared statements and write to fKMLOut.
			connectDB();
			
			writeHeader(fKMLOut,"Streckennetz in " + name);

			// Pässe
			processLand(country,  "Pässe",3,"1",regionID,extent);
			
			// Orte
			List<String> regionen = new ArrayList<String>();
			// Parallel lists: index i of regionen holds the ID and index i of regionennamen holds
			// the folder name used for that region.
			List<String> regionennamen = new ArrayList<String>();
			// With a region ID, the file covers only that region and names its folders after the
			// file's name. Without one, every region whose Land list contains the country is used.
			if ( regionID!=null )
			{
				regionen.add(regionID);
				regionennamen.add(name);
			}
			else
			{
				// Land holds a semicolon-delimited list, so a region listed as ";D;A;" matches
				// both D and A, and its places and ways appear in both countries' files.
				String sSQL = "SELECT * FROM Regionen where Land like '%;"+country+";%'";
				// Read fully and closed before processOrte reuses stmt.
				ResultSet rset = stmt.executeQuery(sSQL);
				while (rset.next())
				{
					regionen.add(rset.getString("ID"));
					regionennamen.add(rset.getString("Region"));
				}
				rset.close();
			}
		    fKMLOut.write("<Folder>\r\n");
		    fKMLOut.write("<name>Orte</name>\r\n");
		    fKMLOut.write("<visibility>1</visibility>\r\n");
			// Type filter 2 keeps only named places; processOrte writes straight into this Orte
			// folder without a folder per region.
			for (int i=0;i<regionen.size();i++)
			{
				processOrte(regionennamen.get(i),"1",regionen.get(i),2,extent);
			}
		    fKMLOut.write("</Folder>\r\n");

			// Kreuzungen
		    fKMLOut.write("<Folder>\r\n");
		    fKMLOut.write("<name>Kreuzungen</name>\r\n");
		    fKMLOut.write("<visibility>1</visibility>\r\n");
			// Type filter 3 keeps only places without a name, which are written as crossings.
			for (int i=0;i<regionen.size();i++)
			{
				processOrte(regionennamen.get(i),"1",regionen.get(i),3, extent);
			}
		    fKMLOut.write("</Folder>\r\n");
			// Strecken
		    fKMLOut.write("<Folder>\r\n");
		    fKMLOut.write("<name>Wege</name>\r\n");
		    fKMLOut.write("<visibility>1</visibility>\r\n");
			// Unlike the place passes, processWege opens a subfolder per region inside Wege. A way
			// whose region list names several of this file's regions is written once per region.
			for (int i=0;i<regionen.size();i++)
			{
				processWege(regionennamen.get(i),"1",regionen.get(i), extent);
			}
		    fKMLOut.write("</Folder>\r\n");
		    
		    
		    // Closes the Document and kml elements opened by writeHeader; it must be the last
		    // write before closing.
		    writeFooter(fKMLOut);
			closeDB();
			
			// fVerlaufLog is a final null, so this line never closes anything.
			if ( fVerlaufLog!=null )	fVerlaufLog.close();
			if ( fKMLOut!=null )	fKMLOut.close();
			File outfile = new File(filename);
			if ( (!outfile.exists())||(outfile.length()!=tempfile.length()))
			{
				FileCopy.copyFile(tempfile.getAbsolutePath(),filename);
			}
			tempfile.delete();
			
	    }
	    catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-99);
		}
	}
	
	/**
	 * Methode zum erzeugen des KML-Dokuments
	 * nur Pässe
	 */
	private void writePaesseKML()
	{
		try
		{
			// Single file for all countries, replaced under the same length rule as the network
			// files.
			String filename=rootdir+"elbelio_Paesse.kmz";
			File tempfile = File.createTempFile("~qd",".tmp",new File(rootdir));
	        ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(tempfile));
	        ZipEntry ze=new ZipEntry("doc.kml");
	        zos.putNextEntry(ze);

		    fKMLOut=new OutputStreamWriter(zos);
			connectDB();
			
			// The title string becomes the Document name shown in the viewer.
			writeHeader(fKMLOut,"Pässe auf passportal.example");

			// Pässe
		    for (String[] landdata: laender)
			{
		    	// A country that appears in several rows (D appears once per German state) is
		    	// queried again for each row, so its passes are written in each of those folders.
		    	String country=landdata[0];
		    	processLand(country,  landdata[1],3,"1",null,null);
			}
			writeFooter(fKMLOut);
			closeDB();
			
			if ( fVerlaufLog!=null )	fVerlaufLog.close();
			if ( fKMLOut!=null )	fKMLOut.close();
			File outfile = new File(filename);
			if ( (!outfile.exists())||(outfile.length()!=tempfile.length()))
			{
				FileCopy.copyFile(tempfile.getAbsolutePath(),filename);
			}
			tempfile.delete();
			
	    }
	    catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-99);
		}
	}

	/**
	 * Methode zum erzeugen des KML-Dokuments
	 * die elbelio-Locations
	 */
	private void writeLocationsKML()
	{
		try
		{
			// One file containing three folders, one per location type.
			String filename=rootdir+"elbelio_Locations.kmz";
			File tempfile = File.createTempFile("~qd",".tmp",new File(rootdir));
	        ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(tempfile));
	        ZipEntry ze=new ZipEntry("doc.kml");
	        zos.putNextEntry(ze);

		    fKMLOut=new OutputStreamWriter(zos);
			connectDB();
			
			writeHeader(fKMLOut,"Locations auf passportal.example");

		    // The order of these calls sets the folder order in the file.
		    writeLocations("Distrikt");
		    writeLocations("Region");
		    writeLocations("Unterregion");
			writeFooter(fKMLOut);
			closeDB();
			
			if ( fVerlaufLog!=null )	fVerlaufLog.close();
			if ( fKMLOut!=null )	fKMLOut.close();
			File outfile = new File(filename);
			if ( (!outfile.exists())||(outfile.length()!=tempfile.length()))
			{
				FileCopy.copyFile(tempfile.getAbsolutePath(),filename);
			}
			tempfile.delete();
			
	    }
	    catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-99);
		}
	}

	/**
	 * Writes one folder named after the type, with a placemark for each location of that type that
	 * has a boundary, ordered by LocationID.
	 */
	private static void writeLocations(String sTyp)
	{
		try
		{
			String sSQL = 
				"SELECT LocationID, name, boundary FROM locations " +
				"where not boundary is null " +
				"and Typ = '"+sTyp+"'" +
				"order by 1 ";
			
		    fKMLOut.write("<Folder>\r\n");
		    fKMLOut.write("<name>"+sTyp+"</name>\r\n");
		    fKMLOut.write("<visibility>1</visibility>\r\n");
			
			// Walked on stmtRegion; the connection must already be open, which the caller ensures.
			ResultSet rsetRegion = stmtRegion.executeQuery(sSQL);
			while( rsetRegion.next() )
			{
		    	long locationID = rsetRegion.getLong(1);
				String name = rsetRegion.getString(2);
				String boundary = rsetRegion.getString(3);
				
				// The boundary string is parsed only to get its extent; the placemark's point is
				// that extent's midpoint, and the outline is written as stored.
				Path path = new Path();
				path.setKoordinaten(boundary);
				Extent ext = path.getExtent();
				Position3D pos = ext.getMidpoint();
				String sPos="";
				// With no midpoint, the Point element gets empty coordinates but the placemark is
				// still written.
				if ( pos!=null )
				{
					sPos=pos.toGECoordinate();
				}
                
    			fKMLOut.write("<Placemark>\r\n");
    		    // Label is "<LocationID> <name>". For example, ID 17 with name "Tirol" gives "17
    		    // Tirol".
    		    fKMLOut.write("   <name>"+locationID+" "+name);
    		    fKMLOut.write("</name>\r\n");
    			fKMLOut.write("<visibility>1</visibility>\r\n");
    		    fKMLOut.write("   <description>");
    			fKMLOut.write("   ");
    			// The link markup is passed through FormatUtils.toStringAsCDATA so its angle
    			// brackets and quotes stay inside the description text.
    			fKMLOut.write(FormatUtils.toStringAsCDATA("<a href=\"http://www.passportal.example/Locations.pl?lID="+locationID+"\">Bechreibung auf passportal.example</a> "));
    		    fKMLOut.write("   </description>");
    		    // trackStyle is the StyleMap defined at the end of writeHeader, which swaps
    		    // track_normal and track_over on hover.
    		    fKMLOut.write("   <styleUrl>#trackStyle</styleUrl>\r\n");
    		    fKMLOut.write("   <MultiGeometry>\r\n");
    		    fKMLOut.write("      <Point>\r\n");
    		    fKMLOut.write("         <extrude>1</extrude>\r\n");
    		    fKMLOut.write("         <altitudeMode>relativeToGround</altitudeMode>\r\n");
       		    fKMLOut.write("         <coordinates>"+sPos+"</coordinates>\r\n");
    		    fKMLOut.write("      </Point>\r\n");
    		    fKMLOut.write("      <LineString>\r\n");
       		    // The stored boundary text is copied into the coordinates element without any
       		    // conversion.
       		    fKMLOut.write("         <coordinates>"+boundary+"</coordinates>\r\n");
    		    fKMLOut.write("      </LineString>\r\n");
    		    fKMLOut.write("   </MultiGeometry>\r\n");
    		    fKMLOut.write("</Placemark>\r\n");
    		    
			}
            
			rsetRegion.close();
    		// Written only after the loop, so each type's placemarks stay inside that type's
    		// folder.
    		fKMLOut.write("</Folder>\r\n");
    		
	    }
	    catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-99);
		}
	}

	/**
	 * Schreibt die Standardheader
	 */
	public static void writeHeader(OutputStreamWriter fOut, String title) throws Exception
	{
		// A null title falls back to a fixed default; any other value, including an empty string,
		// is written as given.
		if ( title==null )	title="Passstraßen in Europa";
		// Header and styles are written without line breaks, so they end up on one line in
		// doc.kml; only the content after them uses CRLF.
		fOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); 
		fOut.write("<kml xmlns=\"http://earth.google.com/kml/2.1\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"); 
		fOut.write("<Document>"); 
		fOut.write("   <name>");
		fOut.write(title);
		fOut.write("</name>"); 

		// Style used by schreibePassPlacemark for passes with PassID of 1000000 or more.
		fOut.write("   <Style id=\"style_pass\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		// x, y, w and h pick one 32-by-32 cell from the icon sheet; this style and the _elbelio
  		// variant differ only in y.
  		fOut.write("               <href>root://icons/palette-3.png</href>");
  		fOut.write("               <y>64</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffff5555</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	
  		
		// Style used by schreibePassPlacemark for passes with PassID below 1000000.
		fOut.write("   <Style id=\"style_pass_elbelio\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		fOut.write("               <href>root://icons/palette-3.png</href>");
  		fOut.write("               <y>96</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffff5555</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	
  		
		fOut.write("   <Style id=\"style_hochpunkt\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		fOut.write("               <href>root://icons/palette-3.png</href>");
  		fOut.write("               <y>64</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	

		fOut.write("   <Style id=\"style_hochpunkt_elbelio\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		fOut.write("               <href>root://icons/palette-3.png</href>");
  		fOut.write("               <y>96</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	
  		
		// Style used by schreibeOrtsPlacemark for named places.
		fOut.write("   <Style id=\"style_ort\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		fOut.write("               <href>root://icons/palette-4.png</href>");
  		fOut.write("               <x>32</x>");
  		fOut.write("               <y>128</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffff5555</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	

		// Style used by schreibeOrtsPlacemark for places without a name and by schreibeWeg for
		// every way.
		fOut.write("   <Style id=\"style_kreuzung\">");
		fOut.write("       <IconStyle>");
  		fOut.write("           <Icon>");
  		fOut.write("               <href>root://icons/palette-4.png</href>");
  		fOut.write("               <y>128</y>");
  		fOut.write("               <w>32</w>");
  		fOut.write("               <h>32</h>");
  		fOut.write("           </Icon>");
  		fOut.write("       </IconStyle>");
  		fOut.write("       <LineStyle>");
  		fOut.write("           <color>ffffaa55</color>"); 
  		fOut.write("           <width>3</width>");
  		fOut.write("       </LineStyle>");
  		fOut.write("       <LabelStyle>"); 
  		fOut.write("           <color>ffff5555</color>"); 
  		fOut.write("       </LabelStyle>");
		fOut.write("   </Style>");  	

		// Normal look for the trackStyle map: line width 2 and icon and label at half scale.
		fOut.write("   <Style id=\"track_normal\">"); 
		fOut.write("     <LineStyle>"); 
		fOut.write("       <color>ff0096e9</color> "); 
		fOut.write("       <width>2</width>"); 
		fOut.write("     </LineStyle>"); 
		fOut.write("     <IconStyle>");
		fOut.write("       <Icon> "); 
		fOut.write("         <href>root://icons/palette-3.png</href> "); 
		fOut.write("           <x>96</x>");
		fOut.write("           <y>96</y>");
		fOut.write("           <w>32</w>");
		fOut.write("           <h>32</h>");
		fOut.write("       </Icon>");
		fOut.write("       <scale>0.5</scale>");
		fOut.write("       <color>ff0096e9</color>");
		fOut.write("     </IconStyle>");
		fOut.write("     <LabelStyle>");
		fOut.write("       <scale>0.5</scale>");
		fOut.write("     </LabelStyle>");
		fOut.write("   </Style>"); 
		// Highlight look for the trackStyle map: wider line, larger icon and full-size label.
		fOut.write("   <Style id=\"track_over\"> "); 
		fOut.write("     <LineStyle>  "); 
		fOut.write("       <color>ff0096e9</color>  "); 
		fOut.write("       <width>4</width> "); 
		fOut.write("     </LineStyle> "); 
		fOut.write("     <IconStyle>");
		fOut.write("       <Icon>  "); 
		fOut.write("         <href>root://icons/palette-3.png</href> "); 
		fOut.write("           <x>96</x>");
		fOut.write("           <y>96</y>");
		fOut.write("           <w>32</w>");
		fOut.write("           <h>32</h>");
		fOut.write("       </Icon>");
		fOut.write("       <scale>0.7</scale>");
		fOut.write("       <color>ff0096e9</color> "); 
		fOut.write("     </IconStyle>");
		fOut.write("     <LabelStyle> "); 
		fOut.write("       <scale>1</scale> "); 
		fOut.write("     </LabelStyle>"); 
		fOut.write("   </Style>  "); 
		// Referenced as #trackStyle by writeLocations; the normal and highlight keys map to the
		// two styles above.
		fOut.write("   <StyleMap id=\"trackStyle\"> "); 
		fOut.write("     <Pair> "); 
		fOut.write("       <key>normal</key>  "); 
		fOut.write("       <styleUrl>#track_normal</styleUrl>  "); 
		fOut.write("     </Pair> "); 
		fOut.write("     <Pair> "); 
		fOut.write("       <key>highlight</key>  "); 
		fOut.write("       <styleUrl>#track_over</styleUrl> "); 
		fOut.write("     </Pair> "); 
		fOut.write("   </StyleMap> "); 

	}
	
	/**
	 * Schreibt die Standardfooter
	 */
	public static void writeFooter(OutputStreamWriter fOut) throws Exception
	{
		// Closes the Document and kml elements opened by writeHeader.
		fOut.write("</Document>"); 
		fOut.write("</kml>"); 
	}
	
	
	// Land-spezifisch
	private static void processLand(String land, String landname, int elbelioFilter, String visible, String regionid, Extent extent) throws Exception
	{
	    // One folder per call, named with landname; it is closed at the end even when no pass
	    // matches, so empty folders can appear.
	    fKMLOut.write("<Folder>\r\n");
	    fKMLOut.write("<name>"+landname+"</name>\r\n");
		
	    // Without a region, every active region of the country that has passes gets its own
	    // subfolder; with a region, only that one region is written under landname.
	    if ( regionid==null )
	    {
		    processRegionen(land, elbelioFilter, visible, extent);
		    // bei Deutschland gibt es Pässe ohne Region. Diese werden gesondert angeführt -> Sonstige 
		    if ( "D".equals(land) )
		    {
		    	// Passing "Sonstige" as the name is what makes processRegion select passes whose
		    	// region is NULL; regionID is not used in that case.
		    	processRegion(land,null,"Sonstige",elbelioFilter,visible,extent);
		    }
	    }
	    else
	    {
	    	processRegion(land,regionid,landname,elbelioFilter, visible, extent);
	    }
		
	    fKMLOut.write("</Folder>\r\n");
		// Writes nothing, since fVerlaufLog is always null.
		logParagraph();
	}

	/**
	 * @return true wenn auch eine oder mehrere Regionen gefunden wurden
	 * @throws Exception
	 */
	private static boolean processRegionen(String land, int elbelioFilter, String visible, Extent extent) throws Exception
	{
		// Set when at least one region with a non-empty name was written.
		boolean rc=false;
		// Exact match on ";<land>;", so only regions whose Land list names this one country are
		// found, unlike the like-match in writeElbelioKML.
		String sSQL = "SELECT ID, region FROM regionen r where Land = ';"+land+";' and not Deaktiviert = 1 ";
		// & concatenates strings in this SQL dialect, building the pattern '%;<ID>;%' per region.
		// Only regions with at least one pass that has both coordinates are listed.
		sSQL += "and exists (select * from paesse p where p.region like '%;' & r.ID & ';%' and  not longitude is null and not latitude is null ";
		// 1 keeps only PassIDs below 1000000 and 2 keeps only 1000000 or more; any other value
		// (callers pass 3) adds no ID condition.
		if ( elbelioFilter==1 )
		{
			sSQL += " AND ";
			sSQL += " PassID < 1000000 ";
		}
		else if ( elbelioFilter==2 )
		{
			sSQL += " AND ";
			sSQL += " PassID >= 1000000 ";
		}
		// Closes the EXISTS subquery, so the ID condition limits which regions qualify, not which
		// rows are returned.
		sSQL += ")";
		sSQL += " order by 1";
		// Runs on stmtRegion so processRegion can use stmt while this result set is still being
		// read.
		ResultSet rsetRegion = stmtRegion.executeQuery(sSQL);
  		while (rsetRegion.next())
		{
			String regionID = rsetRegion.getString(1);
  			String region = rsetRegion.getString(2);
  			// Regions with a null or empty name are skipped and do not set rc.
  			if ( region!=null &&(region.length()>0) )
  			{
	  			processRegion(land,regionID, region, elbelioFilter, visible, extent);
	  			rc=true;
  			}
		}
		rsetRegion.close();
		return rc;
	}

	private static void processRegion(String land, String regionID, String region, int elbelioFilter, String visible, Extent extent) throws Exception
	{
		String sSQL = "SELECT * FROM Paesse where ";
		// The choice is made on the display name, not on regionID; any call with the name
		// "Sonstige" lists passes with a NULL region.
		if ( "Sonstige".equals(region) )
		{
			sSQL += " region IS NULL ";
		}
		else
		{
			// Region holds a semicolon-delimited ID list. For example, regionID 5 matches ";3;5;"
			// but not ";15;".
			sSQL += " region like '%;"+regionID+";%'";
		}
	    fKMLOut.write("<Folder>\r\n");
		fKMLOut.write("<name>"+region+"</name>\r\n");
	  				
		// Counts only placemarks actually written; rows without coordinates or outside the extent
		// are not counted.
		long lcount=0;
		if ( elbelioFilter==1 )
		{
			sSQL += " AND ";
			sSQL += " PassID < 1000000 ";
		}
		else if ( elbelioFilter==2 )
		{
			sSQL += " AND ";
			sSQL += " PassID >= 1000000 ";
		}
		// The ID range condition is added after the region condition and before sorting, so every
		// query reads "where <region> AND <range> order by Passname".
		sSQL += " order by Passname";
		// Logging writes nothing, since fVerlaufLog is always null.
		log(sSQL);
		ResultSet rset = stmt.executeQuery(sSQL);
		while (rset.next())
		{
			if ( schreibePassPlacemark(rset, visible, extent) )
			{
				lcount++;
			}
		}
		rset.close();
		
	    fKMLOut.write("</Folder>\r\n");
		log(String.valueOf(lcount)+" Pässe gefunden");
		logParagraph();
	}

	/**
	 * @param regionfilter Optionaler Filter, wenn gesetzt nur diese Region
	 * @param typfilter 	2=Orte, 3=Kreuzungen
	 * @throws Exception
	 */
	private static void processOrte(String name, String visible,String regionfilter,int typfilter,Extent extent) throws Exception
	{
		// No folder is opened here; places go straight into the caller's Orte or Kreuzungen
		// folder.
		long lcount=0;
		String sSQL = "SELECT * FROM Orte ";
		// A null filter reads the whole Orte table; writeElbelioKML always passes a region ID.
		if ( regionfilter!=null )
		{
			sSQL += " where region like '%;"+regionfilter+";%'";
		}
		sSQL += " order by Ortsname";
		log(sSQL);
		ResultSet rset = stmt.executeQuery(sSQL);
		while (rset.next())
		{
			String sName = rset.getString("Ortsname");
			// A null name is treated like an empty one, so such rows count as crossings.
			if ( sName==null )
			{
				sName="";
			}
			else
			{
				sName=sName.trim();
			}
			// Filter 2 skips unnamed rows, filter 3 skips named rows, and any other value keeps
			// both.
			if (( typfilter==2)&&(sName.length()==0))
			{
				continue;
			}
			if (( typfilter==3)&&(sName.length()>0))
			{
				continue;
			}
			// The trimmed name is passed on, so the placemark label has no surrounding spaces.
			if ( schreibeOrtsPlacemark(sName, rset,visible,extent) )
			{
				lcount++;
			}
		}
		rset.close();
		log(String.valueOf(lcount)+" Orte gefunden");
		logParagraph();
	}

	/**
	 * @param regionfilter Optionaler Filter, wenn gesetzt nur diese Region
	 * @throws Exception
	 */
	private static void processWege(String name, String visible,String regionfilter,Extent extent) throws Exception
	{
		// One subfolder per region inside the caller's Wege folder, carrying the visibility flag.
		fKMLOut.write("<Folder>\r\n");
		fKMLOut.write("<name>"+name+"</name>\r\n");
	  	fKMLOut.write("<visibility>"+visible+"</visibility>\r\n");

	  	long lcount=0;
		String sSQL = "SELECT * FROM Wege ";
		// As in processOrte, a null filter reads all rows.
		if ( regionfilter!=null )
		{
			sSQL += " where region like '%;"+regionfilter+";%'";
		}
		sSQL += " order by ID";
		log(sSQL);
		ResultSet rset = stmt.executeQuery(sSQL);
		while (rset.next())
		{
			// Only ways that pass the extent test are counted.
			if ( schreibeWeg(rset, visible,extent) )
				lcount++;
		}
		rset.close();
		
		fKMLOut.write("</Folder>\r\n");
		log(String.valueOf(lcount)+" Wege gefunden");
		logParagraph();
	}
	
	private static boolean schreibePassPlacemark(ResultSet rset, String visible, Extent extent) throws Exception
	{
		// For SQL NULL, getDouble and getLong return 0, so a missing coordinate reads as 0 and a
		// missing height as 0.
		long PassID = rset.getLong("PassID");
		String Passname = rset.getString("Passname");
		double longitude = rset.getDouble("Longitude");
		double latitude = rset.getDouble("Latitude");
		long hoehe = rset.getLong("Hoehe");
		String bilder = rset.getString("Bilder");
      	
		// A longitude or latitude within 1e-8 of zero counts as missing and the pass is skipped.
		// This also drops a genuine position on the equator or the prime meridian.
		if ((Math.abs(longitude)<0.00000001)||(Math.abs(latitude)<0.00000001))
			return false;
		
		// With no extent (unsplit files and the pass file), every pass with coordinates is
		// written.
		if ( extent!=null )
		{
			if ( !extent.contains(new Position3D(longitude, latitude)) )
			{
				return false;
			}
		}
		
		fKMLOut.write("<Placemark>\r\n");
		// Label is "<PassID> <Passname>" plus the height when positive. For example, 42, "Stelvio"
		// and 2757 give "42 Stelvio (2757 m)".
		fKMLOut.write("   <name>"+PassID+" "+Passname);
		if ( hoehe>0 )
		{
			fKMLOut.write(" ("+hoehe+" m)");
		}
		fKMLOut.write("</name>\r\n");
  		fKMLOut.write("<visibility>"+visible+"</visibility>\r\n");
		fKMLOut.write("   <description>");
      	// The description is wrapped in CDATA so the HTML links inside need no escaping.
      	fKMLOut.write("<![CDATA[");
      	// IDs below 1000000 get the description link, an optional picture link and the _elbelio
      	// style; higher IDs get only the search link.
      	if ( PassID<1000000 )
      	{
      		// Elbelio
      		schreibeBeschreibung(PassID);
  			// The picture link is added only when the Bilder column holds exactly "1".
  			if ("1".equals(bilder))
  			{
  	  			fKMLOut.write(" - ");
  	  			schreibeBilder(PassID);
  			}
  			fKMLOut.write(" - ");
      	}
		// The search link is written for every pass, with the pass name as the query.
		schreibeGoogle(Passname);
		fKMLOut.write("<br>\r\n");
  		fKMLOut.write("&nbsp;\r\n");
      	fKMLOut.write("]]>\r\n");
		fKMLOut.write("   </description>");
		fKMLOut.write("   <LookAt>\r\n");
		// LookAt centres the view on the pass from a range of 10000.
		fKMLOut.write("      <longitude>"+String.valueOf(longitude)+"</longitude>\r\n");
		fKMLOut.write("      <latitude>"+String.valueOf(latitude)+"</latitude> \r\n");
		fKMLOut.write("      <altitude>0</altitude>\r\n");
		fKMLOut.write("      <range>10000.0</range>\r\n");
		fKMLOut.write("      <tilt>0</tilt>\r\n");
		fKMLOut.write("      <heading>0</heading>\r\n");
		fKMLOut.write("   </LookAt>\r\n");
		fKMLOut.write("   <Point>\r\n");
		// KML coordinates are longitude first, then latitude.
		fKMLOut.write("      <coordinates>"+String.valueOf(longitude)+","+String.valueOf(latitude)+"</coordinates>\r\n");
		fKMLOut.write("   </Point>\r\n");
      	// Matches a Style id defined in writeHeader.
      	String style = "style_pass";
      	if ( PassID<1000000 )
      	{
      		// Elbelio
      		style+="_elbelio";
      	}
		fKMLOut.write("   <styleUrl>#"+style+"</styleUrl>\r\n");
		fKMLOut.write("</Placemark>\r\n");
		return true;
	}

	/**
	 * The name is expected trimmed, and empty for crossings, as processOrte passes it.
	 */
	private static boolean schreibeOrtsPlacemark(String name, ResultSet rset,String visible, Extent extent) throws Exception
	{
		double longitude = rset.getDouble("Longitude");
      	double latitude = rset.getDouble("Latitude");
		long hoehe = rset.getLong("Hoehe");
		long id = rset.getLong("OrtsID");
		// unbenannte Orte sind Kreuzungen
		boolean kreuzung = (name==null)||(name.length()==0);
      	// Crossings are labelled with the ID alone, named places with "<ID> <name>". For example,
      	// ID 7 and "Bormio" give "7 Bormio".
      	if (kreuzung)
      		name=id+"";
      	else
      		name=id+" "+name;
      	
      	// The same zero-coordinate rule as for passes, checked after naming; skipped rows write
      	// nothing.
      	if ((Math.abs(longitude)<0.00000001)||(Math.abs(latitude)<0.00000001))
      		return false;
      	
		// Places outside the quadrant are left out of split files.
		if ( extent!=null )
		{
			if ( !extent.contains(new Position3D(longitude, latitude)) )
			{
				return false;
			}
		}
      	
      	if ((name==null)||(name.startsWith("Google Earth")))
      		name=String.valueOf(id);

      	fKMLOut.write("<Placemark>\r\n");
		fKMLOut.write("   <name>"+name);
		if ( hoehe>0 )
		{
			fKMLOut.write(" ("+hoehe+" m)");
		}
		fKMLOut.write("</name>\r\n");
  		fKMLOut.write("<visibility>"+visible+"</visibility>\r\n");
		fKMLOut.write("   <description>");
      	fKMLOut.write("<![CDATA[");
		// The search query is the label, including the ID prefix.
		schreibeGoogle(name);
		fKMLOut.write("<br>\r\n");
  		fKMLOut.write("&nbsp;\r\n");
      	fKMLOut.write("]]>\r\n");
		fKMLOut.write("   </description>");
		fKMLOut.write("   <LookAt>\r\n");
		fKMLOut.write("      <longitude>"+String.valueOf(longitude)+"</longitude>\r\n");
		fKMLOut.write("      <latitude>"+String.valueOf(latitude)+"</latitude> \r\n");
		fKMLOut.write("      <altitude>0</altitude>\r\n");
		fKMLOut.write("      <range>10000.0</range>\r\n");
		fKMLOut.write("      <tilt>0</tilt>\r\n");
		fKMLOut.write("      <heading>0</heading>\r\n");
		fKMLOut.write("   </LookAt>\r\n");
		fKMLOut.write("   <Point>\r\n");
		fKMLOut.write("      <coordinates>"+String.valueOf(longitude)+","+String.valueOf(latitude)+"</coordinates>\r\n");
		fKMLOut.write("   </Point>\r\n");
      	// The style follows the crossing flag computed from the original name.
      	String style = "style_ort";
      	if (kreuzung)
      	{
      		style="style_kreuzung";
      	}
		fKMLOut.write("   <styleUrl>#"+style+"</styleUrl>\r\n");
		fKMLOut.write("</Placemark>\r\n");
		return true;
	}

	/**
	 * Ways are written as lines from the Stuetzpunkte column; the column is parsed only to find
	 * the way's extent.
	 */
	private static boolean schreibeWeg(ResultSet rset, String visible, Extent extent) throws Exception
	{
		String id = rset.getString("ID");
      	String coordinates = rset.getString("Stuetzpunkte");
		Path path = new Path();
		path.setKoordinaten(coordinates);
		Extent pathExtent = path.getExtent();
		if ( extent!=null )
		{
			// A way is dropped only when its extent shares nothing with the quadrant. A way
			// crossing a dividing line therefore appears in every quadrant file it touches.
			if ( extent.isDisjunct(pathExtent) )
			{
				return false;
			}
		}
		
      	fKMLOut.write("<Placemark>\r\n");
		fKMLOut.write("   <name>"+id);
		fKMLOut.write("</name>\r\n");
  		fKMLOut.write("<visibility>"+visible+"</visibility>\r\n");
		fKMLOut.write("   <description>");
		fKMLOut.write("</description>");
		fKMLOut.write("   <LineString>\r\n");
    	fKMLOut.write("      <tessellate>1</tessellate>\r\n");
		// The stored point list is copied into coordinates unchanged.
		fKMLOut.write("      <coordinates>"+coordinates+"</coordinates>\r\n");
    	fKMLOut.write("   </LineString>\r\n");
      	// Ways reuse the crossing style; no way-specific style is defined in writeHeader.
      	String style = "style_kreuzung";
      	fKMLOut.write("   <styleUrl>#"+style+"</styleUrl>\r\n");
      	fKMLOut.write("</Placemark>\r\n");
      	return true;
	}
	
	private static void schreibeBeschreibung(long PassID) throws Exception
	{
		// Written inside the CDATA block opened by schreibePassPlacemark.
		fKMLOut.write("<a href=\"http://www.passportal.example/Paesse.pl?PassID="+PassID+"\">Beschreibung</a>");
	}

	private static void schreibeBilder(long PassID) throws Exception
	{
		// Called only when the pass's Bilder column is "1".
		fKMLOut.write("<a href=\"http://www.passportal.example/Bilder.pl?PassID="+PassID+"\">Bilder</a>");
	}

	private static void schreibeGoogle(String name) throws Exception
	{
		// The name is inserted into the query string as it is, without URL encoding.
		String sURL = "<a href=\"http://www.google.de/search?hl=de&q="+name+"\">Google-Suche</a>";
		fKMLOut.write(sURL);
	}

	/**
	 * DB-Zugriffe	 */
	private static void connectDB() throws Exception
	{
	    // The JDBC URL of the "Elbelio" database (Access SQL, e.g. jdbc:ucanaccess://<file>.accdb)
	    // comes from the setting kmlgenerate.jdbc.url in Tourenplaner.properties.
		con = DriverManager.getConnection(TourenplanerApp.getApplicationPropertyString("kmlgenerate.jdbc.url", "jdbc:odbc:Elbelio"));
		// All statements share one connection and are closed together by closeDB.
		stmt = con.createStatement();
		stmt2 = con.createStatement();
		stmt3 = con.createStatement();
		stmtRegion = con.createStatement();
	}

	private static void closeDB() throws Exception
	{
		// Statements are closed before their connection.
		stmt.close();
		stmt2.close();
		stmt3.close();
		stmtRegion.close();
		con.close();
	}

	/**
	 * Allgemeine Logmethoden	 */
	private static void log(String sLog) throws IOException
	{
		// Logs without indentation.
		log(sLog,0);
	}

	private static void log(String sLog, int iIndent) throws IOException
	{
		// fVerlaufLog is a final null, so this returns at once and nothing below runs.
		if ( fVerlaufLog==null )	return;
		GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
		// Each line is prefixed with the time and then four spaces per indent level. For example,
		// indent 2 at 14:03:07 gives "14:03:07 ;         text" followed by CRLF.
		SimpleDateFormat dateformat = new SimpleDateFormat ("HH:mm:ss ; ");
		String s = dateformat.format(today.getTime());  
		StringBuffer sbres = new StringBuffer(s);
		for (int i=0;i<iIndent;i++)
		{
			sbres.append("    ");
		}
		sbres.append(sLog);
		sbres.append("\r\n");
		s=sbres.toString();
		fVerlaufLog.write(s);
		// Flushed after each line and echoed to standard output.
		fVerlaufLog.flush();
		System.out.print(s);
	}
	private static void logParagraph() throws IOException
	{
		// Same null guard as log; the separator line is written without a flush.
		if ( fVerlaufLog==null )	return;
		String s="==================================================================================\r\n";
		fVerlaufLog.write(s);
		System.out.print(s);
	}

}
