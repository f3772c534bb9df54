// Stand-in for the host compiler's directive: it adds itself to the compiler settings being built.
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

public interface IDirective {

	void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException;

	int IDirective_getLineNumber();

	String IDirective_getSource();
}
