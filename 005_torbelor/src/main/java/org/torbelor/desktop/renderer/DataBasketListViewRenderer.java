package org.torbelor.desktop.renderer;

import java.util.Locale;

import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.DataBasketEntryImpl;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent;

/**
 * This class is a renderer support for {@link org.torbelor.desktop.JListView JListView}, rendering {@link org.torbelor.core.data.interfaces.DataBasketEntry DataBasketEntry}s and {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry ShadowCountingStockItemDBEntry}s.<br />
 * The catalog item is taken out of the entry and the count out of the entry's value.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer
 */
public class DataBasketListViewRenderer extends CountingStockListViewRenderer {
//<editor-fold defaultstate="collapsed" desc="METHODS">
//<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
/**
 * Creates a standard renderer instance.
 */
public DataBasketListViewRenderer() {
	super();
}
/**
 * Creates a renderer instance with the given shadow style and locale.
 */
public DataBasketListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency) {
	super(shadowStyle, customCurrency);
}
/**
 * Creates a renderer instance with the given shadow style, locale and render attributes.
 * 
 * @param renderAttributes
 *            needs to contain a valid rendering atribute.
 */
public DataBasketListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency, int renderAttributes) {
	super(shadowStyle, customCurrency, renderAttributes);
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="OVERRIDES">
/**
 * {@inheritDoc}
 */
@Override
protected Object getCacheKey(Object value) {
	// A drag shadow is keyed by the entry it wraps, so it reuses that entry's cached component.
	// Plain entries are their own keys, so equal entries share a component.
	if (value instanceof CategoryItem) return ((CategoryItem)value).cacheId;
	else if (value instanceof DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry) return ((DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry)value).dbe;
	else return value;
}
/**
 * Returns the {@link org.torbelor.core.data.interfaces.DataBasketEntry DataBasketEntry} that is rendered.
 * 
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} to use. Isn't allowed to be null.
 * @return <code>renderContext.object</code> if it is a <code>DataBasketEntry</code>, or the entry contained in a {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry ShadowCountingStockItemDBEntry}.
 * @throws RuntimeException
 *             if <code>renderContext.object</code> is neither.
 */
protected DataBasketEntry getDBE(RenderContext renderContext) {
	// The shadow wrapper is checked first so its inner entry is returned rather than the wrapper
	// itself.
	if (renderContext.object instanceof DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry) return ((DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry)renderContext.object).dbe;
	else if (renderContext.object instanceof DataBasketEntry) return (DataBasketEntry)renderContext.object;
	else throw new RuntimeException("DataBasketEntry expected.");
}
/**
 * Returns the {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem} that is returned by {@link org.torbelor.core.data.DataBasketEntryImpl#DBEtoCatalogItem(org.torbelor.core.data.interfaces.DataBasketEntry) DataBasketEntryImpl.DBEtoCatalogItem(DataBasketEntry)} for the rendered entry.
 * 
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} to use. Isn't allowed to be null.
 * @return the catalog item of the rendered entry.
 * @throws RuntimeException
 *             if the entry doesn't contain a {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}.
 */
@Override
protected CatalogItem getCatalogItem(RenderContext renderContext) {
	DataBasketEntry dbe = getDBE(renderContext);
	CatalogItem ci = DataBasketEntryImpl.DBEtoCatalogItem(dbe);
	// A null catalog item from the entry becomes an exception here instead of failing later during
	// rendering.
	if (ci != null) return ci;
	else throw new RuntimeException("DataBasketEntry with inner CatalogItem expected.");
}
/**
 * Returns the count stored in a {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry ShadowCountingStockItemDBEntry}, or otherwise the value of the rendered {@link org.torbelor.core.data.interfaces.DataBasketEntry DataBasketEntry} as an integer.
 * 
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} to use. Isn't allowed to be null.
 * @return the count of the rendered entry.
 */
@Override
protected int getCount(RenderContext renderContext) {
	if (renderContext.object instanceof DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry) return ((DefaultListViewDnDMotionComponent.ShadowCountingStockItemDBEntry)renderContext.object).count;
	DataBasketEntry dbe = getDBE(renderContext);
	// The entry's value must be an Integer. Any other type throws ClassCastException, and a null
	// value fails on unboxing. A negative value hides the badge in render().
	if (dbe instanceof CountingStockItemDBEntry) return (Integer)(((CountingStockItemDBEntry)dbe).getValue());
	else return (Integer)(dbe.getValue());
}
//</editor-fold>
//</editor-fold>
}
