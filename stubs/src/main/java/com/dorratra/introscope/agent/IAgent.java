// Stand-in for the host instrumentation agent: the members the plug-in calls.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	ITransformerAdministrator IAgent_getTransformerAdministrator();

	void IAgent_addNameChangeListener(INameChangeListener listener);

	ConfigurationManager IAgent_getConfigurationManager();

	IntervalHeartbeat IAgent_getConfigHeartbeat();

	IntervalHeartbeat IAgent_getCommonHeartbeat();

	IExecutionQueue IAgent_getSharedAsyncQueue();

	IsengardServerConnectionManager IAgent_getIsengardServerConnection();

	IStringLocalizer IAgent_getStringLocalizer();

	IndexedProperties IAgent_getIndexedProperties();
}
