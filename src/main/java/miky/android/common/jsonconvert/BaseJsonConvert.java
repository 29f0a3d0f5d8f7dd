/*
 * Converts between objects and JSON with Jackson 1.x and sends JSON requests through a registered
 * WebServiceCallBack. Each public call builds a fresh ObjectMapper. The request methods serialize
 * the request object, hand the string to the callback, and map each response string back to the
 * requested type. registCallBack must therefore run before any request method. Subclasses supply
 * the four abstract hooks.
 */
package miky.android.common.jsonconvert;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import miky.android.common.interfaces.WebServiceCallBack;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class BaseJsonConvert implements JsonCommonInterface {

	/**
	 * Set only by registCallBack; while it is null, both request methods throw
	 * InvalidParameterException.
	 */
	private WebServiceCallBack mCallBack;

	public abstract Object convertResultObject(String result, Class<?> valueType);

	public abstract String convertRequestObject(Object requestObject);

	public abstract Object requestServiceInfo(Object requestObject, Class<?> valueType);

	public abstract List<Object> requestServiceInfoList(Object requestObject, Class<?> valueType);

	/**
	 * Fields of any visibility are auto-detected, and JSON properties with no matching field are
	 * ignored rather than failing the read.
	 */
	private final ObjectMapper createMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	public final Object convertObject(String jsonData,Class<?> valueType) {
		ObjectMapper mapper = createMapper();
		return convertObject(mapper, jsonData, valueType);
	}

	public final String convertJsonStr(Object object) {
		ObjectMapper mapper = createMapper();
		return convertJsonStr(mapper, object);
	}

	/**
	 * If writing fails, the exception is dropped and whatever the writer holds so far is returned,
	 * which may be an empty string.
	 */
	private String convertJsonStr(ObjectMapper mapper, Object object) {
		Writer strWriter = new StringWriter();
		try {
			mapper.writeValue(strWriter, object);
		} catch (JsonGenerationException e) {
		} catch (JsonMappingException e) {
		} catch (IOException e) {
		}
		return strWriter.toString();
	}

	/**
	 * Returns null on any parse, mapping or I/O failure, after printing the stack trace, so
	 * callers cannot tell a failed read from a JSON null.
	 */
	private Object convertObject(ObjectMapper mapper,String jsonData,Class<?> valueType){
		Object backInfo = null;
		try {
			backInfo = mapper.readValue(jsonData, valueType);
		} catch (JsonParseException e) {
			backInfo = null;
			e.printStackTrace();
		} catch (JsonMappingException e) {
			backInfo = null;
			e.printStackTrace();
		} catch (IOException e) {
			backInfo = null;
			e.printStackTrace();
		}
		
		return backInfo;
	}
	
	/**
	 * Returns null when the callback answers with null or an empty string; otherwise it returns
	 * the mapped object, or null if mapping fails.
	 */
	public Object requestServiceData(Object requestObject,Class<?> valueType) {
		if (mCallBack != null) {

			// 转换请求体
			ObjectMapper mapper = createMapper();
			String jsonStr = convertJsonStr(mapper, requestObject);
			// 返回体
			String resultStr = mCallBack.requestService(jsonStr);
			if (resultStr != null && resultStr.length() > 0) {
				// 读取返回体
				// The same mapper serves both the request and the response.
				return convertObject(mapper, resultStr,valueType);
			} else {
				return null;
			}
		} else {
			throw new InvalidParameterException("must regist callback...");
		}
	}

	/**
	 * Response strings that fail to map are dropped. For example, three strings with one malformed
	 * yield a list of two. Null is returned when the callback's list is null or empty, or when
	 * every entry fails.
	 */
	public List<Object> requestServiceListData(Object requestObject,Class<?> valueType) {
		if (mCallBack != null) {

			// 转换请求体
			ObjectMapper mapper = createMapper();
			String jsonStr = convertJsonStr(mapper, requestObject);
			
			// 返回体
			List<String> list = mCallBack.requestServiceList(jsonStr);
			if (list != null && list.size() != 0) {
				List<Object> backList = new ArrayList<Object>();
				for(String resultStr:list){
					Object ob = convertObject(mapper, resultStr, valueType);
					if(ob!=null){
						backList.add(ob);
					}
				}
				// Empties the list the callback returned, so the callback must not keep using that
				// list after this call.
				list.clear();
				list=null;
				return backList.size()<=0?null:backList;
			} else {
				return null;
			}
		} else {
			throw new InvalidParameterException("must regist callback...");
		}
	}

	/**
	 * Passing null here makes later request calls throw.
	 */
	@Override
	public void registCallBack(WebServiceCallBack callBack) {
		this.mCallBack = callBack;
	}
}
