// Stand-in for the host agent's dynamic instrumentation transformer: the members the plug-in calls.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.classfile.IClassName;

public interface IDynamicInstrumentationTransformer {

	IDynamicInstrumentationService getDynamicInstrumentationService();

	IClassRedefinitionDelegate getClassRedefinitionDelegate();

	boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback);

	boolean checkDynamicInstrumentationDirective(int id, InstrumentationInfoResult result);

	IAgent getAgent();

	void setDynamicDirectivesService(IDynamicDirectivesService service);
}
