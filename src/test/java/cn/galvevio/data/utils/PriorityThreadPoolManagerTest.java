/*
 * JUnit tests that drive PriorityThreadPoolManager over real CustomThreadPoolExecutors and check
 * each pool's wait count after submissions. HeldTask blocks on a shared latch that the @After
 * method opens, so held tasks stay unfinished and the counts stay fixed while a test runs.
 * createManager replaces the pools built in init with one-thread pools and small ceilings, so a
 * few submissions are enough to reach half or full ceilings.
 */
package cn.galvevio.data.utils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PriorityThreadPoolManagerTest {
	
	private PriorityThreadPoolManager threadPoolManager;
	private CustomThreadPoolExecutor maxPriorityExecutor;
	private CustomThreadPoolExecutor normalPriorityExecutor;
	private CustomThreadPoolExecutor lowPriorityExecutor;
	
	/**
	 * JUnit creates a new instance for each test, so each test gets its own unopened latch.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	
	class HeldTask implements Runnable{
		@Override
		public void run(){
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}
	}
	
	class RunTask implements Callable<Long>{
		@Override
		public Long call() throws Exception{
			Thread.sleep(2000L);
			// The condition holds for any current clock, so call always throws after its 2 s
			// sleep. FutureTask stores the IOException, and afterExecute still lowers the count.
			if (System.currentTimeMillis() > 1L) {
				throw new IOException("io e");
			}
			return 1L;
		}
	}
	
	@Before
	public void init(){
		maxPriorityExecutor = new CustomThreadPoolExecutor(20, 2000);
		normalPriorityExecutor = new CustomThreadPoolExecutor(20, 4000);
		lowPriorityExecutor = new CustomThreadPoolExecutor(20, 200);
		threadPoolManager = 
				new PriorityThreadPoolManager(
						maxPriorityExecutor, normalPriorityExecutor, lowPriorityExecutor);
	}
	
	@Test
	public void testThreadPool(){
		try {
			threadPoolManager.submit(new FutureTask<Long>(new RunTask()), Priority.MAX);
			// The count is 1 right after submit because the task is still sleeping.
			Assert.assertEquals(1L, maxPriorityExecutor.getTaskWait());
		} catch (TooManyWaitingTaskException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(2100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 2100 ms exceeds the task's 2000 ms sleep, so the task has finished and the count is back
		// to 0.
		Assert.assertEquals(0L, maxPriorityExecutor.getTaskWait());
	}
	
	@After
	public void releaseTasks(){
		release.countDown();
	}
	
	/**
	 * One thread per pool means the first task in each pool runs while later ones queue, and both
	 * count toward getTaskWait.
	 */
	private void createManager(int maxTaskWait, int normalTaskWait, int lowTaskWait){
		maxPriorityExecutor = new CustomThreadPoolExecutor(1, maxTaskWait);
		normalPriorityExecutor = new CustomThreadPoolExecutor(1, normalTaskWait);
		lowPriorityExecutor = new CustomThreadPoolExecutor(1, lowTaskWait);
		threadPoolManager = 
				new PriorityThreadPoolManager(
						maxPriorityExecutor, normalPriorityExecutor, lowPriorityExecutor);
	}
	
	private void assertWaits(int maxWait, int normalWait, int lowWait){
		Assert.assertEquals(maxWait, maxPriorityExecutor.getTaskWait());
		Assert.assertEquals(normalWait, normalPriorityExecutor.getTaskWait());
		Assert.assertEquals(lowWait, lowPriorityExecutor.getTaskWait());
	}
	
	/**
	 * null selects the submit without a priority; the test fails unless the call throws.
	 */
	private void assertRejected(Integer priority){
		try {
			if (priority == null) {
				threadPoolManager.submit(new HeldTask());
			} else {
				threadPoolManager.submit(new HeldTask(), priority);
			}
			Assert.fail("expected TooManyWaitingTaskException");
		} catch (TooManyWaitingTaskException e) {
		}
	}
	
	@Test
	public void testRouting() throws TooManyWaitingTaskException{
		createManager(4, 4, 4);
		threadPoolManager.submit(new HeldTask());
		threadPoolManager.submit(new HeldTask(), Priority.NORMAL);
		// A submit without a priority goes to the normal pool, so that pool now holds two tasks.
		assertWaits(0, 2, 0);
		threadPoolManager.submit(new HeldTask(), Priority.LOW);
		assertWaits(0, 2, 1);
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		assertWaits(2, 2, 1);
	}
	
	@Test
	public void testMaxOverflow() throws TooManyWaitingTaskException{
		createManager(4, 4, 4);
		// With ceilings of 4, the first two MAX tasks see a max wait of 0 and then 1, both below
		// half (2), so both stay on the max pool.
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		// max pool at half its ceiling, normal pool freer: moves to normal
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		assertWaits(2, 1, 0);
		threadPoolManager.submit(new HeldTask(), Priority.NORMAL);
		threadPoolManager.submit(new HeldTask(), Priority.NORMAL);
		// normal pool now has less free room: stays on max
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		// A max wait of 2 is at half; free room 4-2=2 against 4-3=1, so the fourth MAX task stays
		// on the max pool.
		assertWaits(3, 3, 0);
	}
	
	@Test
	public void testRejection() throws TooManyWaitingTaskException{
		createManager(2, 2, 1);
		threadPoolManager.submit(new HeldTask(), Priority.NORMAL);
		threadPoolManager.submit(new HeldTask(), Priority.NORMAL);
		assertRejected(Priority.NORMAL);
		// submit(task) without a priority
		assertRejected(null);
		// A max wait of 0 is below half of 2 (1), so the first task stays on the max pool. The
		// wait then reaches 1, so free room 1 is compared with the normal pool's 0 and the second
		// stays too; the third finds both pools full.
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		threadPoolManager.submit(new HeldTask(), Priority.MAX);
		assertRejected(Priority.MAX);
		threadPoolManager.submit(new HeldTask(), Priority.LOW);
		assertRejected(Priority.LOW);
		// Rejected submissions leave every count unchanged.
		assertWaits(2, 2, 1);
	}
}
