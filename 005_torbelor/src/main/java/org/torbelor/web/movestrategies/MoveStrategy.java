package org.torbelor.web.movestrategies;

import org.torbelor.core.data.interfaces.DataBasket;

/**
 * MoveStrategy tries to move stock items from source to destination
 */
public interface MoveStrategy {

	/**
	 * Tries to move the given amount of given items the given stock items from source to destination
	 * @param source from where the stock items were found
	 * @param destination where the stock items will be moved to
	 * @param itemName the name of items
	 * @param db the data basket used for the move
	 * @param count how much of items
	 * @return true if it successed
	 * @throws ClassCastException Some Strategies shall cast, if it's nessessary
	 */
	public boolean moveToDestination(Object source, Object destination,String itemName,DataBasket db,int count) throws ClassCastException;
	
	/**
	 * Tries to move the given amount of items the given items from destination to source
	 * @param source where the stock items will be moved to
	 * @param destination from where the stock items were found
	 * @param itemName the name of items
	 * @param db the data basket used for the move
	 * @param count how much of items
	 * @return true if it successed
	 * @throws ClassCastException Some Strategies shall cast, if it's nessessary
	 */
	public boolean moveToSource(Object source, Object destination,String itemName,DataBasket db,int count) throws ClassCastException;

}
