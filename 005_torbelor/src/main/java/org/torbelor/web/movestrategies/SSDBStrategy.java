/*
 * Moves one stored item between a storing stock (source) and a DataBasket (destination) through
 * the inherited strategy, ignoring count. Forward, it hands over the first item the stock returns
 * for the name. Back, it hands over the basket entry whose main key equals the STOCKITEM constant
 * and whose secondary key is the name. Either direction returns false when nothing matches.
 */
package org.torbelor.web.movestrategies;

import java.util.Iterator;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

public class SSDBStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.SSDBStrategy implements MoveStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		StoringStock<?,?> ssSrc = (StoringStock<?, ?>) source;
		DataBasket dbDest = (DataBasket) destination;
		StockItem si = null;
		Iterator it = ((StoringStock) ssSrc).get(itemName, db, true);
		if(it.hasNext()) {
			si = (StockItem) it.next();
		}
		if(si == null) return false;
		super.moveToDest(null, null, ssSrc, dbDest, si);
		return true;
	}

	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		StoringStock<?,?> ssSrc = (StoringStock<?, ?>) source;
		DataBasket dbDest = (DataBasket) destination;
		// This searches dbDest, not the db argument.
		DataBasketEntry dbe = dbDest.get(new DataBasketConditionImpl<DataBasketEntry>("__MAINKEY:_STOCKITEM_IMPL", itemName, null, null, null));
		if(dbe == null) return false;
		super.moveToSource(null, null, ssSrc, dbDest, dbe);
		return true;
	}

}
