package com.dorratra.introscope.agent.db;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection manager for a database.
 *
 */
public interface IConnectionManager {


   /**
    * Retrieve a connection to the database.
    * 
    * @return connection
    * @throws SQLException
    *             if no connection could be granted
    */
   Connection getConnection() throws SQLException;

   /**
    * Return true if the connection manager is properly initialized.
    * 
    * @return true if the connection manager is ready to use
    */
   boolean isInitialized();

  /**
    * Access module feedback
    * 
    * @return module feedback
    */
   IModuleFeedbackChannel getFeedback();
}
