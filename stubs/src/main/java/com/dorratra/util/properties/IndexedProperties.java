// Stand-in for the host agent's settings (type name guessed): values come from the system
// properties, with the given default when unset or not a number.
package com.dorratra.util.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

public class IndexedProperties {

	public int safeGetIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		String value = System.getProperty(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			feedback.warn("Invalid value for " + key + ": " + value);
			return defaultValue;
		}
	}

	public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
