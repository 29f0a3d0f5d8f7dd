/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reached here serves: only the members that
 * miky.android.common calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Kept for callers; properties are always written unqualified. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}
}
