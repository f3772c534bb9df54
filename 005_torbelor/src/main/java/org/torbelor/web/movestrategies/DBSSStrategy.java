/*
 * Moves one stored item between a DataBasket (source) and a storing stock (destination) through
 * the inherited strategy, ignoring count. Forward, it takes the basket entry whose main key equals
 * DBMoveStrategyHelper.STOCKITEM and whose secondary key is the name. Back, it takes the first
 * item the storing stock returns for the name. Either direction returns false when nothing
 * matches, and true after handing the item on.
 */
package org.torbelor.web.movestrategies;

import java.util.Iterator;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

public class DBSSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.DBSSStrategy implements MoveStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		StoringStock<?, ?> ssDest = (StoringStock<?, ?>) destination;
		DataBasketEntry dee = dbSrc.get(new DataBasketConditionImpl<DataBasketEntry>("__MAINKEY:_STOCKITEM_IMPL", itemName, null, null, null));
		if(dee == null) return false;
		super.moveToDest(null, null, dbSrc, ssDest, dee);
		return true;
	}
	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		StoringStock<?, ?> ssDest = (StoringStock<?, ?>) destination;
		StockItem si = null;
		Iterator<?> it = ((StoringStock<?, ?>) ssDest).get(itemName, db, true);
		if(it.hasNext()) {
			si = (StockItem) it.next();
		}
		if(si == null) return false;
		super.moveToSource(null, null, dbSrc, ssDest, si);
		return true;
	}

}
