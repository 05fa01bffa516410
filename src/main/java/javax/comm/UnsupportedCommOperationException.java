/*
 * Signals a setting or operation the port refuses; carries only a message.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String msg) { super(msg); }
}
