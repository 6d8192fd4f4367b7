package org.evmerio.data;

import java.net.URL;

/**
 * Same layout as DataContainer: one constructor fills bytes, the other chars, never both.
 */
public class DataSource {
	private URL docBase; // url of the document
	private byte[] byteData; // binary data
	private char[] charData; // character data

	/**
	 * May be smaller than the array, e.g. a 4096-char buffer holding 1200 chars.
	 */
	private int length; // actual length of dataobject	
	private String charset; // sensible charset of this dataobject
	private String mimeType; // the sanitized content type of the page (header)

	public DataSource(URL url, byte[] byteData, int length) {
		docBase = url;
		this.byteData = byteData;
		this.length = length;
	}

	/**
	 * The array is kept by reference, so later changes by the caller show through.
	 */
	public DataSource(URL url, char[] charData, int length) {
		docBase = url;
		this.charData = charData;
		this.length = length;
	}

	/** Determine, if the dataobject has character content. */
	public boolean isCharacterData() {
		// False too when the char constructor got null; then both getters return null.
		return charData != null;
	}

	public byte[] getBinaryData() {
		return byteData;
	}

	public char[] getCharacterData() {
		return charData;
	}

	/**
	 * Returns the URL where the (source text) data comes from. If it is
	 * null, there might have been none, or one of the previous content 
	 * mangler cleared it out.
	 */
	public URL getURL() {
		return docBase;
	}

	/**
	 * Method returns the actual length of data, as a service to clients
	 * in case the DataSource is used as a stream.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Charset and mime type are null until a setter runs.
	 */
	public void setCharset(String aValue) {
		charset = aValue;
	}

	public String getCharset() {
		return charset;
	}

	public void setMimeType(String aValue) {
		mimeType = aValue;
	}

	public String getMimeType() {
		return mimeType;
	}
}
