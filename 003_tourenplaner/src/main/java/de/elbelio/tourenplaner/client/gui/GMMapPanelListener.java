/*
 * Implements the mouse, key, item and action listener interfaces for one GMMapPanel and routes the
 * events it receives. Popup triggers open the panel's context menu; other presses, clicks,
 * releases and drags go to the app's current uiState; moves go to a MapMousoverListener built for
 * the same panel; wheel turns zoom around the pointer. Entering and leaving the panel switch the
 * shared tooltip delay, and key, item and action events are ignored.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ToolTipManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMMapPanelListener  implements ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final Logger LOG = LoggerFactory.getLogger(GMMapPanelListener.class);

	final GMMapPanel m_Panel;
	
	final MapMousoverListener mouseoverListener;

	public GMMapPanelListener(GMMapPanel panel) {
		m_Panel = panel;
		this.mouseoverListener = new MapMousoverListener(m_Panel);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		TourenplanerApp tpa = m_Panel.getTpa();
		// The popup trigger is checked on both press and release because platforms differ in which
		// of the two events reports it.
		if(e.isPopupTrigger()) {
			m_Panel.handleContextMenu(e);
		} else {
			tpa.uiState.mousePressed(e, m_Panel);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if(! e.isPopupTrigger()){
			// Single and double clicks go to different uiState handlers; click counts of three or
			// more are dropped.
			if (e.getClickCount() == 1) {
				m_Panel.getTpa().uiState.mouseClicked(e, m_Panel);
			} else if (e.getClickCount() == 2) {
				m_Panel.getTpa().uiState.mouseDoubleclicked(e, m_Panel);
			}
		}
	}

    /**
     * Holds the global ToolTipManager delay saved by mouseEntered so that mouseExited can restore
     * it; an exit with no earlier enter restores 0.
     */
    private int initialDelay;

	@Override
	public void mouseEntered(MouseEvent e) {
        ToolTipManager toolTipManager = javax.swing.ToolTipManager.sharedInstance();
        initialDelay
                = toolTipManager.getInitialDelay();
        LOG.debug("ToolTipManager.sharedInstance().getInitialDelay() {}", initialDelay);
        // A zero delay shows map tooltips at once while the pointer is inside the panel. Because
        // the manager is shared, the change affects every component until mouseExited restores the
        // old value.
        toolTipManager.setInitialDelay(0);
	}
	@Override
	public void mouseExited(MouseEvent e) {
        LOG.debug("ToolTipManager.sharedInstance().setInitialDelay({})", initialDelay);
        ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
	}
    @Override
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) {
			m_Panel.handleContextMenu(e);
		} else {
			m_Panel.tpa.uiState.mouseReleased(e, m_Panel);
			
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		m_Panel.tpa.uiState.mouseDragged(e, m_Panel);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Positive rotation (wheel toward the user) zooms out; negative zooms in, centred
		// on the pointer. Zero rotation does nothing.
		if (e.getPreciseWheelRotation() > 0)
			m_Panel.zoomOut(e.getX(), e.getY());
		else if (e.getPreciseWheelRotation() < 0)
			m_Panel.zoomIn(e.getX(), e.getY());
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		mouseoverListener.onMouseMoved(e);
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
	
}
