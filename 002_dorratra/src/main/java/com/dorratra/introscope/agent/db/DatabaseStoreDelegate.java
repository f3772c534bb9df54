/*
 * Records in the compiler-log database which classes and methods are traced and which tracers
 * apply to them. Each public method builds an anonymous CompilerLogDatabaseTransaction on
 * ConnectionManager.Instance(), puts its statements in defineTransaction, and runs them with
 * executeTransaction, returning that DatabaseResult. Methods are stored through
 * tryStoreClassAndMethod with a status of 1 when traced and 2 when not, classes through
 * tryStoreClass and then tryUpdateClass. Tracer entries first resolve the class and method ids,
 * storing the method if needed, and then insert a row into method_trace.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class DatabaseStoreDelegate
{
  /**
   * Every element of the list must be an IModeledMethod; each is stored with status 1 and no
   * method calls.
   */
  public static DatabaseResult storeMethodsTraced(List methodsToBeTraced)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        Iterator iterator = methodsToBeTraced.iterator();

        while(iterator.hasNext())
        {
          IModeledMethod method = (IModeledMethod)iterator.next();
          tryStoreClassAndMethod(method, null, 1, 1);
        }
      }
    }
    .executeTransaction();
  }

  public static DatabaseResult storeMethodTraced(boolean isTraced, IModeledMethod method, List methodCalls)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        // Status 1 marks a traced method and 2 a method that is not traced, so false yields 2.
        int methodTracedStatus = 1;
        if (!isTraced)
        {
          methodTracedStatus = 2;
        }
        tryStoreClassAndMethod(method, methodCalls, 1, methodTracedStatus);
      }
    }
    .executeTransaction();
  }

  public static DatabaseResult storeMethodsNotTraced(List methodsToBeTraced)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        int count = 0;
        // The list alternates method and its method calls
        Iterator iterator = methodsToBeTraced.iterator();
        // The list must have even length and strictly alternate IModeledMethod and List; an odd
        // length makes the second next() throw NoSuchElementException, and a swapped pair fails
        // the cast.
        while(iterator.hasNext())
        {
          IModeledMethod method = (IModeledMethod)iterator.next();
          List methodCalls = (List)iterator.next();
          // Status 2 is fixed here, so every method in the list is stored as not traced.
          tryStoreClassAndMethod(method, methodCalls, 1, 2);

          count++;
        }
      }
    }
    .executeTransaction();
  }

  public static DatabaseResult storeClassesTraced(List<String> classToBeTraced)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        int count = 0;
        Iterator<String> iterator = classToBeTraced.iterator();
        while(iterator.hasNext())
        {
          String className = iterator.next();
          // The id from tryStoreClass is passed on so tryUpdateClass can update that row with
          // status 1.
          ClassMethodId id = tryStoreClass(className);
          tryUpdateClass(className, 1, id);
          count++;
        }
      }
    }
    .executeTransaction();
  }

  public static DatabaseResult storeClassTraced(boolean isTraced, String className)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        int count = 0;
        // The class is stored whether or not it is traced; only the status update depends on
        // isTraced.
        ClassMethodId id = tryStoreClass(className);
        if (isTraced)
        {
          tryUpdateClass(className, 1, id);
        }
      }
    }
    .executeTransaction();
  }

  public static DatabaseResult storeMethodsTracers(List detailsToBeTraced)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
        int count = 0;
        // The list alternates method and its tracer
        Iterator iterator = detailsToBeTraced.iterator();
        // The list must alternate IModeledMethod and MethodTracer in pairs, with the same
        // even-length rule as storeMethodsNotTraced.
        while(iterator.hasNext())
        {
          IModeledMethod method = (IModeledMethod)iterator.next();
          MethodTracer tracer = (MethodTracer)iterator.next();

          String tracerClass = tracer.getTracerClass().getContainerAndPackageAndNameString();
          String tracerName = tracer.getTracerName().getName();
          String tracerResource = tracer.getTracerResource();
          String tracerParameters = tracer.getTracerParameters();
          // The group name stays "" when the tracer has no group or the group has no name, so
          // column 2 is never set to null from here.
          String tracerGroupNameBuffer = "";
          TracerGroup group = tracer.getTracerGroup();
          if (group != null) {
            FlagName name = group.getName();
            if (name != null) {
              tracerGroupNameBuffer = name.getName();
            }
          }
          String tracerGroupName = tracerGroupNameBuffer;

          // A missing id, or a method id below zero, means the method row is not usable yet, so it
          // is stored as traced first and its fresh ids are used for the insert.
          ClassMethodId methodIdInfo = getClassMethodId(method);
          if(methodIdInfo == null)
            methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
          else
          {
            if(methodIdInfo.getMethodId() < 0)
              methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
          }

          // The seven parameters are positional, so their order must match the column order of
          // method_trace.
          PreparedStatement statement = getPreparedStatement("insert_method_tracer","insert into method_trace values (?, ?, ?, ?, ?, ?, ?)");
          statement.setString(1, tracerName);
          statement.setString(2, tracerGroupName );
          statement.setInt(3, methodIdInfo.getClassId());
          statement.setInt(4, methodIdInfo.getMethodId());
          statement.setString(5, tracerParameters );
          statement.setString(6, tracerClass);
          statement.setString(7, tracerResource );
          statement.execute();

          count++;
        }
      }
    }
    .executeTransaction();
  }

  public static  DatabaseResult storeSpecialMethodsTracers(IClassName className, String methodName, String tracerName,
                                                        String tracerGroupName, String tracerParameters, String tracerClass,
                                                        String tracerResource)
  {
    return new CompilerLogDatabaseTransaction(ConnectionManager.Instance())
    {
      protected void defineTransaction() throws SQLException
      {
          // Works like storeMethodsTracers but finds the method by class-name string and method
          // name, not by an IModeledMethod.
          ClassMethodId methodIdInfo = getClassMethodId(className.getContainerAndPackageAndNameString(), methodName);
          if(methodIdInfo == null)
            methodIdInfo = tryStoreClassAndMethod(className.getContainerAndPackageAndNameString(), methodName, null, 1, 1);
          else
          {
            if(methodIdInfo.getMethodId() < 0)
              methodIdInfo = tryStoreClassAndMethod(className.getContainerAndPackageAndNameString(), methodName, null, 1, 1);
          }

          // Shares its statement key and SQL with storeMethodsTracers; tracerGroupName is written
          // as passed, with no "" default.
          PreparedStatement statement = getPreparedStatement("insert_method_tracer","insert into method_trace values (?, ?, ?, ?, ?, ?, ?)");
          statement.setString(1, tracerName);
          statement.setString(2, tracerGroupName );
          statement.setInt(3, methodIdInfo.getClassId());
          statement.setInt(4, methodIdInfo.getMethodId());
          statement.setString(5, tracerParameters );
          statement.setString(6, tracerClass);
          statement.setString(7, tracerResource );
          statement.execute();
        }
    }
    .executeTransaction();
  }
}
