/*
 * Signals a port name that cannot be found; carries only a message.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String msg) { super(msg); }
}
