// Stand-in for the host agent's dynamic instrumentation service: keeps the repository name and
// forwards directive requests to the one registered delegate, which it initializes on registration.
package com.dorratra.standin;

import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInInstrumentationService implements IDynamicInstrumentationService {

	private volatile String fRepositoryName;
	private volatile boolean fEnabled = true;
	private volatile IDeepInheritanceHelper fDeepInheritanceHelper;
	private volatile IDynamicInstrumentationDelegate fDelegate;
	private volatile IDynamicInstrumentationTransformer fTransformer;
	private final CountDownLatch fRegistered = new CountDownLatch(1);

	public StandInInstrumentationService(String repositoryName) {
		fRepositoryName = repositoryName;
	}

	void setTransformer(IDynamicInstrumentationTransformer transformer) {
		fTransformer = transformer;
	}

	/** Waits until a delegate has been registered and initialized; null on time-out. */
	public IDynamicInstrumentationDelegate awaitDelegate(long timeoutMs) throws InterruptedException {
		return fRegistered.await(timeoutMs, TimeUnit.MILLISECONDS) ? fDelegate : null;
	}

	public IDynamicInstrumentationDelegate getDelegate() {
		return fDelegate;
	}

	public IDeepInheritanceHelper getDeepInheritanceHelper() {
		return fDeepInheritanceHelper;
	}

	public void addServiceDelegate(IDynamicInstrumentationDelegate delegate) {
		fDelegate = delegate;
		if (!delegate.initialize(fTransformer)) {
			fEnabled = false;
		}
		fRegistered.countDown();
	}

	public void setRepositoryName(String name) { fRepositoryName = name; }
	public String getRepositoryName() { return fRepositoryName; }
	public void setDeepInheritanceHelper(IDeepInheritanceHelper helper) { fDeepInheritanceHelper = helper; }
	public void setNotInitialized() { fEnabled = false; }
	public boolean isEnabled() { return fEnabled; }
	public DynamicDirectivesResult getDynamicDirectiveCollection() { return fDelegate.getDynamicDirectiveCollection(); }
	public DynamicDirectivesResult getDynamicDirectiveById(int id) { return fDelegate.getDynamicDirectiveById(id); }
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label) { return fDelegate.getDynamicDirectiveCollectionByLabel(label); }

	public DynamicInstrumentationResult createPermanentDirective(IClassName className, IMethodName methodName, String label, String resource,
			String tracerType, String group, IClassName callingClassName, IMethodName callingMethodName) {
		return fDelegate.createPermanentDirective(className, methodName, label, resource, tracerType, group, callingClassName, callingMethodName);
	}

	public GroupInstrumentationInfoResult createPermanentGroupDirective(String group, boolean isActive) {
		return fDelegate.createPermanentGroupDirective(group, isActive);
	}
}
