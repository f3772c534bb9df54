// Stand-in for the host compiler's settings builder: records the tracer groups and tracers that
// applied directives declare.
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompilerSettingsBuilder {

	private final Map<FlagName, TracerGroupBuilder> fGroups = new LinkedHashMap<FlagName, TracerGroupBuilder>();
	private final List<MethodTracerBuilder> fTracers = new ArrayList<MethodTracerBuilder>();

	public TracerGroupBuilder getTracerGroupBuilder(FlagName name) throws DGInvalidFlagNameException {
		if (name == null) {
			throw new DGInvalidFlagNameException("No flag name");
		}
		TracerGroupBuilder group = fGroups.get(name);
		if (group == null) {
			group = new TracerGroupBuilder(name);
			fGroups.put(name, group);
		}
		return group;
	}

	public void addTracer(MethodTracerBuilder tracer) {
		fTracers.add(tracer);
	}

	public List<MethodTracerBuilder> getTracers() {
		return fTracers;
	}

	public DGCompilerSettings getSettings() {
		return new DGCompilerSettings(fTracers);
	}
}
