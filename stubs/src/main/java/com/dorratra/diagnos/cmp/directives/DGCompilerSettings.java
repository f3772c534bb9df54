// Stand-in for the host compiler's settings: the tracers the applied directives declared.
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DGCompilerSettings {

	private final List<MethodTracerBuilder> fTracers;

	public DGCompilerSettings(List<MethodTracerBuilder> tracers) {
		fTracers = Collections.unmodifiableList(new ArrayList<MethodTracerBuilder>(tracers));
	}

	public List<MethodTracerBuilder> getTracers() {
		return fTracers;
	}
}
