// Stand-in for the host instrumentation agent (not in this project): a console log, two heartbeats,
// an asynchronous queue on one thread, settings from the system properties and a server link
// that counts as connected. It serves one dynamic instrumentation transformer.
package com.dorratra.standin;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.ITransformerAdministrator;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.ConsoleFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInAgent implements IAgent, ITransformerAdministrator {

	private final IModuleFeedbackChannel fFeedback = new ConsoleFeedbackChannel();
	private final IntervalHeartbeat fConfigHeartbeat = new IntervalHeartbeat("config heartbeat");
	private final IntervalHeartbeat fCommonHeartbeat = new IntervalHeartbeat("common heartbeat");
	private final ConfigurationManager fConfiguration = new ConfigurationManager();
	private final IsengardServerConnectionManager fServer = new IsengardServerConnectionManager(true);
	private final IndexedProperties fProperties = new IndexedProperties();
	private final IStringLocalizer fLocalizer = new IStringLocalizer() {
	};
	private final List<INameChangeListener> fNameListeners = new CopyOnWriteArrayList<INameChangeListener>();
	private final ExecutorService fQueueThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "shared async queue");
		t.setDaemon(true);
		return t;
	});
	private final IExecutionQueue fQueue = new IExecutionQueue() {
		public void IExecutionQueue_addExecutableItem(final IExecutableItem item) {
			fQueueThread.execute(() -> {
				if (item.IExecutableItem_shouldStillExecute()) {
					item.IExecutableItem_execute();
				} else {
					item.IExecutableItem_executionAborted();
				}
			});
		}
	};
	private volatile IDynamicInstrumentationTransformer fTransformer;

	public void setTransformer(IDynamicInstrumentationTransformer transformer) {
		fTransformer = transformer;
	}

	/** Tells the listeners that the agent's negotiated name changed. */
	public void changeName(String newName) {
		for (INameChangeListener listener : fNameListeners) {
			listener.INameChangeListener_nameChanged(newName);
		}
	}

	public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
		return fTransformer;
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() { return fFeedback; }
	public ITransformerAdministrator IAgent_getTransformerAdministrator() { return this; }
	public void IAgent_addNameChangeListener(INameChangeListener listener) { fNameListeners.add(listener); }
	public ConfigurationManager IAgent_getConfigurationManager() { return fConfiguration; }
	public IntervalHeartbeat IAgent_getConfigHeartbeat() { return fConfigHeartbeat; }
	public IntervalHeartbeat IAgent_getCommonHeartbeat() { return fCommonHeartbeat; }
	public IExecutionQueue IAgent_getSharedAsyncQueue() { return fQueue; }
	public IsengardServerConnectionManager IAgent_getIsengardServerConnection() { return fServer; }
	public IStringLocalizer IAgent_getStringLocalizer() { return fLocalizer; }
	public IndexedProperties IAgent_getIndexedProperties() { return fProperties; }
}
