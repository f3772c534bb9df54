/*
 * Routes the classic map panel's AWT input. Popup triggers open the panel's context menu, and
 * press, click, release and drag go to the app's UiState together with the panel. Moves go to a
 * MapMousoverListener for tooltips, and the wheel zooms around the pointer. Key events are
 * accepted but ignored.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Mouse handling of the classic map: hands the events to the UiState; the navigation arrows
 * move the map, the wheel zooms.
 */
public class MapPanelListener implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	final MapPanel m_Panel;

	final MapMousoverListener mouseoverListener;

	public MapPanelListener(MapPanel panel) {
		m_Panel = panel;
		this.mouseoverListener = new MapMousoverListener(m_Panel);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger is checked on both press and release because AWT platforms differ in
		// which of the two events carries it.
		if (e.isPopupTrigger()) {
			m_Panel.handleContextMenu(e);
		} else {
			m_Panel.tpa.uiState.mousePressed(e, m_Panel);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Popup clicks were already handled on press or release.
		if (e.isPopupTrigger()) {
			return;
		}
		// a click on a navigation arrow only moves the map
		if (e.getClickCount() == 1 && m_Panel.testNavigationArrows(e.getX(), e.getY())) {
			return;
		}
		// Only single and double clicks are passed on; a triple click does nothing.
		if (e.getClickCount() == 1) {
			m_Panel.tpa.uiState.mouseClicked(e, m_Panel);
		} else if (e.getClickCount() == 2) {
			m_Panel.tpa.uiState.mouseDoubleclicked(e, m_Panel);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			m_Panel.handleContextMenu(e);
		} else {
			m_Panel.tpa.uiState.mouseReleased(e, m_Panel);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		m_Panel.tpa.uiState.mouseDragged(e, m_Panel);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		mouseoverListener.onMouseMoved(e);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// A positive rotation (wheel turned toward the user) zooms out; zero or a negative
		// rotation zooms in, centred on the pointer pixel.
		if (e.getWheelRotation() > 0)
			m_Panel.zoomOut(e.getX(), e.getY());
		else
			m_Panel.zoomIn(e.getX(), e.getY());
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
