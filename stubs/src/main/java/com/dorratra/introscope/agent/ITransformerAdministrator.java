// Stand-in for the host agent's owner of its transformers (type name guessed).
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;

public interface ITransformerAdministrator {

	IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer();
}
