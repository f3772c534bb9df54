/*
 * Shows a list model as a wrapping grid of rendered cells, under a header row with a search filter
 * and a size slider, and lets items be dragged out through the DnDComponent contract. The slider
 * value, in thousandths of the viewport extent, drives adjustCellSize, which rewrites the shared
 * cellSize and seperatorSize objects that JListViewList exposes alongside the orientation and
 * hover index. CatListUI rebuilds its cell layout from each renderer's preferred size on every
 * paint and preferred-size query, wrapping rows or columns by orientation and optionally centering
 * each run. Selection changes are copied into registered int arrays, and finished drags are handed
 * to an optional MoveAction.
 */
package org.torbelor.desktop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

import org.torbelor.desktop.border.InsetLineBorder;
import org.torbelor.desktop.dnd.DefaultListViewDnDMotionComponent;
import org.torbelor.desktop.dnd.DnDComponent;
import org.torbelor.desktop.dnd.DnDMotionComponent;
import org.torbelor.desktop.dnd.MoveAction;
import org.torbelor.desktop.models.FilterableModel;
import org.torbelor.desktop.renderer.AbstractListViewRenderer;

import sun.swing.DefaultLookup;

public class JListView extends JPanel implements DnDComponent {

	/**
	 * Copies the host's selected index into element 0 of every registered array on each selection
	 * event, so holders of those arrays can poll the current selection; getSelectedIndex gives -1
	 * when nothing is selected.
	 */
	private static class ListSelectionDisptacher implements ListSelectionListener {
		List<int[]> listeners = new LinkedList<int[]>();
		JList host = null;

		public ListSelectionDisptacher(JList host) {
			if (host == null)
				throw new IllegalArgumentException("host must not be null");
			this.host = host;
		}

		/**
		 * Returns false for null or for an array instance already registered; contains compares
		 * arrays by identity, so a different array with equal contents is still added. Each
		 * observer needs at least one element, because valueChanged writes index 0.
		 */
		public boolean addSelectionObserver(int[] observer) {
			if (observer == null || listeners.contains(observer))
				return false;
			listeners.add(observer);
			return true;
		}

		public void removeSelectionObserver(int[] observer) {
			listeners.remove(observer);
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			for (int[] observer : listeners) {
				observer[0] = host.getSelectedIndex();
			}
		}

	}

	public static enum ListViewOrientation {
		HORIZONTAL, VERTICAL, HORIZONTAL_CENTERED, VERTICAL_CENTERED
	}

	/**
	 * JList whose getters hand out the outer panel's live cellSize and seperatorSize objects, its
	 * orientation and hover index, so later slider changes show through without re-reading. The
	 * empty updateUI keeps a look-and-feel change from replacing the CatListUI set in the
	 * constructor.
	 */
	public class JListViewList extends JList {

		private static final long serialVersionUID = 4883031595762515372L;

		public JListViewList(ListModel model) {
			super(model);
			setUI(new CatListUI());
		}

		public int getHoverIndex() {
			return JListView.this.getHoverIndex();
		}

		public Dimension getActualCellSize() {
			return cellSize;
		}

		public Dimension getActualSeperatorSize() {
			return seperatorSize;
		}

		public ListViewOrientation getListViewOrientation() {
			return orientation;
		}

		public void updateUI() {

		}
	}

	/**
	 * ListUI that does its own flow layout; listLayout and listComponents are parallel lists in
	 * which index i holds model element i's bounds and renderer component from the latest doRun
	 * pass.
	 */
	private class CatListUI extends ListUI {

		protected List<Rectangle> listLayout = new ArrayList<Rectangle>();
		protected List<Component> listComponents = new ArrayList<Component>();
		protected CellRendererPane renderPane = null;
		protected MouseListener mouseListener = null;
		protected ListSelectionListener selectionListener = null;
		protected ListDataListener dataListener = null;
		protected KeyListener keyListener = null;

		@Override
		public void paint(Graphics g, JComponent c) {
			// The clip is restored afterwards so the caller's Graphics keeps its clip whatever the
			// cell painting does to it.
			Shape clip = g.getClip();
			paintImpl(g, c);
			g.setClip(clip);
		}

		private void paintImpl(Graphics g, JComponent c) {

			JList list = (JList) c;
			// Layout is recomputed against the list's current size before painting, so the bounds
			// always match the current width, height and model.
			doRun(list);

			for (Component cmp : listComponents)
				renderPane.add(cmp);

			for (int i = 0; i < listLayout.size(); i++) {
				Rectangle b = listLayout.get(i);
				Component cmp = listComponents.get(i);
				renderPane.paintComponent(g, cmp, c, b.x, b.y, b.width, b.height, true);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void installUI(JComponent c) {

			// The listeners are kept in fields so uninstallUI can remove the very instances added
			// here.
			final JList list = (JList) c;

			renderPane = new CellRendererPane();
			list.add(renderPane);

			mouseListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (!list.hasFocus() && list.isRequestFocusEnabled()) {
						list.requestFocus();
					}

					// A press over a gap between cells yields -1, which setInternalSelection turns
					// into clearing the selection.
					int index = locationToIndex(list, e.getPoint());
					setInternalSelection(list, index);
				}
			};

			selectionListener = new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Only the first index of the event is repainted; when the layout has no entry
					// for it yet, the whole list is repainted instead.
					int index = e.getFirstIndex();
					if (index < 0)
						return;

					Rectangle b = index < listLayout.size() ? getCellBounds(list, index, index) : null;
					if (b == null)
						list.repaint();
					else
						list.repaint(b.x, b.y, b.width, b.height);
				}

			};

			dataListener = new ListDataListener() {

				@Override
				public void contentsChanged(ListDataEvent e) {

					// Revalidation and repaint are deferred with invokeLater so the relayout
					// happens after the model event has finished; added and removed intervals take
					// the same path.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							list.revalidate();
							list.repaint();
						}

					});
				}

				@Override
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}

			};

			keyListener = new KeyListener() {

				@Override
				public void keyPressed(KeyEvent e) {

				}

				@Override
				public void keyReleased(KeyEvent e) {
				}

				@Override
				public void keyTyped(KeyEvent e) {

				}
			};

			// The data listener is attached to the model present at install time;
			// JListView.setModel moves it when the model is replaced.
			if (list.getModel() != null)
				list.getModel().addListDataListener(dataListener);
			list.addMouseListener(mouseListener);
			list.addListSelectionListener(selectionListener);
			list.addKeyListener(keyListener);

		}

		/**
		 * Repaints the previously selected cell when the selection moves so it is drawn
		 * deselected. A negative index removes the old index instead; for example old index 3 and
		 * a click on empty space repaints cell 3 and calls removeSelectionInterval(3, 3).
		 */
		private void setInternalSelection(JList list, int index) {
			int oldIndex = list.getSelectedIndex();
			if (oldIndex >= 0 && index != oldIndex) {
				Rectangle b = getCellBounds(list, oldIndex, oldIndex);
				if (b == null)
					list.repaint();
				else {
					list.repaint(b.x, b.y, b.width, b.height);
				}
			}

			if (index >= 0) {
				list.setSelectedIndex(index);
			} else {
				list.removeSelectionInterval(oldIndex, oldIndex);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void uninstallUI(JComponent c) {

			final JList list = (JList) c;

			list.remove(renderPane);
			renderPane = null;

			list.removeMouseListener(mouseListener);
			list.removeListSelectionListener(selectionListener);
			if (list.getModel() != null)
				list.getModel().removeListDataListener(dataListener);
			list.removeKeyListener(keyListener);
		}

		/**
		 * Shifts cells from..to by half of the unused extent, where width is the available extent
		 * and x the extent the run used. For example width 500 and a run ending at 380 moves each
		 * cell by 60. Nothing moves in a non-centered orientation or when the run fills the
		 * extent.
		 */
		private void adjustToCenter(int from, int to, int width, int x) {
			if (orientation == ListViewOrientation.HORIZONTAL_CENTERED && width > x) {
				int correction = (width - x) / 2;
				for (int j = from; j <= to; j++)
					listLayout.get(j).x = listLayout.get(j).x + correction;
			}

			if (orientation == ListViewOrientation.VERTICAL_CENTERED && width > x) {
				int correction = (width - x) / 2;
				for (int j = from; j <= to; j++)
					listLayout.get(j).y = listLayout.get(j).y + correction;
			}

		}

		/**
		 * Flow layout at preferred size: in horizontal modes cells advance along x until the next
		 * would pass the list width, then a new row starts below the tallest cell of the previous
		 * row, which dist tracks. Vertical modes mirror this with columns. For example width 300
		 * and cells 100 wide put cells 0 to 2 at x 0, 100 and 200, and cell 3 wraps to x 0. The
		 * renderer is called for every element on every pass, always with cellHasFocus false.
		 */
		protected void doRun(JList list) {

			listLayout.clear();
			listComponents.clear();

			ListModel listModel = list.getModel();
			ListCellRenderer cellRenderer = list.getCellRenderer();
			ListSelectionModel selection = list.getSelectionModel();

			int w = list.getWidth();
			int h = list.getHeight();

			int x = 0;
			int y = 0;
			int dist = 0;
			int lastWrap = 0;

			int i = 0;
			for (; i < listModel.getSize(); i++) {
				Object element = listModel.getElementAt(i);
				Component c = cellRenderer.getListCellRendererComponent(list, element, i, selection.isSelectedIndex(i),
						false);
				Dimension size = c.getPreferredSize();

				Rectangle bounds = new Rectangle();
				bounds.setSize(size);

				if (orientation == ListViewOrientation.VERTICAL || orientation == ListViewOrientation.VERTICAL_CENTERED) {
					if (y + size.height > h) {
						// The finished column is centered before the counters reset, using its
						// range lastWrap..i-1.
						adjustToCenter(lastWrap, i - 1, h, y);
						y = 0;
						x += dist;
						dist = 0;
						lastWrap = i;
					}

					bounds.setLocation(x, y);
					y += size.height;
					dist = Math.max(dist, size.width);
				} else {
					if (x + size.width > w) {

						adjustToCenter(lastWrap, i - 1, w, x);

						x = 0;
						y += dist;
						dist = 0;
						lastWrap = i;
					}

					bounds.setLocation(x, y);
					x += size.width;
					dist = Math.max(dist, size.height);
				}

				listComponents.add(c);
				listLayout.add(bounds);

			}
			// The last run is never closed by a wrap, so it is centered here; i equals the model
			// size, so i-1 is the last index, and an empty model gives the empty range 0..-1.
			if (orientation == ListViewOrientation.VERTICAL_CENTERED)
				adjustToCenter(lastWrap, i - 1, h, y);
			else if (orientation == ListViewOrientation.HORIZONTAL_CENTERED)
				adjustToCenter(lastWrap, i - 1, w, x);

		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension getPreferredSize(JComponent c) {
			// Runs a fresh layout at the current size and returns the bottom-right extent over all
			// cells; an empty model gives 0 by 0.
			JList list = (JList) c;
			doRun(list);

			Dimension rt = new Dimension(0, 0);
			for (Rectangle b : listLayout) {
				if (b.x + b.width > rt.width)
					rt.width = b.x + b.width;
				if (b.y + b.height > rt.height)
					rt.height = b.y + b.height;
			}
			return rt;
		}

		/**
		 * {@inheritDoc}
		 */
		public Rectangle getCellBounds(JList list, int index1, int index2) {

			// Reversed indices are swapped, a first index outside the model gives null, and a
			// second index past the end collapses to the first. The result is the union of just
			// the two cells' rectangles, read from listLayout, so it relies on a layout pass
			// having run since the model last changed.
			if (index1 > index2) {
				int buf = index1;
				index1 = index2;
				index2 = buf;
			}

			int size = list.getModel().getSize();
			if (index1 < 0 || index1 > size - 1)
				return null;
			if (index2 > size - 1)
				index2 = index1;

			Rectangle rt = new Rectangle();
			Rectangle c1 = listLayout.get(index1);
			Rectangle c2 = listLayout.get(index2);

			rt.setLocation(Math.min(c1.x, c2.x), Math.min(c1.y, c2.y));
			rt.setSize(Math.max(c1.x + c1.width, c2.x + c2.width) - rt.x, Math.max(c1.y + c1.height, c2.y + c2.height) - rt.y);

			return rt;
		}

		/**
		 * {@inheritDoc}
		 */
		public Point indexToLocation(JList list, int index) {
			// Gives the top-left corner from the latest layout, or null outside it.
			if (index < 0 || index > listLayout.size() - 1)
				return null;
			return listLayout.get(index).getLocation();
		}

		/**
		 * {@inheritDoc}
		 */
		public int locationToIndex(JList list, Point location) {
			// Linear scan in which the first cell containing the point wins; points in gaps, such
			// as centering margins or the space after a short row, give -1.
			for (int i = 0; i < listLayout.size(); i++) {
				Rectangle b = listLayout.get(i);
				if (b.contains(location))
					return i;
			}
			return -1;
		}

		/**
		 * Installs the keyboard actions for the JList's UI.
		 */
		protected void installKeyboardActions(JList list) {
			// Installs the focused input map built by getInputMap, replacing the list's UI input
			// map for WHEN_FOCUSED.
			InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED, list);

			SwingUtilities.replaceUIInputMap(list, JComponent.WHEN_FOCUSED, inputMap);
		}

		/**
		 * Returns the InputMap to install for <code>condition</code>.
		 */
		InputMap getInputMap(int condition, JList list) {
			if (condition == JComponent.WHEN_FOCUSED) {
				// The map comes from the UI defaults; a right-to-left map, when present, gets the
				// regular map as its parent so keys it does not bind fall back. Conditions other
				// than WHEN_FOCUSED give null.
				InputMap keyMap = (InputMap) DefaultLookup.get(list, this, "List.focusInputMap");
				InputMap rtlKeyMap;

				if ((rtlKeyMap = (InputMap) DefaultLookup.get(list, this, "List.focusInputMap.RightToLeft")) != null) {
					rtlKeyMap.setParent(keyMap);
					return rtlKeyMap;
				} else {
					return keyMap;
				}
			}
			return null;
		}

	}

	private JSlider slider = null;
	private JList list = null;
	private JDefaultScrollPane scrollpane = null;
	private JModelFilter modelFilter = null;
	private ListModel model = null;
	private ListViewOrientation orientation = null;
	private ListCellRenderer renderer = null;
	/**
	 * Cell height per unit of width in horizontal modes, and width per unit of height in vertical
	 * modes.
	 */
	private float cellRatio = 2f / 3f;
	private int seperatorThickness = 28;
	/**
	 * The three cell widths are fractions of the viewport extent; the slider stores them as
	 * thousandths, so 0.25 becomes 250.
	 */
	private float initialCellWidth = 0.25f;
	private float minimumCellWidth = 0.1f;
	private float maximumCellWidth = 1f;
	/**
	 * -1 means no cell under the pointer.
	 */
	private int hoverIndex = -1;
	private boolean showSearch = true;
	private boolean showSlider = true;
	/**
	 * Mutated in place by adjustCellSize, never replaced, because JListViewList returns these same
	 * objects.
	 */
	private Dimension cellSize = new Dimension(1, 1);
	private Dimension seperatorSize = new Dimension(1, 1);
	private Component dndPartner = null;
	private boolean allowDrag = true;
	private boolean allowDrop = true;
	private MoveAction moveAction = null;
	private ListSelectionDisptacher selectionListener = null;

	public JListView() {
		this(null);
	}

	public JListView(ListModel model) {
		this(model, null, null);
	}

	public JListView(ListModel model, ListViewOrientation orientation, ListCellRenderer renderer) {

		// A null orientation defaults to HORIZONTAL_CENTERED, a null model to an empty one. A null
		// renderer gives the list's default renderer.
		if (orientation == null)
			orientation = ListViewOrientation.HORIZONTAL_CENTERED;

		this.model = model == null ? new DefaultListModel() : model;
		this.orientation = orientation;
		this.renderer = renderer;

		// initialize builds every child component, so list, slider and scrollpane exist once the
		// constructor returns.
		initialize();
		DragItemPanel.register(this);
	}

	public void setShowSearch(boolean value) {
		showSearch = value;
		updateHeader();
	}

	public void setShowSlider(boolean value) {
		showSlider = value;
		updateHeader();
	}

	/**
	 * The CatListUI data listener is moved from the old model to the new one so model changes keep
	 * triggering relayout. The filter is rebuilt in the same grid cell with the old constraints
	 * because it is bound to a model when constructed, and a model that is not a FilterableModel
	 * gives it null.
	 */
	public void setModel(ListModel model) {
		this.model = model;
		if (list != null) {
			ListDataListener dl = list.getUI() instanceof CatListUI ? ((CatListUI) list.getUI()).dataListener : null;
			if (dl != null)
				list.getModel().removeListDataListener(dl);
			list.setModel(model);
			if (dl != null)
				model.addListDataListener(dl);

			GridBagConstraints ctr = ((GridBagLayout) getLayout()).getConstraints(modelFilter);
			remove(modelFilter);
			modelFilter = new JModelFilter(model instanceof FilterableModel ? (FilterableModel) model : null);
			add(modelFilter, ctr);
			updateHeader();
			revalidate();
			repaint();
		}
	}

	public ListModel getModel() {
		return list == null ? null : list.getModel();
	}

	public JList getList() {
		return list;
	}

	public JScrollPane getScrollpane() {
		return scrollpane;
	}

	public JTextField getSearchField() {
		return modelFilter == null ? null : modelFilter.getSearchField();
	}

	public JSlider getSlider() {
		return slider;
	}

	public JLabel getSearchResultLabel() {
		return modelFilter == null ? null : modelFilter.getResultLabel();
	}

	/**
	 * Returns false when the dispatcher is absent or the observer is rejected.
	 */
	public boolean addSelectionObserver(int[] observer) {
		if (selectionListener == null)
			return false;
		return selectionListener.addSelectionObserver(observer);
	}

	public void removeSelectionObserver(int[] observer) {
		if (selectionListener == null)
			return;
		selectionListener.removeSelectionObserver(observer);
	}

	/**
	 * Converts the slider value to a fraction of the viewport. For example value 250, viewport
	 * width 800 and cellRatio 2/3 give a cell 200 wide and 133 high after int truncation. The
	 * separator spans the viewport and is seperatorThickness thick. Vertical modes swap the roles
	 * of width and height. The list is relaid later on the event thread.
	 */
	private void adjustCellSize() {
		float ratio = (float) slider.getValue() / 1000f;
		if (orientation == ListViewOrientation.HORIZONTAL || orientation == ListViewOrientation.HORIZONTAL_CENTERED) {
			cellSize.width = (int) (ratio * scrollpane.getViewport().getWidth());
			cellSize.height = (int) (ratio * scrollpane.getViewport().getWidth() * cellRatio);

			seperatorSize.width = scrollpane.getViewport().getWidth();
			seperatorSize.height = seperatorThickness;

		} else {
			cellSize.width = (int) (ratio * scrollpane.getViewport().getHeight() * cellRatio);
			cellSize.height = (int) (ratio * scrollpane.getViewport().getHeight());

			seperatorSize.height = scrollpane.getViewport().getHeight();
			seperatorSize.width = seperatorThickness;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				list.revalidate();
				list.repaint();
			}
		});

	}

	/**
	 * Work is done only when the index changes, so moving within one cell does not relayout; the
	 * revalidate and repaint let renderers that read getHoverIndex redraw.
	 */
	private void setHoverIndex(int index) {
		if (index != hoverIndex) {
			hoverIndex = index;
			list.revalidate();
			list.repaint();
		}
	}

	private int getHoverIndex() {
		return hoverIndex;
	}

	protected JModelFilter getModelFilter() {
		return modelFilter;
	}

	/**
	 * Builds labels about every 15 percent from the minimum, skipping a step that lies within
	 * about 0.15 of the maximum so it does not crowd the maximum's own label, which is always
	 * added. Keys are fractions times 1000, truncated, to match slider units; a minimum of 0.1
	 * gives labels near 10%, 25%, 40% and so on.
	 */
	protected void updateSliderLabels() {
		if (slider == null)
			return;

		float stepWidth = 0.15f;
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		for (float i = minimumCellWidth; i < maximumCellWidth; i += stepWidth) {
			if (maximumCellWidth - i < stepWidth - 0.001)
				continue;
			JLabel label = new JLabel(String.valueOf((int) (i * 100f)) + "%");
			label.setFont(new Font(null, Font.PLAIN, 8));
			labels.put(new Integer((int) (i * 1000f)), label);
		}

		JLabel maxLabel = new JLabel(String.valueOf((int) (maximumCellWidth * 100f)) + "%");
		maxLabel.setFont(new Font(null, Font.PLAIN, 8));
		labels.put(new Integer((int) (maximumCellWidth * 1000f)), maxLabel);

		slider.setFont(new Font(null, Font.PLAIN, 8));

		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
	}

	protected void updateHeader() {
		// Returns before initialize has built the scroll pane.
		if (scrollpane == null)
			return;

		// The cast requires the scroll pane's border to be an InsetLineBorder; the top inset
		// becomes 10 when both header controls are hidden and 2 otherwise.
		InsetLineBorder ilb = (InsetLineBorder) scrollpane.getBorder();

		modelFilter.setVisible(showSearch);
		slider.setVisible(showSlider);

		if (!showSearch && !showSlider)
			ilb.setTop(10);
		else
			ilb.setTop(2);

	}

	private void initialize() {

		setOpaque(false);

		removeAll();

		if (model instanceof FilterableModel)
			modelFilter = new JModelFilter((FilterableModel) model);
		else
			modelFilter = new JModelFilter(null);

		// The slider range is set before its value, and the scroll pane is created before the
		// change listener, because setValue fires that listener and adjustCellSize reads the
		// scroll pane's viewport.
		slider = new JSlider();
		slider.setMinimumSize(new java.awt.Dimension(150, 27));
		slider.setMaximumSize(slider.getMinimumSize());
		slider.setPreferredSize(slider.getMinimumSize());
		slider.setMinimum((int) (1000f * minimumCellWidth));
		slider.setMaximum((int) (1000f * maximumCellWidth));
		final JSlider fSlider = slider;

		list = new JListViewList(model);
		list.setFixedCellHeight(-1);
		list.setFixedCellWidth(-1);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		scrollpane = new JDefaultScrollPane(list, Color.white);

		final JList fList = list;
		final float fRatio = cellRatio;
		final JDefaultScrollPane fScrollPane = scrollpane;

		slider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				adjustCellSize();
			}

		});

		// An initial width below the minimum is raised to the minimum.
		fSlider.setValue(initialCellWidth < minimumCellWidth ? (int) (minimumCellWidth * 1000f) : (int) (initialCellWidth * 1000f));
		// Viewport change events also fire on scrolling, so the size is compared and cells are
		// resized only when the viewport's size really changes.
		scrollpane.getViewport().addChangeListener(new ChangeListener() {

			Dimension oldSize = new Dimension(0, 0);

			@Override
			public void stateChanged(ChangeEvent e) {
				Dimension cSize = fScrollPane.getViewport().getSize();
				if (cSize.width == oldSize.width && cSize.height == oldSize.height)
					return;
				oldSize = cSize;
				adjustCellSize();
			}

		});

		// The scroll pane's own wheel listeners are removed but kept so the replacement can
		// forward every wheel event that is not Ctrl plus unit scroll to them.
		final MouseWheelListener[] mwls = scrollpane.getMouseWheelListeners();
		for (MouseWheelListener mwl : mwls)
			scrollpane.removeMouseWheelListener(mwl);

		scrollpane.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {

				if (!(e.isControlDown() && e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)) {
					for (MouseWheelListener mwl : mwls)
						mwl.mouseWheelMoved(e);
					return;
				}

				// Each scroll unit changes the width by 0.005; for example 3 units from 0.25 gives
				// 0.265, stored as 265, clamped to the minimum and maximum. adjustCellSize runs
				// here even when clamping leaves the slider value unchanged.
				float stepWidth = 0.005f;
				float value = (float) slider.getValue() / 1000f;

				value += (float) e.getUnitsToScroll() * stepWidth;

				if (value > maximumCellWidth)
					value = maximumCellWidth;
				if (value < minimumCellWidth)
					value = minimumCellWidth;

				slider.setValue((int) (value * 1000f));
				adjustCellSize();
			}

		});

		list.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {

				// Ctrl+F moves focus to the filter's search field.
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_F)
					getModelFilter().getSearchField().requestFocusInWindow();
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}

		});

		list.addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent e) {
			}

			public void mouseMoved(MouseEvent e) {
				// JList.locationToIndex goes through CatListUI, so the hover index is -1 over
				// gaps.
				setHoverIndex(fList.locationToIndex(e.getPoint()));
			}

		});

		list.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				setHoverIndex(-1);
			}
		});

		selectionListener = new ListSelectionDisptacher(list);
		list.addListSelectionListener(selectionListener);

		// A null renderer falls back to a DefaultListCellRenderer.
		list.setCellRenderer(renderer != null ? renderer : new DefaultListCellRenderer());

		scrollpane.initializeBackground();

		if (orientation == ListViewOrientation.HORIZONTAL || orientation == ListViewOrientation.HORIZONTAL_CENTERED) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			scrollpane.setHorizontalScrollBarPolicy(JDefaultScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollpane.setVerticalScrollBarPolicy(JDefaultScrollPane.VERTICAL_SCROLLBAR_NEVER);

		} else {
			list.setLayoutOrientation(JList.VERTICAL_WRAP);
			scrollpane.setHorizontalScrollBarPolicy(JDefaultScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollpane.setVerticalScrollBarPolicy(JDefaultScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}

		list.setVisibleRowCount(-1);

		updateSliderLabels();

		// Row 0 holds the stretching filter and the fixed-size slider; row 1 holds the scroll
		// pane, spanning both columns and taking all extra space. setModel reuses the filter's
		// constraints from this grid.
		setLayout(new GridBagLayout());
		GridBagConstraints ctr = new GridBagConstraints();
		ctr.insets = new Insets(5, 10, 0, 5);

		ctr.gridx = 0;
		ctr.gridy = 0;
		ctr.weightx = 1;
		ctr.fill = GridBagConstraints.HORIZONTAL;
		add(modelFilter, ctr);

		ctr.insets = new Insets(5, 5, 0, 10);
		ctr.gridx++;
		ctr.weightx = 0;
		add(slider, ctr);

		ctr.insets = new Insets(0, 0, 0, 0);
		ctr.gridx = 0;
		ctr.gridy++;
		ctr.weightx = 1;
		ctr.weighty = 1;
		ctr.gridwidth = 2;
		ctr.fill = GridBagConstraints.BOTH;
		add(scrollpane, ctr);

		updateHeader();
	}

	public float getCellRatio() {
		return cellRatio;
	}

	/**
	 * Must be positive; the cell size is recomputed at once.
	 */
	public void setCellRatio(float cellRatio) {
		if (cellRatio <= 0f)
			throw new IllegalArgumentException("cellRatio > 0f");
		this.cellRatio = cellRatio;
		adjustCellSize();
	}

	public float getInitialCellWidth() {
		return initialCellWidth;
	}

	/**
	 * The value must lie in (0, 1] and within the current minimum and maximum; setting the slider
	 * fires the resize listener, and the labels are rebuilt.
	 */
	public void setInitialCellWidth(float initialCellWidth) {
		if (initialCellWidth <= 0f || initialCellWidth > 1f)
			throw new IllegalArgumentException("0f < initialCellWidth <= 1.0f");
		if (initialCellWidth < minimumCellWidth || initialCellWidth > maximumCellWidth)
			throw new IllegalArgumentException("minimumCellWidth <= initialCellWidth <= maximumcellWidth");
		this.initialCellWidth = initialCellWidth;
		if (slider != null)
			slider.setValue((int) (initialCellWidth * 1000f));
		updateSliderLabels();
	}

	public float getMinimumCellWidth() {
		return minimumCellWidth;
	}

	public void setMinimumCellWidth(float minimumCellWidth) {
		// Checked against the current maximum, so raising both bounds one at a time may require
		// setting the maximum first; setCellConstraints sets both together.
		if ((minimumCellWidth <= 0f || minimumCellWidth > 1f) || (minimumCellWidth > maximumCellWidth))
			throw new IllegalArgumentException("0f < minimumCellWidth <= 1.0f and " + "minimumCellWidth <= maximumCellWidth");
		this.minimumCellWidth = minimumCellWidth;
		if (slider != null)
			slider.setMinimum((int) (minimumCellWidth * 1000f));
		updateSliderLabels();
	}

	public float getMaximumCellWidth() {
		return maximumCellWidth;
	}

	public void setMaximumCellWidth(float maximumCellWidth) {
		// Checked against the current minimum, the mirror of setMinimumCellWidth.
		if ((maximumCellWidth <= 0f || maximumCellWidth > 1f) || (maximumCellWidth < minimumCellWidth))
			throw new IllegalArgumentException("0f < maximumCellWidth <= 1.0f and maximumCellWidth >= minimumCellWidth");
		this.maximumCellWidth = maximumCellWidth;
		if (slider != null)
			slider.setMaximum((int) (maximumCellWidth * 1000f));
		updateSliderLabels();
	}

	public void setSeperatorThickness(int thickness) {
		if (thickness < 1)
			throw new IllegalArgumentException("thickness > 0");
		this.seperatorThickness = thickness;
		adjustCellSize();
	}

	/**
	 * Both bounds are validated before anything is stored; the initial width and the ratio are
	 * checked by their own setters after the new bounds are in place.
	 */
	public void setCellConstraints(float minimum, float maximum, float initial, float cellRatio) {

		if ((minimum > maximum) || (maximum < minimum))
			throw new IllegalArgumentException("minimum <= maximum and maximum >= minimum");

		if ((minimum <= 0f || minimum > 1f))
			throw new IllegalArgumentException("0f < minimum <= 1f");
		if ((maximum <= 0f || maximum > 1f))
			throw new IllegalArgumentException("0f < maximum <= 1f");

		// The bounds are stored and given to the slider before setInitialCellWidth, so its range
		// check and the slider value use the new minimum and maximum.
		this.minimumCellWidth = minimum;
		this.maximumCellWidth = maximum;
		slider.setMinimum((int) (minimum * 1000f));
		slider.setMaximum((int) (maximum * 1000f));
		setInitialCellWidth(initial);
		setCellRatio(cellRatio);

		updateSliderLabels();
	}

	/**
	 * When set, finishDragOperation performs the move only for drops received by this component;
	 * null accepts any receiver.
	 */
	public void setDnDPartner(Component c) {
		dndPartner = c;
	}

	public void setAllowDrag(boolean value) {
		allowDrag = value;
	}

	public void setAllowDrop(boolean value) {
		allowDrop = value;
	}

	public void setMoveAction(MoveAction ma) {
		moveAction = ma;
	}

	@Override
	public boolean acceptDropPartner(Component c) {
		return true;
	}

	@Override
	public boolean allowDrag(Point point) {

		if (!allowDrag)
			return false;

		if (moveAction != null && !moveAction.isAllowed())
			return false;

		int index = list.locationToIndex(point);
		if (index < 0 || list.getModel().getElementAt(index) instanceof AbstractListViewRenderer.CategoryItem)
			return false;

		return true;
	}

	@Override
	public boolean allowDrop(Object item, int count) {
		return allowDrop;
	}

	@Override
	public void finishDragOperation(Object item, int count, Component receiver) {
		if (receiver == null)
			return;

		if (moveAction != null && (dndPartner == null || receiver == dndPartner))
			moveAction.perform(item, count);
	}

	@Override
	public Object getDragItem(Point point) {
		// Re-checking allowDrag guarantees a valid index before getElementAt is called.
		if (!allowDrag(point))
			return null;
		int index = list.locationToIndex(point);
		return list.getModel().getElementAt(index);
	}

	@Override
	public boolean getMoreDragItems(Point point, Object item, int count, int additionalCount) {
		if (moveAction != null) {
			if (point != null) {
				int index = list.locationToIndex(point);
				if (index != list.getSelectedIndex())
					return false;
			}

			if (moveAction.countItems() < count + additionalCount)
				return false;

			return true;
		}

		return false;
	}

	@Override
	public void startDragOperation(Point p) {
	}

	@Override
	public void takeDragItem(Object item, int count) {
	}

	@Override
	public DnDMotionComponent getDnDMotionComponent(Object item, int count) {
		return new DefaultListViewDnDMotionComponent(this);
	}

	@Override
	public Component getBoundingComponent() {
		return scrollpane;
	}

	@Override
	public Component getDragSourceComponent() {
		return list;
	}

	@Override
	public void paintHightlightEffect(Graphics2D g, Rectangle bounds, Component cmp) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Insets ins = ((JComponent) cmp).getInsets();
		Shape shape = new RoundRectangle2D.Double((double) (bounds.x + ins.left), (double) (bounds.y + ins.top),
				(double) (bounds.width - ins.left - ins.right), (double) (bounds.height - ins.top - ins.bottom), 8.0, 8.0);

		DragItemPanel.paintBorderShadow(g, shape, 5, new Color(200, 0, 0, 200), Color.WHITE);
	}

	@Override
	public int getDragItemIndex(Point point) {
		return list.locationToIndex(point);
	}

}
