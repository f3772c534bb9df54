package org.torbelor.core;

import org.torbelor.core.users.User;

/**
 * A till of the shop: it has a user logged on (or none) and runs at most one process at a time.
 * The shop window shows each sales point in a tab.
 */
public class SalesPoint {

	private final String name;
	private User user = null;
	private SaleProcess currentProcess = null;
	private boolean hideCloseIcon = false;

	public SalesPoint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The user logged on, or null. */
	public User getUser() {
		return user;
	}

	public void attach(User user) {
		this.user = user;
		Shop.getInstance().salesPointChanged(this);
	}

	/** The running process, or null when the sales point is idle. */
	public SaleProcess getCurrentProcess() {
		return currentProcess;
	}

	public void runProcess(SaleProcess process) {
		this.currentProcess = process;
		Shop.getInstance().salesPointChanged(this);
	}

	public boolean getHideCloseIcon() {
		return hideCloseIcon;
	}

	public void setHideCloseIcon(boolean hideCloseIcon) {
		this.hideCloseIcon = hideCloseIcon;
		Shop.getInstance().salesPointChanged(this);
	}
}
