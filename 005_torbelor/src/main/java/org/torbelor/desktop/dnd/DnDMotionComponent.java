package org.torbelor.desktop.dnd;

import javax.swing.JComponent;

/**
 * The picture of the dragged items that follows the mouse.
 */
public abstract class DnDMotionComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	/** Shows count units of item. */
	public abstract void setDragItem(Object item, int count);
}
