/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reached here serves: only the members that
 * miky.android.common calls. Posts a SOAP 1.1 envelope over HTTP and parses the answer's body.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the request from bodyOut, posts it with one timeout for connecting and reading, and
 * stores the reply's first Body element in bodyIn, reading the error stream from status 400.
 */
public class HttpTransportSE {

	private String mUrl;
	private int mTimeout;

	/** Kept for callers; nothing is logged. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		mUrl = url;
		mTimeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = writeEnvelope((SoapObject) envelope.bodyOut);
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			// a Fault comes with status 500
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP status " + status);
			}
			try {
				envelope.bodyIn = readBody(in);
			} finally {
				in.close();
			}
			if (envelope.bodyIn == null && status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + status);
			}
		} finally {
			connection.disconnect();
		}
	}

	private byte[] writeEnvelope(SoapObject body) throws IOException {
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(writer);
		xml.startDocument("utf-8", null);
		xml.setPrefix("v", SoapEnvelope.ENV);
		xml.startTag(SoapEnvelope.ENV, "Envelope");
		xml.startTag(SoapEnvelope.ENV, "Body");
		xml.setPrefix("n0", body.getNamespace());
		xml.startTag(body.getNamespace(), body.getName());
		for (int i = 0; i < body.getPropertyCount(); i++) {
			// Each property becomes a plain element holding value.toString(), without xsi:type or
			// nested elements, unlike ksoap2, which types values and serializes nested
			// SoapObjects.
			xml.startTag("", body.getPropertyName(i));
			Object value = body.getProperty(i);
			if (value != null) {
				xml.text(value.toString());
			}
			xml.endTag("", body.getPropertyName(i));
		}
		xml.endTag(body.getNamespace(), body.getName());
		xml.endTag(SoapEnvelope.ENV, "Body");
		xml.endTag(SoapEnvelope.ENV, "Envelope");
		xml.endDocument();
		return writer.toString().getBytes("UTF-8");
	}

	/**
	 * The first element in the Body: a SoapFault for a Fault, else a SoapObject holding the texts
	 * of its child elements. Null when there is no Body.
	 */
	private Object readBody(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())
					&& SoapEnvelope.ENV.equals(parser.getNamespace())) {
				if (parser.nextTag() != XmlPullParser.START_TAG) {
					return null;
				}
				if ("Fault".equals(parser.getName())) {
					return readFault(parser);
				}
				SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
				int depth = parser.getDepth();
				// Only flat children are read: nextText() throws on a child holding elements,
				// where ksoap2 builds nested SoapObjects.
				while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
					String name = parser.getName();
					result.addProperty(name, parser.nextText());
				}
				return result;
			}
		}
		return null;
	}

	private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		String code = null;
		String text = null;
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				if ("faultcode".equals(parser.getName())) {
					code = parser.nextText();
				} else if ("faultstring".equals(parser.getName())) {
					text = parser.nextText();
				}
			}
		}
		return new SoapFault(code, text);
	}
}
