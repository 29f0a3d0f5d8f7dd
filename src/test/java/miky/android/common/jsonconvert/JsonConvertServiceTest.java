/*
 * Checks JsonConvertService's conversion between objects and JSON, and its forwarding of requests
 * to the registered WebServiceCallBack. The service is a shared singleton, so the callback
 * registered in one test persists until it is replaced.
 */
package miky.android.common.jsonconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miky.android.common.interfaces.WebServiceCallBack;

import org.junit.Test;

public class JsonConvertServiceTest {

	/**
	 * The fields are private and are still written and read, so conversion works on fields, not
	 * accessors; output follows declaration order.
	 */
	static class User {
		private String name;
		private int age;
	}

	@Test
	public void convertsObjectsToJsonAndBack() {
		JsonConvertService service = JsonConvertService.getInstance();
		User user = new User();
		user.name = "ann";
		user.age = 7;
		String json = service.convertJsonStr(user);
		assertEquals("{\"name\":\"ann\",\"age\":7}", json);

		// The unknown "extra" member is ignored rather than failing.
		User back = (User) service.convertObject("{\"name\":\"bob\",\"age\":3,\"extra\":true}", User.class);
		assertEquals("bob", back.name);
		assertEquals(3, back.age);
		// Malformed JSON gives null instead of an exception.
		assertNull(service.convertObject("{not json", User.class));
	}

	@Test
	public void requestsGoThroughTheRegisteredCallback() {
		JsonConvertService service = JsonConvertService.getInstance();
		final List<String> sent = new ArrayList<String>();
		service.registCallBack(new WebServiceCallBack() {
			@Override
			public String requestService(String data) {
				sent.add(data);
				return "{\"name\":\"one\",\"age\":1}";
			}

			@Override
			public List<String> requestServiceList(String data) {
				sent.add(data);
				// The invalid "bad" entry is dropped, so three strings become two objects.
				return new ArrayList<String>(Arrays.asList("{\"name\":\"a\"}", "bad", "{\"name\":\"b\"}"));
			}
		});
		User request = new User();
		request.name = "q";
		User one = (User) service.requestServiceData(request, User.class);
		assertEquals("one", one.name);
		List<Object> list = service.requestServiceListData(request, User.class);
		assertEquals(2, list.size());
		assertEquals("b", ((User) list.get(1)).name);
		// Each call sends the request object as JSON; the unset age appears as 0.
		assertEquals(Arrays.asList("{\"name\":\"q\",\"age\":0}", "{\"name\":\"q\",\"age\":0}"), sent);

		// Clearing the callback makes later requests throw InvalidParameterException.
		service.registCallBack(null);
		try {
			service.requestServiceData(request, User.class);
			fail();
		} catch (InvalidParameterException expected) {
		}
	}
}
