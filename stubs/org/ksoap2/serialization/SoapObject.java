/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reached here serves: only the members that
 * miky.android.common calls. An element in a namespace with named properties, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	private String mNamespace;
	private String mName;
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return mValues.size();
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}

	public String getPropertyName(int index) {
		return mNames.get(index);
	}
}
