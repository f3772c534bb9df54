package org.torbelor.core;

/**
 * A process (a sale, a delivery...) running at a sales point.
 */
public class SaleProcess {

	private final String name;

	public SaleProcess(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
