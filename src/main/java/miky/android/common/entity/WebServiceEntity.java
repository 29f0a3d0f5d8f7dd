package miky.android.common.entity;

/**
 * A SOAP web service: endpoint URL, namespace, method name and the key the request JSON is sent
 * under.
 */
public class WebServiceEntity {

	private String mServiceUrl;

	private String mMethodName;

	private String mMethodKey;

	private String mNameSpace;

	public String getServiceUrl() {
		return mServiceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.mServiceUrl = serviceUrl;
	}

	public String getMethodName() {
		return mMethodName;
	}

	public void setMethodName(String methodName) {
		this.mMethodName = methodName;
	}

	public String getMethodKey() {
		return mMethodKey;
	}

	public void setMethodKey(String methodKey) {
		this.mMethodKey = methodKey;
	}

	public String getNameSpace() {
		return mNameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.mNameSpace = nameSpace;
	}
}
