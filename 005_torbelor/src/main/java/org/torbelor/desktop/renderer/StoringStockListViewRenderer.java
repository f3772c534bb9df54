package org.torbelor.desktop.renderer;

import java.util.Locale;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * This class is a renderer support for {@link org.torbelor.desktop.JListView JListView}.<br />
 * It renders the information of {@link org.torbelor.core.data.interfaces.StockItem StockItem}s by their associated {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}s.
 * 
 * @see org.torbelor.desktop.renderer.CatalogListViewRenderer
 * @see org.torbelor.core.data.interfaces.StockItem
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext
 */
public class StoringStockListViewRenderer extends CatalogListViewRenderer {
//<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
/**
 * Creates a standard renderer instance.
 */
public StoringStockListViewRenderer() {
	super();
}
/**
 * Creates a renderer instance with the given shadow style and locale.
 */
public StoringStockListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency) {
	super(shadowStyle, customCurrency);
}
/**
 * Creates a renderer instance with the given shadow style, locale and render attributes.
 * 
 * @param renderAttributes
 *            needs to contain a valid rendering atribute.
 */
public StoringStockListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency, int renderAttributes) {
	super(shadowStyle, customCurrency, renderAttributes);
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="OVERRIDES">
/**
 * {@inheritDoc}
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} to use. Isn't allowed to be null.
 * @return <code>renderContext.object.getAssociatedItem(null)</code>, where <var>renderContext.object</var> needs to be instance of {@link org.torbelor.core.data.interfaces.StockItem StockItem}!
 * @throws RuntimeException
 *             if <var>renderContext.object</var> isn't an instance of {@link org.torbelor.core.data.interfaces.StockItem StockItem}.
 */
@Override
public CatalogItem getCatalogItem(RenderContext renderContext) {
	// Only StockItems are accepted. Since getCacheKey is not overridden, the StockItem itself is
	// the cache key and CategoryItems are keyed by cacheId.
	if (renderContext.object instanceof StockItem) return ((StockItem)renderContext.object).getAssociatedItem(null);
	else throw new RuntimeException("StockItem expected.");
}
//</editor-fold>
}
