/*
 * Checks the singleton background workers SingleTask and SingleThread. Each takes an int per
 * submit, runs the registered callback's doInBG off the main thread and passes the result to
 * doInUI on the main thread. Recorder logs every call with its thread. Its gate latch lets a test
 * hold a background call while it registers a new callback. The tests expect onInit to swap the
 * callback and drop queued work, and getInstance after onDestory to give a working instance again.
 * The methods run in name order, so the singletons' state passes between tests in a fixed
 * sequence.
 */
package miky.android.common.thread;

import static miky.android.common.LoopbackServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkerThreadsTest {

	/** Records "bg:n" and "ui:n:result" with the thread each ran on. */
	static class Recorder implements SingleTask.TaskCallback, SingleThread.ThreadCallback {
		/**
		 * Appended from the background worker and the main thread while waitFor reads, hence
		 * copy-on-write lists.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		/**
		 * A count of 0 lets await return at once; a test swaps in a count of 1 to hold the first
		 * background call.
		 */
		CountDownLatch gate = new CountDownLatch(0);

		public Object doInBG(int data) {
			calls.add("bg:" + data);
			threads.add(Thread.currentThread());
			try {
				// An interrupt is swallowed, so the call still returns its result.
				gate.await();
			} catch (InterruptedException e) {
			}
			return "r" + data;
		}

		public void doInUI(Object result, int data) {
			calls.add("ui:" + data + ":" + result);
			threads.add(Thread.currentThread());
		}

		List<Object> only(String step) {
			// Filtering keeps the recorded order, so the assertion checks delivery order within
			// one step.
			return Arrays.asList(calls.stream().filter(c -> c.startsWith(step)).toArray());
		}
	}

	@Test
	public void invalidParamsAndReinitDropsQueuedWork() throws Exception {
		SingleTask task = SingleTask.getInstance();
		// Both a null result and an empty key are expected to be rejected.
		for (SingleTask.SingleTaskResult bad : Arrays.asList(null, new SingleTask.SingleTaskResult("", new Recorder()))) {
			try {
				task.onInit(bad);
				fail();
			} catch (InvalidParameterException expected) {
			}
		}
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		first.gate = new CountDownLatch(1);
		task.onInit(new SingleTask.SingleTaskResult("first", first));
		// Tasks 2 and 3 queue up behind task 1, which is held at the gate.
		task.subbmitTask(1);
		task.subbmitTask(2);
		task.subbmitTask(3);
		waitFor(() -> first.calls.size() == 1);
		// Re-registering while task 1 is held is expected to drop its UI delivery and the queued
		// tasks 2 and 3; only task 4 reaches the new callback.
		task.onInit(new SingleTask.SingleTaskResult("second", second));
		first.gate.countDown();
		task.subbmitTask(4);
		waitFor(() -> second.calls.contains("ui:4:r4"));
		assertEquals(Arrays.asList("bg:1"), first.calls);
		assertEquals(Arrays.asList("bg:4", "ui:4:r4"), second.calls);

		SingleThread thread = SingleThread.getInstance();
		// A null key and a null callback are each expected to be rejected.
		for (SingleThread.SingleThreadResult bad : Arrays.asList(thread.new SingleThreadResult(null, first),
				thread.new SingleThreadResult("key", null))) {
			try {
				thread.onInit(bad);
				fail();
			} catch (InvalidParameterException expected) {
			}
		}
	}

	@Test
	public void singleTaskRunsInTheBackgroundAndDeliversInOrderOnTheMainThread() throws Exception {
		Recorder recorder = new Recorder();
		SingleTask.SingleTaskResult result = new SingleTask.SingleTaskResult("key", recorder);
		SingleTask task = SingleTask.getInstance();
		task.onInit(result);
		task.subbmitTask(1);
		task.subbmitTask(2);
		waitFor(() -> recorder.calls.size() == 4);
		assertEquals(Arrays.asList("bg:1", "bg:2"), recorder.only("bg"));
		assertEquals(Arrays.asList("ui:1:r1", "ui:2:r2"), recorder.only("ui"));
		for (int i = 0; i < 4; i++) {
			boolean ui = recorder.calls.get(i).startsWith("ui");
			// Each UI step must run on the main looper's thread and each background step
			// elsewhere.
			assertEquals(ui, recorder.threads.get(i) == Looper.getMainLooper().getThread());
		}

		// Removal succeeds once and reports false for a result no longer registered.
		assertTrue(task.removeTaskResult(result));
		assertFalse(task.removeTaskResult(result));
		task.onDestory();
		// A submit after onDestory is expected to run nothing: after the pause the count is still
		// 4.
		task.subbmitTask(3);
		Thread.sleep(100);
		waitFor(() -> true);
		assertEquals(4, recorder.calls.size());

		// getInstance after destruction must give an instance that works again once
		// re-initialised.
		SingleTask again = SingleTask.getInstance();
		again.onInit(result);
		again.subbmitTask(5);
		waitFor(() -> recorder.calls.contains("ui:5:r5"));
	}

	@Test
	public void singleTaskKeepsEveryTaskSubmittedWhileOthersFinish() throws Exception {
		AtomicInteger started = new AtomicInteger();
		SingleTask task = SingleTask.getInstance();
		task.onInit(new SingleTask.SingleTaskResult("many", new SingleTask.TaskCallback() {
			public Object doInBG(int data) {
				return started.incrementAndGet();
			}

			public void doInUI(Object result, int data) {
			}
		}));
		// each task is submitted as the one before it finishes; a lost one stops the rest
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; i < 20000 && System.currentTimeMillis() < end; i++) {
			task.subbmitTask(i);
			// started only exceeds i after doInBG for task i returns, since the count starts at 1;
			// the time cap turns a lost task into a short count instead of a hang.
			while (started.get() <= i && System.currentTimeMillis() < end) {
				Thread.yield();
			}
		}
		assertEquals(20000, started.get());
	}

	@Test
	public void singleThreadRunsInTheBackgroundAndDeliversOnTheMainThread() throws Exception {
		Recorder recorder = new Recorder();
		SingleThread thread = SingleThread.getInstance();
		thread.onInit(thread.new SingleThreadResult("key", recorder));
		thread.submitTask(1);
		thread.submitTask(2);
		waitFor(() -> recorder.calls.size() == 4);
		assertEquals(Arrays.asList("bg:1", "bg:2"), recorder.only("bg"));
		assertEquals(Arrays.asList("ui:1:r1", "ui:2:r2"), recorder.only("ui"));
		for (int i = 0; i < 4; i++) {
			boolean ui = recorder.calls.get(i).startsWith("ui");
			// Background calls are expected on a thread named "single-data-loader".
			assertEquals(ui ? Looper.getMainLooper().getThread().getName() : "single-data-loader",
					recorder.threads.get(i).getName());
		}

		Recorder first = new Recorder();
		Recorder second = new Recorder();
		first.gate = new CountDownLatch(1);
		thread.onInit(thread.new SingleThreadResult("first", first));
		thread.submitTask(3);
		thread.submitTask(4);
		waitFor(() -> first.calls.size() == 1);
		// The same drop check as for SingleTask: queued task 4 and the UI step for 3 are lost, and
		// only 5 reaches the new callback.
		thread.onInit(thread.new SingleThreadResult("second", second));
		first.gate.countDown();
		thread.submitTask(5);
		waitFor(() -> second.calls.contains("ui:5:r5"));
		assertEquals(Arrays.asList("bg:3"), first.calls);
		assertEquals(Arrays.asList("bg:5", "ui:5:r5"), second.calls);

		thread.onDestory();
		SingleThread again = SingleThread.getInstance();
		again.onInit(again.new SingleThreadResult("key", recorder));
		again.submitTask(6);
		waitFor(() -> recorder.calls.contains("ui:6:r6"));
	}
}
