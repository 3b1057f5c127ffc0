package cn.galvevio.data.utils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PriorityThreadPoolManagerTest {
	
	private PriorityThreadPoolManager threadPoolManager;
	private CustomThreadPoolExecutor maxPriorityExecutor;
	private CustomThreadPoolExecutor normalPriorityExecutor;
	private CustomThreadPoolExecutor lowPriorityExecutor;
	
	class RunTask implements Callable<Long>{
		@Override
		public Long call() throws Exception{
			Thread.sleep(2000L);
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
			Assert.assertEquals(1L, maxPriorityExecutor.getTaskWait());
		} catch (TooManyWaitingTaskException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(2100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Assert.assertEquals(0L, maxPriorityExecutor.getTaskWait());
	}
}
