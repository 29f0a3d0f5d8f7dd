/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reached here serves: only the members that
 * miky.android.common calls. SOAP 1.1 envelope: what is sent and what came back.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The answer's body: a SoapObject, or a SoapFault. */
	public Object bodyIn;

	/** The request's body, a SoapObject. */
	public Object bodyOut;

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
