package org.torbelor.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.torbelor.desktop.dnd.DnDComponent;
import org.torbelor.desktop.dnd.DnDMotionComponent;

/**
 * Drag and drop between {@link DnDComponent}s: the panel laid over the window while items are
 * dragged. It carries the source's motion component under the mouse and highlights the target
 * the items would drop onto. Holding the mouse still on the pressed item adds one more unit every
 * {@link #MORE_ITEMS_DELAY} ms, as far as the source allows.
 */
public class DragItemPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final int MORE_ITEMS_DELAY = 500;

	private static final Set<DnDComponent> components = Collections.newSetFromMap(new WeakHashMap<DnDComponent, Boolean>());

	/** Lets items be dragged from and dropped onto c. */
	public static void register(DnDComponent c) {
		components.add(c);
		DragHandler handler = new DragHandler(c);
		c.getDragSourceComponent().addMouseListener(handler);
		c.getDragSourceComponent().addMouseMotionListener(handler);
	}

	/**
	 * Paints a shadow width pixels wide around shape, fading from the shadow colour at the
	 * outline towards the background colour outside.
	 */
	public static void paintBorderShadow(Graphics2D g, Shape shape, int width, Color shadow, Color background) {
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		for (int i = width; i > 0; i--) {
			float f = (float) i / width;
			int alpha = (int) (shadow.getAlpha() * (1f - f) + background.getAlpha() * f * 0.1f);
			g.setColor(new Color(mix(shadow.getRed(), background.getRed(), f), mix(shadow.getGreen(), background.getGreen(), f),
					mix(shadow.getBlue(), background.getBlue(), f), Math.max(0, Math.min(255, alpha))));
			g.setStroke(new BasicStroke(i * 2));
			g.draw(shape);
		}
		g.setColor(shadow);
		g.setStroke(new BasicStroke(1));
		g.draw(shape);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	private static int mix(int a, int b, float f) {
		return (int) (a * (1f - f) + b * f);
	}

	private DnDComponent target = null;

	private DragItemPanel() {
		super(null);
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (target == null)
			return;
		Component b = target.getBoundingComponent();
		Rectangle r = SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), this);
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		target.paintHightlightEffect(g2d, r, b);
		g2d.dispose();
	}

	/** Follows the mouse from a press on the source to the release. */
	private static class DragHandler extends MouseAdapter {
		private final DnDComponent source;
		private Object item = null;
		private int count = 0;
		private Point pressPoint = null;
		private Point lastPoint = null;
		private Timer moreTimer = null;
		private DragItemPanel panel = null;
		private DnDMotionComponent motion = null;

		DragHandler(DnDComponent source) {
			this.source = source;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e) || !source.allowDrag(e.getPoint()))
				return;
			item = source.getDragItem(e.getPoint());
			if (item == null)
				return;
			count = 1;
			pressPoint = lastPoint = e.getPoint();
			source.startDragOperation(e.getPoint());
			moreTimer = new Timer(MORE_ITEMS_DELAY, ev -> {
				if (panel == null && source.getMoreDragItems(lastPoint, item, count, 1))
					count++;
			});
			moreTimer.start();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (item == null)
				return;
			lastPoint = e.getPoint();
			if (panel == null) {
				if (pressPoint.distance(lastPoint) < 5)
					return;
				JRootPane root = SwingUtilities.getRootPane(source.getDragSourceComponent());
				if (root == null)
					return;
				JLayeredPane layered = root.getLayeredPane();
				panel = new DragItemPanel();
				panel.setBounds(0, 0, layered.getWidth(), layered.getHeight());
				motion = source.getDnDMotionComponent(item, count);
				motion.setDragItem(item, count);
				motion.setSize(motion.getPreferredSize());
				panel.add(motion);
				layered.add(panel, JLayeredPane.DRAG_LAYER);
			}
			Point p = SwingUtilities.convertPoint(source.getDragSourceComponent(), lastPoint, panel);
			motion.setLocation(p.x - motion.getWidth() / 2, p.y - motion.getHeight() / 2);
			panel.target = findTarget(p);
			panel.repaint();
		}

		/** The registered component under p (panel coordinates) that takes this drop, or null. */
		private DnDComponent findTarget(Point p) {
			for (DnDComponent c : new ArrayList<DnDComponent>(components)) {
				Component b = c.getBoundingComponent();
				if (c == source || !b.isShowing() || SwingUtilities.getRootPane(b) != SwingUtilities.getRootPane(panel))
					continue;
				Point q = SwingUtilities.convertPoint(panel, p, b);
				if (b.contains(q) && c instanceof Component && source.acceptDropPartner((Component) c) && c.allowDrop(item, count))
					return c;
			}
			return null;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (moreTimer != null)
				moreTimer.stop();
			moreTimer = null;
			DnDComponent target = null;
			if (panel != null) {
				target = panel.target;
				java.awt.Container parent = panel.getParent();
				parent.remove(panel);
				parent.repaint();
				panel = null;
				motion = null;
				if (target != null)
					target.takeDragItem(item, count);
			}
			if (item != null)
				source.finishDragOperation(item, count, (Component) target);
			item = null;
		}
	}
}
