// Stand-in for the host's source of the current compiler settings.
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;

public interface IAutoProbeConfig {

	DGCompilerSettings getCompilerSettings();
}
