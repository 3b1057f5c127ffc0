/*
 * Runs the same one-million-task mix as PerfTestNormal, but routes each task by its priority
 * through a PriorityThreadPoolManager. The manager sits over three CustomThreadPoolExecutors with
 * 20, 60 and 20 threads, which is 100 threads in total. prepareTask builds the pools, fills
 * taskQueue in shuffled order and starts StatsThread. test records the start time and starts ten
 * WorkerThreads that wrap each task in a FutureTask and submit it with that task's own priority.
 * StatsThread prints per-second completions per kind and exits once all counters add up to the
 * total, so prepareTask must run before test.
 */
package cn.galvevio.data.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PerfTestPriority {
	private PriorityThreadPoolManager executor;
	
	interface Task extends Callable<Long>{
		int getPriority();
	}
	
	class FastTask implements Task{
		@Override
		public int getPriority() {
			// MAX makes the manager try the 20-thread max pool first, from which it may spill fast
			// tasks into the normal pool.
			return Priority.MAX;
		}
		
		@Override
		public Long call() throws Exception {
			Thread.sleep(5L);
			maxCounter.incrementAndGet();
			return 1L;
		}
		
	}
	
	class NormalTask implements Task{
		@Override
		public int getPriority() {
			return Priority.NORMAL;
		}
		
		@Override
		public Long call() throws Exception {
			Thread.sleep(50L);
			normalCounter.incrementAndGet();
			return 1L;
		}
		
	}
	
	class SlowTask implements Task{
		@Override
		public int getPriority() {
			return Priority.LOW;
		}
		
		@Override
		public Long call() throws Exception {
			// Values 801..999, 199 in 1000 or about 20%, sleep 200 ms; the rest sleep 60 ms.
			int rndValue = rnd.nextInt(1000);
			if (rndValue > 800) {
				Thread.sleep(200L);
			} else {
				Thread.sleep(60L);
			}
			lowCounter.incrementAndGet();
			return 1L;
		}
		
	}
	
	private final BlockingQueue<Task> taskQueue = new LinkedBlockingQueue<Task>();
	private final List<Task> taskList = new ArrayList<Task>();
	
	private volatile AtomicInteger maxCounter = new AtomicInteger(0);
	private volatile AtomicInteger normalCounter = new AtomicInteger(0);
	private volatile AtomicInteger lowCounter = new AtomicInteger(0);
	
	private final int fastTaskNum = 450000;
	private final int normalTaskNum = 450000;
	private final int slowTaskNum = 100000;
	
	private long startTime = 0L;
	
	private final Random rnd = new Random();
	
	public void prepareTask(){
		// The ceilings 500,000, 800,000 and 500,000 are compared with each pool's count of
		// unfinished tasks. Once the max pool holds 250,000, half its ceiling, fast tasks go to
		// whichever of the max and normal pools has more room left, and ties go to the normal
		// pool.
		CustomThreadPoolExecutor maxPriorityExecutor = 
				new CustomThreadPoolExecutor(20, 500000);
		CustomThreadPoolExecutor normalPriorityExecutor = 
				new CustomThreadPoolExecutor(60, 800000);
		CustomThreadPoolExecutor lowPriorityExecutor = 
				new CustomThreadPoolExecutor(20, 500000);
		executor = new PriorityThreadPoolManager(
				maxPriorityExecutor, normalPriorityExecutor, lowPriorityExecutor);
		for (int i = 0; i < fastTaskNum; i++) {
			taskList.add(new FastTask());
		}
		for (int i = 0; i < normalTaskNum; i++) {
			taskList.add(new NormalTask());
		}
		for (int i = 0; i < slowTaskNum; i++) {
			taskList.add(new SlowTask());
		}
		Collections.shuffle(taskList);
		for (int i = 0; i < taskList.size(); i++) {
			taskQueue.add(taskList.get(i));
		}
		
		new StatsThread().start();
	}
	
	public void test(){
		startTime = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			new WorkerThread().start();
		}
	}
	
	public static void main(String[] args) {
		PerfTestPriority test = new PerfTestPriority();
		test.prepareTask();
		test.test();
	}
	
	class WorkerThread extends Thread{
		@Override
		public void run() {
			while (true) {
				try {
					Task task = taskQueue.take();
					// The manager takes only a Runnable, so the Callable is wrapped; the
					// FutureTask keeps the result or exception, which is not read.
					FutureTask<Long> futureTask = new FutureTask<Long>(task);
					executor.submit(futureTask, task.getPriority());
				} catch (TooManyWaitingTaskException e) {
					System.err.println("too many task!!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	class StatsThread extends Thread {
        @Override
        public void run() {
            while (true) {
            	
                int execMaxCounts = maxCounter.get();
                int execNormalCounts = normalCounter.get();
                int execLowCounts = lowCounter.get();
                
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                
                int execMaxCountsNow = maxCounter.get();
                int execNormalCountsNow = normalCounter.get();
                int execLowCountsNow = lowCounter.get();
                
                // Completions within the last second, e.g. counter 3,000 then 4,200 prints
                // max:1200.
                int execMaxPerSec = execMaxCountsNow - execMaxCounts;
                int execNormalPerSec = execNormalCountsNow - execNormalCounts;
                int execLowPerSec = execLowCountsNow - execLowCounts;
                
                int execNowCounts = execMaxCountsNow + execNormalCountsNow + execLowCountsNow;
                System.out.println("execute max:" + execMaxPerSec 
                		+ ", normal:" + execNormalPerSec 
                		+ ", low:" + execLowPerSec);
                
                // 1,000,000 = 450,000 + 450,000 + 100,000; checked once a second, so the printed
                // elapse can trail the last completion by up to about a second; exit status 1.
                if (execNowCounts == fastTaskNum + normalTaskNum + slowTaskNum) {
                	System.out.println("all tasks done,elapse=" 
                			+ (System.currentTimeMillis() - startTime) + "ms");
                	System.exit(1);
                }
            }
        }
    }
}
