/*
 * Moves a catalog item between two catalogs by delegating to the inherited moveImpl.
 * moveToDestination looks the name up in source and moves from source to destination. moveToSource
 * looks it up in destination and passes the catalogs swapped, so moveImpl always receives the
 * catalog that holds the item first. count is ignored. A missing name moves nothing but still
 * returns true, and a VetoException returns false.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;

public class CCStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CCStrategy implements
        MoveStrategy {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean moveToDestination(Object source, Object destination, String itemName, DataBasket db, int count) {
        Catalog<?> destCat = (Catalog<?>) destination;
        Catalog<?> srcCat = (Catalog<?>) source;
        CatalogItem ci;
        try {
            ci = ((Catalog<CatalogItem>) srcCat).get(itemName, db, true);
            if (ci != null) {
                super.moveImpl(null, null, srcCat, destCat, db, ci);
            }
        } catch (VetoException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean moveToSource(Object source, Object destination, String itemName, DataBasket db, int count) {
        Catalog<?> destCat = (Catalog<?>) destination;
        Catalog<?> srcCat = (Catalog<?>) source;
        CatalogItem ci;
        try {
            ci = ((Catalog<CatalogItem>) destCat).get(itemName, db, true);
            if (ci != null) {
                // The arguments are swapped because destCat is the origin in this direction.
                super.moveImpl(null, null, destCat, srcCat, db, ci);
            }
        } catch (VetoException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
