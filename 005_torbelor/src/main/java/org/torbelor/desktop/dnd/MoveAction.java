package org.torbelor.desktop.dnd;

/**
 * What a drop between two list views does.
 */
public interface MoveAction {

	/** Whether dragging may start at all. */
	public boolean isAllowed();

	/** How many units of the selected item may be dragged. */
	public int countItems();

	/** Moves count units of item. */
	public void perform(Object item, int count);
}
