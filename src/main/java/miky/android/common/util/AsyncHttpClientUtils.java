/*
 * Sends GET and POST requests through one shared AsyncHttpClient, passing the caller's handler.
 * Overloads that take RequestParams first set UTF-8 content encoding on them and turn off the JSON
 * streamer, so the parameters are not sent as a JSON body.
 */
package miky.android.common.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class AsyncHttpClientUtils {
	private static AsyncHttpClientUtils mClientUtils;
	/**
	 * Created once by getInstance and shared by all calls.
	 */
	private static AsyncHttpClient mAsyncHttpClient;
	private final String ENCODING = "UTF-8";

	private AsyncHttpClientUtils() {
	}

	public static AsyncHttpClientUtils getInstance() {
		if (null == mClientUtils) {
			mClientUtils = new AsyncHttpClientUtils();
		}
		if (null == mAsyncHttpClient) {
			mAsyncHttpClient = new AsyncHttpClient();
		}
		return mClientUtils;
	}

	public void upLoadFile(String urlString, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		// Changes the caller's params object, which must not be null. This method does the same as
		// post with params, so the file to send must already be in params.
		params.setContentEncoding(ENCODING);
		params.setUseJsonStreamer(false);
		mAsyncHttpClient.post(urlString, params, responseHandler);
	}

	public void post(String urlString, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		params.setContentEncoding(ENCODING);
		params.setUseJsonStreamer(false);
		mAsyncHttpClient.post(urlString, params, responseHandler);
	}

	/**
	 * Without params, no encoding is set; the request goes out as AsyncHttpClient builds it.
	 */
	public void post(String urlString, ResponseHandlerInterface responseHandler) {
		mAsyncHttpClient.post(urlString, responseHandler);
	}

	/**
	 * Only forwards to get with the binary handler.
	 */
	public void downloadFile(String url, BinaryHttpResponseHandler binaryHandler) {
		get(url, binaryHandler);
	}

	public void get(String urlString, AsyncHttpResponseHandler res) {
		mAsyncHttpClient.get(urlString, res);
	}

	public void get(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		params.setContentEncoding(ENCODING);
		params.setUseJsonStreamer(false);
		mAsyncHttpClient.get(urlString, params, res);
	}

	public void get(String urlString, JsonHttpResponseHandler res) {
		mAsyncHttpClient.get(urlString, res);
	}

	public void get(String urlString, RequestParams params,
			JsonHttpResponseHandler res) {
		params.setContentEncoding(ENCODING);
		params.setUseJsonStreamer(false);
		mAsyncHttpClient.get(urlString, params, res);
	}

	public void get(String urlString, BinaryHttpResponseHandler binaryHandler) {
		mAsyncHttpClient.get(urlString, binaryHandler);
	}
}
