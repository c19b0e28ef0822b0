/*
 * Downloads an XML document over HTTP and turns XML text into a DOM Document. getXmlFromUrl
 * returns text only after getDomElement has parsed it, so a bad page fails at download time.
 */
package com.priveDex.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Downloads the settings documents and parses XML text into a DOM.
 */
public class XMLParser {

	/**
	 * The timeout in milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Returns the document at url as text. Throws when it can't be had or isn't XML, so the
	 * callers fall back to their bundled asset.
	 */
	public String getXmlFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200, including redirects that aren't followed, becomes an
			// IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			is.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			String xml = out.toString("UTF-8");
			// The body is parsed only to check it; text that isn't XML throws
			// IllegalArgumentException, which is not an IOException.
			getDomElement(xml);
			return xml;
		} finally {
			// The connection is released on success and on every exception.
			connection.disconnect();
		}
	}

	/**
	 * Parses XML text. Throws IllegalArgumentException when the text is not a well-formed document.
	 */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Parser setup errors and parse errors both become this one unchecked exception, with
			// the cause kept.
			throw new IllegalArgumentException("not an XML document", e);
		}
	}
}
