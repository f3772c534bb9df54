package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.adt.ConcurrentAgingThreadLocalHashMap;
import com.dorratra.util.adt.DatedValue;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class DeepInheritanceHelper implements IDeepInheritanceHelper {
   private final ConcurrentHashMap/* <IClassName(annotationName), ConcurrentHashMap<TName(root), Boolean> */fAnnotationMap = new ConcurrentHashMap();
   private final ConcurrentHashMap/* <IClassName(superClassName), ConcurrentHashMap<TName(root), Boolean> */fParentMap = new ConcurrentHashMap();
   private final ConcurrentHashMap/* <IClassName, Boolean> */fRootMap = new ConcurrentHashMap();
   private final MyClassCache fClassCache = new MyClassCache();
   
   
   private static final class MyClassCache extends ConcurrentAgingThreadLocalHashMap implements IAgedMap{
      private static final long serialVersionUID = -763834306071020193L;

      public MyClassCache() {
         super();
      }

      /* (non-Javadoc)
       * @see com.dorratra.util.adt.IAgedMap#addAged(java.lang.Object, java.lang.Object)
       */
      public Object addAged(Object key, Object value) {
         // Keys are stored as their string form, so any key with the same toString maps to the
         // same entry.
         return putAged(key.toString(), value);
         
      }

      /* (non-Javadoc)
       * @see com.dorratra.util.adt.IAgedMap#getAged(java.lang.Object)
       */
      public Object getAged(Object key) {
         // Entries are held as DatedValue wrappers; the wrapped value is returned, not the
         // wrapper.
         DatedValue dv = (DatedValue) get(key.toString());
         if (dv == null)
            return null;
         else
            return dv.get();
      }

     

      /* (non-Javadoc)
       * @see com.dorratra.util.adt.IAgedMap#addAgedIfAbsent(java.lang.Object, java.lang.Object)
       */
      public Object addAgedIfAbsent(Object key, Object value) {
         return putAgedIfAbsent(key.toString(), value);
      }
      
   }

   private DeepInheritanceHelper() {
   }

   /**
    * Holder idiom: the single instance is created on first getInstance call, thread safe through
    * class initialization.
    */
   private static class DeepInheritanceHelperHolder {
      private static final DeepInheritanceHelper fInstance = new DeepInheritanceHelper();
   }

   public static DeepInheritanceHelper getInstance() {
      return DeepInheritanceHelperHolder.fInstance;
   }
   

   /**
    * Synchronized so that setting the feedback channel and starting aging happen as one step if
    * two callers race.
    */
   public final synchronized void startClassCache(IntervalHeartbeat beat,IModuleFeedbackChannel feedback, long agingTime, long updateAgingFrequency){
      fClassCache.setFeedback(feedback);
      fClassCache.startAging(beat,agingTime,updateAgingFrequency);
   }
   
   public static final Module kModule = new Module("DeepInheritanceHelper");
   /** how many time we retry. */
   protected static final int kMaxRetry = 3;

   /**
    * One shared Boolean used as the set marker value in every map.
    */
   private static Boolean kTrue = new Boolean(true);

   public final boolean addAnnotationMatchRequest(IModeledClass requesterClass, IClassName annotationClassName) {
      IAgent agent = getAgent();

      // The requester class is requesting to know whether a deep instance of the annotationName
      // to which it asign an annotation has been loaded yet

      // Check first whether a via annotation root of annotationName has been found
      ConcurrentHashMap/* <IClassName, Boolean> */interfaceNamesSet = (ConcurrentHashMap) fAnnotationMap.get(annotationClassName);
      // No entry means no root has been noticed for this annotation yet, so no class can match.
      if (interfaceNamesSet != null) {
         Iterator it = interfaceNamesSet.keySet().iterator();

         while (it.hasNext()) {
            IClassName c = (IClassName) it.next();
            // Returns on the first root the requester deeply inherits from; the iteration order
            // over the set is not fixed.
            if (requesterClass.isInstanceOf(c)) {
               if (getLog(agent).isTraceEnabled()) {
                  getLog(agent).trace(kModule, "[Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString() + "IS deep instance of "
                           + c.getReflectionFriendlyQualifiedNameString());
               }
               return true;
            } else {
               if (getLog(agent).isTraceEnabled()) {
                  getLog(agent).trace(kModule, "[Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString() + "is not deep instance of "
                           + c.getReflectionFriendlyQualifiedNameString());
               }
            }
         }

      } else {
         if (getLog(agent).isTraceEnabled()) {
            getLog(agent).trace(kModule, "[Annotation] tempAnnotationName not loaded yet " + requesterClass.getClassName());

         }
      }

      return false;
   }

   private final IModuleFeedbackChannel getLog(IAgent agent) {
      return agent.IAgent_getModuleFeedback();

   }

   public final boolean addInheritanceMatchRequest(IModeledClass requesterClass, IClassName superClassOrInterfaceName) {
      IAgent agent = getAgent();
      IModuleFeedbackChannel log = agent.IAgent_getModuleFeedback();
      // The requester class is requesting to know whether it is a deep instance of the class
      // or interface that it extends or implements

      // Check first whether a root for superClassOrInterfaceName has been found yet
      Boolean interfaceNamesSet = (Boolean) fRootMap.get(superClassOrInterfaceName);

      // Answering true is only possible after noticeFoundRoot has registered this name as a root.
      if (interfaceNamesSet != null) {
         try {
            if (!requesterClass.isInstanceOf(superClassOrInterfaceName)) {
               // The requester class is not a deep instance of superClassOrInterfaceName
               if (log.isTraceEnabled()) {
                  log.trace(kModule, "[Deep Inheritance] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
                           + "is not deep instance of " + superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString());
               }
               return false;
            } else {
               // The requester class has a deep superclass or interface that has indeed been loaded
               // already
               // --> the requester class has already been updated --> just return true

               if (log.isTraceEnabled()) {
                  log.trace(kModule, "[Deep Inheritance] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
                           + "is deep instance of " + superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString());
               }
               return true;
            }
         } catch (Throwable t) {
            if (log.isDebugEnabled()) {
               log.debug(kModule, "[Deep Inheritance] Unexpected error when checking " + requesterClass.getClassName() + " against " + superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString(), t);
            }
            log.error(kModule, "[Deep Inheritance] Unexpected error when checking " + requesterClass.getClassName() + " against " + superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString());
            return false;
         }

      } else {
         // We are asking about whether a requesterClass should be updated for a class which
         // hasn't been detected yet.
         // This is possible if this method is called while a class is being updated, before the
         // class it is extending or
         // implementing has been caught. Since there is no guarantee that the logic interception
         // will be correct, just return
         // false to make sure the logic (i.e. the requesterClass) won't be intercepted.
         if (log.isTraceEnabled()) {
            log.trace(kModule, "[Deep Inheritance] Inheritance class " + superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString() + " not loaded yet " + requesterClass.getClassName());

         }
         return false;
      }
   }

   public final void noticeFoundRoot(IClassName className) {
      IAgent agent = getAgent();

      if (getLog(agent).isTraceEnabled()) {
         getAgent().IAgent_getModuleFeedback().trace(kModule, "Found root " + className);
      }

      // putIfAbsent makes only the first notice of a root trigger a tree redefinition; repeated
      // notices of the same root return the existing value and do nothing.
      if (fRootMap.putIfAbsent(className, kTrue) == null) {
         redefineTree(className);

      }

   }

   public final void redefineTree(final IClassName className) {

      // One-element array so the anonymous behavior's callback can set the flag; execute() clears
      // it each run, so only a failure in the current attempt ends retrying.
      final boolean[] flagTerminate = new boolean[1];

      // This behavior causes the re-transformation of the class tree under the new root class
      new WaitAndExecuteBehavior(getAgent().IAgent_getCommonHeartbeat(), 100L, System.currentTimeMillis() + "") {
         int count = 0;

        

         protected boolean execute() {
            flagTerminate[0] = false; 
            this.count++;

            IAgent agent = getAgent();
            IDynamicInstrumentationTransformer t = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();

            boolean succeded = t.redefineClassTree(className, new IClassRedefinitionCallback() {
               public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream) {
                  if (getLog(agent).isTraceEnabled()) {
                     getLog(agent).trace(kModule, "Redefined " + redefinedClass.getName());
                  }
               }


               public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream) {
                  flagTerminate[0] = true; 
               }
            });

            // Stops after kMaxRetry + 1 attempts (count 4 with kMaxRetry 3) or at once when the
            // transformer reports an unsupported operation; returning true ends the behavior even
            // though redefinition did not succeed.
            if (this.count > kMaxRetry || flagTerminate[0]) {
               getLog(agent).info(kModule, "The background instrumentation process for EJB support has failed " + this.count + " times; won't retry");
               return true;
            }

            // Returning false leaves the behavior scheduled, so redefineClassTree is tried again
            // on a later heartbeat, roughly every 100 ms.
            return succeded;
         }

      };

   }

   /**
    * Returns null when the agent is unavailable; every caller here dereferences the result
    * straight away.
    */
   public final static IAgent getAgent() {
      try {
         return AgentShim.getAgent();
      } catch (AgentNotAvailableException e) {
         e.printStackTrace();
      }
      return null;
   }

   public final void noticeFoundAnnotationRoot(IClassName rootName, IClassName annotationName) {
      IAgent agent = getAgent();
      if (getLog(agent).isTraceEnabled()) {
         getAgent().IAgent_getModuleFeedback().trace(kModule, "Found annotation root " + rootName + " for annotation " + annotationName);
      }

      // Each root newly found for this annotation redefines its tree; a repeated notice of the
      // same root does nothing.
      if (storeAnnotationRelation(rootName, annotationName)) {
         redefineTree(rootName);
      }
   }

   /**
    * Store a correspondence between the annotationName and an annotationRootName in order for
    * {@link IDeepInheritanceHelper#addAnnotationMatchRequest(IModeledClass, IClassName)}to return
    * true when required by a requesterClass
    * 
    * @return true if rootName was not yet stored for annotationName
    */
   private final boolean storeAnnotationRelation(IClassName rootName, IClassName annotationName) {
      ConcurrentHashMap/* <IClassName, Boolean> */classesImplementingAnnotation = new ConcurrentHashMap();
      classesImplementingAnnotation.put(rootName, kTrue);
      // putIfAbsent keeps concurrent callers from each installing their own set for the same
      // annotation; the loser adds its root to the winner's set instead.
      ConcurrentHashMap/*<IClassName, Boolean> */interfaceNames = (ConcurrentHashMap) fAnnotationMap.putIfAbsent(annotationName, classesImplementingAnnotation);
      if (interfaceNames != null) {
         // A later root for an already known annotation is recorded and returns true only if it
         // was not stored before, so each distinct root triggers redefineTree once.
         return interfaceNames.putIfAbsent(rootName, kTrue) == null;
      } else {
         return true;
      }

   }

   /**
    * * Store a correspondence between superclassName and a parentChildName root in order for
    * {@link IDeepInheritanceHelper#addInheritanceMatchRequest(IModeledClass, IClassName)}to return
    * true when required by a requesterClass
    */
   private final void storeParentChildRelation(IClassName superclassName, IClassName parentChildName) {
      ConcurrentHashMap/* <IClassName, Boolean> */childrenOfParent = new ConcurrentHashMap();
      childrenOfParent.put(parentChildName, kTrue);
      // Same putIfAbsent pattern as storeAnnotationRelation, so concurrent stores for one
      // superclass end up in a single child set.
      ConcurrentHashMap/* <IClassName, Boolean> */oldChildrenOfParent = (ConcurrentHashMap) fParentMap.putIfAbsent(superclassName, childrenOfParent);
      if (oldChildrenOfParent != null) {
         oldChildrenOfParent.putIfAbsent(parentChildName, kTrue);
      }
   }

   public final boolean addAnnotationShallowMatchRequest(IModeledClass requesterClass, IClassName annotationClassName) {
      IAgent agent = getAgent();

      // The requester class is requesting to know whether a deep instance of the annotationName
      // to which it asign an annotation has been loaded yet

      // Check first whether a via annotation root of annotationName has been found
      ConcurrentHashMap/* <IClassName, Boolean> */interfaceNamesSet = (ConcurrentHashMap) fAnnotationMap.get(annotationClassName);
      if (interfaceNamesSet != null) {
         Iterator it = interfaceNamesSet.keySet().iterator();

         while (it.hasNext()) {
            IClassName c = (IClassName) it.next();
            // Shallow check: only the direct superclass or a directly implemented interface
            // counts, unlike the full isInstanceOf test in addAnnotationMatchRequest.
            if (requesterClass.hasSuperClass() && ClassFileUtilities.looselyMatches(c, requesterClass.getSuperClassName())) {
               if (getLog(agent).isTraceEnabled()) {
                  getLog(agent).trace(kModule, "[Shallow Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString() + "IS deep instance of "
                           + c.getReflectionFriendlyQualifiedNameString());
               }
               return true;
            } else if (requesterClass.inheritsDirectlyFromInterface(c)) {
               if (getLog(agent).isTraceEnabled()) {
                  getLog(agent).trace(kModule, "[Shallow Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString() + "IS deep instance of "
                           + c.getReflectionFriendlyQualifiedNameString());
               }
               return true;
            } else {
               if (getLog(agent).isTraceEnabled()) {
                  getLog(agent).trace(kModule, "[Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString() + "is not deep instance of "
                           + c.getReflectionFriendlyQualifiedNameString());
               }
            }
         }

      } else {
         if (getLog(agent).isTraceEnabled()) {
            getLog(agent).trace(kModule, "[Annotation] tempAnnotationName not loaded yet " + requesterClass.getClassName());

         }
      }

      return false;
   }

   public final void noticeFoundAnnotationShallowRoot(IClassName rootName, IClassName annotationName) {
      IAgent agent = getAgent();
      if (getLog(agent).isTraceEnabled()) {
         getAgent().IAgent_getModuleFeedback().trace(kModule, "Found annotation shallow root " + rootName + " for annotation " + annotationName);
      }

      // Shares storeAnnotationRelation with the deep variant, so a shallow root and a deep root
      // for the same annotation land in one set and each distinct root triggers redefinition once.
      if (storeAnnotationRelation(rootName, annotationName)) {
         redefineTree(rootName);
      }

   }
   
   


   public final IAgedMap getClassCache() {
      return fClassCache;
   }
}
