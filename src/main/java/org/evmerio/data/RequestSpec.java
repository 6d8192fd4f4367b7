package org.evmerio.data;

import java.net.URL;

/**
 * Describes what a ContentLoader should load, given by its URL.
 */

public class RequestSpec {
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private URL mURL;

	public RequestSpec(URL url) {
		mURL = url;
	}

	public URL getURL() {
		return mURL;	
	}
}
