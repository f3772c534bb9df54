/*
 * Shared helper for the basket-based strategies that selects which DataBasket entries to take in
 * order to move count units of a named item.
 */
package org.torbelor.web.movestrategies;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.exceptions.NotEnoughElementsException;

abstract class DBMoveStrategyHelper {
	
	public static final String CATALOGITEM = "__MAINKEY:_CATALOGITEM_IMPL";
	public static final String STOCKITEM = "__MAINKEY:_STOCKITEM_IMPL";

	/**
	 * Walks the entries that match DBMoveStrategyType and itemName, each holding an Integer
	 * amount. It takes whole amounts while they fit, then a partial share of the first entry that
	 * exceeds the remainder. Example: count 5 over entries met as 3 then 4 maps them to 3 and 2,
	 * and tmpCount ends at -2, so no exception is thrown.
	 */
	public static Map<DataBasketEntry, Integer> getDeletableDBEs(String itemName, DataBasket dbSrc, int count, String DBMoveStrategyType) {
		Map<DataBasketEntry, Integer> map = new HashMap<DataBasketEntry, Integer>();

		DataBasketEntry dbe = null;
		int tmpCount = count;
		Iterator<DataBasketEntry> it = dbSrc.iterator(new DataBasketConditionImpl<DataBasketEntry>(DBMoveStrategyType,
				itemName, null, null, null));
		while (it.hasNext() && tmpCount > 0) {
			dbe = it.next();
			int n = (Integer) dbe.getValue();
			if (n <= tmpCount) {
				map.put(dbe, n);
				tmpCount -= n;
			} else if (n > tmpCount) {
				map.put(dbe, tmpCount);
				tmpCount -= n;
			}
		}
		System.out.println("count: " + count + " tmp: " + tmpCount);
		if (tmpCount > 0)
			throw new NotEnoughElementsException(
					"databasket doesn't contain '" + count + "' item(s) named '" + itemName + "'");
		return map;
	}

}
