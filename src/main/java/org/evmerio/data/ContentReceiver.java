package org.evmerio.data;

import java.net.URL;

/**
 * Interface for classes that need a loaded data to work 
 * with, e.g. data objects like FrontPage or RawContentData.
 */
public interface ContentReceiver {
	/**
	 * Flag, if the receiver does not like to return any objects
	 * at all - could be active in conjunction with
	 * optimizers.
	 */
	boolean beSilent();

	/**
	 * Advice, if this ContentReceiver would like to preprocess / analyse/ 
	 * filter the data before further processing should be done. Useful 
	 * decision, e.g. for  decompressing gzipped data or for having data
	 * read from cache, not from network.
	 * Additionally, the actual content length might be important for some
	 * receivers.
	 */
	boolean isBufferingPreferred();

	/*
	 * Signal to the receiver that the next call of processContent() will
	 * have a length of exactly a certain number. The receiver should not
	 * delete the internal counter though, since for this to be a valid
	 * advisory, there must be only one call to processContent() anyway.
	 */
	void suggestContentLength(int length);

	/** Returns the referer URL to use for the first request. */
	URL getReferer();
	/** Returns an identifying name for this ContentReceiver, if one is given. */
	String getName();

	/** 
	 * Call for the loader to post information up to the receiver so the user can 
	 * see it.
	 */
	void postStatus(String text);
	/**
	 * Call if a error occured. Should be followed by stopping the loading
	 * process!
	 */
	void reportError(String error, String message);
}
