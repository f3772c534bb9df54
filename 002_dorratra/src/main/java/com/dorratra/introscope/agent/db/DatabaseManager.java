/*
 * Wires database-backed dynamic instrumentation into the agent. The constructor registers a
 * listener that forwards agent name changes to the dynamic instrumentation service as its
 * repository name. It then applies the deep inheritance property, starting the class cache when
 * that is on, and queues registerDatabaseDelegate on the agent's shared async queue. That method
 * installs a heartbeat behavior that polls each second until a connected server and a class
 * redefinition delegate are both present. At that point it adds a DatabaseQueryDelegate at most
 * once, guarded by a static flag shared by every instance, and closes its own heartbeat
 * registration.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutableItem;

import java.lang.instrument.Instrumentation;

public class DatabaseManager {
    /**
     * Gives the anonymous heartbeat runnable a field for its own registration handle, so the
     * runnable can close itself. registerDatabaseDelegate fills the field in after addBehavior
     * returns.
     */
    abstract class WaitForConnectionRunnable implements ITimestampedRunnable {
	    IRegisteredBehavior behaviorHandle;
	}
    
    /**
     * Because it is static, every DatabaseManager shares it. Once one instance has added the query
     * delegate, runnables of later instances skip setup and just close their behavior.
     */
    protected static boolean fHasInitialized = false;
    
    private static final Module fModule = new Module ("Database Manager");
    
    private static final String kDeepInheritanceEnablingProperty = "introscope.autoprobe.deepinheritance.enabled";

    // used to enable caching of classes used to determine deep inheritance
    private final DeepInheritanceEnabledConfigurationProperty fDeepInheritanceEnabledProperty;

    public DatabaseManager (final IAgent agent, final IDynamicInstrumentationTransformer transformer, final ICompilerLogger logger, IAutoProbeConfig configRepository, Instrumentation instrumentation) {
    	final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

    	if (feedback.isDebugEnabled()) feedback.debug(fModule, "Adding listener to EM");
    	    	
        INameChangeListener nameChangeListener = new INameChangeListener() {
            public void INameChangeListener_nameChanged(String newName) {                
                if (feedback.isDebugEnabled()) feedback.debug(fModule, "Dynamic Instrumentation is noticing that the negotiated name of the agent changed" +
                        " to " + newName);
                
                // The newly negotiated name becomes the repository name, keeping the service in
                // step with the agent's current name.
                transformer.getDynamicInstrumentationService().setRepositoryName(newName);

                if (feedback.isDebugEnabled()) feedback.debug(fModule, "Dynamic Instrumentation has reset the repository name"); 
            }
        };
        agent.IAgent_addNameChangeListener(nameChangeListener);

        if (feedback.isDebugEnabled()) feedback.debug(fModule, "Listener to EM added");
        
        if (feedback.isDebugEnabled()) feedback.debug(fModule,"Adding Deep Inheritance helper to Service");
        fDeepInheritanceEnabledProperty = new DeepInheritanceEnabledConfigurationProperty(agent);
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        cm.add(fDeepInheritanceEnabledProperty,      true);

        // value starts false and changes only through set. This branch therefore runs only if the
        // configuration manager has called set with TRUE by now, for instance during add above.
        if (fDeepInheritanceEnabledProperty.isEnabled())
        {
            feedback.info(fModule, "Enabled support for deep inheritance");
            // 10*60*1000L is 600000 ms and 30*1000L is 30000 ms. The same singleton helper is then
            // given to the service, so the service uses the cache started here.
            DeepInheritanceHelper.getInstance().startClassCache(agent.IAgent_getConfigHeartbeat(), feedback, 10*60*1000L, 30*1000L);
            transformer.getDynamicInstrumentationService().setDeepInheritanceHelper(DeepInheritanceHelper.getInstance());
        }
        if (feedback.isDebugEnabled()) feedback.debug(fModule,"Helper added to Service");
        
        // Registration goes through the shared async queue, so the constructor does not wait for
        // it. If the queue aborts the item, only a warning is logged and no delegate is
        // registered.
        agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {
        	public void IExecutableItem_execute() {
        		registerDatabaseDelegate (agent, transformer, logger);
        	}
        	
        	public void IExecutableItem_executionAborted() {
        		agent.IAgent_getModuleFeedback ().warn(fModule, "Registration of Database Manager aborted");
        	}
        	
        	// Returning true keeps the item eligible however long it waits in the queue.
        	public boolean IExecutableItem_shouldStillExecute() {
        		return true;
        	}
        });
    }
	
	private void registerDatabaseDelegate (
            final IAgent agent, final IDynamicInstrumentationTransformer transformer, final ICompilerLogger logger)
	{
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		
		WaitForConnectionRunnable runnable = new WaitForConnectionRunnable() {
            public void ITimestampedRunnable_execute (long now) {
                IsengardServerConnectionManager manager = agent.IAgent_getIsengardServerConnection();
                // All three conditions must hold on the same tick. A missing connection manager,
                // no connected server or a missing redefinition delegate leaves the behavior to
                // try again on the next tick.
                if (manager != null && manager.getConnectedServer () != null && manager.getConnectedServer ().isConnected()) {
                    if (transformer.getClassRedefinitionDelegate () != null) {
                    	if (!fHasInitialized) {
                    		feedback.info(fModule, "Initializing Database Delegate");
                    		
                    		ICompilerLog log = logger.getCompilerLog ();
                    		// The connection manager's path comes from whatever compiler log the
                    		// logger returns at this moment.
                    		ConnectionManager.setPath (log.ICompilerLog_getPath ());
                    		
                    		if (feedback.isDebugEnabled()) feedback.debug (fModule, "Adding database query delegate to agent");
                    		IDynamicInstrumentationDelegate databaseDelegate = new DatabaseQueryDelegate ();
                    		transformer.getDynamicInstrumentationService().addServiceDelegate (databaseDelegate);
                    		if (feedback.isDebugEnabled()) feedback.debug (fModule, "Added database query delegate to agent");
                    		
                    		feedback.info(fModule, "Database Delegate initialized successfully");
                    		
                    		// Set only after the delegate has been added; if any step above
                    		// throws, the flag stays false.
                    		fHasInitialized = true;
                    	}

                    	// behaviorHandle is assigned only after addBehavior returns. A tick that
                    	// ran before that would find it null and leave the behavior registered for
                    	// the next tick.
                    	if (fHasInitialized && this.behaviorHandle != null) {
                    		this.behaviorHandle.close ();
                    	}
                    }
                }
            }
        };
		// Runs every 1000 ms, with the first run about one second from now.
		IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().addBehavior(runnable, "Waiting for Database Dynamic", true, 1000L, ((System.currentTimeMillis()) + 1000L));
		runnable.behaviorHandle = behavior;
    }	
	
    private final class DeepInheritanceEnabledConfigurationProperty extends BooleanConfigurationProperty
    {
        /**
         * Starts false; only set writes it.
         */
        boolean value;
        private DeepInheritanceEnabledConfigurationProperty(final IAgent agent)
        {
            // Boolean.TRUE is the default value given to the base property.
            super(kDeepInheritanceEnablingProperty,
                  Boolean.TRUE,
                  agent.IAgent_getModuleFeedback(),
                  fModule,
                  agent.IAgent_getStringLocalizer());
        }

        public final boolean isEnabled()
        {
            return value;
        }
        
        public void set(Object newValue)
        {
            // Expects a Boolean: any other type fails with ClassCastException, and null fails with
            // NullPointerException.
            value = ((Boolean)newValue).booleanValue();
        }     
    }
}
