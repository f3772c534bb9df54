package org.torbelor.desktop.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent;
import org.torbelor.desktop.models.CountingStockListModel;

/**
 * This class is a renderer support for {@link org.torbelor.desktop.JListView JListView}, {@link org.torbelor.desktop.models.CountingStockListModel CountingStockListModel} and {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent DefaultListViewDnDMotionComponent}.<br />
 * It renders the information of {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem}s and {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem}s' count values.<br />
 * The corresponding {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}s of {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem}s and {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem}s will be used as keys for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#cache AbstractListViewRenderer.cache}.
 * 
 * @see org.torbelor.desktop.renderer.CatalogListViewRenderer
 * @see org.torbelor.desktop.models.CountingStockListModel
 * @see org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext
 */
public class CountingStockListViewRenderer extends CatalogListViewRenderer {
//<editor-fold defaultstate="collapsed" desc="FIELDS">
/**
 * Component for rendering the count counter.
 */
protected JLabel count = null;
/**
 * Defines how big the <code>count</code>'s fonts will be based on the totaly available height of the rendering space.<br />
 * e.g. a <b>.3f</b> means that the components text font height would be 30 percent of the total height.
 */
protected float countScale = .15f;
/**
 * An immediate mark that tells if the <code>count</code> integer shall be rendered at all.<br />
 * It is <i>false</i> in case of passed {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}s (negative count) and <i>true</i> otherwise.
 */
protected boolean renderCount = true;
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="METHODS">
//<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
/**
 * Creates a standard renderer instance.
 * 
 * @see org.torbelor.desktop.renderer.CatalogListViewRenderer#CatalogListViewRenderer()
 */
public CountingStockListViewRenderer() {
	super();
}
/**
 * Creates a renderer instance with the given shadow style and locale.
 * 
 * @see org.torbelor.desktop.renderer.CatalogListViewRenderer#CatalogListViewRenderer(ShadowStyle, java.util.Locale)
 */
public CountingStockListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency) {
	super(shadowStyle, customCurrency);
}
/**
 * Creates a renderer instance with the given shadow style, locale and render attributes.
 * 
 * @see org.torbelor.desktop.renderer.CatalogListViewRenderer#CatalogListViewRenderer(ShadowStyle, java.util.Locale, int)
 */
public CountingStockListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency, int renderAttributes) {
	super(shadowStyle, customCurrency, renderAttributes);
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SETTER">
/**
 * Sets the scaling factor of {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#count count}'s label font height based on the whole element height.<br />
 * This will only take effect after a call to {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean) getListCellRendererComponent(...)} or any direct or indirect {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#initializeCSComponentValues() initializeCSComponentValues()} call.
 * 
 * @param scale
 *            the ration to which the font of <var>count</var> will be set.
 */
public void setCountScale(float scale) {
	this.countScale = scale;
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="RENDERING">
/**
 * {@inheritDoc}<br />
 * Returns {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem#getCatalogItem() CountingStockListModel.CountingStockListItem.getCatalogItem()} or {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem#ci ShadowCatalogItem.ci} (to use the contained CatalogItem as key for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#cache AbstractListViewRenderer.cache}) if <code>value</code> is an instance of <code>CountingStockListItem</code> or <code>ShadowCatalogItem</code>.
 * 
 * @param value
 *            an instance of {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem}, {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem} or {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}.
 * @return {@inheritDoc}
 */
@Override
protected Object getCacheKey(Object value) {
	// Drag shadows and list items wrapping the same CatalogItem produce the same key, so they
	// share one cached component.
	if (value instanceof DefaultListViewDnDMotionComponent.ShadowCatalogItem) return ((DefaultListViewDnDMotionComponent.ShadowCatalogItem)value).ci;
	else if (value instanceof CountingStockListModel.CountingStockListItem) return ((CountingStockListModel.CountingStockListItem)value).getCatalogItem();
	else if (value instanceof CategoryItem) return ((CategoryItem)value).cacheId;
	else return value;
}

/**
 * {@inheritDoc}<br />
 * Returns <var>renderContext.object</var> if it is a {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}, otherwise {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem#getCatalogItem() CountingStockListModel.CountingStockListItem.getCatalogItem()} or {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem#ci ShadowCatalogItem.ci}.
 * 
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} to use. Isn't allowed to be null.
 * @return the {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem} belonging to <code>renderContext.object</code>.
 * @throws RuntimeException
 *             if <code>renderContext.object</code> isn't an instance of {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}, {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem} or {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem}.
 */
@Override
protected CatalogItem getCatalogItem(RenderContext renderContext) {
	if (renderContext.object instanceof CatalogItem) return (CatalogItem)renderContext.object;
	else if (renderContext.object instanceof DefaultListViewDnDMotionComponent.ShadowCatalogItem) return ((DefaultListViewDnDMotionComponent.ShadowCatalogItem)renderContext.object).ci;
	else if (renderContext.object instanceof CountingStockListModel.CountingStockListItem) return ((CountingStockListModel.CountingStockListItem)renderContext.object).getCatalogItem();
	else throw new RuntimeException("CountingStockListItem, CatalogItem or ShadowCatalogItem expected");
}
/**
 * Gets the count value contained in <i>renderContext.object</i>.
 * 
 * @param renderContext
 *            the {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} whose {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#object RenderContext.object} field is to be used for returning the <b>count</b> integer out of it.
 * @return <b>-1</b> if the object is an instance of {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}, the count of {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem} or {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem} otherwise.
 * @throws RuntimeException
 *             if <i>renderContext</i>'s {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#object RenderContext.object} isn't an instance of {@link org.torbelor.core.data.interfaces.CatalogItem CatalogItem}, {@link org.torbelor.desktop.models.CountingStockListModel.CountingStockListItem CountingStockListItem} or {@link org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent.ShadowCatalogItem ShadowCatalogItem}.
 */
protected int getCount(RenderContext renderContext) {
	// -1 marks a CatalogItem without a count. render() treats every negative value as "no badge".
	if (renderContext.object instanceof CatalogItem) return -1;
	else if (renderContext.object instanceof DefaultListViewDnDMotionComponent.ShadowCatalogItem) return ((DefaultListViewDnDMotionComponent.ShadowCatalogItem)renderContext.object).count;
	else if (renderContext.object instanceof CountingStockListModel.CountingStockListItem) return ((CountingStockListModel.CountingStockListItem)renderContext.object).getCount();
	else throw new RuntimeException("CountingStockListItem, CatalogItem or ShadowCatalogItem expected");
}

/**
 * Creates and assigns {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#count count} to a new component that will be put into {@link org.torbelor.desktop.renderer.CatalogListViewRenderer#imagePanel CatalogListViewRenderer.imagePanel} by {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#renderCSComponents() renderCSComponents()}.<br />
 * The label paints a rounded, gradient filled badge with a white border behind its text.
 * 
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#count
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#initializeCSComponentValues()
 */
protected void initializeCSComponents() {
	// The badge is painted before the label's own painting so the white text lands on top of it.
	count = new JLabel() {
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D)g;
			// The previous color is restored so the white used for the border does not carry over
			// into later painting with the same Graphics.
			Color oldColor = g2d.getColor();
			g2d.setPaint(new GradientPaint(0, 0, new Color(64, 64, 140), 0, getHeight() - 1, new Color(0, 147, 249)));
			g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 5, 5);
			g2d.setStroke(new BasicStroke(3));
			g2d.setColor(Color.white);
			g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 5, 5);
			g2d.setColor(oldColor);
			super.paintComponent(g);
		}
		@Override
		public Dimension getPreferredSize() {
			Dimension rt = super.getPreferredSize();
			// Adds 12 pixels of width so the centered text has room on the badge.
			rt.width += 12;
			return rt;
		};
		@Override
		public Dimension getMinimumSize() {
			// A minimum equal to the preferred size stops the grid bag layout from shrinking the
			// badge below its text.
			return getPreferredSize();
		};
	};
	count.setForeground(Color.white);
	count.setHorizontalAlignment(JLabel.CENTER);
}
/**
 * Sets the font and text of {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#count count}'s component created in {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#initializeCSComponents() initializeCSComponents()}.<br />
 * The font height is the height of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent} scaled by {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#countScale countScale}.
 * 
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#count
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#countScale
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#getCount(RenderContext)
 */
protected void initializeCSComponentValues() {
	// Font size is the component height times countScale, truncated. Example: height 120 at 0.15
	// gives 18. A 1x1 fallback component gives size 0.
	int height = (int)(workingComponent.getHeight() * countScale);
	count.setFont(new Font(null, Font.PLAIN, height));
	count.setText(String.valueOf(getCount(workingComponent.renderContext)));
}
/**
 * Lays out {@link org.torbelor.desktop.renderer.CountingStockListViewRenderer#count count} in the top right corner of {@link org.torbelor.desktop.renderer.CatalogListViewRenderer#imagePanel CatalogListViewRenderer.imagePanel}.
 */
protected void renderCSComponents() {
	// The count label is added as imagePanel's only child, at index 0, which is the index render()
	// reads and removes.
	imagePanel.setLayout(new GridBagLayout());
	GridBagConstraints ctr = new GridBagConstraints();
	ctr.gridx = 0; ctr.gridy = 0;
	// Full weights with a NORTHEAST anchor push the badge into the top right corner, 7 pixels in
	// from the top and right edges.
	ctr.weightx = 1; ctr.weighty = 1;
	ctr.anchor = GridBagConstraints.NORTHEAST;
	ctr.insets = new Insets(7, 0, 0, 7);
	imagePanel.add(count, ctr);
}
/**
 * Main method calling all methods initializing the <code>*Component</code>s and rendering them, after the super implementation has done its rendering.<br />
 * For cells it calls <code><b>initialize</b>CSComponents</code>, <code>initialize<b>CS</b>ComponentValues</code> and <code><b>render</b>CSComponents</code>; recycled components only get their values updated. If there is no count to render, the count component is removed.
 * 
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#initializeCSComponents()
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#initializeCSComponentValues()
 * @see org.torbelor.desktop.renderer.CountingStockListViewRenderer#renderCSComponents()
 */
@Override
protected void render() {
	// The count logic runs after the superclass rendering and uses imagePanel as it stands once
	// super.render() returns. Separators get no badge.
	super.render();
	if (renderContext.elementType == RENDER_ELEMENT_TYPE_CELL) {
		// getCount returns -1 for plain CatalogItems, so any negative count hides the badge, while
		// 0 is still shown. The renderCount field only reflects the last rendered element.
		renderCount = getCount(renderContext) >= 0;
		if (!renderCount) {
			// A recycled component that had a badge loses it. This assumes imagePanel's child 0 is
			// the count label.
			if (imagePanel.getComponentCount() > 0) imagePanel.remove(0);
			return;
		}
		if (workingComponent.renderContext.rerender) {
			// The badge may have been removed on an earlier render of this component, so it is
			// rebuilt before its values are updated.
			if (imagePanel.getComponentCount() < 1) {
				initializeCSComponents();
				renderCSComponents();
			}
			// The count field points at whichever label was built last, so it is re-pointed at
			// this component's own label.
			count = (JLabel)imagePanel.getComponent(0);
			initializeCSComponentValues();
		}
		else {
			initializeCSComponents();
			initializeCSComponentValues();
			renderCSComponents();
		}
	}
}
//</editor-fold>
//</editor-fold>
}
