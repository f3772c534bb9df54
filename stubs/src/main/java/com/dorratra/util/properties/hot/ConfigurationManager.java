// Stand-in for the host agent's configuration manager: reads a property's value from the system
// properties (its default when unset) and pushes it into the property through set().
package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationManager {

	private final List<BooleanConfigurationProperty> fProperties = new ArrayList<BooleanConfigurationProperty>();

	public synchronized void add(BooleanConfigurationProperty property, boolean pushNow) {
		fProperties.add(property);
		if (pushNow) {
			String value = System.getProperty(property.getName());
			property.set(value == null ? property.getDefault() : Boolean.valueOf(value.trim()));
		}
	}
}
