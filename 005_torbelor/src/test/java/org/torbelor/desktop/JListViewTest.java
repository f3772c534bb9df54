/*
 * Swing tests for JListView that use real frames. Each test builds views on the event thread and
 * waits for it with idle. It then reads renderer labels, cell bounds, the slider and search state,
 * or drives the mouse with a Robot. JUnit makes a new instance per test, so each one starts from a
 * catalog with apple and pear and a shelf holding 12 apples and 7 pears. Every frame shown is
 * recorded and disposed after the test.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.desktop.dnd.MoveAction;
import org.torbelor.desktop.models.CountingStockListModel;
import org.torbelor.desktop.renderer.CatalogListViewRenderer.ShadowStyle;
import org.torbelor.desktop.renderer.CountingStockListViewRenderer;
import org.torbelor.desktop.renderer.DataBasketListViewRenderer;
import org.torbelor.desktop.renderer.StoringStockListViewRenderer;
import org.torbelor.web.movestrategies.CSDBStrategy;

class JListViewTest {

	final CatalogImpl<CatalogItem> cat = new CatalogImpl<CatalogItem>("cat");
	final CountingStockImpl<StockItem, CatalogItem> shelf = new CountingStockImpl<StockItem, CatalogItem>("shelf", cat);
	final DataBasketImpl db = new DataBasketImpl();
	/**
	 * Frames opened by show are kept here so close can dispose them even when a test fails.
	 */
	final List<JFrame> frames = new ArrayList<JFrame>();

	JListViewTest() {
		cat.add(new CatalogItemImpl("apple", 0.5), null);
		cat.add(new CatalogItemImpl("pear", 0.8), null);
		shelf.add("apple", 12, null);
		shelf.add("pear", 7, null);
	}

	@AfterEach
	void close() throws Exception {
		// Disposal runs on the event thread and waits there, so no frame outlives its test.
		SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
	}

	JFrame show(Component... views) throws Exception {
		JFrame f = new JFrame();
		// One column per view, 300 px wide each, so views sit side by side in a single row.
		f.setLayout(new java.awt.GridLayout(1, views.length));
		for (Component c : views)
			f.add(c);
		f.setSize(300 * views.length, 400);
		f.setVisible(true);
		frames.add(f);
		return f;
	}

	static void idle() throws Exception {
		// Three empty event-thread rounds let events queued by earlier events run too, before a
		// test reads layout or state.
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Collects the text of visible labels depth first, so a cell's labels come back in component
	 * order.
	 */
	static List<String> texts(Component c, List<String> out) {
		if (c instanceof JLabel && c.isVisible())
			out.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				texts(k, out);
		return out;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<String> cell(JListView v, int index) {
		JList list = v.getList();
		ListCellRenderer r = list.getCellRenderer();
		// Asks the renderer for row index as unselected and unfocused, and reads its labels
		// without painting the list.
		return texts(r.getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false), new ArrayList<String>());
	}

	static Point center(JListView v, int index) {
		Rectangle b = v.getList().getCellBounds(index, index);
		// The result is in list coordinates; the drag test turns it into screen coordinates for
		// the Robot.
		return new Point(b.x + b.width / 2, b.y + b.height / 2);
	}

	@Test
	void showsItemsThroughEachRenderer() throws Exception {
		// Moves 2 of the 7 pears into the basket, so the shelf row is expected to show 5 and the
		// basket entry 2.
		new org.torbelor.web.movestrategies.CSDBStrategy().moveToDestination(shelf, db, "pear", db, 2);
		DefaultListModel<Object> basket = new DefaultListModel<Object>();
		// The condition matches on the secondary key "pear" to fetch the entry just created.
		basket.addElement(db.get(new DataBasketConditionImpl<DataBasketEntry>(null, "pear", null, null, null)));
		DefaultListModel<Object> stored = new DefaultListModel<Object>();
		stored.addElement(new StockItemImpl(cat.get("apple", null, false)));
		JListView[] v = new JListView[3];
		SwingUtilities.invokeAndWait(() -> {
			v[0] = new JListView(new CountingStockListModel(shelf, db), null, new CountingStockListViewRenderer(ShadowStyle.DROP, Locale.US));
			v[1] = new JListView(basket, null, new DataBasketListViewRenderer());
			v[2] = new JListView(stored, null, new StoringStockListViewRenderer(ShadowStyle.NONE, Locale.US));
			try {
				show(v);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		idle();
		SwingUtilities.invokeAndWait(() -> {
			// The counting-stock renderer is expected to show count, name and a Locale.US price,
			// e.g. 12, apple, $0.50.
			assertEquals(List.of("12", "apple", "$0.50"), cell(v[0], 0));
			assertEquals(List.of("5", "pear", "$0.80"), cell(v[0], 1));
			// Only the first two labels of the basket cell are checked.
			assertEquals(List.of("2", "pear"), cell(v[1], 0).subList(0, 2));
			assertEquals(List.of("apple", "$0.50"), cell(v[2], 0));
			BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_ARGB);
			// Paints into an offscreen image to run the painting code outside the screen.
			v[0].paint(img.createGraphics());
			Rectangle a = v[0].getList().getCellBounds(0, 0), b = v[0].getList().getCellBounds(1, 1);
			// Cells are expected to lie in a row, with cell 1 starting at or after the right edge
			// of cell 0.
			assertTrue(a.width > 10 && b.x >= a.x + a.width, "cells laid out side by side");
			// The bounds of rows 0 to 1 must be the one rectangle spanning both cells, from cell
			// 0's left edge to cell 1's right edge.
			assertEquals(new Rectangle(a.x, a.y, b.x + b.width - a.x, a.height), v[0].getList().getCellBounds(0, 1));
		});
	}

	@Test
	void filtersZoomsAndReportsSelection() throws Exception {
		CountingStockListModel model = new CountingStockListModel(shelf, db);
		JListView[] v = new JListView[1];
		SwingUtilities.invokeAndWait(() -> {
			v[0] = new JListView(model, null, new CountingStockListViewRenderer());
			try {
				show(v[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		idle();
		// The observer array receives the selected index; -1 shows that no selection has been
		// reported yet.
		int[] observer = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			JList<?> list = v[0].getList();
			assertTrue(v[0].addSelectionObserver(observer));
			Point p = center(v[0], 1);
			// A synthetic press on row 1's centre is expected to update the observer within the
			// same event-thread task.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			assertEquals(1, observer[0]);

			int width = ((JListView.JListViewList) list).getActualCellSize().width;
			int value = v[0].getSlider().getValue();
			// A Ctrl wheel event with rotation 3 is expected to raise the zoom slider by 15 and
			// widen the cells.
			v[0].getScrollpane().dispatchEvent(new MouseWheelEvent(v[0].getScrollpane(), MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, 10, 10, 0,
					false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3));
			assertEquals(value + 15, v[0].getSlider().getValue());
			assertTrue(((JListView.JListViewList) list).getActualCellSize().width > width);

			// "PE" matches pear but not apple, so the expected count is 1 even though the search
			// text is upper case.
			v[0].getSearchField().setText("PE");
			assertEquals(1, model.getSize());
			assertEquals("pear", ((CountingStockListModel.CountingStockListItem) model.getElementAt(0)).getCatalogItem().getName());
			assertEquals("1 found", v[0].getSearchResultLabel().getText());

			// These constraints are expected to put the slider at 50; a view made with no
			// arguments must still have a renderer.
			v[0].setCellConstraints(.02f, .5f, .05f, 1f);
			assertEquals(50, v[0].getSlider().getValue());
			assertNotNull(new JListView().getList().getCellRenderer());
		});
	}

	@Test
	void searchFiltersANewModelAndCanBeShownAgain() throws Exception {
		CountingStockListModel model = new CountingStockListModel(shelf, db);
		SwingUtilities.invokeAndWait(() -> {
			JListView v = new JListView(new CountingStockListModel(shelf, db), null, new CountingStockListViewRenderer());
			// The search has to filter the model set afterwards, not the one passed to the
			// constructor.
			v.setModel(model);
			v.getSearchField().setText("PE");
			assertEquals(1, model.getSize());
			v.setShowSearch(false);
			// Hiding and then showing the search again must make its panel visible.
			v.setShowSearch(true);
			assertTrue(v.getSearchField().getParent().isVisible());
		});
	}

	@Test
	void dragMovesUnitsThroughMoveAction() throws Exception {
		CountingStockListModel shelfModel = new CountingStockListModel(shelf, db);
		DefaultListModel<Object> basketModel = new DefaultListModel<Object>();
		JListView[] v = new JListView[2];
		int[] performed = { 0 };
		SwingUtilities.invokeAndWait(() -> {
			v[0] = new JListView(shelfModel, null, new CountingStockListViewRenderer());
			v[1] = new JListView(basketModel, null, new DataBasketListViewRenderer());
			v[0].setDnDPartner(v[1]);
			// The action moves the dragged count from the shelf into the basket and counts its own
			// calls, so the second drag can show that nothing happened.
			v[0].setMoveAction(new MoveAction() {
				public boolean isAllowed() {
					return true;
				}

				public int countItems() {
					return ((CountingStockListModel.CountingStockListItem) v[0].getList().getSelectedValue()).getCount();
				}

				public void perform(Object item, int count) {
					performed[0]++;
					String name = ((CountingStockListModel.CountingStockListItem) item).getCatalogItem().getName();
					new CSDBStrategy().moveToDestination(shelf, db, name, db, count);
					shelfModel.update();
				}
			});
			try {
				show(v);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		idle();
		// The Robot moves the real pointer, so this test needs a display and screen coordinates.
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		Point from = center(v[0], 0);
		SwingUtilities.convertPointToScreen(from, v[0].getList());
		Point to = new Point(v[1].getWidth() / 2, v[1].getHeight() / 2);
		SwingUtilities.convertPointToScreen(to, v[1]);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Holding still before moving is expected to add two units to the one dragged, so perform
		// gets 3 and the shelf goes from 12 to 9 apples.
		robot.delay(DragItemPanel.MORE_ITEMS_DELAY * 2 + 300);
		// The pointer moves in ten steps so the drag is seen as a gesture rather than a jump.
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		idle();
		assertEquals(1, performed[0]);
		assertEquals(9, shelf.countItems("apple", null), "held on the item for two more units");
		assertEquals(3, db.get(new DataBasketConditionImpl<DataBasketEntry>(null, "apple", null, null, null)).getValue());

		// dropped outside the partner: nothing moves
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Both steps go up and away from the basket view, so the release lands outside the
		// partner.
		robot.mouseMove(from.x + 5, from.y - 60);
		robot.mouseMove(from.x + 10, from.y - 80);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		idle();
		assertEquals(1, performed[0]);
	}
}
