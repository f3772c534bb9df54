/*
 * Loads dynamic instrumentation directives from an instrumentation service and wraps each loaded
 * collection in a DatabaseDirectiveCollection built against the client's class schema policy. The
 * add methods put that wrapper into a caller-supplied collection. The PBD method instead streams
 * the wrapper's text lines to a listener as separate results, marking the final one. As an export
 * callback it turns exported directives back into permanent database entries through the agent's
 * dynamic instrumentation service.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesServiceCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseDynamicDirectivesService implements
		IDynamicDirectivesService, IExportDirectiveCallback {

	/**
	 * Reads the whole directive collection from the service. On an error result nothing is added
	 * to the target and the error result is returned unchanged, so callers must check isError
	 * themselves.
	 */
	private DynamicDirectivesResult addDynamicDirectiveCollection(
			IDynamicInstrumentationService instService, IClassSchemaPolicy policy,
			Collection targetDirectiveCollection, IModuleFeedbackChannel feedback) {
		DynamicDirectivesResult collectionResult = instService
				.getDynamicDirectiveCollection();
		if (!collectionResult.isError()) {
			DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
					policy, feedback, collectionResult
							.getDynamicDirectiveCollection());
			targetDirectiveCollection.add(databaseWrapper);
		}
		
		return collectionResult;
	}
	
	/**
	   * Add the given collection of instrumentation directives.
	   * 
	   * @param id
	   *            the id of the instrumentation directives to apply.
	   * @param instService
	   *            the dynamicInstrumentationService used to read the
	   *            instrumentation directives.
	   * @param policy
	   *            the class scheme present on the client.
	   * @param targetDirectiveCollection
	   *            the directives
	   * @param feedback
	   *            the module feedback channel to give feedback about errors
	   * @return the result read from the service, with the checked directive texts
	   */
	  private DynamicDirectivesResult addDynamicInstrumentationDirective(int id,
	    IDynamicInstrumentationService instService, IClassSchemaPolicy policy,
	    Collection targetDirectiveCollection, IModuleFeedbackChannel feedback)
	  {
	    // Same load-and-wrap path as the collection variant, but for one directive id. It also
	    // records the wrapper's directive texts on the result.
	    DynamicDirectivesResult collectionResult = instService
	        .getDynamicDirectiveById(id);
	    if (!collectionResult.isError()) {
	      DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
	          policy, feedback, collectionResult
	              .getDynamicDirectiveCollection());
	      targetDirectiveCollection.add(databaseWrapper);
	      // The texts are gathered in the wrapper's iteration order, after the wrapper has built
	      // its directives from the raw collection with the policy.
	      ArrayList list = new ArrayList();
	      Iterator i = databaseWrapper.getDirectives();
	      while (i.hasNext()) {
	        IDatabaseDirective d = (IDatabaseDirective) i.next();
	        list.add(d.getText());
	      }
	      collectionResult.setCheckdDynamicDirectiveCollection(list);
	    }
	    return collectionResult;
	  }
	  
	  /**
	   * Get a collection of directives from the database and push directives back to given listener,
	   * one PBD line per result.
	   * 
	   * @param listener
	   * @param label
	   * @param permanentOnly
	   */
	  public void getDynamicInstrumentationPBD(
	    IDynamicInstrumentationListener listener, String label,
	    boolean permanentOnly, IDynamicInstrumentationService instService,
	    IClassSchemaPolicy policy, IModuleFeedbackChannel feedback)
	  {
	    // On an error result nothing is delivered, so the listener gets no callback at all in that
	    // case.
	    DynamicDirectivesResult collectionResult = instService
	        .getDynamicDirectiveCollectionByLabel(label);
	    if (!collectionResult.isError()) {
	      DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
	          policy, permanentOnly, feedback, collectionResult
	              .getDynamicDirectiveCollection());
	      // The raw collection is dropped once the wrapper has been built from it, before this
	      // result serves as the template copied for each delivered line.
	      collectionResult.setDynamicDirectiveCollection(null);
	      Map text = databaseWrapper.getTextLines();
	      // With no text lines, exactly one result is still sent, marked empty and last, so the
	      // listener always sees a terminating result.
	      if (text.isEmpty()) {
	        collectionResult.setEmpty();
	        collectionResult.setLastResult(true);
	        listener.deliverResult(collectionResult);
	      } else {
	        for (Iterator i = text.entrySet().iterator(); i.hasNext();) {
	          Map.Entry entry = (Map.Entry) i.next();
	          String labelResult = (String) entry.getKey();
	          List lines = (List) entry.getValue();
	          for (Iterator j = lines.iterator(); j.hasNext();) {
	            DynamicDirectivesResult collectionToSend = new DynamicDirectivesResult(
	                collectionResult);
	            String pbdLine = (String) j.next();
	            collectionToSend.setLabel(labelResult);
	            collectionToSend.setPbdLine(pbdLine);
	            // Equivalent to i.hasNext() || j.hasNext(). For example, labels A with lines l1
	            // and l2 and B with l3 give last=false for l1 and l2 because another label
	            // follows, and last=true only for l3.
	            boolean hasMoreResults = i.hasNext() || (!i.hasNext() && j.hasNext());
	            collectionToSend.setLastResult(new Boolean(!hasMoreResults));
	            listener.deliverResult(collectionToSend);
	          }
	        }
	      }
	    }
	  }
	  
	  /**
	   * The callback's collection receives a DatabaseDirectiveCollection wrapper, so it must
	   * accept that type.
	   */
	  public DynamicDirectivesResult addDynamicDirectiveCollection(
			  IDynamicInstrumentationService dynamicInstrumentationService,
			  IClassSchemaPolicy policy,
			  IDynamicDirectivesServiceCallback collectionCallback,
			  IModuleFeedbackChannel feedback) throws ALocalizableException,
			  IOException
			{
			  return addDynamicDirectiveCollection(dynamicInstrumentationService, policy,
			      collectionCallback.getCollection(), feedback);
			}

			public DynamicDirectivesResult addDynamicInstrumentationDirective(
			    int id,
			    IDynamicInstrumentationService dynamicInstrumentationService,
			    IClassSchemaPolicy policy,
			    IDynamicDirectivesServiceCallback collectionCallback,
			    IModuleFeedbackChannel feedback)
			{
			  return addDynamicInstrumentationDirective(id, dynamicInstrumentationService,
			      policy, collectionCallback.getCollection(), feedback);
			}

			
			
		//begin IExportDirectiveCallback
			private IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() throws AgentNotAvailableException {
				// Resolves the transformer through the agent shim on every call. It throws
				// AgentNotAvailableException when no agent is running.
				return AgentShim.getAgent().IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
			}
			
			public void export(String source, FlagName flagName, IClassName className,
					IMethodName methodName, TracerName tracerName, String nameParameter,
					String label, boolean isActive, IClassName callingClassName,
					IMethodName callingMethodName) {
				
					// If the agent is unavailable, the stack trace is printed and nothing is
					// created; the exception does not reach the caller.
					try {
						IDynamicInstrumentationTransformer transformer = getDynamicInstrumentationTransformer();
				
						// A non-null tracer name selects a permanent tracer directive for the
						// class and method. Otherwise only a group directive is written, from the
						// flag name and isActive. flagName is dereferenced on both paths.
						if(tracerName != null) {
							transformer.getDynamicInstrumentationService().createPermanentDirective(className, methodName, label, nameParameter, tracerName.getName(), flagName.getName(), callingClassName, callingMethodName);							
						} else {
							transformer.getDynamicInstrumentationService().createPermanentGroupDirective(flagName.getName(), isActive);
						}
					} catch (AgentNotAvailableException e) {
						e.printStackTrace();
					}
				}
		//end IExportDirectiveCallback
		
}
