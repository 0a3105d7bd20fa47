/*
 * Checks the ThreadPoolExecutor that ThreadExecutorBean shares. It has one thread per CPU as both
 * core and maximum size and is a single instance. A task that finds the pool full runs on the
 * submitting thread, and closing the Spring context waits for every queued task before the pool
 * ends.
 */
package egovframework.baseframework.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ThreadExecutorBeanTest {

	@Test
	void poolRunsOverflowOnTheCallerAndClosingTheContextWaitsForTasks() throws Exception {
		// Its own context: the pool is static, and closing the context shuts it down.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("application-context.xml");
		context.getBean(ThreadExecutorBean.class).destroy(); // no pool made yet: nothing to wait for
		ThreadPoolExecutor pool = ThreadExecutorBean.getInstance();
		int cpus = Runtime.getRuntime().availableProcessors();
		assertEquals(cpus, pool.getCorePoolSize());
		assertEquals(cpus, pool.getMaximumPoolSize());
		assertSame(pool, ThreadExecutorBean.getInstance());

		Thread caller = Thread.currentThread();
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger done = new AtomicInteger();
		AtomicInteger ranOnCaller = new AtomicInteger();
		Runnable task = () -> {
			try {
				if (Thread.currentThread() == caller) {
					ranOnCaller.incrementAndGet();
				} else {
					release.await();
				}
				// Keeps tasks running when close is called, so the final count shows close waited
				// for them.
				Thread.sleep(50);
				done.incrementAndGet();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		// cpus tasks occupy every worker, blocked on the latch, and five more wait in the queue.
		// None runs on the caller, so the test relies on the queue holding exactly five.
		for (int i = 0; i < cpus + 5; i++) {
			pool.execute(task);
		}
		assertEquals(0, ranOnCaller.get());
		// With all workers busy and the queue full, the caller runs the next task itself. That
		// task skips the latch, so the test does not hang.
		pool.execute(task);
		assertEquals(1, ranOnCaller.get());

		// Releasing the latch lets the workers finish; context.close then returns only once all
		// tasks are done.
		release.countDown();
		context.close();
		// cpus + 5 from the loop plus the one run on the caller.
		assertEquals(cpus + 6, done.get());
		assertTrue(pool.isTerminated());
	}
}
