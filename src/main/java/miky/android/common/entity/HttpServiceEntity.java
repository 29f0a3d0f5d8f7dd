package miky.android.common.entity;

/**
 * An HTTP service: its URL and the method, the name of the answer's JSON member to read.
 */
public class HttpServiceEntity {

	private String mServiceUrl;

	private String mServiceMethod;

	public String getServiceUrl() {
		return mServiceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.mServiceUrl = serviceUrl;
	}

	public String getServiceMethod() {
		return mServiceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this.mServiceMethod = serviceMethod;
	}
}
