/*
 * Sends a GET, a form POST, a multipart upload and a binary download through the
 * AsyncHttpClientUtils singleton to the loopback server, then checks a failed GET. Each handler
 * appends "status body" or "fail status" to mAnswers. The test waits for the list to reach the
 * next size before checking that entry, so the requests run one after another.
 */
package miky.android.common.util;

import static miky.android.common.LoopbackServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miky.android.common.LoopbackServer;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientUtilsTest {

	/**
	 * Handlers append while waitFor reads from the test thread.
	 */
	private final List<String> mAnswers = new CopyOnWriteArrayList<String>();

	private AsyncHttpResponseHandler handler() {
		return new AsyncHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, byte[] body) {
				mAnswers.add(status + " " + new String(body));
			}

			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
				mAnswers.add("fail " + status);
			}
		};
	}

	@Test
	public void getPostUploadAndDownloadReachTheServer() throws Exception {
		LoopbackServer server = new LoopbackServer();
		// The echo answer returns "got:" plus the request body, so a GET, which has no body,
		// yields "200 got:".
		server.answer("/echo", 200, request -> "got:" + request);
		server.answer("/file.bin", 200, "BIN");
		// BinaryHttpResponseHandler only accepts allowed content types, and
		// application/octet-stream is among its defaults.
		server.types.put("/file.bin", "application/octet-stream");
		AsyncHttpClientUtils utils = AsyncHttpClientUtils.getInstance();

		utils.get(server.url("/echo"), handler());
		waitFor(() -> mAnswers.size() == 1);
		assertEquals("200 got:", mAnswers.get(0));

		utils.post(server.url("/echo"), new RequestParams("word", "\u4e2d"), handler());
		waitFor(() -> mAnswers.size() == 2);
		// The parameter is form-encoded as UTF-8, so U+4E2D becomes the three escaped bytes E4 B8
		// AD.
		assertEquals("200 got:word=%E4%B8%AD", mAnswers.get(1));

		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("file-content".getBytes());
		out.close();
		RequestParams params = new RequestParams();
		params.put("upload", file);
		utils.upLoadFile(server.url("/echo"), params, handler());
		waitFor(() -> mAnswers.size() == 3);
		// The whole echoed answer is the failure message, so a mismatch shows the multipart body.
		assertTrue(mAnswers.get(2), mAnswers.get(2).contains("filename=\"up.txt\""));
		assertTrue(mAnswers.get(2).contains("file-content"));

		utils.downloadFile(server.url("/file.bin"), new BinaryHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, byte[] data) {
				mAnswers.add(status + " " + new String(data));
			}

			public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
				mAnswers.add("fail " + status);
			}
		});
		waitFor(() -> mAnswers.size() == 4);
		assertEquals("200 BIN", mAnswers.get(3));

		// A path with no registered answer is expected to reach onFailure with 404.
		utils.get(server.url("/missing"), handler());
		waitFor(() -> mAnswers.size() == 5);
		assertEquals("fail 404", mAnswers.get(4));
		server.stop();
	}
}
