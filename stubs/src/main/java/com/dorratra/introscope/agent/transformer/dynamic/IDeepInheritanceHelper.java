// Stand-in for the host's type of the deep-inheritance helper; the plug-in calls nothing through it.
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IDeepInheritanceHelper {
}
