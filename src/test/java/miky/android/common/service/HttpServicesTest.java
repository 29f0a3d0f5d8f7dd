/*
 * Runs two service subclasses against the loopback server. UrlService fetches a raw body from a
 * URL, and MemberService reads the "data" field from a JSON reply. Both report every callback into
 * the shared blocking queue EVENTS. Tests take events one by one with next(), so the order of
 * assertions is the order of callbacks. The services read sUrl and sDuration when they start, so
 * each test sets them before start(). setUp clears the queue and hands ContextUtil the application
 * context before any service is built.
 */
package miky.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miky.android.common.LoopbackServer;
import miky.android.common.entity.HttpServiceEntity;
import miky.android.common.util.ContextUtil;
import miky.android.common.util.MD5Utils;
import miky.android.common.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpServicesTest {

	/**
	 * A blocking queue lets the test wait for events produced on other threads; a short poll that
	 * returns null proves nothing arrived in that window.
	 */
	static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();
	static String sUrl;
	/**
	 * Repeat interval handed to the services; 0 in the offline test, where no repeat is expected.
	 */
	static int sDuration;

	public static class UrlService extends BaseHttpGetUrlService {
		public void isRunning(boolean isRunning) {
			EVENTS.add("running:" + isRunning);
		}

		public void updateNew(Object input) {
			EVENTS.add("new:" + input);
		}

		public void updateOld(Object input) {
			EVENTS.add("old:" + input);
		}

		public void updateStatus(boolean isOnline) {
			EVENTS.add("status:" + isOnline);
		}

		public String getServiceStr() {
			return sUrl;
		}

		public String getXMlKey() {
			return "url-key";
		}

		public int updateDuration() {
			return sDuration;
		}

		public boolean isDebug() {
			return true;
		}
	}

	public static class MemberService extends BaseHttpService {
		public void isRunning(boolean isRunning) {
			EVENTS.add("running:" + isRunning);
		}

		public void updateNew(Object input) {
			EVENTS.add("new:" + input);
		}

		public void updateOld(Object input) {
			EVENTS.add("old:" + input);
		}

		public void updateStatus(boolean isOnline) {
			EVENTS.add("status:" + isOnline);
		}

		public HttpServiceEntity getServiceAttr() {
			return entity(sUrl);
		}

		public String getXMlKey() {
			return "member-key";
		}

		public int updateDuration() {
			return sDuration;
		}

		public boolean isDebug() {
			return true;
		}
	}

	/**
	 * The method name "data" makes MemberService deliver the value under that JSON key; a reply
	 * without it gives status true and then false with no delivery.
	 */
	static HttpServiceEntity entity(String url) {
		HttpServiceEntity entity = new HttpServiceEntity();
		entity.setServiceUrl(url);
		entity.setServiceMethod("data");
		return entity;
	}

	private LoopbackServer mServer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		EVENTS.clear();
		mServer = new LoopbackServer();
		mContext = RuntimeEnvironment.getApplication();
		ContextUtil.getInstance().setApplicationContext(mContext);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static String next() throws InterruptedException {
		// Returns null after ten seconds, so a missing event fails the assertion instead of
		// hanging the test.
		return EVENTS.poll(10, TimeUnit.SECONDS);
	}

	static <T extends Service> ServiceController<T> start(Class<T> type) {
		return Robolectric.buildService(type, new Intent()).create().startCommand(0, 1);
	}

	@Test
	public void urlServiceCachesTheBodyAndRepeatsAfterItsDuration() throws Exception {
		mServer.answer("/poll", 200, "body-1");
		sUrl = mServer.url("/poll");
		sDuration = 200;
		ServiceController<UrlService> service = start(UrlService.class);
		assertEquals("running:true", next());
		assertEquals("status:true", next());
		assertEquals("new:body-1", next());
		// UrlService caches the body in preferences under the MD5 of its key, while MemberService
		// uses its key unchanged.
		assertEquals("body-1", PreferencesUtils.getString(mContext, MD5Utils.MD5("url-key")));
		mServer.answer("/poll", 200, "body-2");
		// With a 200 ms duration nothing is expected for 100 ms; the next fetch only happens once
		// the main looper's clock is moved 200 ms.
		assertNull(EVENTS.poll(100, TimeUnit.MILLISECONDS));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("status:true", next());
		assertEquals("new:body-2", next());

		// A path containing a space is expected to fail, handing out the cached body first and
		// then reporting offline.
		service.get().changeServiceUrl(mServer.url("/bad path"));
		assertEquals("old:body-2", next());
		assertEquals("status:false", next());
		mServer.answer("/moved", 200, "moved");
		// The empty URL is expected to produce no event, since the next event comes from the
		// /moved fetch.
		service.get().changeServiceUrl("");
		service.get().changeServiceUrl(mServer.url("/moved"));
		assertEquals("status:true", next());
		assertEquals("new:moved", next());
		service.destroy();
		assertEquals("running:false", next());
	}

	@Test
	public void urlServiceOfflineHandsOnTheCacheAndStopsAfterOneSuccess() throws Exception {
		// The cache is seeded before start, and the server has no answer for /once yet, so the
		// first fetch fails and hands out the cache.
		PreferencesUtils.putString(mContext, MD5Utils.MD5("url-key"), "cached");
		sUrl = mServer.url("/once");
		sDuration = 0;
		ServiceController<UrlService> service = start(UrlService.class);
		assertEquals("running:true", next());
		assertEquals("old:cached", next());
		assertEquals("status:false", next());
		// A duration of 0 schedules no retry, so nothing follows for 300 ms.
		assertNull(EVENTS.poll(300, TimeUnit.MILLISECONDS));

		mServer.answer("/once", 200, "once");
		// After one successful retry the service is expected to stop itself; the sleep gives it
		// time to do so before the check.
		service.get().retryUpdate(0);
		assertEquals("status:true", next());
		assertEquals("new:once", next());
		Thread.sleep(100);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void memberServiceDeliversAndCachesTheMember() throws Exception {
		mServer.answer("/json", 200, "{\"data\":{\"a\":1}}");
		mServer.answer("/none", 200, "{\"other\":{}}");
		sUrl = mServer.url("/json");
		sDuration = 60000;
		ServiceController<MemberService> service = start(MemberService.class);
		assertEquals("running:true", next());
		assertEquals("status:true", next());
		assertEquals("new:{\"a\":1}", next());
		assertEquals("{\"a\":1}", PreferencesUtils.getString(mContext, "member-key"));

		service.get().changeServiceEntity(entity(mServer.url("/bad path")));
		assertEquals("old:{\"a\":1}", next());
		assertEquals("status:false", next());
		// The reply is reachable but has no "data" field, so status goes true then false, and no
		// delivery follows.
		service.get().changeServiceEntity(entity(mServer.url("/none")));
		assertEquals("status:true", next());
		assertEquals("status:false", next());
		assertNull(EVENTS.poll(300, TimeUnit.MILLISECONDS));
		service.destroy();
		assertEquals("running:false", next());
	}
}
