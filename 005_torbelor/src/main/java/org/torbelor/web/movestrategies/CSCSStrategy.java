/*
 * Moves count units of a named item between two counting stocks through the inherited moveImpl.
 * The CatalogItem is looked up, with the db basket, in the catalog of whichever stock gives up
 * units. moveToSource swaps the stocks so the units flow from destination back to source. An
 * unknown name moves nothing but returns true, and a VetoException is printed and returns false.
 */
package org.torbelor.web.movestrategies;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;

public class CSCSStrategy extends org.torbelor.desktop.strategies.dataexchangeformsheet.CSCSStrategy implements
        MoveStrategy {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean moveToDestination(Object source, Object destination, String itemName, DataBasket db, int count) {
        CountingStock<?, ?> csSrc = (CountingStock<?, ?>) source;
        CountingStock<?, ?> csDest = (CountingStock<?, ?>) destination;
        CatalogItem ci;
        try {
            // The name is resolved against the source stock's catalog because moveImpl takes a
            // CatalogItem rather than a name.
            ci = ((Catalog<CatalogItem>) csSrc.getCatalog(db)).get(itemName, db, true);
            if (ci != null) {
                super.moveImpl(null, null, csSrc, csDest, db, ci, count);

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
        CountingStock<?, ?> csSrc = (CountingStock<?, ?>) source;
        CountingStock<?, ?> csDest = (CountingStock<?, ?>) destination;
        CatalogItem ci;
        try {
            ci = ((Catalog<CatalogItem>) csDest.getCatalog(db)).get(itemName, db, true);
            if (ci != null) {
                super.moveImpl(null, null, csDest, csSrc, db, ci, count);

            }
        } catch (VetoException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
