/*
 * Singleton converter whose four hooks simply forward to BaseJsonConvert's final methods, so they
 * share its null-on-failure rules.
 */
package miky.android.common.jsonconvert;

import java.util.List;

public class JsonConvertService extends BaseJsonConvert {

	private static JsonConvertService mService = null;

	/**
	 * Creates the instance on first call and returns that same one afterwards, so a callback
	 * registered on it applies to every later caller.
	 */
	public static final JsonConvertService getInstance() {
		if (mService == null) {
			mService = new JsonConvertService();
		}
		return mService;
	}

	@Override
	public Object convertResultObject(String result, Class<?> valueType) {
		return convertObject(result, valueType);
	}

	@Override
	public Object requestServiceInfo(Object requestObject, Class<?> valueType) {
		return requestServiceData(requestObject, valueType);
	}

	@Override
	public String convertRequestObject(Object requestObject) {
		return convertJsonStr(requestObject);
	}

	@Override
	public List<Object> requestServiceInfoList(Object requestObject, Class<?> valueType) {
		return requestServiceListData(requestObject, valueType);
	}

}
