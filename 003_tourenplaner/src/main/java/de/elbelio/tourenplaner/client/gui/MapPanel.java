package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MapPanel extends TourenplanerMapPanel implements IMapPanelInterface {

	/** serialVersionUID */
	private static final long serialVersionUID = -1L;

	/** Liste von Extents, zu denen vorher gezoomt wurde */
	private final Stack<Extent> lastViews = new Stack<Extent>();

	/** Referenz auf die Applikation */
	public final TourenplanerApp tpa;

	/** Contextmenu f&uuml;r handleContext */
	private final ContextMenuHandler cmh;

	/** Flag, ob man auf die zoomIn-Schaltflaeche gedrueckt hat */
	public boolean buttonZoomIn = false;

	/** Flag, ob man auf die zoomOut-Schaltflaeche gedrueckt hat */
	public boolean buttonZoomOut = false;

	/** Faktor, um den beim Hinein- bzw. Herauszoomen gezoomt wird */
	private final float zoomInLevel = 0.2f;

	/** Faktor, um den beim Hinein- bzw. Herauszoomen gezoomt wird */
	private final float zoomOutLevel = 0.2f;

	/**
	 * Y-Position links oben vom mit der Maus aufgezogenen ZoomRechteck
	 */
	private int yZoom = -1;

	/**
	 * X-Position links oben vom mit der Maus aufgezogenen ZoomRechteck
	 */
	private int xZoom = -1;

	/** Breite des mit der Maus definierten ZoomRechteck */
	private int zoomWidth = -1;

	/** Hoehe des mit der Maus definierten ZoomRechteck */
	private int zoomHeight = -1;

	/** Startposition des ZoomRechteckes */
	private int xstartpos = -1;

	/** Startposition des ZoomRechteckes */
	private int ystartpos = -1;

	/** arrow for moving the map via navigation symbols */
	GeneralPath arrowLeft = null;
	/** arrow for moving the map via navigation symbols */
	GeneralPath arrowRight = null;
	/** arrow for moving the map via navigation symbols */
	GeneralPath arrowTop = null;
	/** arrow for moving the map via navigation symbols */
	GeneralPath arrowDown = null;

	private boolean disablePrint = false;
	
	/**
	 * gestrichelte Linie fuer ausgewaehlte Pfade
	 */
	private static final BasicStroke dashSelectedPathStroke =
			new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
					1f, new float[] { 15.0f, 30.0f }, 0.0f);

	final MapPanelListener listener;

	/**
	 * Creates a new instance of MapPanel.
	 *
	 * @param tpa the tpa
	 */
	public MapPanel(TourenplanerApp tpa) {
		this.tpa = tpa;
		this.listener = new MapPanelListener(this);
		this.addMouseListener(listener);
		this.addKeyListener(listener);
		this.addMouseMotionListener(listener);
		this.addMouseWheelListener(listener);
		tpa.uiState.drawsettings.setShowOnlyCurrentStage(UserSettings
				.getInstance().key_VIEW_ONLYCURRENTSTAGE.getBoolean());
		showRuler = true;
		cmh = new ContextMenuHandler(this, this.tpa.uiState);
	}
	
	
	/***
	 * get preferred size
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(1024, 768);
	}

	/**
	 * Schaltet das Zeichnen der Karte ab bzw. wieder ein.
	 *
	 * @param disablePrint true, wenn nicht gezeichnet werden soll
	 */
	public void setDisablePrint(boolean disablePrint) {
		this.disablePrint = disablePrint;
	}

	/**
	 * Methode zum Zeichnen der gesamten Darstellung.
	 *
	 * @param g the g
	 */
	@Override
	public void paintComponent(Graphics g) {
		if (!disablePrint) {
			long startPaintComponent = System.currentTimeMillis();
			// The transformation is recalculated before scale and offsets are copied into
			// drawsettings; everything drawn below relies on these values.
			calcTransformation(-1, -1);
			Graphics2D g2 = (Graphics2D) g;
			Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			DrawSettings drawsettings = tpa.uiState.drawsettings;
			drawsettings.scale = scale;
			drawsettings.offsetx = offsetx;
			drawsettings.offsety = offsety;
			// Degrees per pixel as the inverse of scale; example: a scale of 2000 gives 0.0005.
			drawsettings.gradperpixel = 1.0 / scale;
			drawsettings.screenwidth = getWidth();
			drawsettings.screenheight = getHeight();
			drawsettings.screenextent.getLl().x = 0;
			drawsettings.screenextent.getLl().y = 0;
			drawsettings.screenextent.getUr().x = getWidth();
			drawsettings.screenextent.getUr().y = getHeight();
			// Visible user extent computed from the pixel rectangle, so it must follow the scale
			// and offset assignments above.
			drawsettings.userextent = drawsettings.screenToUser(drawsettings.screenextent);
			drawsettings.accuracy = CoordinateUtils.get1mAccuracy(drawsettings.userextent.getLl()
					.getY());
	
			// Bildpunkte entfernen
			g2.clearRect(0, 0, getWidth(), getHeight());
			// Hintergrund anzeigen
			if (drawsettings.isShowRelief()) {
				Relief relief = Relief.getInstance();
				relief.draw(this, g2, getExtent());
			}
			paintLandscape(g2, drawsettings);
			paintNavigationArrows(g2);
	
			// Datenbereich
			drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
			drawsettings.textLabelCount = 0;
			long startPaintComponentMap = System.currentTimeMillis();
			MapList.getInstance().drawClassicMap(g2, drawsettings);
			long endPaintComponentMap = System.currentTimeMillis();
	
			// Tagged landmarks are drawn at size 10, and each one's own size is restored
			// afterwards.
			for (Landmark item : tpa.uiState.taggedLandmarks) {
				int oldsize = item.getSize();
				item.setSize(10);
				item.draw(g2, drawsettings, ImageProvider.getBufferedImage("pin_orange.gif"),
						null, null);
				item.setSize(oldsize);
			}
	
			ImportedData importdata = tpa.importeddata;
			if (importdata != null) {
				if (importdata.isVisible()) {
					List<ImportedPath> listGPS = importdata.getImportedPaths();
					ImportedPath selected = importdata.getSelectedPath();
					Float width = 2.0f;
					int iShowUpTo = importdata.getVisibleUpTo();
					// A value of -1 means all imported paths are shown.
					if (iShowUpTo == -1)
					{
						iShowUpTo = listGPS.size();
					}
					for (int i = 0; i < iShowUpTo; i++) {
						Path path = listGPS.get(i).getPath();
						if (selected == null || selected.getPath() != path) {
							// Alternating shades keep neighbouring imported paths apart; the
							// selected path is skipped here and drawn last in red so it stays on
							// top.
							if (i % 2 == 0) {
								path.draw(g2, drawsettings, Color.GREEN, width, null, true);
							} else {
								path.draw(g2, drawsettings, new Color(128, 255, 128), width, null,
										true);
							}
						}
					}
					// Setting suppressPath hides the red selection while the other paths stay
					// drawn.
					if (selected != null && !importdata.isSuppressPath()) {
						selected.getPath().draw(g2, drawsettings, Color.RED, width, null, true);
	
					}
				}
			}
	
			if (tpa.uiState.gpsEditLandmark != null) {
				tpa.uiState.gpsEditLandmark.draw(g2, drawsettings,ImageProvider.getBufferedImage("bullet_ball_grey.gif"), null, null);
			}
			Tour tour = tpa.getCurrentTour();
			// getCurrentTour is used without a null check, so a tour must exist whenever the panel
			// paints.
			tour.draw(g2, drawsettings, true);
			Landmark lasthotel = tpa.uiState.getLasthotel();
			if (lasthotel != null) {
				BufferedImage img;
				// Above a scale of 2400 the medium icon is used for the last hotel.
				if (drawsettings.scale > 2400) {
					img = ImageProvider.getBufferedImage("school_medium_selected.gif");
				} else {
					img = ImageProvider.getBufferedImage("school_selected.gif");
				}
				lasthotel.draw(g2, drawsettings, img, Color.blue, null);
			}
	
			List<Path> listSelected = tpa.uiState.getSelectedPaths();
			for (Path path : listSelected) {
				path.draw(g2, drawsettings, Color.blue, 2f, dashSelectedPathStroke, true);
			}
			long endPaintComponent = System.currentTimeMillis();
			// The previous antialiasing hint is restored so other painting on the shared Graphics
			// is not affected.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
	
			AuditService.getInstance().addInformation("MapPanel.paintComponent.Map",
					(double) (endPaintComponentMap - startPaintComponentMap), null);
			AuditService.getInstance().addInformation("MapPanel.paintComponent.Total",
					(double) (endPaintComponent - startPaintComponent), null);
		}
	}

	/**
	 * Draws four triangles and keeps their shapes in fields so testNavigationArrows can hit-test
	 * clicks against the last painted geometry.
	 */
	private void paintNavigationArrows(Graphics2D g2) {
		DrawSettings drawsettings = tpa.uiState.drawsettings;
		
		int arrowmargin = 20;
		int arrowsize = 15;
		
		//paint arrows left and right and store shape global
		//left
		arrowLeft = new GeneralPath();
		// The left arrow uses the literal 20, which equals arrowmargin.
		Point2D.Float p = new Point2D.Float(20, drawsettings.screenheight / 2f);
		arrowLeft.moveTo(p.x - arrowsize, p.y);
		arrowLeft.lineTo(p.x, p.y + arrowsize);
		arrowLeft.lineTo(p.x, p.y - arrowsize);
		arrowLeft.closePath();
		g2.draw(arrowLeft);
		
		//right
		arrowRight = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth - arrowmargin, drawsettings.screenheight / 2f);
		arrowRight.moveTo(p.x + arrowsize, p.y);
		arrowRight.lineTo(p.x, p.y + arrowsize);
		arrowRight.lineTo(p.x, p.y - arrowsize);
		arrowRight.closePath();
		g2.draw(arrowRight);
		
		//top
		arrowTop = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth / 2f, arrowmargin);
		arrowTop.moveTo(p.x, p.y - arrowsize);
		arrowTop.lineTo(p.x + arrowsize, p.y);
		arrowTop.lineTo(p.x - arrowsize, p.y);
		arrowTop.closePath();
		g2.draw(arrowTop);
		
		//down
		arrowDown = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth / 2f, drawsettings.screenheight - arrowmargin);
		arrowDown.moveTo(p.x, p.y + arrowsize);
		arrowDown.lineTo(p.x + arrowsize, p.y);
		arrowDown.lineTo(p.x - arrowsize, p.y);
		arrowDown.closePath();
		g2.draw(arrowDown);

	}

	/**
	 * Diese Methode zoomt um den Faktor zoomOutLevel heraus. Zuletzt betrachtete
	 * Ausschnitte werden in die Liste lastViews eingefuegt.
	 *
	 */
	@Override
	public void zoomOut(int xPos, int yPos) {
		// Refuses to zoom out once scale times zoomOutLevel is below 10, so with a level of 0.2
		// the lower bound is a scale of 50.
		if (scale * zoomOutLevel < 10) {
			return;
		}

		double lastxMin = ll.getX();
		double lastxMax = ur.getX();
		double lastyMin = ll.getY();
		double lastyMax = ur.getY();
		
		Point2D.Double pos;

	    double dif_x =lastxMax - lastxMin;
	    double dif_y =lastyMax - lastyMin;
		
		// Only a position of -1 on both axes gets the centre fallback; the check asks for both to
		// differ from -1, so a single -1 also falls back.
		if (xPos != -1 && yPos != -1) {
		    // Position des Mausklicks im Gitter-Koordinatensystem
			pos = screenToUser(new Point2D.Double(xPos, yPos));
		} else {
		    // Without a click position the current centre is the anchor; the float casts reduce
		    // the centre to float precision.
		    pos = new Point2D.Double(
				(float) (lastxMin + ((lastxMax - lastxMin) / 2f)),
				(float) (lastyMin + ((lastyMax - lastyMin) / 2f))
			);
		}
		// Relative position of the anchor inside the view, from 0 to 1; the four shares of each
		// axis sum to 1, so the anchor stays at the same screen spot. Example: width 10, anchor at
		// 3 gives dx1 0.3 and dx2 0.7. A zero-width view divides by zero here.
		double dx1 = (pos.x-lastxMin) / dif_x;
		double dx2 = (lastxMax - pos.x) / dif_x;
		double dy1 = (pos.y-lastyMin) / dif_y;
		double dy2 = (lastyMax - pos.y) / dif_y;

		// Widens each side in proportion to its distance from the anchor, so each axis grows by
		// zoomOutLevel of its span. Example: span 10 from 0 to 10 with anchor 3 becomes -0.6 to
		// 11.4, span 12.
		lastxMin = lastxMin - ((zoomOutLevel * dif_x) * dx1);
		lastxMax = lastxMax + ((zoomOutLevel * dif_x) * dx2);
		lastyMin = lastyMin - ((zoomOutLevel * dif_y) * dy1);
		lastyMax = lastyMax + ((zoomOutLevel * dif_y) * dy2);

		ll = new Position3D(lastxMin, lastyMin);
		ur = new Position3D(lastxMax, lastyMax);

		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Diese Methode zoomt um den Faktor zoomInLevel hinein, ausgehend von der
	 * uebergebenen Bildschirmposition bzw. der Mitte des aktuellen Ausschnitts.
	 *
	 */
	@Override
	public void zoomIn(int xPos, int yPos) {
		// Stops zooming in above a scale of 10e6, which is 1e7, not 1e6.
		if (scale > 10e6) {
			return;
		}

		double lastxMin = ll.getX();
		double lastxMax = ur.getX();
		double lastyMin = ll.getY();
		double lastyMax = ur.getY();		

		Point2D.Double pos;

		double dif_x = lastxMax - lastxMin;
		double dif_y = lastyMax - lastyMin;
		
		if (xPos != -1 && yPos != -1) {	    
		    pos = screenToUser(new Point2D.Double(xPos, yPos));
		} else {
		    // Same centre fallback as in zoomOut, also reduced to float precision.
		    pos = new Point2D.Double(
				(float) (lastxMin + ((lastxMax - lastxMin) / 2f)),
				(float) (lastyMin + ((lastyMax - lastyMin) / 2f))
			);
		}
		// Same anchor shares as in zoomOut; the anchor point keeps its screen position while the
		// view shrinks.
		double dx1 = (pos.x-lastxMin) / dif_x;
		double dx2 = (lastxMax - pos.x) / dif_x;
		double dy1 = (pos.y-lastyMin) / dif_y;
		double dy2 = (lastyMax - pos.y) / dif_y;

		// Each axis shrinks by zoomInLevel of its span. Example: span 10 from 0 to 10 with anchor
		// 3 becomes 0.6 to 8.6, span 8.
		lastxMin = lastxMin + ((zoomInLevel * dif_x) * dx1);
		lastxMax = lastxMax - ((zoomInLevel * dif_x) * dx2);
		lastyMin = lastyMin + ((zoomInLevel * dif_y) * dy1);
		lastyMax = lastyMax - ((zoomInLevel * dif_y) * dy2);		
		
		ll = new Position3D(lastxMin, lastyMin); 
		ur = new Position3D(lastxMax, lastyMax);
			
		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Zoom to an extent and save last view.
	 *
	 * @param extent the extent
	 */
	@Override
	public void zoomTo(Extent extent) {
		zoomTo(extent, true);
	}

	/**
	 * Method zoomTo.
	 *
	 * @param extent the extent
	 * @param repaint the repaint
	 */
	public void zoomTo(Extent extent, boolean repaint) {
		// A null extent or corner leaves the view and the history unchanged and triggers no
		// repaint.
		if (extent == null || extent.getLl() == null || extent.getUr() == null) {
			return;
		}

		// Neuen Ausschnitt setzen und vormals angezeigten Ausschnitt merken
		ll = extent.getLl();
		ur = extent.getUr();

		// der neue Ausschnitt wurde hinzugefügt
		lastViews.push(extent);
		// Caps the history: at 201 entries the ten oldest, at the bottom of the stack, are
		// dropped, leaving 191.
		if (lastViews.size() > 200) {
			// ab 200 Einträgen werden die ersten 10 Einträge gelöscht
			for (int i = 0; i < 10; i++) {
				lastViews.remove(0);
			}
		}
		
		if (repaint) {
			repaintMap();
		}
	}

	/**
	 * Method zoomLast.
	 */
	public void zoomLast() {

		// der Ausschnitt, zu dem zuletzt gezoomt wurde, befindet sich ganz oben
		// auf dem Stack
		if (lastViews.size() > 1) {
			// Discards the current view; the next pop is the previous one. zoomTo pushes that
			// extent again, so it becomes the new top.
			lastViews.pop();

			Extent extent = lastViews.pop();
			// Null-Checks erfolgen in zoomTo
			zoomTo(extent);
		}
	}

	/**
	 * Method zoomToItem.
	 *
	 * @param item the item
	 */
	@Override
	public void zoomToItem(Landmark item) {
		zoomToItem(item, 0.05);
	}

	/**
	 * Method zoomToItem.
	 *
	 * @param item the item
	 * @param extent the extent
	 */
	@Override
	public void zoomToItem(Landmark item, double extent) {
		Position3D center = item.getPosition();
		// The margin is in coordinate units on both axes, giving a square of twice the margin in
		// user coordinates.
		ll = new Position3D(center.getX() - extent, center.getY() - extent);
		ur = new Position3D(center.getX() + extent, center.getY() + extent);

		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Verschiebt die aktuelle Karte um einen bestimmten Wert in eine bestimmte
	 * Richtung.
	 *
	 * @param mode the new move map
	 */
	public void moveMap(int mode) {

		// Copies are made so the current corners are not changed before zoomTo takes over the new
		// ones.
		Position3D ll = new Position3D(this.ll.getX(), this.ll.getY());
		Position3D ur = new Position3D(this.ur.getX(), this.ur.getY());

		// Each step moves the view by one tenth of its width or height without changing the zoom
		// level.
		double dx = (ur.getX() - ll.getX()) / 10.0;
		double dy = (ur.getY() - ll.getY()) / 10.0;

		// Modes: 1 right, 2 left, 3 up, 4 down; any other value keeps the view but still pushes it
		// to the history and repaints.
		if (mode == 1) {
			// nach rechts
			ll.setLocation(ll.getX() + dx, ll.getY());
			ur.setLocation(ur.getX() + dx, ur.getY());
		} else if (mode == 2) {
			// nach links
			ll.setLocation(ll.getX() - dx, ll.getY());
			ur.setLocation(ur.getX() - dx, ur.getY());

		} else if (mode == 3) {
			// nach oben
			ll.setLocation(ll.getX(), ll.getY() + dy);
			ur.setLocation(ur.getX(), ur.getY() + dy);
		} else if (mode == 4) {
			// nach unten
			ll.setLocation(ll.getX(), ll.getY() - dy);
			ur.setLocation(ur.getX(), ur.getY() - dy);

		}
		// neue Position der Koordinaten setzen und anzeigen

		zoomTo(new Extent(ll, ur));
	}

	@Override
	public double getBorderFac() {
		return 0;
	}

	@Override
	public UiState.MapVisibility isVisible(Extent extent) {
		// Null or invalid extents count as fully visible. An extent with both corners outside
		// still counts as partly visible when it overlaps the screen.
		if (extent != null && extent.isValid()) {
			Point2D.Double ll = userToScreen(extent.getLl());
			Point2D.Double ur = userToScreen(extent.getUr());
			Rectangle rect = new Rectangle(getWidth(), getHeight());
			if (rect.contains(ll) && rect.contains(ur)) {
				return UiState.MapVisibility.VISIBLE_COMPLETE;
			} else if (!rect.contains(ll) && !rect.contains(ur)
					&& !rect.intersects(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y),
							Math.abs(ur.x - ll.x), Math.abs(ur.y - ll.y))) {
				return UiState.MapVisibility.VISIBLE_NONE;
			} else {
				return UiState.MapVisibility.VISIBLE_PART;
			}
		} else {
			return UiState.MapVisibility.VISIBLE_COMPLETE;
		}
	}

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public void setStartPos(int xpos, int ypos) {
		xstartpos = xpos;
		ystartpos = ypos;

	}

	@Override
	public void dragGraphic(float x1, float x2, float y1, float y2) {

		// The drag difference is in user coordinates; the view moves opposite to it, so the map
		// follows the pointer.
		double dif_x = x2 - x1;
		double dif_y = y2 - y1;

		ll = new Position3D(ll.getX() - dif_x, ll.getY() - dif_y);
		ur = new Position3D(ur.getX() - dif_x, ur.getY() - dif_y);

		zoomTo(new Extent(ll, ur));

	}

	@Override
	public void resetRectZoom() {
		yZoom = -1;
		xZoom = -1;
		zoomWidth = -1;
		zoomHeight = -1;
		// The -1 values mark that no rectangle is being drawn.
		xstartpos = -1;
		ystartpos = -1;

	}

	@Override
	public void rectZoom(MouseEvent me) {

		// XOR mode lets drawing the same rectangle a second time erase it; the first two draws
		// remove the previous frame, and the last two draw the new one.
		Graphics g = getGraphics();
		g.setXORMode(getBackground());
		// Löschen des vorhergehenden Zoom-Rechteckes
		g.setColor(Color.RED);
		g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
		g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);

		if (xstartpos < me.getX()) {
			// breiter als das Ursprungsrechteck
			xZoom = xstartpos;
			if (me.getX() >= this.getWidth()) {
				// The width is clipped at the right edge with a margin of 2 pixels, so the frame
				// and its offset copy stay on screen.
				zoomWidth = this.getWidth() - xstartpos - 2;
			} else {
				zoomWidth = me.getX() - xstartpos - 1;
			}
		} else {
			// schmaler als das Ursprungsrecheck
			if (me.getX() <= 0) {
				xZoom = 0;
			} else {
				xZoom = me.getX() + 1;
			}
			zoomWidth = xstartpos - me.getX();
		}

		// der gleiche Tanz für die y-Koordinate

		if (ystartpos < me.getY()) {
			yZoom = ystartpos;
			if (me.getY() >= this.getHeight()) {
				zoomHeight = this.getHeight() - yZoom - 2;
			} else {
				zoomHeight = me.getY() - yZoom - 1;
			}
		} else {
			if (me.getY() <= 0) {
				yZoom = 0;
			} else {
				yZoom = me.getY() + 1;
			}
			zoomHeight = ystartpos - me.getY();
		}

		// Rechteck erneut malen
		g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
		g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);

		g.dispose();

	}

	
	/**
	 * Arrows are tested in order left, right, top, down; the first hit moves the map and consumes
	 * the click.
	 */
	boolean testNavigationArrows(int xScreenpos, int yScreenpos) {
		if (arrowLeft != null && arrowLeft.contains(xScreenpos, yScreenpos)) {
			moveMap(2);
			return true;
		}
		if (arrowRight != null && arrowRight.contains(xScreenpos, yScreenpos)) {
			moveMap(1);
			return true;
		}
		if (arrowTop != null && arrowTop.contains(xScreenpos, yScreenpos)) {
			moveMap(3);
			return true;
		}
		if (arrowDown != null && arrowDown.contains(xScreenpos, yScreenpos)) {
			moveMap(4);
			return true;
		}
		return false;
	}

	@Override
	public void repaintMap() {
		requestRepaint();
	}

	/**
	 * Testet, ob ein Item mit einer Strecke verbinden kann, und produziert eine
	 * visuelle Darstellung.
	 * 
	 * @param itemid the new test item connected
	 * @return true, wenn ein verbindender Pfad gefunden wird.
	 */
	public boolean testItemConnected(long itemid) {
		Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(itemid);
		if (mark == null) {
			return false;
		}
		Extent testextent = new Extent(mark.getPosition(), mark.getPosition());
		// Candidate paths are looked up in a small box around the landmark; the distance limit in
		// metres is applied later.
		testextent = testextent.getExtentWithMargin(0.001);

		// Strecke ermitteln
		List<Path> pathlist = new ArrayList<Path>();
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(testextent, pathlist);

		// Suche den am nächsten liegenden Pfad
		Path bestpath = null;
		double bestdistance = Double.MAX_VALUE;
		for (Path test : pathlist) {
			double dist = test.getMinimalDistance(mark.getPosition()); // m
			if (dist < bestdistance) {
				// Dieser Pfad ist besser.
				bestpath = test;
				bestdistance = dist;
			}
		}
		List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
		// The selection is cleared before searching, so a failed test leaves nothing selected.
		selectedPaths.clear();
		if (bestpath != null) {
			// Einen Pfad gefunden
			Point2D.Double pos = bestpath.getMinimalDistancePosition(mark.getPosition());
			double dist = CoordinateUtils.getRealDistance(mark.getPosition(), pos);
			// Prüfe den Abstand, zulässig ist kleiner als 20 m
			if (dist > 20) {
				return false;
			}
			Landmark start = bestpath.getStartPoint();
			Landmark end = bestpath.getEndPoint();
			// A path that starts or ends at the item itself does not count as a connection.
			if (start.getId() == itemid || end.getId() == itemid) {
				// selbst
				return false;
			}
			selectedPaths.add(bestpath);
			// markieren
			tpa.getCurrentTour().getCurrentday().setDisconnectedItem(mark);
			repaintMap();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Testet, ob ein existierender Pfad die Itemids verbindet, und produziert eine
	 * visuelle Darstellung.
	 * 
	 * @param startitemid
	 * @param enditemid
	 * @param testextent
	 * @return true, wenn ein verbindender Pfad gefunden wird.
	 */
	public boolean testExistingPath(long startitemid, long enditemid, Extent testextent) {
		return testExistingPath(startitemid, enditemid, testextent, true);
	}

	/**
	 * Testet, ob ein existierender Pfad die Itemids verbindet, und produziert eine
	 * visuelle Darstellung.
	 *
	 * @param startitemid the startitemid
	 * @param enditemid the enditemid
	 * @param testextent the testextent
	 * @param clearSelected the clear selected
	 * @return true, wenn ein verbindender Pfad gefunden wird.
	 */
	public boolean testExistingPath(long startitemid, long enditemid, Extent testextent,
			boolean clearSelected) {
		Landmark startmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(startitemid);
		if (startmark == null) {
			return false;
		}
		Landmark endmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(enditemid);
		if (endmark == null) {
			return false;
		}

		// Strecke ermitteln
		List<Path> pathlist = new ArrayList<Path>();
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(testextent, pathlist);

		// Suche einen Pfad, der beide Items verbindet
		Path existingpath = null;
		// Takes the first path found that joins both items in either direction.
		for (int i = 0; i < pathlist.size() && existingpath == null; i++) {
			Path test = pathlist.get(i);
			if ((test.getStartID() == startitemid && test.getEndID() == enditemid)
					|| (test.getStartID() == enditemid && test.getEndID() == startitemid)) {
				existingpath = test;
			}
		}
		List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
		if (clearSelected) {
			selectedPaths.clear();
		}
		if (existingpath != null) {
			selectedPaths.add(existingpath);
			return true;
		}
		return false;
	}

	@Override
	public void setShowRuler(boolean showRuler) {
		this.showRuler = showRuler;
	}

	@Override
	public TourenplanerApp getTpa() {
		return tpa;
	}

	@Override
	public double getScaleForLimit() {
		return scale;
	}

	@Override
	public void handleContextMenu(MouseEvent e) {
		cmh.handleContextMenu(e);
	}
	
	IMapPanelInterface.RepaintAggregator aggregator = new IMapPanelInterface.RepaintAggregator(this);
	
	@Override
	public void requestRepaint() {
		// Repaints are handed to the aggregator, so several requests in a row can be merged.
		aggregator.requestRepaint();
	}
}
