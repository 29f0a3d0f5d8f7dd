/*
 * Tests the HTTP helpers against LoopbackServer under Robolectric: the blocking
 * HttpRequestUtil.requestHttp, the async BaseHttpGetUrl and BaseHttpRequest subclasses, and
 * OnlineVideoUtil reached through a system HTTP proxy. Both kinds of async callback go to record,
 * which stores "type:name" together with the delivering thread. Subclasses log each outcome
 * through updateStatus into mStatus. waitFor idles the main looper until the expected count
 * appears.
 */
package miky.android.common.http;

import static miky.android.common.LoopbackServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import miky.android.common.LoopbackServer;
import miky.android.common.entity.HttpServiceEntity;
import miky.android.common.util.HttpRequestUtil;
import miky.android.common.util.OnlineVideoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

	/**
	 * Target type for the parsed JSON answers; only name is checked.
	 */
	public static class Doc {
		public String name;
	}

	private LoopbackServer mServer;
	private final List<Object> mResults = new CopyOnWriteArrayList<Object>();
	private final List<Boolean> mStatus = new CopyOnWriteArrayList<Boolean>();
	private final List<Thread> mThreads = new CopyOnWriteArrayList<Thread>();
	/**
	 * Both callback kinds funnel through record, so results look alike, e.g. type 7 with name
	 * "first" is stored as "7:first".
	 */
	private final BaseHttpGetUrl.HttpCallBack mGetCallBack = (entity, type) -> record(entity, type);
	private final BaseHttpRequest.HttpCallBack mRequestCallBack = (entity, type) -> record(entity, type);

	private void record(Object entity, int type) {
		mThreads.add(Thread.currentThread());
		mResults.add(type + ":" + (entity == null ? null : ((Doc) entity).name));
	}

	/**
	 * mUrl is mutable so that one getter can be pointed at another path between requests.
	 */
	class UrlGetter extends BaseHttpGetUrl {
		String mUrl;

		UrlGetter(String url) {
			mUrl = url;
		}

		public String getServiceUrl() {
			return mUrl;
		}

		public Class<?> getClassType() {
			return Doc.class;
		}

		public void updateStatus(boolean isSuccess) {
			mStatus.add(isSuccess);
		}

		public boolean isDebug() {
			return true;
		}
	}

	/**
	 * The service method "login" names the JSON member that the result is read from.
	 */
	class MemberRequest extends BaseHttpRequest {
		HttpServiceEntity mEntity = new HttpServiceEntity();

		MemberRequest(String url) {
			mEntity.setServiceUrl(url);
			mEntity.setServiceMethod("login");
		}

		public HttpServiceEntity getServiceAttr() {
			return mEntity;
		}

		public Class<?> getClassType() {
			return Doc.class;
		}

		public void updateStatus(boolean isSuccess) {
			mStatus.add(isSuccess);
		}

		public boolean isDebug() {
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		mServer = new LoopbackServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
		// Clears the proxy set by the video test so that later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void requestHttpGivesTheBodyOnlyFor200() throws Exception {
		mServer.answer("/ok", 200, "hello");
		mServer.answer("/gone", 404, "missing");
		HttpRequestUtil util = HttpRequestUtil.getInstance();
		// Only a 200 yields the body. A 404, a refused connection and a URL with a raw space each
		// give null instead of throwing.
		assertEquals("hello", util.requestHttp(true, "t", mServer.url("/ok")));
		assertNull(util.requestHttp(true, "t", mServer.url("/gone")));
		assertNull(util.requestHttp(true, "t", LoopbackServer.closedUrl()));
		assertNull(util.requestHttp(true, "t", mServer.url("/two words")));
	}

	@Test
	public void getUrlDeliversTheObjectOnTheCreatingThreadAndFetchesAgain() throws Exception {
		mServer.answer("/doc", 200, "{\"name\":\"first\"}");
		UrlGetter getter = new UrlGetter(mServer.url("/doc"));
		getter.requestServer(7, mGetCallBack);
		waitFor(() -> mResults.size() == 1);
		assertEquals("7:first", mResults.get(0));
		// Delivery on the test thread shows the callback is posted back to the main looper that
		// waitFor idles.
		assertSame(Thread.currentThread(), mThreads.get(0));
		assertEquals(Arrays.asList(true), mStatus);

		mServer.answer("/doc", 200, "{\"name\":\"second\"}");
		// The result "7:second" shows that requestServerAgain reuses type 7 from the earlier call.
		getter.requestServerAgain(0);
		waitFor(() -> mResults.size() == 2);
		assertEquals("7:second", mResults.get(1));

		// a second request while the first is still waiting for its answer
		CountDownLatch held = new CountDownLatch(1);
		// This handler blocks until the latch opens, which keeps the first request unanswered.
		mServer.answer("/slow", 200, request -> {
			try {
				held.await();
			} catch (InterruptedException e) {
			}
			return "{\"name\":\"slow\"}";
		});
		getter.mUrl = mServer.url("/slow");
		getter.requestServer(1, mGetCallBack);
		// Waiting until the server has seen the third request ensures the slow request is in
		// flight before the second one starts.
		waitFor(() -> mServer.requests.size() == 3);
		getter.mUrl = mServer.url("/doc");
		getter.requestServer(2, mGetCallBack);
		held.countDown();
		waitFor(() -> mResults.size() == 4);
		// Both results must arrive, but their order is not asserted.
		assertTrue(mResults.toString(), mResults.containsAll(Arrays.asList("1:slow", "2:second")));
	}

	@Test
	public void getUrlFailuresAndInvalidParameters() throws Exception {
		// A refused connection reports updateStatus(false).
		new UrlGetter(LoopbackServer.closedUrl()).requestServer(1, mGetCallBack);
		waitFor(() -> mStatus.size() == 1);
		assertEquals(Arrays.asList(false), mStatus);
		new UrlGetter(mServer.url("/bad path")).requestServer(1, mGetCallBack);
		waitFor(() -> mStatus.size() == 2);
		assertEquals(Arrays.asList(false, false), mStatus);
		try {
			// An empty URL and a null callback are rejected synchronously with
			// InvalidParameterException.
			new UrlGetter("").requestServer(1, mGetCallBack);
			fail();
		} catch (InvalidParameterException expected) {
		}
		try {
			new UrlGetter(mServer.url("/doc")).requestServer(1, null);
			fail();
		} catch (InvalidParameterException expected) {
		}
		// Gives any stray callback time to fire, then checks that no failure produced a result.
		Thread.sleep(100);
		waitFor(() -> true);
		assertEquals(0, mResults.size());
	}

	@Test
	public void httpRequestDeliversTheNamedMemberOrFails() throws Exception {
		// The answer has a top-level name and a "login" member; "3:inner" proves the member is the
		// one parsed.
		mServer.answer("/login", 200, "{\"login\":{\"name\":\"inner\"},\"name\":\"outer\"}");
		new MemberRequest(mServer.url("/login")).requestServer(3, mRequestCallBack);
		waitFor(() -> mResults.size() == 1);
		assertEquals("3:inner", mResults.get(0));
		assertSame(Thread.currentThread(), mThreads.get(0));

		// An answer without a "login" member reports failure and delivers nothing.
		mServer.answer("/other", 200, "{\"logout\":{}}");
		new MemberRequest(mServer.url("/other")).requestServer(3, mRequestCallBack);
		waitFor(() -> mStatus.size() == 1);
		assertEquals(Arrays.asList(false), mStatus);
		new MemberRequest(mServer.url("/bad path")).requestServer(3, mRequestCallBack);
		waitFor(() -> mStatus.size() == 2);
		assertEquals(Arrays.asList(false, false), mStatus);
		assertEquals(1, mResults.size());
	}

	@Test
	public void onlineVideoLinksComeFromTheParsePageDownloadPart() throws Exception {
		// The proxy properties send plain-HTTP traffic to the loopback server, so the parse-page
		// request lands on /parse.php here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
		mServer.answer("/parse.php", 200, "<html><body><a href='/skip'>x</a>downLoad url:"
				+ "<a href='/v/1.flv'>1</a><a href='http://cdn.test/2.flv'>2</a> user time</body></html>");
		// Only links after the "downLoad url:" marker count, so /skip is dropped. A relative href
		// gets the parse site's host prefixed, and an absolute one is kept as it is.
		assertEquals(Arrays.asList("http://www.flvcd.com/v/1.flv", "http://cdn.test/2.flv"),
				OnlineVideoUtil.getInstance().getVideoUrl("http://video.test/page"));
		assertEquals("GET /parse.php?flag=one&format=super&kw=http://video.test/page ", mServer.requests.get(0));

		mServer.answer("/parse.php", 200, "<html><body>nothing here</body></html>");
		// A page without the marker gives null instead of an empty list.
		assertNull(OnlineVideoUtil.getInstance().getVideoUrl("http://video.test/page"));
	}
}
