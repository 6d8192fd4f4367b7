package org.evmerio.data;

/**
 * Interface that provides a single method to read
 * out some loaded content, much like a stream.
 * Note, that most classes implementing this interface will
 * in fact fill an internal buffer upon streaming out data,
 * much like a buffered stream.
 * The preferred receiver method for streamed and of predefined
 * length through input streams. This receiver does NOT allow
 * extensive data preprocessing, but for most need that is ok.
 * (One of these cases is: Don't show data to the user, pass to raw
 * socket write method...).
 */
public interface StreamReceiver extends ContentReceiver {
	/**
	 * All StreamReceiverS will have to implement this method - do not
	 * use for content which should be preprocessed.
	 *
	 * @param data The binary data container.
	 * @param offset Initial position from where the data starts in data.
	 * @param length number of readable characters from given offset.
	 *
	 * @return The successfullness of the operation - in order to STOP
	 *  some ContentLoaderS, they need to get a "false" return from their
	 *  method called to hand over data.
	 */
	public boolean transferRawData(byte[] data, int offset, int length);
}
