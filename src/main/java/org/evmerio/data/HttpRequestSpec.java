package org.evmerio.data;

import java.net.URL;

/**
 * Request spec for HTTP, carrying the request method
 * and the optional post data.
 */
public class HttpRequestSpec extends RequestSpec {

	/**
	 * Codes accepted by the constructor's reqMethod; any other int is stored unchecked.
	 */
	public static final int HTTP_GET_METHOD  = 0;
	public static final int HTTP_POST_METHOD = 1;

	private int mReqMethod;
	private byte[] mPostData;

	public HttpRequestSpec(URL url, int reqMethod, byte[] postData) {
		super(url);
		mReqMethod = reqMethod;
		mPostData = postData;
	}

	public int getRequestMethod() {
		return mReqMethod;	
	}

	public byte[] getPostData() {
		return mPostData;
	}
}
