/*
 * Moves count single StockItems between a storing stock (source) and a counting stock
 * (destination) directly through the stock APIs. Each unit is removed and added one at a time
 * under the db basket. Forward, items go in exactly as removed; moving back, each removed item
 * passes through the abstract createStockItem, so subclasses decide what the storing stock
 * receives. A VetoException returns false, and units moved earlier in the loop are not moved back
 * here.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;
import org.torbelor.core.exceptions.NotEnoughElementsException;

public abstract class SSCSStrategy implements MoveStrategy{

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) throws ClassCastException{
		StoringStock<StockItem,?> ssSrc = (StoringStock<StockItem,?>) source;
		CountingStock<StockItem,?> csDest = (CountingStock<StockItem,?>) destination;
		StockItem si;
		try {
			// The check runs before the loop, so a shortfall throws without removing anything.
			if(ssSrc.countItems(itemName, db) < count) {
				throw new NotEnoughElementsException();
			}
			for (int i = 1; i <= count; i++) {
				si = ssSrc.remove(itemName, db);
				csDest.add(si, db);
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
			String itemName, DataBasket db, int count) throws ClassCastException {
		StoringStock<StockItem,?> ssSrc = (StoringStock<StockItem,?>) source;
		CountingStock<StockItem,?> csDest = (CountingStock<StockItem,?>) destination;
		StockItem si;
		try {
			if(csDest.countItems(itemName, db) < count) {
				throw new NotEnoughElementsException();
			}
			for (int i = 1; i <= count; i++) {
				si = csDest.remove(itemName, db);
				// Each unit taken from the counting stock is converted before the storing stock
				// receives it.
				ssSrc.add(this.createStockItem(si), db);
			}
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected abstract StockItem createStockItem(StockItem si);
	
}
