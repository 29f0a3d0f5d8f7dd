/*
 * Transport contract: send a request string and get back one response string or a list of them.
 */
package miky.android.common.interfaces;

import java.util.List;

public interface WebServiceCallBack {

	List<String> requestServiceList(String data);

	String requestService(String data);
}
