/*
 * Runs a fixed sequence of moves over a catalog with three priced items, a second catalog, two
 * counting stocks, two storing stocks and one shared basket, and prints the outcome and every
 * container after each move. All moves go through move, which picks the direction and always
 * passes the shared basket. The window is built on a fresh instance that fills its own shelf and
 * storage. There, drag-and-drop calls MoveActions made by action; each one runs a strategy and
 * then the same refresh that rebuilds all three list models.
 */
package org.torbelor.example;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.Shop;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.StoringStockImpl;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.users.User;
import org.torbelor.desktop.JListView;
import org.torbelor.desktop.dnd.MoveAction;
import org.torbelor.desktop.models.CountingStockListModel;
import org.torbelor.desktop.multiwindow.MultiWindow;
import org.torbelor.desktop.renderer.CatalogListViewRenderer.ShadowStyle;
import org.torbelor.desktop.renderer.CountingStockListViewRenderer;
import org.torbelor.desktop.renderer.DataBasketListViewRenderer;
import org.torbelor.desktop.renderer.StoringStockListViewRenderer;
import org.torbelor.web.movestrategies.*;

/**
 * Example: moves items between a catalog, stocks and a data basket with the web move strategies,
 * printing the contents after each move. With --gui it then opens the shop window: one sales
 * point whose tab shows the shelf, the basket and the storage as list views; drag items between
 * them.
 */
public class ShopExample {

	final CatalogImpl<CatalogItem> catalog = new CatalogImpl<CatalogItem>("catalog");
	final CatalogImpl<CatalogItem> offers = new CatalogImpl<CatalogItem>("offers");
	/**
	 * Both counting stocks are built on catalog, whose item names are what the moves below count.
	 */
	final CountingStockImpl<StockItem, CatalogItem> shelf = new CountingStockImpl<StockItem, CatalogItem>("shelf", catalog);
	final CountingStockImpl<StockItem, CatalogItem> store = new CountingStockImpl<StockItem, CatalogItem>("store", catalog);
	final StoringStockImpl<StockItem, CatalogItem> storage = new StoringStockImpl<StockItem, CatalogItem>("storage");
	final StoringStockImpl<StockItem, CatalogItem> crates = new StoringStockImpl<StockItem, CatalogItem>("crates");
	/**
	 * The moves and the window's refresh share this one basket, so entries left by one move are
	 * seen by later ones.
	 */
	final DataBasketImpl db = new DataBasketImpl();

	/**
	 * Only the catalog is seeded here; the other containers get their contents from the moves or
	 * from openWindow.
	 */
	ShopExample() {
		catalog.add(new CatalogItemImpl("apple", 0.5), null);
		catalog.add(new CatalogItemImpl("pear", 0.8), null);
		catalog.add(new CatalogItemImpl("milk", 1.1), null);
	}

	/**
	 * The printed run always happens first. The window comes from a new instance created on the
	 * Swing event thread, so it starts from the constructor's state, not the state runMoves left.
	 */
	public static void main(String[] args) {
		ShopExample ex = new ShopExample();
		ex.runMoves();
		if (args.length > 0 && args[0].equals("--gui"))
			SwingUtilities.invokeLater(() -> new ShopExample().openWindow());
	}

	void move(MoveStrategy s, Object src, Object dst, String name, int count, boolean back) {
		// Both directions take source, destination, item name, basket and count in the same order;
		// back only selects the reverse call.
		boolean ok = back ? s.moveToSource(src, dst, name, db, count) : s.moveToDestination(src, dst, name, db, count);
		// An anonymous subclass has an empty simple name, so its superclass's name is printed
		// instead, e.g. CSSSStrategy for the one made in runMoves.
		System.out.println((back ? "back  " : "to    ") + (s.getClass().isAnonymousClass() ? s.getClass().getSuperclass() : s.getClass()).getSimpleName() + " " + count + " " + name + " -> " + ok);
		// The toString of every container follows, so the state after each move can be read off
		// the output.
		System.out.println("      " + catalog + " " + offers + " " + shelf + " " + store + " " + storage + " " + crates + " " + db);
	}

	void runMoves() {
		// Each back move uses the same strategy and containers as an earlier forward move and asks
		// for no more units than that move did.
		CCSStrategy ccs = new CCSStrategy();
		move(ccs, catalog, shelf, "apple", 5, false);
		move(ccs, catalog, shelf, "apple", 1, true);
		move(new CSCSStrategy(), shelf, store, "apple", 2, false);
		move(new CSCSStrategy(), shelf, store, "apple", 1, true);
		move(new CSDBStrategy(), shelf, db, "apple", 2, false);
		move(new CSDBStrategy(), shelf, db, "apple", 1, true);
		move(new DBCSStrategy(), db, store, "apple", 1, false);
		move(new DBCSStrategy(), db, store, "apple", 1, true);
		// This subclass stores the counted item's StockItem as it is rather than making a new one.
		move(new CSSSStrategy() {
			protected StockItem createStockItem(StockItem si) {
				return si;
			}
		}, shelf, storage, "apple", 2, false);
		// Each pear taken from the catalog becomes a new StockItemImpl, which the storing-stock
		// moves below then shift between storage, crates and the basket.
		move(new CSSStrategy() {
			protected StockItem createStockItem(CatalogItem ci) {
				return new StockItemImpl(ci);
			}
		}, catalog, storage, "pear", 1, false);
		move(new SSSSStrategy(), storage, crates, "pear", 1, false);
		move(new SSSSStrategy(), storage, crates, "pear", 1, true);
		move(new SSDBStrategy(), storage, db, "pear", 1, false);
		move(new DBSSStrategy(), db, crates, "pear", 1, false);
		move(new DBSSStrategy(), db, crates, "pear", 1, true);
		move(new SSDBStrategy(), storage, db, "pear", 1, true);
		// An apple can only leave storage if the CSSS move above put apples there.
		move(new SSCSStrategy() {
			protected StockItem createStockItem(StockItem si) {
				return si;
			}
		}, storage, shelf, "apple", 1, false);
		// The catalog moves work on milk with a count of 1, since catalog items move whole.
		move(new CCStrategy(), catalog, offers, "milk", 1, false);
		move(new CCStrategy(), catalog, offers, "milk", 1, true);
		move(new CDBStrategy(), catalog, db, "milk", 1, false);
		move(new DBCStrategy(), db, catalog, "milk", 1, false);
		move(new DBCStrategy(), db, catalog, "milk", 1, true);
		move(new CDBStrategy(), catalog, db, "milk", 1, true);
		try {
			// Asks for more apples than the moves above ever put on the shelf; the
			// RuntimeException this raises is printed instead of ending main.
			move(new CSCSStrategy(), shelf, store, "apple", 99, false);
		} catch (RuntimeException e) {
			System.out.println("      " + e);
		}
	}

	/** A move of the dragged item's units, done with a web strategy; every list shows the result. */
	MoveAction action(final JListView from, final MoveStrategy s, final Object src, final Object dst, final boolean back, final Runnable refresh) {
		// isAllowed is always true, so every drag between partner views reaches perform.
		return new MoveAction() {
			public boolean isAllowed() {
				return true;
			}

			// Units offered for a drag: a counting-stock row gives its count, a basket entry with
			// an Integer value gives that value, and anything else, such as a single stored item,
			// gives 1.
			public int countItems() {
				Object o = from.getList().getSelectedValue();
				if (o instanceof CountingStockListModel.CountingStockListItem)
					return ((CountingStockListModel.CountingStockListItem) o).getCount();
				return o instanceof DataBasketEntry && ((DataBasketEntry) o).getValue() instanceof Integer ? (Integer) ((DataBasketEntry) o).getValue() : 1;
			}

			public void perform(Object item, int count) {
				// The name comes from the row's catalog item, the entry's secondary key, or the
				// StockItem; any other item type fails the cast.
				String name = item instanceof CountingStockListModel.CountingStockListItem
						? ((CountingStockListModel.CountingStockListItem) item).getCatalogItem().getName()
						: item instanceof DataBasketEntry ? ((DataBasketEntry) item).getSecondaryKey() : ((StockItem) item).getName();
				// The basket view's action has back set, which is how basket entries dragged onto
				// the shelf return to it.
				if (back)
					s.moveToSource(src, dst, name, db, count);
				else
					s.moveToDestination(src, dst, name, db, count);
				// The strategy's boolean result is not checked, so refresh runs after failed moves
				// too.
				refresh.run();
			}
		};
	}

	JFrame openWindow() {
		// Shelf counts of 12, 7 and 3 and three stored pears, each a new StockItemImpl for the
		// catalog's pear, give every list something to drag.
		shelf.add("apple", 12, null);
		shelf.add("pear", 7, null);
		shelf.add("milk", 3, null);
		for (int i = 0; i < 3; i++)
			storage.add(new StockItemImpl(catalog.get("pear", null, false)), null);

		final CountingStockListModel shelfModel = new CountingStockListModel(shelf, db);
		final DefaultListModel<Object> basketModel = new DefaultListModel<Object>();
		final DefaultListModel<Object> storageModel = new DefaultListModel<Object>();
		final JListView shelfView = new JListView(shelfModel, null, new CountingStockListViewRenderer(ShadowStyle.DROP, Locale.US));
		final JListView basketView = new JListView(basketModel, null, new DataBasketListViewRenderer(ShadowStyle.DROP, Locale.US));
		final JListView storageView = new JListView(storageModel, null, new StoringStockListViewRenderer(ShadowStyle.DROP, Locale.US));
		// The basket and storage models are cleared and refilled, and the shelf model recomputes,
		// so every view matches the data after each move.
		Runnable refresh = () -> {
			shelfModel.update();
			basketModel.clear();
			// Every entry this all-null condition yields from the basket is listed.
			for (Iterator<DataBasketEntry> it = db.iterator(new DataBasketConditionImpl<DataBasketEntry>(null, null, null, null, null)); it.hasNext();)
				basketModel.addElement(it.next());
			storageModel.clear();
			for (Iterator<StockItem> it = storage.iterator(null, false); it.hasNext();)
				storageModel.addElement(it.next());
		};
		refresh.run();
		// Drop targets: shelf rows drop on the basket, basket entries drop back on the shelf, and
		// stored items drop on the shelf. All three actions share the same refresh.
		shelfView.setDnDPartner(basketView);
		shelfView.setMoveAction(action(shelfView, new CSDBStrategy(), shelf, db, false, refresh));
		basketView.setDnDPartner(shelfView);
		basketView.setMoveAction(action(basketView, new CSDBStrategy(), shelf, db, true, refresh));
		storageView.setDnDPartner(shelfView);
		// Storage-to-shelf makes a new StockItemImpl with the dragged item's name and associated
		// item, so the shelf does not get the stored object itself.
		storageView.setMoveAction(action(storageView, new SSCSStrategy() {
			protected StockItem createStockItem(StockItem si) {
				return new StockItemImpl(si.getName(), si.getAssociatedItem(null));
			}
		}, storage, shelf, false, refresh));

		// The till gets a user and the office runs a process, so the two tabs show different
		// states; only the till's tab holds the lists.
		SalesPoint till = new SalesPoint("Till 1");
		till.attach(new User("Anna", null));
		SalesPoint office = new SalesPoint("Office");
		// The window is created before the sales points are added, the same order the tab test
		// relies on to get one tab per point.
		MultiWindow window = new MultiWindow("Shop example");
		Shop.getInstance().addSalesPoint(till);
		Shop.getInstance().addSalesPoint(office);
		office.runProcess(new SaleProcess("Stocktaking"));
		JPanel lists = new JPanel(new GridLayout(3, 1));
		lists.add(shelfView);
		lists.add(basketView);
		lists.add(storageView);
		window.getTabbedFrame(till).add(lists, BorderLayout.CENTER);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setSize(900, 700);
		window.setVisible(true);
		return window;
	}
}
