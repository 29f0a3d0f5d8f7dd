/*
 * Runs a BaseMsgPollService subclass under Robolectric against a local loopback HTTP server and
 * checks what reaches its callbacks. The test and PollService share static fields. EVENTS gets one
 * string per callback. sNet, sNotify and sCustom switch the service's answers, sUrl aims each
 * request at the server, and sTimer holds the looper on which the request is built. Each test
 * registers a server answer and starts the service. It then moves the main looper's clock forward
 * with poll, which waits until one more event arrives. setUp resets the shared state before each
 * test, and tearDown destroys the service and stops the server.
 */
package miky.android.common.service;

import static miky.android.common.LoopbackServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.loopj.android.http.RequestParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miky.android.common.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BaseMsgPollServiceTest {

	public static class Msg {
		public String text;
	}

	/**
	 * Written by the service callbacks and read by waitFor loops on the test thread, so a
	 * copy-on-write list lets both sides use it without locking.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
	/**
	 * Set each time a request is built; nextDelay reads this looper's queue to find when the next
	 * poll is due.
	 */
	static volatile Looper sTimer;
	static volatile boolean sNet, sNotify, sCustom;
	static String sUrl;

	public static class PollService extends BaseMsgPollService {
		/**
		 * With a 50 ms minimum, a 400 ms maximum and an increase number of 2, the second test
		 * expects four polls at 50 ms, then nine at 100 ms, then 200 ms.
		 */
		public MsgTime updateMsgTime() {
			MsgTime time = new MsgTime();
			time.setMinDuration(50);
			time.setMaxDuration(400);
			time.setIncreaseNum(2);
			return time;
		}

		public void isRunning(boolean enabled) {
		}

		public MsgServerEntity getRequestMsg() {
			// Captured here, on the thread that builds the request, rather than assumed to be the
			// main looper.
			sTimer = Looper.myLooper();
			MsgServerEntity entity = new MsgServerEntity();
			entity.setUrl(sUrl);
			// The first test expects the server to log this as the form body "q=1" of a POST.
			entity.setParams(new RequestParams("q", "1"));
			return entity;
		}

		public Class<?> getBackRequestClass() {
			return Msg.class;
		}

		public Class<?> getBackResponseClass() {
			return Msg.class;
		}

		public void onSuc(int type, Object obj) {
			// The cast relies on getBackResponseClass returning Msg; poll answers arrive with type
			// 0 and notification feedback posts with type 1.
			EVENTS.add("suc:" + type + ":" + ((Msg) obj).text);
		}

		public void onSucException(int type, String exception) {
			EVENTS.add("exc:" + type + ":" + exception);
		}

		public void onFail(int type) {
			EVENTS.add("fail:" + type);
		}

		public boolean isNotificationEnabled() {
			return sNotify;
		}

		public boolean isNotificationSoundEnabled() {
			return true;
		}

		public boolean isNotificationVibrateEnabled() {
			return false;
		}

		public boolean isNetConnected() {
			return sNet;
		}

		public boolean isUserDefineTicker() {
			return sCustom;
		}

		public int getTickerLayout() {
			return android.R.layout.simple_list_item_1;
		}

		public void updateUserTicker(RemoteViews view, int iconId, String title, String msg) {
			EVENTS.add("ticker:" + title);
		}
	}

	private LoopbackServer mServer;
	private ServiceController<PollService> mService;

	@Before
	public void setUp() throws Exception {
		EVENTS.clear();
		sNet = true;
		sNotify = true;
		sCustom = false;
		mServer = new LoopbackServer();
		sUrl = mServer.url("/poll");
	}

	@After
	public void tearDown() {
		mService.destroy();
		mServer.stop();
	}

	private void start() {
		mService = Robolectric.buildService(PollService.class, new Intent()).create().startCommand(0, 1);
	}

	/** Lets the clock run to the next poll and waits for its answer. */
	private void poll(long delay) throws InterruptedException {
		// The count is taken before the clock moves, so the wait is for an event produced by this
		// poll and not an earlier one.
		int count = EVENTS.size();
		// Only tasks due within the given window run, so passing exactly the delay from nextDelay
		// fires one poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		waitFor(() -> EVENTS.size() > count);
	}

	private long nextDelay() {
		Duration next = shadowOf(sTimer).getNextScheduledTaskTime();
		// A zero Duration means nothing is queued, reported as -1; otherwise the absolute due time
		// minus now, e.g. due at 1100 with uptime 1050 gives 50.
		return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void pollsPostTheRequestAndReportEachAnswer() throws Exception {
		mServer.answer("/poll", 200, "{\"text\":\"hi\"}");
		start();
		poll(50);
		assertEquals(Arrays.asList("suc:0:hi"), EVENTS);
		assertEquals("POST /poll q=1", mServer.requests.get(0));

		// A 200 reply that is not JSON is expected to go to onSucException with the raw body; a
		// 500 reply goes to onFail.
		mServer.answer("/poll", 200, "not json");
		poll(nextDelay());
		assertEquals("exc:0:not json", EVENTS.get(1));
		mServer.answer("/poll", 500, "down");
		poll(nextDelay());
		assertEquals("fail:0", EVENTS.get(2));
	}

	@Test
	public void pollDelaysFollowTheGradesAndRestartFromTheMinimum() throws Exception {
		mServer.answer("/poll", 200, "{\"text\":\"hi\"}");
		start();
		poll(50);
		List<Long> delays = new ArrayList<Long>();
		// Each delay is read before the clock is moved by exactly that much, so the list records
		// the spacing of fourteen consecutive polls.
		for (int i = 0; i < 14; i++) {
			delays.add(nextDelay());
			poll(delays.get(i));
		}
		assertEquals(Arrays.asList(50L, 50L, 50L, 50L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 200L),
				delays);

		// Asking again is expected to reset the spacing to the 50 ms minimum.
		mService.get().requestMsgAgain();
		assertEquals(50, nextDelay());
		// With the network reported down, the poll still produces one event, but afterwards no
		// further poll is scheduled.
		sNet = false;
		poll(50);
		assertEquals(-1, nextDelay());
	}

	@Test
	public void notificationsAreShownAndFeedbackPosted() throws Exception {
		// Polling is kept out of this test so EVENTS holds only the answers to the feedback posts.
		sNet = false;
		start();
		PollService service = mService.get();
		mServer.answer("/feedback", 200, "{\"text\":\"ok\"}");
		// ResponseServerEntity is an inner class, so it needs the service instance to be built.
		BaseMsgPollService.ResponseServerEntity shown = service.new ResponseServerEntity();
		shown.setUrl(mServer.url("/feedback"));
		shown.setParams(new RequestParams("id", "1"));
		shown.setBindIntent(new Intent(service, Activity.class));
		shown.setNotificationTitle("title");
		shown.setNotificationMsg("message");
		shown.setNotificationIcon(android.R.drawable.star_on);
		// This entry has no title, message or intent; it is expected to show no notification, yet
		// its URL is still posted, and the missing path yields fail:1.
		BaseMsgPollService.ResponseServerEntity silent = service.new ResponseServerEntity();
		silent.setUrl(mServer.url("/missing"));
		silent.setParams(new RequestParams());
		service.addResponseList(shown);
		service.addResponseList(silent);
		service.startNotification();

		ShadowNotificationManager manager = shadowOf(
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, manager.size());
		Notification notification = manager.getAllNotifications().get(0);
		assertEquals("message", notification.tickerText);
		assertEquals(android.R.drawable.star_on, notification.icon);
		// The defaults carry lights and sound but not vibrate, matching isNotificationSoundEnabled
		// and isNotificationVibrateEnabled above.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, notification.defaults);
		assertEquals(Activity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The feedback posts finish asynchronously, so the order of the two events is not fixed;
		// containsAll checks them without order.
		waitFor(() -> EVENTS.size() == 2);
		assertTrue(EVENTS.containsAll(Arrays.asList("suc:1:ok", "fail:1")));
		assertTrue(mServer.requests.contains("POST /feedback id=1"));

		// With a custom ticker the second notification goes through updateUserTicker, and only
		// that one carries a content view.
		sCustom = true;
		service.addResponseList(shown);
		service.startNotification();
		assertEquals(2, manager.size());
		assertTrue(EVENTS.contains("ticker:title"));
		assertEquals(1, manager.getAllNotifications().stream().filter(n -> n.contentView != null).count());

		// An entry added while notifications are off is expected never to be shown, even after
		// they are switched back on.
		sNotify = false;
		service.addResponseList(shown);
		sNotify = true;
		service.startNotification();
		assertEquals(2, manager.size());
	}
}
