// Stand-in for the host compiler's applier of settings to one class: maps each method of the class
// to the tracers of the settings that apply to it.
package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassSettingsApplier {

	private final Map<IModeledMethod, Collection<MethodTracer>> fTracers = new LinkedHashMap<IModeledMethod, Collection<MethodTracer>>();

	public ClassSettingsApplier(DGCompilerSettings settings, ICompilerLog log, IModeledClass modeledClass, Object fileSettings) {
		if (settings == null || !(modeledClass instanceof DGClass)) {
			return;
		}
		for (IModeledMethod method : ((DGClass) modeledClass).getMethods()) {
			Collection<MethodTracer> tracers = new ArrayList<MethodTracer>();
			for (MethodTracerBuilder builder : settings.getTracers()) {
				if (builder.appliesTo(modeledClass, method.getMethodName())) {
					tracers.add(builder.build());
				}
			}
			if (!tracers.isEmpty()) {
				fTracers.put(method, tracers);
			}
		}
	}

	public Map getTracersMap() {
		return fTracers;
	}
}
