// Stand-in for the host agent's asynchronous task queue.
package com.dorratra.util.task;

public interface IExecutionQueue {

	void IExecutionQueue_addExecutableItem(IExecutableItem item);
}
