// Stand-in for the host's type of a service delegate: the service forwards to it and initializes it.
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IDynamicInstrumentationDelegate extends IDynamicInstrumentationService {

	boolean initialize(IDynamicInstrumentationTransformer transformer);
}
