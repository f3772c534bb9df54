/*
 * Moves a catalog item between a catalog (source) and a DataBasket (destination) through the
 * inherited moveToDest and moveToSource. Going forward, the item is looked up by name in the
 * catalog. Going back, it is the value of the basket entry whose main key is the CATALOGITEM
 * constant and whose secondary key is the name. count is not used in either direction.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

public class CDBStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CDBStrategy implements MoveStrategy {

	@Override
	public boolean moveToDestination(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		Catalog<?> destCatalog = (Catalog<?>) source;
		DataBasket destDataBasket = (DataBasket) destination; 
		CatalogItem catItem;
		try {
			catItem = (CatalogItem) ((Catalog<?>) destCatalog).get(itemName, db, true);
			if (catItem != null) {
				super.moveToDest(null, null, destCatalog, destDataBasket, catItem);
				
			}
		} catch (VetoException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	@Override
	public boolean moveToSource(Object source, Object destination,
			String itemName, DataBasket db, int count) {
		Catalog<?> destCatalog = (Catalog<?>) source;
		DataBasket destDataBasket = (DataBasket) destination; 
		CatalogItem catItem = null;
		// This searches the destination basket, not the db argument.
		DataBasketEntry dbe = destDataBasket.get(new DataBasketConditionImpl<DataBasketEntry>(DBMoveStrategyHelper.CATALOGITEM, itemName, null, null, null));
		if(dbe != null) {
			catItem = (CatalogItem)dbe.getValue();
		}
		if(catItem != null) {
			super.moveToSource(null, null, destCatalog, destDataBasket, catItem);
		}
		// Returns true even when no matching entry was found.
		return true;
	}
}
