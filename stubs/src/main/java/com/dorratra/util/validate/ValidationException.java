// Stand-in for the host's validation exception, thrown when a directive cannot be applied.
package com.dorratra.util.validate;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class ValidationException extends ALocalizableException {

	private static final long serialVersionUID = 1L;

	public ValidationException(FormattedLocalizableMessage message) {
		super(String.valueOf(message));
	}
}
