package org.torbelor.core;

import java.util.ArrayList;
import java.util.List;

import org.torbelor.desktop.multiwindow.MultiWindow;

/**
 * The shop: its sales points, in the order of their tabs, and the window showing them.
 */
public class Shop {

	private static Shop instance = null;

	private final List<SalesPoint> salesPoints = new ArrayList<SalesPoint>();
	private SalesPoint currentSalesPoint = null;
	private MultiWindow shopFrame = null;

	public static synchronized Shop getInstance() {
		if (instance == null)
			instance = new Shop();
		return instance;
	}

	/** The shop window; it gets a tab for every sales point added from now on. */
	public void setShopFrame(MultiWindow shopFrame) {
		this.shopFrame = shopFrame;
	}

	public MultiWindow getShopFrame() {
		return shopFrame;
	}

	public void addSalesPoint(SalesPoint sp) {
		salesPoints.add(sp);
		if (shopFrame != null)
			shopFrame.addSalesPointTab(sp);
	}

	public void removeSalesPoint(SalesPoint sp) {
		int index = salesPoints.indexOf(sp);
		if (index < 0)
			return;
		salesPoints.remove(index);
		if (currentSalesPoint == sp)
			currentSalesPoint = null;
		if (shopFrame != null)
			shopFrame.removeSalesPointTab(index);
	}

	public List<SalesPoint> getSalesPoints() {
		return salesPoints;
	}

	public SalesPoint getCurrentSalesPoint() {
		return currentSalesPoint;
	}

	/** Makes sp current and selects its tab. */
	public void setCurrentSalesPoint(SalesPoint sp) {
		currentSalesPoint = sp;
		int index = salesPoints.indexOf(sp);
		if (shopFrame != null && index >= 0)
			shopFrame.getTabbedPane().setSelectedIndex(index);
	}

	void salesPointChanged(SalesPoint sp) {
		int index = salesPoints.indexOf(sp);
		if (shopFrame != null && index >= 0)
			shopFrame.getTabbedPane().setTitleAt(index, sp.getName());
	}
}
