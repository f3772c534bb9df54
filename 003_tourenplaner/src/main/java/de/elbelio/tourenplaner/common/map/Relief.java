package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.gui.TourenplanerMapPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.Queue;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lazily created singleton, with no synchronization in getInstance.
 */
public class Relief {

	// Singleton
	private static Relief theInstance = null;

	// hsReliefParts<String, List<ReliefPart>>
	// key in hsReliefsParts ist die Schrittweite
	// (value) List<ReliefPart> d.h. key String int 1024 -> Stufe 1 der Bilder in der 2. Ebene unterhalb mapimages
	// value List... ist die List mit den Reliefteilen in der Stufe 
	private final HashMap<String, List<ReliefPart>> hsReliefParts = new HashMap<>();

	/**
	 * Starts at Integer.MAX_VALUE, so the smallest directory found sets it.
	 */
	private int minstepwidth = Integer.MAX_VALUE;					// Minimale und maximale Schrittweit
	private int maxstepwidth = 0;					// die im Dateisystem vorhanden sind
	private double[] stepsx = null;					// Schritte im Land-Koordinatensystem
	private int[] stepsxscreen = null;				// die Schritte im Bildschirm-Koordinatensystem
	private double[] stepsy = null;
	private int[] stepsyscreen = null;

	// Wertebereich der Reliefabbildungen
	private double startx= Double.MAX_VALUE;
	private double starty = Double.MAX_VALUE;
	private double endx = -Double.MAX_VALUE;
	private double endy = -Double.MAX_VALUE;

	// Vorhaltung der letzen gezeichneten Bilder im Speicher
	final Queue bufferedImageQueue = new Queue(100);
	private boolean bUseBuffered = false;
	
	
	
	private Relief() {
		init();
	}

	/**
	 * Inneriniterialisierung, Lesen alles Schrittweiten-Ebenen
	 */
	private void init() {
		// The image root is applicationDir plus "mapimages" with no separator added, so
		// applicationDir must end with one.
		String root = RuntimeConfig.getInstance().applicationDir;
		
		root = root + "mapimages";

		File mapimages = new File(root);
		if (!mapimages.exists())
			return;			
		long start = System.currentTimeMillis();
		
		// in dieser File beinhaltete Strings/Directories
		String[] filelist = mapimages.list();
		
		// durchsuchen (Schrittweiten)
		for (String element : filelist) {
			// Only subdirectories whose names are integers count as step-width levels; other
			// entries are skipped.
			int iExtent;
			try {
				// Directory ist ein Integer-String (Schrittweite)?
				iExtent = Integer.parseInt(element);
				
				// Schrittweite mit der groessten bzw. kleinsten Groesse der max. Screenextent 
				maxstepwidth = Math.max(maxstepwidth, iExtent);				  
				minstepwidth = Math.min(minstepwidth, iExtent);
			} catch (Exception e) {
				continue;
			}			
			// Liste mit den ReliefPart-Objekten in der aktuellen Ebene
			List<ReliefPart> list = hsReliefParts.computeIfAbsent(element, k -> new ArrayList<>());
			
			// jpgs in den entsprechenden Directorys analysieren
			File subdir = new File(root + File.separatorChar + iExtent);
			File[] subfiles = subdir.listFiles();
			for (File subfile : Nullsafe.iterable(subfiles)) {
				if ( subfile.isDirectory() ||
						( !subfile.getName().endsWith(".gif") &&
								!subfile.getName().endsWith(".jpg") ) )
					continue;
				try {
					ReliefPart part = new ReliefPart(subfile.getAbsolutePath(), subfile.getName(), iExtent);
					list.add(part);						
					// globaler Extent aktualisieren
					Extent extent = part.getExtent();					
					if ( extent != null && extent.isValid() ) {
						if (extent.getLl().x < startx) {
							startx = Math.min(startx, extent.getLl().x);
						}
						starty = Math.min(starty, extent.getLl().y);
						endx = Math.max(endx, extent.getUr().x);
						endy = Math.max(endy, extent.getUr().y);						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	

		AuditService.getInstance().addInformation("LoadData.Relief", (double) (System.currentTimeMillis() - start), null );
	}

	

	/**
	 * Die (einzige Instanz) dieses Singleton-Objektes liefern
	 * @return
	 */
	public static Relief getInstance() {
		if (theInstance == null)
			theInstance = new Relief();
		return theInstance;
	}
	
	
	/**
	 * Hauptmethode zum Zeichnen des Reliefs
	 * Die Schrittweiten-Ebene wird entsprechend der Zoomstufe (= Screenextent) bestimmt.
	 * In dieser Ebene wird dann die einzelnen Abbildungsstuecke identifiziert,
	 * die der aktuellen User-Extent schneiden.
	 * Diese Abbildungsstuecke werden dann an die entsprechende Stelle im Bildschirmbereich gebracht. 
	 * @param mappanel TourenplanerMap als Referenz uebergeben
	 * @param g2 - Graphics-Objekt, das zum Zeichnen benutzt wird
	 * @param extent - Extent des Bildschirms im Benutzerkoordinatensystem
	 */
	public void draw(TourenplanerMapPanel mappanel,Graphics2D g2, Extent extent) {
		if ((extent == null) || (!extent.isValid()))
			return;
		
		// Es sind keine Reliefteile geladen
		if (hsReliefParts.size() == 0)
			return;		
		// Still MAX_VALUE means no part had a valid extent, so there are no bounds to grid on.
		if (startx == Double.MAX_VALUE)
			return;
		long start = System.currentTimeMillis();			

		// Dimension des Screens
		double width = Math.abs(extent.getUr().x - extent.getLl().x);
		double height = Math.abs(extent.getUr().y - extent.getLl().y);
		// die groessere Dimension ist massgebend
		double ext = Math.max(width,height);
		// finde Verzeichnisname in den jpg's fuer Zoomfaktor
		// beginne mit der R-Baum-Ebene bei minstepwidth (Zahl aus der Urspungsdatei)
		int stepwidth = minstepwidth;
		// Doubles from minstepwidth until the next step would exceed the larger screen dimension,
		// capping at maxstepwidth; e.g. min 16 and ext 100 give 64.
		while ( (stepwidth*2<=ext) && (stepwidth<maxstepwidth)) {
			stepwidth *= 2;
		}

		// berechne Schritte: Start 0 * Schrittweite + startx		
		int dim = (int)( endx - startx )/stepwidth;
		stepsx = new double[dim+1];
		stepsxscreen = new int[dim+1];
		for( int i=0; i<=dim; i++) {
			double val = startx + i*stepwidth;
			stepsx[i] = val;
			Point2D.Double scrpos = mappanel.userToScreen( new Point2D.Double(val, 0));
			stepsxscreen[i] = (int)scrpos.getX();
		}
		dim = (int)( endy - starty )/stepwidth;
		stepsy = new double[dim+1];
		stepsyscreen = new int[dim+1];
		for( int i=0; i<=dim; i++) {
			double val = starty + i*stepwidth;
			stepsy[i] = val;
			Point2D.Double scrpos = mappanel.userToScreen( new Point2D.Double(0, val));
			stepsyscreen[i] = (int)scrpos.getY();
		}


		// Liste mit den jpg-Parts holen, die der aktuellen User-Extent schneiden
		List<ReliefPart> listParts = hsReliefParts.get( ""+stepwidth );
		if (listParts == null)
			return;
		// durchmustere alle jpg's auf den Schnittpunkt mit der User-Extent
		for ( int i=0; i<listParts.size(); i++) {			
			ReliefPart part = listParts.get(i);
			
			Extent partextent = part.getExtent();
			if (partextent != null) {
				if (extent.isDisjunct(partextent)) 				{
					continue; 
				} 
				
				// Die Screenkoordinaten suchen
				Point2D linksunten = partextent.getLl();			
				int screenx = -1,screeny=-1,screenwidth=-1,screenheight=-1;
				// If no line matches, screenx stays -1 and the image is drawn with a negative
				// size.
				for ( int k=0; k<stepsx.length-1; k++) {
					if ( Math.abs( stepsx[k]-linksunten.getX() ) < 1e-3 ) {
						screenx = stepsxscreen[k];
						screenwidth = stepsxscreen[k+1] - stepsxscreen[k];
						break;
					}
				}
				for ( int k=0; k<stepsy.length-1; k++) {
					if ( Math.abs( stepsy[k]-linksunten.getY() ) < 1e-3 ){
						// The screen y axis is inverted, so the top of the tile is the upper grid
						// line k+1.
						screeny = stepsyscreen[k+1];
						screenheight = stepsyscreen[k] - stepsyscreen[k+1];
						break;
					}
				}
								

				// Im Speicher puffern?
				if ((!bUseBuffered) && (Runtime.getRuntime().totalMemory() > 100000000)) {
					bUseBuffered = true;
				}

				Image img;
				if (bUseBuffered) {
					// Aus dem Puffer holen
					img = (Image)bufferedImageQueue.getObject( part.getPath() );
					if ( img == null) {
						// erzeuge ein BufferedImage fuer schnelleres Zeichnen
						// speichert die komplette Datei
						BufferedImage bufferedImage = part.getBufferedImage();

						// Puffern
						bufferedImageQueue.enqueue(part.getPath(), bufferedImage);	
						img = bufferedImage;
					}
				} else {
					img = part.getImage();
				}
				
				g2.drawImage(img, screenx, screeny, screenwidth, screenheight, null);
			}
		}

		AuditService.getInstance().addInformation("MapPanel.paintComponent.relief", (double) (System.currentTimeMillis() - start), null );
	}

}
