/*
 * Moves a catalog item into a storing stock as a new StockItem, and moves a stored item back,
 * through the inherited catalog-to-storing-stock strategy. Subclasses supply
 * createStockItem(CatalogItem). The final six-argument override of the inherited createStockItem
 * forwards to it and drops every argument but the catalog item. count is ignored, so each call
 * moves at most one item.
 */
package org.torbelor.web.movestrategies;

import java.util.Iterator;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

public abstract class CSSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CSSStrategy implements MoveStrategy{

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		Catalog<?> catSrc = (Catalog<?>) source;
		StoringStock<?,?> ssDest = (StoringStock<?,?>) destination;
		CatalogItem ci;
		try {
			ci = ((Catalog<CatalogItem>) catSrc).get(itemName, db, true);
			if(ci !=null) {
				StockItem si = this.createStockItem(ci);
				// A null from createStockItem skips the move but still returns true.
				if(si != null) {
					super.moveToDest(null, null, catSrc, ssDest, db, si);
				}
			}
			
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		Catalog<?> catSrc = (Catalog<?>) source;
		StoringStock<?,?> ssDest = (StoringStock<?,?>) destination;
		StockItem si = null;
		Iterator<?> it = ((StoringStock<?, ?>) ssDest).get(itemName, db, true);
		// The loop keeps the last item the iterator yields; an empty result returns false.
		while(it.hasNext()) {
			si = (StockItem) it.next();
		}
		if(si == null) return false;
		super.moveToSource(null, null, catSrc, ssDest, db, si);
		return true;
	}

	/**
	 * Declared final so that subclasses implement only the one-argument form.
	 */
	@Override
	protected final StockItem createStockItem(SaleProcess si, SalesPoint sp,
			Catalog catalogSource, StoringStock stockDestination,
			DataBasket db, CatalogItem catalogItem) throws InterruptedException {
		return this.createStockItem(catalogItem);
	}



	protected abstract StockItem createStockItem(CatalogItem catalogItem);
}
