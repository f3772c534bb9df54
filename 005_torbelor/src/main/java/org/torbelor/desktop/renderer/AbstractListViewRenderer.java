package org.torbelor.desktop.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.torbelor.core.data.Category;
import org.torbelor.desktop.JListView;

/**
 * Customizable renderer that is supposed to be used with instances of {@link org.torbelor.desktop.JListView JListView}.<br />
 * To implement an inheriting class the following methods are of interest:
 * <ol>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#getCacheKey(Object) getCacheKey(Object)} - may be overridden in order to map list values to the keys of the component cache.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#render() render()} - <b>needs</b> to be implemented in order to render the list elements.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents() initializeSeperatorComponents()} - may be overridden in order to render custom graphics components, but in most cases isn't necessary.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponentValues() initializeSeperatorComponentValues()} - may be overriden in order to set custom graphics components values.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperatorRack() renderSeperatorRack()} - may be overriden in order to lay out custom graphics components, but in most cases isn't necessary.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#renderComponent(org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext, Graphics2D) renderComponent(org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext, Graphics2D)} - may be overridden in order to change the default behaviour of the reaction on mouse-over and selection, but in most cases isn't necessary.</li>
 * 	<li>{@link org.torbelor.desktop.renderer.AbstractListViewRenderer#createWorkingComponent() createWorkingComponent()} - may be overridden in order to change the default setup of the component that will be used as a <b>standalone</b> component and to render on top of it (and any components put in it) by calling <var>renderComponent(RenderContext, Graphics2D)</var>.</li>
 * </ol>
 */
public abstract class AbstractListViewRenderer implements ListCellRenderer {
//<editor-fold defaultstate="collapsed" desc="CLASSES">
/**
 * Special item for representing a category. Instances of it will occur as extra list items in the list. They will be cell renderered by {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperator() renderSeperator()} calling <tt>initialize[...]</tt>, <tt>initialize[...]Values</tt> and <tt>renderSeperatorRack</tt>.<br />
 * It can give extra information that is used only for that category represented by it, for example for an additional <b>count</b> column.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperator()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponentValues()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperatorRack()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryName
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryLine
 */
public static class CategoryItem {
/**
 * The {@link org.torbelor.core.data.Category Category} that is represented by this {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}.
 */
public Category category = null;
/**
 * Shall contain an unique id value that identifies the represented category uniquely. It is used as the key for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#cache AbstractListViewRenderer.cache}.<br />
 * If the value isn't set it keeps its default value of -1.
 */
public long cacheId = -1;
/**
 * The total item count that belongs to this category.
 */
public int count = 0;
/**
 * cacheId stays -1 unless the caller sets it. All CategoryItems left at -1 produce the same cache
 * key, so they share and overwrite one separator component.
 */
public CategoryItem(Category category) { this.category = category; }
}
/**
 * Holds all <i>working</i> values of the renderer. They might change between two calls of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean) AbstractListViewRenderer.getListCellRendererComponent(...)}.<br />
 * It is passed to methods that shall render or initialize using it.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean)
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent
 */
protected static class RenderContext {
public int index = -1;
public JList list = null;
public Object object = null;
public boolean isSelected = false;
public boolean cellhasFocus = false;
public boolean isMouseOver = false;
public Dimension size = null;
public boolean rerender = false;
public short elementType = -1;
public JListView.ListViewOrientation orientation = null;
public RenderComponent component = null;
}
/**
 * Special JPanel that holds a {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} where the values of all useful information about the rendering process is located in.<br />
 * Instances of this class will be directly used by {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean) AbstractListViewRenderer.getListCellRendererComponent(...)} to use extra swing components on.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean)
 */
protected static class RenderComponent extends JPanel {
/**
 * The component's paintComponent reads this field, so it must always point at the context of the
 * latest render of this component.
 */
public RenderContext renderContext = null;
public RenderComponent(RenderContext renderContext) {
	super();
	this.renderContext = renderContext;
}
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="FIELDS">
/**
 * Available value for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#elementType RenderContext.elementType} meaning that a cell shall be rendered.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#elementType
 */
public static final short RENDER_ELEMENT_TYPE_CELL = 10;
/**
 * Available value for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#elementType RenderContext.elementType} meaning that a seperator shall be rendered.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#elementType
 */
public static final short RENDER_ELEMENT_TYPE_SEPERATOR = 20;
/**
 * Instance of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext}, that is created and set in {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean) getListCellRendererComponent(...)}, and is used by the methods working on it.<br />
 * It holds the <i>working</i> values for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer AbstractListViewRenderer}.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext
 */
protected RenderContext renderContext = null;
/**
 * The component that is configured and filled during a call to <code>getListCellRendererComponent(...)</code>; it is either a new component or one taken out of {@link AbstractListViewRenderer#cache AbstractListViewRenderer.cache}.<br />
 * Override {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#createWorkingComponent() createWorkingComponent()} if you need to change the default configuration of it, and use {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#render() AbstractListViewRenderer.render()} respectively it's implementations in order to add components on it.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#render()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#createWorkingComponent()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext
 */
protected RenderComponent workingComponent = null;
/**
 * Maps cache keys to already created components that will be <b>recycled</b> instead of being created again.
 */
protected Map<Object, RenderComponent> cache = new HashMap<Object, RenderComponent>();
/**
 * Component that shall render the <b>category name</b> line.<br />
 * If you override {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents() initializeSeperatorComponents()} don't forget to assign it to your component!
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 */
protected JLabel categoryName = null;
/**
 * Component that shall act as a divider line.<br />
 * If you override {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents() initializeSeperatorComponents()} don't forget to assign it to your component!
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 */
protected JPanel categoryLine = null;
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="METHODS">
//<editor-fold defaultstate="collapsed" desc="MAIN RENDERING">
/**
 * Internal render method calling <code>getCacheKey(value)</code> to select the correct cached component or pointing {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent} on a new one to use through {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#render() AbstractListViewRenderer.render()} or it's implementing methods, and returns the assigned component on which {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#render() render()} has done it's rendering.<br />
 * <i>not</i>-null values needed for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer AbstractListViewRenderer} to work properly are: <var>value</var>, <var>list</var> (if not null, it should be an instance of {@link org.torbelor.desktop.JListView.JListViewList JListViewList}).
 * 
 * @param list
 *            a {@link org.torbelor.desktop.JListView.JListViewList JListViewList} that belongs to a {@link org.torbelor.desktop.JListView JListView}.
 * @param value
 *            value to be rendered. Needs to be non-null.
 * @param index
 *            index of the list-element value.
 * @param isSelected
 *            if is selected or not!
 * @param cellHasFocus
 *            if is focused or not!
 * @return the component the list shall use (which will be set to the appropriate size and other <var>renderContext</var> values). Won't be null if <var>value</var> is non-null, otherwise it will always return null.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#render()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#createWorkingComponent()
 */
@Override
public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	// A null value yields no component. renderContext and workingComponent keep the state of the
	// previous call.
	if (value == null) return null;
	// A fresh context is built on every call rather than reused, because each cached component
	// keeps a reference to the context it was last rendered with. Sharing one object would make
	// every cached component paint the state of the most recent call.
	renderContext = new RenderContext();
	renderContext.index = index;
	renderContext.list = list;
	renderContext.object = value;
	renderContext.isSelected = isSelected;
	renderContext.cellhasFocus = cellHasFocus;
	renderContext.elementType = (value instanceof CategoryItem) ? RENDER_ELEMENT_TYPE_SEPERATOR : RENDER_ELEMENT_TYPE_CELL;
	int hoverIndex = -1;
	// With a plain JList hoverIndex stays -1, so isMouseOver is only true there when index is also
	// -1.
	if (list != null && list instanceof JListView.JListViewList) hoverIndex = ((JListView.JListViewList)list).getHoverIndex();
	renderContext.isMouseOver = (hoverIndex == index);
	if (list != null && list instanceof JListView.JListViewList) {
		JListView.JListViewList jlvl = (JListView.JListViewList)list;
		// A new Dimension is built from the width and height, so later changes to
		// renderContext.size are kept apart from the object the list returned.
		if (renderContext.elementType == RENDER_ELEMENT_TYPE_SEPERATOR) renderContext.size = new Dimension(jlvl.getActualSeperatorSize().width, jlvl.getActualSeperatorSize().height);
		else renderContext.size = new Dimension(jlvl.getActualCellSize().width, jlvl.getActualCellSize().height);
		renderContext.orientation = jlvl.getListViewOrientation();
	}
	else {
		// For lists that are not JListViewList the component gets a 1x1 size. A null orientation
		// sends the separator code down its horizontal branch.
		renderContext.size = new Dimension(1, 1);
		renderContext.orientation = null;
	}
	// getCacheKey is called three times per render. An override must return equal keys (by
	// equals/hashCode) for the same value on each call, or the lookup and the put at line 209 will
	// disagree.
	if (cache.containsKey(getCacheKey(value))) {
		workingComponent = cache.get(getCacheKey(value));
		// The list's actual cell or separator size can change between calls, so a recycled
		// component is resized to the current size before rendering.
		workingComponent.setSize(renderContext.size);
		workingComponent.setPreferredSize(renderContext.size);
		workingComponent.setMaximumSize(renderContext.size);
		workingComponent.setMinimumSize(renderContext.size);
		// Tells render implementations that the component already holds its child components and
		// only their values need updating. For new components it stays false.
		renderContext.rerender = true;
		workingComponent.renderContext = renderContext;
	}
	else workingComponent = createWorkingComponent();
	// Set before render() so render implementations can reach the component through the context as
	// well as through workingComponent.
	renderContext.component = workingComponent;
	render();
	// Stores the component after render() so a hit simply replaces the same entry. Once the cache
	// holds more entries than the list has elements, stale entries exist and the cache is emptied.
	if (list != null && cache.size() > list.getModel().getSize()) cache.clear();
	cache.put(getCacheKey(value), workingComponent);
	return workingComponent;
}
/**
 * Gets the key for the renderer cache by using the passed value.<br />
 * By default it returns {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem#cacheId CategoryItem.cacheId} for category items and the value itself otherwise.
 * 
 * @param value
 *            the passed value that will be checked if is instance of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}, and will be returned as default value.
 * @return the value for the cache.
 */
protected Object getCacheKey(Object value) {
	if (value instanceof CategoryItem) return ((CategoryItem)value).cacheId;
	else return value;
}
/**
 * Internal render method for the implementation of a list element <b>content</b> rendering engine.<br />
 * Works on {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent workingComponent} using {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#renderContext renderContext}.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperator()
 */
protected abstract void render();
/**
 * Main method for rendering a seperator. For a new component it calls <code>initialize<b>Seperator</b>Components</code>, <tt>initialize<b>Seperator</b>ComponentValues</tt> and <tt>render<b>Seperator</b>Rack</tt>; for a recycled component it only reassigns the existing components and updates their values.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderContext
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponentValues()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperatorRack()
 */
protected void renderSeperator() {
	// A recycled separator reuses the children laid out when it was first built. Child 0 must be
	// the name label and child 1 the line panel, the order renderSeperatorRack adds them in. The
	// layout and orientation chosen at creation stay in place.
	if (workingComponent.renderContext.rerender) {
		// categoryName and categoryLine are shared by all separators and point at the last built
		// pair, so they are re-pointed at this component's children before values are set.
		categoryName = (JLabel)workingComponent.getComponent(0);
		categoryLine = (JPanel)workingComponent.getComponent(1);
		initializeSeperatorComponentValues();
	}
	else {
		initializeSeperatorComponents();
		initializeSeperatorComponentValues();
		renderSeperatorRack();
	}
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="HELPER METHODS">
/**
 * Internal helper method returning the current list element from <var>renderContext</var> cast to {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}.<br />
 * This method throws a {@link java.lang.RuntimeException RuntimeException} if <code>renderContext.object</code> isn't an instance of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}!
 * 
 * @param renderContext
 *            reference pointing to the RenderContext that holds all important information, including the value that represents a category.
 * @return <code>renderContext.object</code>, but cast to {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}.
 * @throws RuntimeException
 *             if <code>renderContext.object</code> isn't an instance of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.CategoryItem CategoryItem}.
 */
protected CategoryItem getCategoryItem(RenderContext renderContext) {
	// Separator value methods depend on this, so they only work while a CategoryItem is being
	// rendered.
	if (renderContext.object instanceof CategoryItem) return (CategoryItem)renderContext.object;
	else throw new RuntimeException("CategoryIterm expected.");
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SEPERATOR RENDERING">
/**
 * Creates and assigns {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryLine AbstractListViewRenderer.categoryLine} and {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryName AbstractListViewRenderer.categoryName} to components that will be used by {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent}. This method may be overridden in case of customized rendering needs.<br />
 * The components depend on the <i>orientation</i> value given by {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#orientation RenderContext.orientation}.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryLine
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryName
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponentValues()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperatorRack()
 */
protected void initializeSeperatorComponents() {
	// Any other orientation, including null, takes the horizontal branch.
	if (renderContext.orientation == JListView.ListViewOrientation.VERTICAL || renderContext.orientation == JListView.ListViewOrientation.VERTICAL_CENTERED) {
		// name drawn rotated by 90 degrees, reading from bottom to top
		categoryName = new JLabel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g;
				g2d.setFont(getFont());
				g2d.setColor(getForeground());
				Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(getText(), g);
				// Offset of the baseline start along the height, chosen so the rotated text, which
				// runs upward, is centered. Example: height 100 and text width 40 give bx = 30 +
				// 40 = 70, so the text spans y 70 up to 30.
				int bx = (int)((getHeight() - bounds.getWidth()) / 2d + bounds.getWidth());
				// When the text is longer than the height, the start is clamped to the bottom
				// edge. Example: width 120 and height 100 would give 110, which becomes 100, and
				// the top of the text is cut off.
				if (bx > getHeight()) bx = getHeight();
				// The x shift equals -bounds.getY(), the ascent. After the -90 degree rotation the
				// glyph tops point left, so this places them at x = 0.
				g2d.translate((int)(bounds.getHeight() - (bounds.getHeight() + bounds.getY())), bx);
				g2d.rotate(-Math.PI / 2);
				g2d.drawString(getText(), 0, 0);
			}
		};
		categoryLine = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g;
				int width = 1;
				Color cDef = new Color(61, 103, 137);
				Color cOut = new Color(61, 103, 137, 0);
				// A one pixel wide vertical line that fades in over the top 30 percent, stays
				// solid between 30 and 70 percent, and fades out toward the bottom. Example:
				// height 100 gives a fade over 0 to 30, solid 30 to 70, and a fade over 70 to 99.
				g2d.setPaint(new GradientPaint(0, 0, cOut, 0, (int)(getHeight() * .3f), cDef));
				g.fillRect((getWidth() - width) / 2, 0, width, (int)(getHeight() * .5f));
				g2d.setPaint(new GradientPaint(0, (int)(getHeight() * .7f), cDef, 0, getHeight() - 1, cOut));
				g.fillRect((getWidth() - width) / 2, (int)(getHeight() * .5f), width, (int)(getHeight() * .5f));
			}
		};
		// Keeps the line column at least 3 pixels wide in the grid bag layout.
		categoryLine.setMinimumSize(new Dimension(3, -1));
	}
	else {
		categoryName = new JLabel();
		categoryLine = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g;
				int height = 1;
				// Solid from the left edge to 70 percent of the width, then fading to transparent
				// at the right edge, drawn as a one pixel line centered vertically.
				g2d.setPaint(new GradientPaint((int)(getWidth() * .7f), 0, new Color(61, 103, 137), getWidth() - 1, 0, new Color(61, 103, 137, 0)));
				g.fillRect(0, (getHeight() - height) / 2, getWidth(), height);
			}
		};
	}
	// Both children are non-opaque so the hover and selection background painted by the
	// RenderComponent shows through them.
	categoryLine.setOpaque(false);
	categoryName.setOpaque(false);
	categoryName.setForeground(new Color(61, 103, 137));
	// A null family name makes the font use the logical "Default" font.
	categoryName.setFont(new Font(null, Font.BOLD, 13));
}
/**
 * Sets the text of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#categoryName AbstractListViewRenderer.categoryName}, created before in {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()}, to the category name followed by the item count.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#getCategoryItem(org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext)
 */
protected void initializeSeperatorComponentValues() {
	CategoryItem cat = getCategoryItem(renderContext);
	// Requires category to be non-null. Example text: a category named "Drinks" with count 12
	// shows "Drinks (12)". An unset count shows "(0)".
	categoryName.setText(cat.category.getCategoryName() + " (" + cat.count + ")");
}
/**
 * Lays out both components on {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent workingComponent}, after they have been created and their values set in {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperator() renderSeperator()}.<br />
 * This method has to be attentive to the given <i>orientation</i> mode of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext#orientation RenderContext.orientation}. For instance, it builds a vertical single divider line if the value is {@link org.torbelor.desktop.JListView.ListViewOrientation#VERTICAL ListViewOrientation.VERTICAL}.
 * 
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponents()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#initializeSeperatorComponentValues()
 * @see org.torbelor.desktop.renderer.AbstractListViewRenderer#renderSeperator()
 */
protected void renderSeperatorRack() {
	// Runs only for newly built separators. Adding the name first and the line second fixes the
	// child indices that renderSeperator relies on for recycled components.
	workingComponent.setLayout(new GridBagLayout());
	GridBagConstraints ctr = new GridBagConstraints();
	ctr.gridx = 0; ctr.gridy = 0;
	if (renderContext.orientation == JListView.ListViewOrientation.VERTICAL || renderContext.orientation == JListView.ListViewOrientation.VERTICAL_CENTERED) {
		ctr.fill = GridBagConstraints.BOTH;
		// Vertical mode: the rotated name column takes all extra width and the line column keeps
		// its own width.
		ctr.weightx = 1; ctr.weighty = 1;
		ctr.insets = new Insets(4, 2, 4, 2);
		workingComponent.add(categoryName, ctr);
		ctr.gridx++;
		ctr.weightx = 0;
		workingComponent.add(categoryLine, ctr);
	}
	else {
		ctr.anchor = GridBagConstraints.CENTER;
		ctr.weighty = 1;
		ctr.fill = GridBagConstraints.BOTH;
		ctr.insets = new Insets(2, 10, 2, 5);
		workingComponent.add(categoryName, ctr);
		ctr.gridx++;
		// Horizontal mode: the name keeps its natural width and the line stretches over the
		// remaining width.
		ctr.weightx = 1;
		ctr.insets = new Insets(2, 5, 2, 5);
		workingComponent.add(categoryLine, ctr);
	}
}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="OTHER METHODS">
/**
 * Renders what happens when the component is marked as <b>selected</b> and/or <b>mouse over</b> in order to use it as a user response to the hovering and selecting actions.
 * 
 * @param renderContext
 *            {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext RenderContext} passed from {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent}.
 * @param g
 *            reference to the {@link java.awt.Graphics2D Graphics2D} instance on which you can draw something.
 */
protected void renderComponent(RenderContext renderContext, Graphics2D g) {
	// Uses the component's current size rather than renderContext.size. When neither hovered nor
	// selected nothing is drawn, so the null colors are never used.
	Dimension size = renderContext.component.getSize();
	Color color1 = null;
	Color color2 = null;
	if (renderContext.isMouseOver && !renderContext.isSelected) {
		color1 = new Color(217, 241, 252, 100);
		color2 = new Color(217, 241, 252, 120);
	}
	else if (renderContext.isSelected && !renderContext.isMouseOver) {
		color1 = new Color(147, 219, 249, 50);
		color2 = new Color(147, 219, 249, 120);
	}
	else if (renderContext.isSelected && renderContext.isMouseOver) {
		color1 = new Color(114, 209, 249, 100);
		color2 = new Color(114, 209, 249, 120);
	}
	if (renderContext.isMouseOver || renderContext.isSelected) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, color1, 0, size.height - 1, color2));
		// Width and height minus one keep the one pixel outline inside the bounds. The corner arc
		// is 10 pixels.
		g.fillRoundRect(0, 0, size.width - 1, size.height - 1, 10, 10);
		g.setColor(new Color(0, 181, 247, 150));
		g.drawRoundRect(0, 0, size.width - 1, size.height - 1, 10, 10);
	}
}
/**
 * Creates and initializes a new instance of {@link org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderComponent RenderComponent}, which will be used for {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent} when no cached component can be re-used.<br />
 * The default proceeding of this method is to:
 * <ol>
 * 	<li>create a new instance whose overridden <code>paintComponent(java.awt.Graphics)</code> method calls {@link AbstractListViewRenderer#renderComponent(org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext, java.awt.Graphics2D) AbstractListViewRenderer.renderComponent(org.torbelor.desktop.renderer.AbstractListViewRenderer.RenderContext, java.awt.Graphics2D)},</li>
 * 	<li>setting the <code>RenderComponent</code>'s border to an <b>empty</b> border,</li>
 * 	<li>setting it's opacity to <b>false</b>,</li>
 * 	<li>setting it's size, preferred size, max. size and min. size to {@link AbstractListViewRenderer#renderContext renderContext}.<i>size</i>.</li>
 * </ol>
 * 
 * @return a <code>RenderComponent</code> instance ready to be used by {@link org.torbelor.desktop.renderer.AbstractListViewRenderer#workingComponent AbstractListViewRenderer.workingComponent}.
 */
protected RenderComponent createWorkingComponent() {
	// Inside this anonymous subclass, renderContext resolves to the inherited
	// RenderComponent.renderContext field, not to the renderer's field. Each component therefore
	// paints hover and selection from its own context, which line 204 refreshes when the component
	// is recycled.
	RenderComponent rt = new RenderComponent(renderContext) {
		@Override
		protected void paintComponent(Graphics g) {
			// The component is non-opaque, so the superclass call does not fill a background over
			// which the highlight is drawn.
			super.paintComponent(g);
			renderComponent(renderContext, (Graphics2D)g);
		}
	};
	rt.setBorder(BorderFactory.createEmptyBorder());
	rt.setOpaque(false);
	// All four sizes are set to the same value to pin the component to the list's cell or
	// separator size.
	rt.setSize(renderContext.size);
	rt.setPreferredSize(renderContext.size);
	rt.setMaximumSize(renderContext.size);
	rt.setMinimumSize(renderContext.size);
	return rt;
}
//</editor-fold>
//</editor-fold>
}
