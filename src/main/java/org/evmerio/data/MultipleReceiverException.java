package org.evmerio.data;

/**
 * Exception thrown when a ContentLoader does not accept
 * more than one connected receiver.
 */

public class MultipleReceiverException extends Exception {
	/**
	 * Checked, so every addReceiver() caller must catch or declare it.
	 */
	public MultipleReceiverException(String aMessage) {
		super(aMessage);
	}
}
