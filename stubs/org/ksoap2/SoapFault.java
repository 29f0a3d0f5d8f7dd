/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reached here serves: only the members that
 * miky.android.common calls. A SOAP Fault answer.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public String faultcode;

	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
