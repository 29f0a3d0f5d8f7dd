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

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** SingleTask's onDestory ends the shared instance for good, so the test that calls it runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkerThreadsTest {

	/** Records "bg:n" and "ui:n:result" with the thread each ran on. */
	static class Recorder implements SingleTask.TaskCallback, SingleThread.ThreadCallback {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		CountDownLatch gate = new CountDownLatch(0);

		public Object doInBG(int data) {
			calls.add("bg:" + data);
			threads.add(Thread.currentThread());
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			return "r" + data;
		}

		public void doInUI(Object data, int data1) {
			calls.add("ui:" + data1 + ":" + data);
			threads.add(Thread.currentThread());
		}

		List<Object> only(String step) {
			return Arrays.asList(calls.stream().filter(c -> c.startsWith(step)).toArray());
		}
	}

	@Test
	public void invalidParamsAndReinitDropsQueuedWork() throws Exception {
		SingleTask task = SingleTask.getInstance();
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
		task.subbmitTask(1);
		task.subbmitTask(2);
		task.subbmitTask(3);
		waitFor(() -> first.calls.size() == 1);
		task.onInit(new SingleTask.SingleTaskResult("second", second));
		first.gate.countDown();
		task.subbmitTask(4);
		waitFor(() -> second.calls.contains("ui:4:r4"));
		assertEquals(Arrays.asList("bg:1"), first.calls);
		assertTrue(second.calls.contains("bg:4"));
		assertFalse(second.calls.contains("bg:2") || second.calls.contains("bg:3"));

		SingleThread thread = SingleThread.getInstance();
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
			assertEquals(ui, recorder.threads.get(i) == Looper.getMainLooper().getThread());
		}

		assertTrue(task.removeTaskResult(result));
		assertFalse(task.removeTaskResult(result));
		task.onDestory();
		task.subbmitTask(3);
		Thread.sleep(100);
		waitFor(() -> true);
		assertEquals(4, recorder.calls.size());
	}

	@Test
	public void singleThreadRunsBothStepsOnItsWorker() throws Exception {
		Recorder recorder = new Recorder();
		SingleThread thread = SingleThread.getInstance();
		thread.onInit(thread.new SingleThreadResult("key", recorder));
		thread.submitTask(1);
		thread.submitTask(2);
		waitFor(() -> recorder.calls.size() == 4);
		assertEquals(Arrays.asList("bg:1", "bg:2"), recorder.only("bg"));
		assertEquals(Arrays.asList("ui:1:r1", "ui:2:r2"), recorder.only("ui"));
		for (Thread t : recorder.threads) {
			assertEquals("single-data-loader", t.getName());
		}
	}
}
