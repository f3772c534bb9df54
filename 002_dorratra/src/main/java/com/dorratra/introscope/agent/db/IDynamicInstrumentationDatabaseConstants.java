package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationImplementationConstants;

/**
 * Constants used by implementation code in the DynamicInstrumentation package. Not to be used
 * directly by implementation clients.
 * 
 */
public interface IDynamicInstrumentationDatabaseConstants extends IDynamicInstrumentationImplementationConstants {

   /** name of class table in database */
   static final String kClassTable = "class";
   /** name of method table in database */
   static final String kMethodTable = "method";
   /** name of methodtrace tables in database */
   static final String kMethodTraceTable = "method_trace";
   /** name of methodcall table in database */
   static final String kMethodCallTable = "methodcall";
   /** name of directive table in database */
   static final String kDirectiveTable = "directive";

}
