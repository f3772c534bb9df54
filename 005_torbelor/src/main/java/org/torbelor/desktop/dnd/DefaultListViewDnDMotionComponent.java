/*
 * Turns the dragged object into a shadow object that carries the dragged count, then paints it
 * through the list view's own cell renderer, so the dragged picture looks like a list cell of the
 * list's cell size. The shadow is kept in a field and rebuilt on every setDragItem.
 */
package org.torbelor.desktop.dnd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.desktop.JListView;
import org.torbelor.desktop.models.CountingStockListModel;

/**
 * Shows the dragged items as the list view's renderer draws a cell, with the dragged count.
 */
public class DefaultListViewDnDMotionComponent extends DnDMotionComponent {

	private static final long serialVersionUID = 1L;

	/** A catalog item being dragged, count units of it. */
	public static class ShadowCatalogItem {
		public CatalogItem ci;
		public int count;

		public ShadowCatalogItem(CatalogItem ci, int count) {
			this.ci = ci;
			this.count = count;
		}
	}

	/** count units of a data basket entry being dragged. */
	public static class ShadowCountingStockItemDBEntry {
		public DataBasketEntry dbe;
		public int count;

		public ShadowCountingStockItemDBEntry(DataBasketEntry dbe, int count) {
			this.dbe = dbe;
			this.count = count;
		}
	}

	private final JListView listView;
	private final CellRendererPane rendererPane = new CellRendererPane();
	private Object shadow = null;

	public DefaultListViewDnDMotionComponent(JListView listView) {
		this.listView = listView;
		// The renderer pane is added as a child so the renderer components it paints have a parent
		// inside this component's hierarchy.
		add(rendererPane);
		// The cast requires the view's list to be a JListView.JListViewList; the preferred size is
		// copied so it does not follow later changes of that Dimension object.
		Dimension size = ((JListView.JListViewList) listView.getList()).getActualCellSize();
		setPreferredSize(new Dimension(size));
	}

	@Override
	public void setDragItem(Object item, int count) {
		// A counting stock list item is unwrapped to its catalog item and takes the dragged count
		// instead of its own stock count, so list items and bare catalog items both become a
		// ShadowCatalogItem; CountingStockItemDBEntry objects get their own shadow, and any other
		// object is handed to the renderer unchanged.
		if (item instanceof CountingStockListModel.CountingStockListItem)
			shadow = new ShadowCatalogItem(((CountingStockListModel.CountingStockListItem) item).getCatalogItem(), count);
		else if (item instanceof CatalogItem)
			shadow = new ShadowCatalogItem((CatalogItem) item, count);
		else if (item instanceof CountingStockItemDBEntry)
			shadow = new ShadowCountingStockItemDBEntry((DataBasketEntry) item, count);
		else
			shadow = item;
		repaint();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void paintComponent(Graphics g) {
		JList list = listView.getList();
		ListCellRenderer renderer = list.getCellRenderer();
		// Nothing is painted before the first setDragItem or while the list has no renderer.
		if (shadow == null || renderer == null)
			return;
		// Index -1 because the shadow is no element of the list; it is drawn as selected without
		// focus, stretched to this component's whole size and laid out first.
		Component c = renderer.getListCellRendererComponent(list, shadow, -1, true, false);
		if (c != null)
			rendererPane.paintComponent(g, c, this, 0, 0, getWidth(), getHeight(), true);
	}
}
