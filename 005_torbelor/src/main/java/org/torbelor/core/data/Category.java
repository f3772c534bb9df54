package org.torbelor.core.data;

/**
 * A named group of catalog items, shown as a separator in list views.
 */
public class Category {

	private final String name;

	public Category(String name) {
		this.name = name;
	}

	public String getCategoryName() {
		return name;
	}
}
