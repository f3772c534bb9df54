// Stand-in for the host agent's boolean setting; the configuration manager pushes its value through set().
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class BooleanConfigurationProperty {

	private final String fName;

	private final Boolean fDefault;

	private Object fValue;

	public BooleanConfigurationProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
		fName = name;
		fDefault = defaultValue;
	}

	public String getName() {
		return fName;
	}

	public Boolean getDefault() {
		return fDefault;
	}

	public void set(Object newValue) {
		fValue = newValue;
	}
}
