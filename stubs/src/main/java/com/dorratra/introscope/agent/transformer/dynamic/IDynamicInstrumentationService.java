// Stand-in for the host agent's dynamic instrumentation service: the members the plug-in calls.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public interface IDynamicInstrumentationService {

	void setRepositoryName(String name);

	String getRepositoryName();

	void setDeepInheritanceHelper(IDeepInheritanceHelper helper);

	void addServiceDelegate(IDynamicInstrumentationDelegate delegate);

	void setNotInitialized();

	boolean isEnabled();

	DynamicDirectivesResult getDynamicDirectiveCollection();

	DynamicDirectivesResult getDynamicDirectiveById(int id);

	DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label);

	DynamicInstrumentationResult createPermanentDirective(IClassName className, IMethodName methodName, String label, String resource, String tracerType,
			String group, IClassName callingClassName, IMethodName callingMethodName);

	GroupInstrumentationInfoResult createPermanentGroupDirective(String group, boolean isActive);
}
