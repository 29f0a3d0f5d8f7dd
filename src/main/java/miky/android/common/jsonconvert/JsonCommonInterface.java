/*
 * JSON contract: convert a JSON string into a given type or an object to JSON, send requests
 * through a registered callback, and register it.
 */
package miky.android.common.jsonconvert;

import java.util.List;

import miky.android.common.interfaces.WebServiceCallBack;

public interface JsonCommonInterface{
	
	Object convertObject(String jsonData,Class<?> valueType);
	
	String convertJsonStr(Object object);
	
	Object requestServiceData(Object requestObject,Class<?> valueType);
	
	List<Object> requestServiceListData(Object requestObject,Class<?> valueType);
	
	void registCallBack(WebServiceCallBack callBack);
}
