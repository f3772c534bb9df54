// Stand-in for the host's constants interface; the plug-in uses none of its constants.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentationImplementationConstants {
}
