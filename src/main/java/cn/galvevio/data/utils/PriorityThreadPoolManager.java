/*
 * Routes each task to one of three CustomThreadPoolExecutors by priority code. Before submitting,
 * it checks the target pool's unfinished-task count against that pool's ceiling and throws
 * TooManyWaitingTaskException instead of submitting once the ceiling is reached. MAX tasks may
 * spill into the normal pool. NORMAL and LOW tasks stay in their own pools, and a task with no
 * priority is handled as NORMAL.
 */
package cn.galvevio.data.utils;

public class PriorityThreadPoolManager implements ThreadPoolManager {

	private final CustomThreadPoolExecutor maxPriorityExecutor;
	private final CustomThreadPoolExecutor normalPriorityExecutor;
	private final CustomThreadPoolExecutor lowPriorityExecutor;

	public PriorityThreadPoolManager(
			CustomThreadPoolExecutor maxPriorityExecutor,
			CustomThreadPoolExecutor normalPriorityExecutor,
			CustomThreadPoolExecutor lowPriorityExecutor) {
		this.maxPriorityExecutor = maxPriorityExecutor;
		this.normalPriorityExecutor = normalPriorityExecutor;
		this.lowPriorityExecutor = lowPriorityExecutor;
	}

	public void submit(Runnable task) throws TooManyWaitingTaskException {
		submitNormal(task);
	}

	/**
	 * Any code other than Priority.MAX or Priority.NORMAL, negatives included, goes to the low
	 * pool.
	 */
	public void submit(Runnable task, int priority)
			throws TooManyWaitingTaskException {
		if (priority == Priority.MAX) {
			submitMax(task);
		} else if (priority == Priority.NORMAL) {
			submitNormal(task);
		} else {
			submitLow(task);
		}
	}

	private void submitMax(Runnable task) throws TooManyWaitingTaskException {
		// 如果高优先级的任务量超过阈值的一半，且更空闲，则提交给低优先级的池子
		int primaryTaskWait = maxPriorityExecutor.getTaskWait();
		int primaryMaxTask = maxPriorityExecutor.getMaxTaskWait();
		int secondaryTaskWait = normalPriorityExecutor.getTaskWait();
		int secondaryMaxTask = normalPriorityExecutor.getMaxTaskWait();
		// Rejects only when both pools are at or over their ceilings. If only one is full, the
		// free-room comparison below picks the other, because its free room is positive and the
		// full pool's is not.
		if (primaryTaskWait >= primaryMaxTask
				&& secondaryTaskWait >= secondaryMaxTask) {
			throw new TooManyWaitingTaskException(
					"high priority pool all full!!");
		}
		boolean submitOnPrimary = true;
		// Integer half, so a ceiling of 5 gives 2. With ceilings 4 and 4, a max wait of 2 and a
		// normal wait of 0 give free room 2 against 4, so the task goes to the normal pool; a tie
		// also goes there because the comparison is strictly greater.
		if (primaryTaskWait >= (primaryMaxTask / 2)) {
			int primaryFree = primaryMaxTask - primaryTaskWait;
			int secondaryFree = secondaryMaxTask - secondaryTaskWait;
			submitOnPrimary = primaryFree > secondaryFree;
		}
		if (submitOnPrimary) {
			maxPriorityExecutor.submitTask(task);
		} else {
			normalPriorityExecutor.submitTask(task);
		}
	}

	private void submitNormal(Runnable task) throws TooManyWaitingTaskException {
		int secondaryTaskWait = normalPriorityExecutor.getTaskWait();
		int secondaryMaxTask = normalPriorityExecutor.getMaxTaskWait();
		// At the ceiling a normal task is rejected; it is never moved to another pool.
		if (secondaryTaskWait >= secondaryMaxTask) {
			throw new TooManyWaitingTaskException();
		}
		normalPriorityExecutor.submitTask(task);
	}

	private void submitLow(Runnable task) throws TooManyWaitingTaskException {
		int taskWait = lowPriorityExecutor.getTaskWait();
		int maxTask = lowPriorityExecutor.getMaxTaskWait();
		if (taskWait >= maxTask) {
			throw new TooManyWaitingTaskException();
		}
		lowPriorityExecutor.submitTask(task);
	}
}
