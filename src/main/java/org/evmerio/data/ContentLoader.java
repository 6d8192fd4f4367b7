package org.evmerio.data;

/**
 * The interface for classes that act as content loaders,
 * that is, the enact network retrievals via sockets.
 */
public interface ContentLoader {
	/**
	 * Loader-wide cache setting; each load() call also takes its own noCache argument.
	 */
	boolean isCacheEnabled();
	void setCacheEnabled(boolean flag);

	/**
	 * Determine, if the loader is currently doing some
	 * work, that involves accessing any of the receivers.
	 */
	public boolean isLoading();

	/**
	 * Force the loader to stop it's current operation
	 * and/or order each currently added receiver to stop
	 * working for the loader.
	 */
	public void stopLoading();

	/**
	 * Adds a ContentReceiver that wants to be accessed by 
	 * load() methods.
	 * @throws MultipleReceiverException is thrown, if ContentLoaders do not allow
	 * more than one connected receiver at a time and the calling object is 
	 * not the initial receiver.
	 */
	public void addReceiver(ContentReceiver receiver) throws MultipleReceiverException;
	/**
	 * Removes a ContentReceiver that requested some resources.
	 * Note: If there are ongoing download operations, they will not be
	 * stopped right away, but only when a new ContentReceiver has been
	 * added.
	 */
	public void removeReceiver(ContentReceiver receiver);
	/** Returns an array with all currently connected receivers. */
	public ContentReceiver[] getReceivers();

	/**
	 * Call to make the ContentLoader operate on the spec, don't return until
	 * done. Notifies each status to each receiver on the way.
	 * The receivers are generally not used to control the loading
	 * (but to receive a stop signal from somewhere else).
	 */
	public void load(RequestSpec requestSpec, String userAgentString, boolean noCache);

	/**
	 * Call to make the ContentLoader operate on the spec, don't return until
	 * done. Notifies each status to each receiver on the way.
	 * The receiver given to this method is generally
	 * used to control the loading (and maybe passed on to inner classes
	 * using the load() method of other ContentLoaderS).
	 * All receivers connected to the loader will be notified.
	 */
	public void load(ContentReceiver cReceiver, RequestSpec requestSpec, 
		String userAgentString, boolean noCache
	);
}
