/*
 * Moves count single StockItems between a counting stock (source) and a storing stock
 * (destination) directly through the stock APIs, without a superclass. Each unit is removed and
 * added one at a time under the db basket. Going forward, every removed item passes through the
 * abstract createStockItem before it is stored, so subclasses decide what the storing stock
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

public abstract class CSSSStrategy implements MoveStrategy{

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) throws ClassCastException{
		CountingStock<StockItem,?> csSrc = (CountingStock<StockItem,?>) source;
		StoringStock<StockItem,?> ssDest = (StoringStock<StockItem,?>) destination;
		StockItem si;
		try {
			// The check runs before the loop, so a shortfall throws without removing anything.
			if(csSrc.countItems(itemName, db) < count) {
				throw new NotEnoughElementsException();
			}
			for (int i = 1; i <= count; i++) {
				si = csSrc.remove(itemName, db);
				ssDest.add(this.createStockItem(si), db);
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
		CountingStock<StockItem,?> csSrc = (CountingStock<StockItem,?>) source;
		StoringStock<StockItem,?> ssDest = (StoringStock<StockItem,?>) destination;
		StockItem si;
		try {
			if(ssDest.countItems(itemName, db) < count) {
				throw new NotEnoughElementsException();
			}
			for (int i = 1; i <= count; i++) {
				si = ssDest.remove(itemName, db);
				// Items come back exactly as they were removed, without going through
				// createStockItem.
				csSrc.add(si, db);
			}
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected abstract StockItem createStockItem(StockItem si);
	
}
