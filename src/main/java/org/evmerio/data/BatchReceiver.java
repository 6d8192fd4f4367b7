package org.evmerio.data;

/**
 * Interface that provides a single method to receive a complete
 * set of loaded and perhaps preprocessed data, for example a
 * whole web page.
 */
public interface BatchReceiver extends ContentReceiver {
	/**
	 * Deliver a set of data to the BatchReceiver, as name
	 * value pairs of a String identifier (e.g. "URL", "HEADER")
	 * and its binary or character data.
	 * Please note, that characterdata need special care with 
	 * translating line separators...
	 *
	 * @param identifier A string acting as the desired identifier.
	 * @param container The DataContainer instance.
	 */
	public void processContent(String identifier, DataContainer container);
}
