package org.torbelor.desktop.dnd;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A component items can be dragged from and dropped onto; {@link org.torbelor.desktop.DragItemPanel} drives the drag.
 * Points are in the coordinates of {@link #getDragSourceComponent()}.
 */
public interface DnDComponent {

	public boolean acceptDropPartner(Component c);

	public boolean allowDrag(Point point);

	public boolean allowDrop(Object item, int count);

	/** Called on the source when the drag ends; receiver is the drop target, or null. */
	public void finishDragOperation(Object item, int count, Component receiver);

	public Object getDragItem(Point point);

	/** Whether additionalCount more units may join the count units dragged. */
	public boolean getMoreDragItems(Point point, Object item, int count, int additionalCount);

	public void startDragOperation(Point point);

	/** Called on the target when items are dropped onto it. */
	public void takeDragItem(Object item, int count);

	public DnDMotionComponent getDnDMotionComponent(Object item, int count);

	/** The area that accepts drops. */
	public Component getBoundingComponent();

	/** The component the mouse presses on to start a drag. */
	public Component getDragSourceComponent();

	public void paintHightlightEffect(Graphics2D g, Rectangle bounds, Component cmp);

	public int getDragItemIndex(Point point);
}
