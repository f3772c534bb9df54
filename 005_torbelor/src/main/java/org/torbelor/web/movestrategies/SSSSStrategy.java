/*
 * Moves a single StockItem between two storing stocks through the inherited moveImpl, ignoring
 * count. Each direction takes the first item that the giving stock returns for the name, looked up
 * with db, and returns false when there is none. moveToSource passes the stocks swapped, so
 * moveImpl always gets the giving stock first.
 */
package org.torbelor.web.movestrategies;

import java.util.Iterator;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

public class SSSSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.SSSSStrategy implements MoveStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		StoringStock<?,?> ssSrc = (StoringStock<?,?>) source;
		StoringStock<?,?> ssDest = (StoringStock<?, ?>) destination;
		StockItem si = null;
		Iterator<?> it = ((StoringStock<?, ?>) ssSrc).get(itemName, db, true);
		if(it.hasNext()) {
			si = (StockItem) it.next();
		}
		if(si == null) return false;
		super.moveImpl(null, null, (StoringStock<?, ?>) ssSrc, (StoringStock<?, ?>) ssDest, db, si);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		StoringStock<?,?> ssSrc = (StoringStock<?,?>) source;
		StoringStock<?,?> ssDest = (StoringStock<?, ?>) destination;
		StockItem si = null;
		// Here the lookup runs on ssDest, which is the giving side in this direction.
		Iterator<?> it = ssDest.get(itemName, db, true);
		if(it.hasNext()) {
			si = (StockItem) it.next();
		}
		if(si == null) return false;
		super.moveImpl(null, null, (StoringStock<?, ?>) ssDest, (StoringStock<?, ?>) ssSrc, db, si);
		return true;
	}

}
