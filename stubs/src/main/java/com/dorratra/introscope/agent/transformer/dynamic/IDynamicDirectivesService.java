// Stand-in for the host's type of a directives source; lists the three methods the plug-in's service offers.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;

public interface IDynamicDirectivesService {

	DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService service, IClassSchemaPolicy policy,
			IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException;

	DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService service, IClassSchemaPolicy policy,
			IDynamicDirectivesServiceCallback callback, IModuleFeedbackChannel feedback);

	void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
			IDynamicInstrumentationService service, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback);
}
