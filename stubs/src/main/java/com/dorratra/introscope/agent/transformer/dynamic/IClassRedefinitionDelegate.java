// Stand-in for the host's finder of loaded classes that may be redefined (type name guessed).
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IClassRedefinitionDelegate {

	Class getInstrumentableClass(String reflectionName);
}
