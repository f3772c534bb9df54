// Stand-in for the host compiler's tracer placed on one method. Its parameters are "name=<resource>".
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.IClassName;

public class MethodTracer {

	private final IClassName fTracerClass;
	private final TracerName fTracerName;
	private final String fResource;
	private final TracerGroup fGroup;
	private final String fInfo;

	public MethodTracer(IClassName tracerClass, TracerName tracerName, String resource, TracerGroup group, String info) {
		fTracerClass = tracerClass;
		fTracerName = tracerName;
		fResource = resource;
		fGroup = group;
		fInfo = info;
	}

	public IClassName getTracerClass() {
		return fTracerClass;
	}

	public TracerName getTracerName() {
		return fTracerName;
	}

	public String getTracerResource() {
		return fResource;
	}

	public String getTracerParameters() {
		return "name=" + fResource;
	}

	public TracerGroup getTracerGroup() {
		return fGroup;
	}

	public String getInfo() {
		return fInfo;
	}
}
