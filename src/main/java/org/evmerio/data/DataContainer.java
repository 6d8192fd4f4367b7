package org.evmerio.data;

import java.net.URL;

/**
 * Holds either bytes or chars, chosen by the constructor; the other array stays null.
 */
public class DataContainer {
	private URL docBase; // url of the document
	private byte[] byteData; // binary data
	private char[] charData; // character data

	/**
	 * Count of valid entries, kept apart from the array size, e.g. a 4096-byte buffer with length
	 * 1200.
	 */
	private int length; // actual length of dataobject	
	private String charset; // sensible charset of this dataobject
	private String mimeType; // sensible content type

	/**
	 * The array is stored by reference, not copied.
	 */
	public DataContainer(URL url, byte[] byteData, int length) {
		docBase = url;
		this.byteData = byteData;
		this.length = length;
	}

	public DataContainer(URL url, char[] charData, int length) {
		docBase = url;
		this.charData = charData;
		this.length = length;
	}

	/** Determine, if the dataobject has character content. */
	public boolean isCharacterData() {
		// A null char array passed in also gives false here.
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
	 * in case the container has to be read from a stream.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Charset and mime type stay null until set.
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
