/*
 * Fixed-size thread pool with an unbounded queue that also counts the tasks given through
 * submitTask that have not yet finished, whether queued or running. The count goes up after
 * execute and down in afterExecute; the ceiling is only stored here and is compared by callers.
 */
package cn.galvevio.data.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定制线程池，能够统计当前池中待执行的任务数目
 * 
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor {

	private int maxTaskWait;
	private volatile AtomicInteger curTaskWait = new AtomicInteger(0);

	public CustomThreadPoolExecutor(int maxThread, int maxTaskWait) {
		super(maxThread, maxThread, 0L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		this.maxTaskWait = maxTaskWait;
	}

	/**
	 * 提交任务
	 * 
	 * @param task
	 */
	public void submitTask(Runnable task) {
		if (task == null) {
			throw new NullPointerException();
		}
		execute(task);
		curTaskWait.incrementAndGet();
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// ThreadPoolExecutor calls this after each run, also when the task threw, so a failing
		// task still lowers the count.
		curTaskWait.decrementAndGet();
	}

	public int getTaskWait() {
		return curTaskWait.get();
	}

	public int getMaxTaskWait() {
		return maxTaskWait;
	}
}
