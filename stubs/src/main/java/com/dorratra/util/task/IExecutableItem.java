// Stand-in for the host agent's queued task type.
package com.dorratra.util.task;

public interface IExecutableItem {

	void IExecutableItem_execute();

	void IExecutableItem_executionAborted();

	boolean IExecutableItem_shouldStillExecute();
}
