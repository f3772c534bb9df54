/*
 * Decides the map panel's tooltip text as the pointer moves. A landmark near the pointer comes
 * first; otherwise a path counts if its closest point lies within a few pixels; otherwise the
 * tooltip is cleared. The last pointer pixel and the last landmark shown are kept in the app's
 * shared UiState, so repeated events on the same pixel, or over the same landmark, do no work.
 * Coordinates pass through the panel in both directions, from screen to map and back.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MatchPosition;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

/**
 * Shows the tooltip of the landmark or path under the mouse pointer on a map panel.
 */
public class MapMousoverListener {

	/** distance in screen pixels within which a path counts as under the pointer */
	private static final int PATH_HIT_PIXELS = 8;

	private final IMapPanelInterface m_Panel;

	public MapMousoverListener(IMapPanelInterface panel) {
		m_Panel = panel;
	}

	public void onMouseMoved(MouseEvent e) {
		// Tooltips can only be set on a JComponent, so any other kind of component gets none.
		if (!(m_Panel.asComponent() instanceof JComponent)) {
			return;
		}
		JComponent component = (JComponent) m_Panel.asComponent();
		TourenplanerApp tpa = m_Panel.getTpa();
		UiState uiState = tpa.uiState;
		// nothing to do while the pointer stays on the same pixel
		if (uiState.lasttooltip_x == e.getX() && uiState.lasttooltip_y == e.getY()) {
			return;
		}
		uiState.lasttooltip_x = e.getX();
		uiState.lasttooltip_y = e.getY();

		// The landmark and path searches work in map (user) coordinates, so the pointer pixel is
		// converted first.
		Point2D.Double point = m_Panel.screenToUser(e.getX(), e.getY(), new Point2D.Double());
		MapList maps = MapList.getInstance();
		Landmark mark = maps.guessBestLandmarkFit(point.x, point.y, e.getX(), e.getY(), uiState.drawsettings, m_Panel, null);
		if (mark != null) {
			// The text is set only when the landmark changes, so moving over the same landmark
			// does not rebuild its HTML.
			if (mark != uiState.lasttooltipitem) {
				uiState.lasttooltipitem = mark;
				component.setToolTipText(mark.getHTMLToolTipText(null));
			}
			return;
		}
		// Clearing the last item means that coming back onto the same landmark after a path or an
		// empty area sets its text again.
		uiState.lasttooltipitem = null;

		String text = null;
		Path path = maps.guessBestPathFit(point.x, point.y, true, 50, false, false, null);
		if (path != null) {
			Point2D.Double nearby = path.getMinimalDistancePosition(point);
			if (nearby != null) {
				Point2D.Double nearbyScr = m_Panel.userToScreen(nearby);
				// The hit test is a square in screen pixels. With the pointer at (100,100), a path
				// point at (106,97) counts, but (109,100) does not.
				if (Math.abs(nearbyScr.getX() - e.getX()) <= PATH_HIT_PIXELS && Math.abs(nearbyScr.getY() - e.getY()) <= PATH_HIT_PIXELS) {
					MatchPosition match = path.getMatchPosition(new Position3D(nearby));
					if (match != null) {
						text = (String) path.getHTMLToolTipText(match)[0];
					}
				}
			}
		}
		// A null text removes the tooltip when neither a landmark nor a path is hit.
		component.setToolTipText(text);
	}
}
