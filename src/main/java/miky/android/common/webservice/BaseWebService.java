/*
 * Sends one JSON string to a SOAP endpoint and hands the reply back as strings to a
 * JsonConvertService, which turns them into objects. A subclass supplies the endpoint entity and
 * the timeout; each public request method builds its own converter and registers a callback that
 * routes to requestSingleStr or requestListStr, both of which go through connectService. Network
 * and parse failures end as null results rather than exceptions, but an incomplete entity throws
 * InvalidParameterException before any call is made.
 */
package miky.android.common.webservice;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import miky.android.common.entity.WebServiceEntity;
import miky.android.common.interfaces.WebServiceCallBack;
import miky.android.common.jsonconvert.JsonConvertService;
import miky.android.common.util.LogUtil;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 服务请求类 实现类中，需继承改类，并实现相应的方法，即可实现服务请求的功能
 * 
 */
public abstract class BaseWebService {

	private static final String TAG = BaseWebService.class.getSimpleName();

	// 连接超时时间
	private int mDelayTime = 5000;

	/**
	 * 实现类中，需实现改方法，设置服务请求的实体对象
	 * 
	 * @param entity
	 */
	public abstract void setServiceEntity(WebServiceEntity entity);

	/**
	 * 实现类中，需实现该方法，获取服务请求的实体对象
	 */
	public abstract WebServiceEntity getServiceEntity();

	/**
	 * 实现类中，需实现该方法，返回超时时间 如果返回值小于等于零，则使用默认值5000
	 */
	public abstract int onConnectTime();

	/**
	 * 判断服务请求的实体对象是否符合请求数据的条件
	 * 
	 * @param entity
	 */
	private WebServiceEntity judgeServiceEntity(WebServiceEntity entity) {
		// All four values must be non-null and non-empty, or the request is rejected before any
		// network work.
		if (entity == null || entity.getServiceUrl() == null
				|| entity.getServiceUrl().length() <= 0
				|| entity.getMethodName() == null
				|| entity.getMethodName().length() <= 0
				|| entity.getMethodKey() == null
				|| entity.getMethodKey().length() <= 0
				|| entity.getNameSpace() == null
				|| entity.getNameSpace().length() <= 0) {
			throw new InvalidParameterException("the params invalid...");
		}
		return entity;
	}

	/**
	 * 调用服务请求数据
	 * 
	 * @param jsonInfor
	 *            请求的json字符传
	 * @return 返回请求到的SoapObject，失败时为null
	 */
	private SoapObject connectService(String jsonInfor) {
		WebServiceEntity entity = judgeServiceEntity(getServiceEntity());
		// The field is overwritten on every call, so one instance shares it across requests; for
		// example, 0 or -1 becomes 5000, while 8000 is kept.
		mDelayTime = onConnectTime();
		mDelayTime = mDelayTime > 0 ? mDelayTime : 5000;
		SoapObject rpc = new SoapObject(entity.getNameSpace(),
				entity.getMethodName());
		// The whole JSON string travels as a single property whose name is the method key.
		rpc.addProperty(entity.getMethodKey(), jsonInfor);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		envelope.dotNet = false;
		envelope.setOutputSoapObject(rpc);

		HttpTransportSE httpTransport = null;

		SoapObject object = null;
		// 关闭connection重用策略
		String sysKeepAlive = "http.keepAlive";
		// This changes a process-wide JVM property, so it affects every HTTP connection in the
		// app, not only this request; it is only set when unset or "true".
		if (System.getProperty(sysKeepAlive) == null
				|| System.getProperty(sysKeepAlive).equals("true"))
			System.setProperty(sysKeepAlive, "false");
		try {
			httpTransport = new HttpTransportSE(entity.getServiceUrl(),
					mDelayTime);
			// 防止开启了debug模式而使用其LogCat
			httpTransport.debug = false;
			// No SOAP action is sent; the endpoint URL and the namespace in the body identify the
			// method.
			httpTransport.call(null, envelope);
			// Any exception in this block, including a failing cast here, leaves object null.
			object = (SoapObject) envelope.bodyIn;
		} catch (SoapFault e) {
		} catch (IOException e) {
			LogUtil.log_E(TAG, "request data exception...");
		} catch (XmlPullParserException e) {
			LogUtil.log_E(TAG, "parse data exception...");
		} catch (Throwable e) {
		}
		return object;
	}

	/**
	 * 请求指定服务的数据
	 * 
	 * @param requestJsonStrings
	 *            请求的json字符串
	 * @return 返回请求到的SoapObject，失败时为null
	 */
	private SoapObject requestNetServiceData(String requestJsonStrings) {
		return connectService(requestJsonStrings);
	}

	/**
	 * 请求服务数据
	 * 
	 * @param object
	 * @param valueType
	 */
	public final Object requestServiceData(Object object, Class<?> valueType) {
		// A converter of its own per request, so a callback that another request registers
		// meanwhile is not used here.
		JsonConvertService convert = new JsonConvertService();
		convert.registCallBack(
				new WebServiceCallBack() {

					@Override
					public String requestService(String requestJsonStr) {
						return requestSingleStr(requestJsonStr);
					}

					@Override
					public List<String> requestServiceList(
							String requestJsonStr) {
						// This converter is only expected to use the single-string path, so the
						// list path yields null.
						return null;
					}

				});
		return convert.requestServiceData(object, valueType);
	}

	/**
	 * 请求动态服务数据
	 * 
	 * @param object
	 * @param valueType
	 */
	public final List<Object> requestServiceListData(Object object,
			Class<?> valueType) {
		// A separate converter per call, as in requestServiceData.
		JsonConvertService convert = new JsonConvertService();
		convert.registCallBack(
				new WebServiceCallBack() {

					@Override
					public String requestService(String requestJsonStr) {
						// The list converter is only expected to use requestServiceList.
						return null;
					}

					@Override
					public List<String> requestServiceList(
							String requestJsonStr) {
						return requestListStr(requestJsonStr);
					}

				});
		return convert.requestServiceListData(object, valueType);
	}

	/**
	 * 请求动态字符串
	 * 
	 * @param requestJsonStr
	 */
	private List<String> requestListStr(String requestJsonStr) {
		SoapObject object = requestNetServiceData(requestJsonStr);
		if (object == null) {
			// Null marks a failed request, unlike an empty list, which means a reply with no
			// usable properties.
			return null;
		}
		List<String> list = new ArrayList<String>();
		// For example, properties ["a", null, ""] give the list ["a"].
		for (int i = 0; i < object.getPropertyCount(); i++) {
			// A null property stays null and is skipped, as are empty strings.
			String dataString = object.getProperty(i) == null ? null : object.getProperty(i) + "";
			if (dataString != null && dataString.length() > 0) {
				list.add(dataString);
			}
		}
		return list;
	}

	/**
	 * 请求静态字符串
	 * 
	 * @param requestJsonStr
	 */
	private String requestSingleStr(String requestJsonStr) {
		SoapObject object = requestNetServiceData(requestJsonStr);
		// An answer without any property gives null, as a failure does.
		if (object == null || object.getPropertyCount() <= 0) {
			return null;
		}
		// Only the first property is used, turned into text by string concatenation.
		return object.getProperty(0) + "";
	}
}
