/*
 * Adapts the inherited catalog-to-counting-stock move to MoveStrategy. Both directions cast source
 * to a Catalog and destination to a CountingStock, look the name up in the catalog using the
 * basket db, and pass that item and count to the superclass. A VetoException from the lookup or
 * the move is printed and returns false; otherwise the result is true.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;

public class CCSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CCSStrategy implements MoveStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		Catalog<?> catSrc = (Catalog<?>) source;
		CountingStock<?,?> csDest = (CountingStock<?,?>) destination;
		CatalogItem ci;
		try {
			ci = ((Catalog<CatalogItem>) catSrc).get(itemName, db, true);
			// The first two arguments are passed as null.
			super.moveToDest(null, null,catSrc, csDest, db, ci, count);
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
		CountingStock<?,?> csDest = (CountingStock<?,?>) destination;
		CatalogItem ci;
		try {
			// The item is read from the source catalog in this direction too; only the superclass
			// call differs.
			ci = ((Catalog<CatalogItem>) catSrc).get(itemName, db, true);
			super.moveToSource(null, null, catSrc, csDest, db, ci, count);
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
}
