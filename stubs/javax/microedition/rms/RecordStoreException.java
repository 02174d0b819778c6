/*
 * Stand-in for the phone record store's error (outside code).
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception {
	/**
	 * Unlike MIDP, this stub has no no-argument constructor.
	 */
	public RecordStoreException(String message) {
		super(message);
	}
}
