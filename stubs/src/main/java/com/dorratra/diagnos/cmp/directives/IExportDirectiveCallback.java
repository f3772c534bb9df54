// Stand-in for the host compiler's receiver of parsed directives (one call per directive read).
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public interface IExportDirectiveCallback {

	void export(String source, FlagName flagName, IClassName className, IMethodName methodName, TracerName tracerName, String nameParameter,
			String label, boolean isActive, IClassName callingClassName, IMethodName callingMethodName);
}
