/*
 * Sends a blocking GET on the calling thread with a new DefaultHttpClient for each call. It
 * returns the body as a string only when the status is 200, and null for any other status or
 * failure. The debug flag and tag are stored on the shared object and last until the next call.
 */
package miky.android.common.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpRequestUtil {
	private static HttpRequestUtil mUtil;

	public static HttpRequestUtil getInstance() {
		if (null == mUtil) {
			mUtil = new HttpRequestUtil();
		}
		return mUtil;
	}

	private HttpRequestUtil() {

	}

	private boolean mIsDebug = false;
	private String TAG = HttpRequestUtil.class.getSimpleName();

	private void isDebug(boolean isDebug, String tag) {
		this.mIsDebug = isDebug;
		this.TAG = tag;
	}

	public final String requestHttp(boolean isDebug, String tag, String url) {
		isDebug(isDebug, tag);
		return getWebContent(url);
	}

	private String getWebContent(String url) {
		String responseStr = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Read and connect timeouts are both 10000 ms, so a request can wait up to about 10
		// seconds for each.
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
		httpClient.getParams()
				.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			// Any status other than 200 leaves responseStr null, and this case is not logged.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				responseStr = EntityUtils.toString(response.getEntity());
			}
		} catch (ConnectTimeoutException e) {
			if (mIsDebug) {
				LogUtil.log_E(TAG, "Time out");
			}
			return null;
		} catch (ClientProtocolException e) {
			if (mIsDebug) {
				LogUtil.log_E(TAG, "Protocol Exception");
			}
			return null;
		} catch (IOException e) {
			if (mIsDebug) {
				LogUtil.log_E(TAG, "IOException");
			}
			return null;
		} catch (Exception e) {
			if (mIsDebug) {
				LogUtil.log_E(TAG, "Other Exception");
			}
			return null;
		} finally {
			// Runs on success and on every catch, releasing the connections of the client made for
			// this call.
			httpClient.getConnectionManager().shutdown();
		}
		return responseStr;
	}
}
