/*
 * Moves units of a named item between a counting stock and a DataBasket. Forward, the name is
 * resolved in the stock's catalog and the inherited moveToDest is called once with count. Back,
 * DBMoveStrategyHelper picks the basket entries keyed by STOCKITEM and the name whose amounts add
 * up to count. The inherited moveToSource is then called once per entry with that entry's share.
 */
package org.torbelor.web.movestrategies;

import java.util.Map;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

public class CSDBStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CSDBStrategy
		implements MoveStrategy {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		CountingStock<?,?> csSrc = (CountingStock<?, ?>) source;
		DataBasket dbDest = (DataBasket) destination;
		CatalogItem ci;
		try {
			ci = ((Catalog<CatalogItem>) csSrc.getCatalog(db)).get(itemName, db, true);
			if(ci != null) {
				super.moveToDest(null, null, csSrc, dbDest, ci, count);
			}
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		CountingStock<?,?> csSrc = (CountingStock<?, ?>) source;
		DataBasket dbDest = (DataBasket) destination;
		// Throws NotEnoughElementsException when the basket holds fewer than count units, before
		// any entry is moved.
		Map<DataBasketEntry, Integer> map = DBMoveStrategyHelper.getDeletableDBEs(itemName, dbDest, count, DBMoveStrategyHelper.STOCKITEM);
		DataBasketEntry dbe;
		for (Map.Entry<DataBasketEntry, Integer> p : map.entrySet()) {
			dbe = p.getKey();
			super.moveToSource(null, null, csSrc, dbDest, dbe, p.getValue());
		}
		return true;
	}


}
