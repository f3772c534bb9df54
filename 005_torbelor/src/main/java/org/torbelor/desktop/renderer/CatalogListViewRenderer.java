/*
 * Renders each catalog item as a cell of three children stacked in a GridBag layout: an image area
 * painted as a light rounded box with an optional fading shadow, a bold name label and a green
 * price label. A new cell gets fresh children and its layout; a recycled cell, marked by rerender,
 * takes its children back by position. Either way the texts, fonts and visibility are then set
 * from the current item, with the RENDER_NAME and RENDER_VALUE bits deciding which labels show.
 */
package org.torbelor.desktop.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.DragItemPanel;

/**
 * Renders catalog items as cells: an image area over the item's name and its price in the
 * currency of a locale. Subclasses put their own components into {@link #imagePanel}.
 */
public class CatalogListViewRenderer extends AbstractListViewRenderer {

	//<editor-fold defaultstate="collapsed" desc="CLASSES">
	/** How the image area is framed. */
	public static enum ShadowStyle {
		/**
		 * NONE paints only the filled box; DROP adds a three-pixel shadow around it.
		 */
		NONE, DROP
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="FIELDS">
	public static final int RENDER_NAME = 1;
	public static final int RENDER_VALUE = 2;
	/**
	 * Bit flags combined with or; RENDER_ALL is 3, both labels shown.
	 */
	public static final int RENDER_ALL = RENDER_NAME | RENDER_VALUE;

	protected ShadowStyle shadowStyle = ShadowStyle.DROP;
	protected Locale customCurrency = Locale.getDefault();
	protected int renderAttributes = RENDER_ALL;

	/** The image area of the component being rendered. */
	protected JPanel imagePanel = null;
	protected JLabel name = null;
	protected JLabel value = null;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
	public CatalogListViewRenderer() {
	}

	public CatalogListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency) {
		this(shadowStyle, customCurrency, RENDER_ALL);
	}

	public CatalogListViewRenderer(ShadowStyle shadowStyle, Locale customCurrency, int renderAttributes) {
		this.shadowStyle = shadowStyle;
		this.customCurrency = customCurrency;
		this.renderAttributes = renderAttributes;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="RENDERING">
	protected CatalogItem getCatalogItem(RenderContext renderContext) {
		// Any other object in the render context makes rendering fail with a RuntimeException;
		// subclasses can override this to supply the item another way.
		if (renderContext.object instanceof CatalogItem)
			return (CatalogItem) renderContext.object;
		else
			throw new RuntimeException("CatalogItem expected.");
	}

	@Override
	protected void render() {
		if (renderContext.elementType == RENDER_ELEMENT_TYPE_SEPERATOR) {
			renderSeperator();
			return;
		}
		// Positions 0, 1 and 2 follow the order in which renderCatalogRack adds the children, so
		// that order and this reuse must change together.
		if (workingComponent.renderContext.rerender) {
			// A recycled cell keeps its children: image area, name, price.
			imagePanel = (JPanel) workingComponent.getComponent(0);
			name = (JLabel) workingComponent.getComponent(1);
			value = (JLabel) workingComponent.getComponent(2);
		}
		else {
			initializeCatalogComponents();
			renderCatalogRack();
		}
		// Runs for new and recycled cells alike, so texts and font sizes always match the current
		// item and cell size.
		initializeCatalogComponentValues();
	}

	protected void initializeCatalogComponents() {
		// Copied to a local so each image area keeps the style that was set when it was created.
		final ShadowStyle style = shadowStyle;
		imagePanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The box is inset 4 pixels and is 9 pixels smaller than the panel to leave room
				// for the shadow around it; an 80x60 panel gets a 71x51 box at (4, 4) with rounded
				// corners.
				RoundRectangle2D shape = new RoundRectangle2D.Double(4, 4, getWidth() - 9, getHeight() - 9, 8, 8);
				if (style == ShadowStyle.DROP)
					DragItemPanel.paintBorderShadow(g2d, shape, 3, new Color(0, 0, 0, 90), new Color(255, 255, 255, 0));
				// Filling after the shadow covers the part of the shadow inside the outline, so it
				// shows only around the box.
				g2d.setColor(new Color(245, 245, 245));
				g2d.fill(shape);
			}
		};
		imagePanel.setOpaque(false);
		name = new JLabel();
		name.setHorizontalAlignment(JLabel.CENTER);
		value = new JLabel();
		value.setHorizontalAlignment(JLabel.CENTER);
		value.setForeground(new Color(0x26, 0x7F, 0x00));
	}

	protected void initializeCatalogComponentValues() {
		CatalogItem ci = getCatalogItem(renderContext);
		// Text is a tenth of the cell height and never below 1; a 120-pixel cell gives size 12, a
		// 5-pixel cell gives 1.
		int fontSize = Math.max(1, (int) (renderContext.size.height * .1f));
		name.setFont(new Font(null, Font.BOLD, fontSize));
		name.setText(ci.getName());
		// A hidden label takes no space in the GridBag layout, so the image area gets its height.
		name.setVisible((renderAttributes & RENDER_NAME) != 0);
		value.setFont(new Font(null, Font.PLAIN, fontSize));
		// A null price gives empty text and keeps the label hidden even with RENDER_VALUE set.
		value.setText(ci.getValue() == null ? "" : NumberFormat.getCurrencyInstance(customCurrency).format(ci.getValue()));
		value.setVisible((renderAttributes & RENDER_VALUE) != 0 && ci.getValue() != null);
	}

	protected void renderCatalogRack() {
		workingComponent.setLayout(new GridBagLayout());
		GridBagConstraints ctr = new GridBagConstraints();
		ctr.gridx = 0; ctr.gridy = 0;
		ctr.weightx = 1; ctr.weighty = 1;
		ctr.fill = GridBagConstraints.BOTH;
		// Only the image row has vertical weight, so it takes all spare height while the name and
		// price rows keep their preferred height and stretch only sideways.
		ctr.insets = new Insets(2, 2, 0, 2);
		workingComponent.add(imagePanel, ctr);
		ctr.gridy++;
		ctr.weighty = 0;
		ctr.fill = GridBagConstraints.HORIZONTAL;
		workingComponent.add(name, ctr);
		ctr.gridy++;
		// The bottom row swaps the top inset for a bottom one, so the stack is framed by 2 pixels
		// with no gaps between rows.
		ctr.insets = new Insets(0, 2, 2, 2);
		workingComponent.add(value, ctr);
	}
	//</editor-fold>
}
