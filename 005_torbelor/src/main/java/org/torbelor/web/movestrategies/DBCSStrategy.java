/*
 * Moves units of a named item from a DataBasket (source) into a counting stock, and back. Forward,
 * DBMoveStrategyHelper selects the STOCKITEM entries for the name that cover count units, and each
 * entry goes to the inherited moveToDest with its share. Back, the name is resolved in the stock's
 * catalog, and the inherited moveToSource moves count units in one call.
 */
package org.torbelor.web.movestrategies;

import java.util.Map;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

public class DBCSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.DBCSStrategy implements MoveStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		CountingStock<?, ?> csDest = (CountingStock<?, ?>) destination;
		
		// A shortfall throws NotEnoughElementsException here before any entry is moved; otherwise
		// the method returns true.
		Map<DataBasketEntry, Integer> map = DBMoveStrategyHelper.getDeletableDBEs(itemName, dbSrc, count, DBMoveStrategyHelper.STOCKITEM);
		DataBasketEntry dbe;
		for (Map.Entry<DataBasketEntry, Integer> p : map.entrySet()) {
			dbe = p.getKey();
			
			super.moveToDest(null, null, dbSrc, csDest, dbe, p.getValue());
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		CountingStock<?, ?> csDest = (CountingStock<?, ?>) destination;
		try {
			CatalogItem ci = ((Catalog<CatalogItem>)csDest.getCatalog(db)).get(itemName, db, true);
			if(ci != null) {
				super.moveToSource(null, null, dbSrc, csDest, ci, count);
			}
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
