/*
 * Submission contract whose implementations may refuse a task by throwing
 * TooManyWaitingTaskException.
 */
package cn.galvevio.data.utils;

public interface ThreadPoolManager {

	void submit(Runnable task) throws TooManyWaitingTaskException;

	void submit(Runnable task, int priority)
			throws TooManyWaitingTaskException;

}
