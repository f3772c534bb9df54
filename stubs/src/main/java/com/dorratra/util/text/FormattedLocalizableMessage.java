// Stand-in for the host's localizable message: a message key with one argument.
package com.dorratra.util.text;

public class FormattedLocalizableMessage {

	private final String fKey;

	private final String fArgument;

	public FormattedLocalizableMessage(String key, String argument) {
		fKey = key;
		fArgument = argument;
	}

	public String toString() {
		return fKey + ": " + fArgument;
	}
}
