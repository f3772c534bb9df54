/*
 * Moves a catalog item between a DataBasket (source) and a catalog (destination) through the
 * inherited strategy, ignoring count. Forward, the item is the value of the basket entry whose
 * main key is CATALOGITEM and whose secondary key is the name. Back, it is looked up by name in
 * the catalog. Either direction returns false when nothing matches.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

public class DBCStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.DBCStrategy implements MoveStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		Catalog<?> destCatalog = (Catalog<?>) destination;
		
		// This searches dbSrc, not the db argument.
		DataBasketEntry dbe = dbSrc.get(new DataBasketConditionImpl<DataBasketEntry>(DBMoveStrategyHelper.CATALOGITEM, itemName, null, null, null));
		if(dbe == null) return false;
		super.moveToDest(null, null, dbSrc, destCatalog, (CatalogItem)dbe.getValue());

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		DataBasket dbSrc = (DataBasket) source;
		Catalog<?> destCatalog = (Catalog<?>) destination;
		CatalogItem ci = null;
		try {
			// A VetoException from the lookup returns false before any move.
			ci =((Catalog<CatalogItem>)destCatalog).get(itemName, db, true);
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		if(ci == null) return false;
		super.moveToSource(null, null, dbSrc, destCatalog, ci);
		return true;
	}

}
