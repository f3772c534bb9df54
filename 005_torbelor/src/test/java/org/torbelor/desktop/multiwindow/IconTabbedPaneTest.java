/*
 * Checks that MultiWindow's tab pane follows the Shop's sales points. It expects a tab for each
 * one added, title colours for idle and running states, a hover popup with the user and process,
 * selection of the current sales point by clicking a tab, and a close icon that only records the
 * click. The Shop singleton outlives the test, so its sales points are cleared before and after.
 */
package org.torbelor.desktop.multiwindow;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.Shop;
import org.torbelor.core.users.User;
import org.torbelor.desktop.interop.WindowsExtensions;

class IconTabbedPaneTest {

	/**
	 * Unlike the list-view test's helper, this one collects every label, visible or not, depth
	 * first.
	 */
	static List<String> texts(Component c, List<String> out) {
		if (c instanceof JLabel)
			out.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				texts(k, out);
		return out;
	}

	/**
	 * Three empty event-thread rounds let events queued by earlier ones run too.
	 */
	static void idle() throws Exception {
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void showsSalesPointTabsWithStateAndPreview() throws Exception {
		Shop.getInstance().getSalesPoints().clear();
		SalesPoint till = new SalesPoint("Till");
		SalesPoint office = new SalesPoint("Office");
		MultiWindow[] w = new MultiWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new MultiWindow("shop");
			Shop.getInstance().addSalesPoint(till);
			Shop.getInstance().addSalesPoint(office);
			till.attach(new User("Anna", null));
			w[0].setSize(600, 400);
			w[0].setVisible(true);
		});
		idle();
		IconTabbedPane tabs = w[0].getTabbedPane();
		// Each tab component holds the title label first and the close button second.
		Container tab0 = (Container) tabs.getTabComponentAt(0), tab1 = (Container) tabs.getTabComponentAt(1);
		JLabel title0 = (JLabel) tab0.getComponent(0), title1 = (JLabel) tab1.getComponent(0);
		try {
			SwingUtilities.invokeAndWait(() -> {
				assertEquals("Till", title0.getText());
				assertEquals(new Color(0x18, 0x51, 0x00), title0.getForeground(), "idle");
				// Starting a process on the office is expected to recolour its title within the
				// same event-thread task.
				office.runProcess(new SaleProcess("Stocktaking"));
				assertEquals(new Color(0xC6, 0x4F, 0x00), title1.getForeground(), "process running");
			});

			Robot robot = new Robot();
			robot.setAutoDelay(20);
			// A point 5 px into the title, turned into screen coordinates so the Robot can hover
			// over it.
			Point p = new Point(5, title0.getHeight() / 2);
			SwingUtilities.convertPointToScreen(p, title0);
			robot.mouseMove(p.x, p.y);
			robot.waitForIdle();
			idle();
			Container popup = w[0].getPopupLayer();
			// Hovering is expected to put exactly one information panel on the popup layer, naming
			// the attached user and showing no process.
			assertEquals(1, popup.getComponentCount(), "hover shows the information panel");
			List<String> info = texts(popup, new ArrayList<String>());
			assertTrue(info.containsAll(List.of("Anna", "user: Anna", "no process running", "preview")), info.toString());

			p = new Point(5, title1.getHeight() / 2);
			SwingUtilities.convertPointToScreen(p, title1);
			robot.mouseMove(p.x, p.y);
			// Clicking the second tab is expected to make office the Shop's current sales point
			// and to refill the popup with its details.
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
			idle();
			assertSame(office, Shop.getInstance().getCurrentSalesPoint());
			assertEquals(1, tabs.getSelectedIndex());
			List<String> info1 = texts(popup, new ArrayList<String>());
			assertTrue(info1.containsAll(List.of("No User", "running Stocktaking")), info1.toString());

			SwingUtilities.invokeAndWait(() -> {
				// Selecting by the native handle of tab 0's proxy is expected to pick tab 0.
				tabs.setSelectedIndex(WindowsExtensions.getHandle(tabs.getProxy(0)));
				assertEquals(0, tabs.getSelectedIndex());
				((JButton) tab1.getComponent(1)).doClick();
				assertEquals(1, tabs.getIconClicked());
				assertEquals(2, tabs.getTabCount(), "the cross only records the tab");
			});
		} finally {
			// Disposal and clearing run even when an assertion fails, so later tests start without
			// these sales points.
			SwingUtilities.invokeAndWait(() -> w[0].dispose());
			Shop.getInstance().getSalesPoints().clear();
		}
	}
}
