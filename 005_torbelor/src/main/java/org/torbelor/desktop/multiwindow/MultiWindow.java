package org.torbelor.desktop.multiwindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.torbelor.core.SalesPoint;
import org.torbelor.core.Shop;

/**
 * The shop's main window: one tab per sales point of the {@link Shop}, in the shop's order.
 */
public class MultiWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	/** The content of a sales point's tab. */
	public static class TabbedFrame extends JPanel {

		private static final long serialVersionUID = 1L;

		private final SalesPoint salesPoint;

		public TabbedFrame(SalesPoint salesPoint) {
			super(new BorderLayout());
			this.salesPoint = salesPoint;
		}

		public SalesPoint getSalesPoint() {
			return salesPoint;
		}
	}

	private final IconTabbedPane tabbedPane;
	private final JPanel popupLayer;

	/** Becomes the shop's window and shows a tab for each of its sales points. */
	public MultiWindow(String title) {
		super(title);
		tabbedPane = new IconTabbedPane(this);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		popupLayer = new JPanel(null);
		popupLayer.setOpaque(false);
		final JLayeredPane layered = getLayeredPane();
		layered.add(popupLayer, JLayeredPane.POPUP_LAYER);
		layered.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				popupLayer.setBounds(0, 0, layered.getWidth(), layered.getHeight());
			}
		});

		Shop.getInstance().setShopFrame(this);
		for (SalesPoint sp : Shop.getInstance().getSalesPoints())
			addSalesPointTab(sp);
	}

	/** A container over the window that places its children where they are set, in root pane coordinates. */
	public Container getPopupLayer() {
		return popupLayer;
	}

	public IconTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public TabbedFrame addSalesPointTab(SalesPoint sp) {
		TabbedFrame tf = new TabbedFrame(sp);
		tabbedPane.addTab(sp.getName(), tf);
		return tf;
	}

	public void removeSalesPointTab(int index) {
		tabbedPane.removeTabAt(index);
	}

	/** The tab content of sp, or null. */
	public TabbedFrame getTabbedFrame(SalesPoint sp) {
		int index = Shop.getInstance().getSalesPoints().indexOf(sp);
		return index < 0 || index >= tabbedPane.getTabCount() ? null : (TabbedFrame) tabbedPane.getComponentAt(index);
	}
}
