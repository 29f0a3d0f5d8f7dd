/*
 * Turns a video page URL into a list of direct link URLs. It fetches a remote parsing page with an
 * iPad-style user agent and collects every anchor between two text markers in that page's HTML.
 * getVideoUrl is the public entry point, and it returns null when the fetch or the slicing fails.
 */
package miky.android.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * real online url utils
 */
public class OnlineVideoUtil {
	private static OnlineVideoUtil mOnlineVideoUtil;
	public static OnlineVideoUtil getInstance() {
		if (mOnlineVideoUtil == null) {
			mOnlineVideoUtil = new OnlineVideoUtil();
		}
		return mOnlineVideoUtil;
	}
	private Document urlToDocument(String url) throws IOException {
		return Jsoup.connect(url)
				.timeout(6000)// 设置超时时间
				.userAgent("AppleCoreMedia/1.0.0.7B367 (iPad; U; CPU OS 4_3_3 like Mac OS X)")// 伪装成IOS浏览器访问
				.get();
	}
	private List<String> getListUrl(String url){
		List<String> result = new ArrayList<String>();
		try {
			// 解析真实的URL
			Document document = urlToDocument(
					String.format("http://www.flvcd.com/parse.php?flag=one&format=super&kw=%s", url));
	
				String str= document.html();
				// Replaces the document body with only the text between the "downLoad url" and
				// "user time" markers. If either marker is missing, indexOf gives -1 and substring
				// throws, which the catch turns into a null result.
				Element element= document.html(str.substring(str.indexOf("downLoad url"), str.indexOf("user time")));
			Elements es = element.getElementsByTag("a");
	        if (es != null) {
	            for (int i = 0; i < es.size(); i++) {
	                result.add(es.get(i).absUrl("href"));
	            }
	            return result;
	        }
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 根据实际的URL
	 * @param url
	 * @return
	 */
	public List<String> getVideoUrl(String url) {
		return this.getListUrl(url);
	}
}
