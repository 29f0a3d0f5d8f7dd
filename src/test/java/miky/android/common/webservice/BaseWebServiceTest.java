/*
 * Runs BaseWebService against a LoopbackServer that speaks SOAP 1.1 over loopback HTTP.
 * `SoapClient` supplies the service entity: URL, namespace "urn:test", method "getDocs", the key
 * "json" for the request's JSON, and a connect time. `answer` plays the service: it pulls the JSON
 * out of the request and returns one result element per comma-separated name. The tests cover
 * single and list results, concurrent calls, an invalid entity, and failures that end in null.
 */
package miky.android.common.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miky.android.common.LoopbackServer;
import miky.android.common.entity.WebServiceEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseWebServiceTest {

	public static class Doc {
		public String name;
	}

	static class SoapClient extends BaseWebService {
		WebServiceEntity mEntity;
		int mTime;

		SoapClient(String url, int time) {
			mEntity = new WebServiceEntity();
			mEntity.setServiceUrl(url);
			mEntity.setNameSpace("urn:test");
			mEntity.setMethodName("getDocs");
			mEntity.setMethodKey("json");
			mTime = time;
		}

		public void setServiceEntity(WebServiceEntity entity) {
			mEntity = entity;
		}

		public WebServiceEntity getServiceEntity() {
			return mEntity;
		}

		public int onConnectTime() {
			return mTime;
		}
	}

	static final String ENVELOPE = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<s:Body>%s</s:Body></s:Envelope>";

	/** Answers one property per name in the request's name, each {"name":"<name>!"}. */
	static String answer(String request) {
		// The request is expected to carry the JSON under the method-key element inside the method
		// element, in the "urn:test" namespace.
		Matcher m = Pattern.compile("<n0:getDocs xmlns:n0=\"urn:test\"><json>(.*)</json></n0:getDocs>").matcher(request);
		assertTrue(request, m.find());
		// Quotes arrive XML-escaped, so they are restored before the name is read.
		String json = m.group(1).replace("&quot;", "\"");
		StringBuilder out = new StringBuilder("<t:getDocsResponse xmlns:t=\"urn:test\">");
		// Keeps only the value of "name" and splits it on commas. For example, "a,b" becomes two
		// return elements, {"name":"a!"} and {"name":"b!"}.
		for (String name : json.replaceAll(".*\"name\":\"([^\"]*)\".*", "$1").split(",")) {
			out.append("<return>{\"name\":\"").append(name).append("!\"}</return>");
		}
		return String.format(ENVELOPE, out.append("</t:getDocsResponse>"));
	}

	private LoopbackServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new LoopbackServer();
		// Each test gets a fresh server answering 200 on "/soap"; `tearDown` stops it.
		mServer.answer("/soap", 200, BaseWebServiceTest::answer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void soapCallSendsTheJsonAndParsesTheAnswer() {
		Doc request = new Doc();
		request.name = "a,b";
		// -1 must fall back to 5000 ms: as a timeout it would fail the connection
		SoapClient client = new SoapClient(mServer.url("/soap"), -1);
		// The single-object call is expected to take the first return element, and the list call
		// all of them in order.
		assertEquals("a!", ((Doc) client.requestServiceData(request, Doc.class)).name);
		List<Object> list = client.requestServiceListData(request, Doc.class);
		assertEquals(2, list.size());
		assertEquals("a!", ((Doc) list.get(0)).name);
		assertEquals("b!", ((Doc) list.get(1)).name);
	}

	@Test
	public void concurrentRequestsEachUseTheirOwnService() throws Exception {
		CountDownLatch serializing = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The test relies on `getName` being read while the request is turned into JSON. The first
		// call then blocks mid-request until `release` opens, while `serializing` tells the test
		// it has got that far.
		Object slow = new Object() {
			public String getName() throws InterruptedException {
				serializing.countDown();
				release.await();
				return "a";
			}
		};
		FutureTask<Object> first = new FutureTask<Object>(
				() -> new SoapClient(mServer.url("/soap"), 2000).requestServiceData(slow, Doc.class));
		new Thread(first).start();
		serializing.await();
		Doc other = new Doc();
		other.name = "b";
		// This second client finishes while the first is still blocked. The first then still gets
		// its own "a!", so neither call picks up the other's service.
		assertEquals(1, new SoapClient(mServer.url("/soap"), 2000).requestServiceListData(other, Doc.class).size());
		release.countDown();
		assertEquals("a!", ((Doc) first.get(10, TimeUnit.SECONDS)).name);
	}

	@Test
	public void invalidEntityThrowsAndFailuresGiveNull() throws Exception {
		SoapClient client = new SoapClient(mServer.url("/soap"), 2000);
		// An empty method key is expected to be rejected with InvalidParameterException before any
		// request is sent.
		client.getServiceEntity().setMethodKey("");
		try {
			client.requestServiceData(new Doc(), Doc.class);
			fail();
		} catch (InvalidParameterException expected) {
		}
		// Three ways of failing, each expected to give null: a URL where nothing listens, a 500
		// carrying a SOAP Fault, and a response element with no return values.
		assertNull(new SoapClient(LoopbackServer.closedUrl(), 2000).requestServiceData(new Doc(), Doc.class));
		mServer.answer("/fault", 500, String.format(ENVELOPE,
				"<s:Fault><faultcode>s:Server</faultcode><faultstring>broken</faultstring></s:Fault>"));
		assertNull(new SoapClient(mServer.url("/fault"), 2000).requestServiceListData(new Doc(), Doc.class));
		mServer.answer("/empty", 200, String.format(ENVELOPE, "<t:getDocsResponse xmlns:t=\"urn:test\"/>"));
		assertNull(new SoapClient(mServer.url("/empty"), 2000).requestServiceData(new Doc(), Doc.class));
	}
}
