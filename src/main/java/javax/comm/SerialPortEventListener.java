/*
 * Receives a port's events through serialEvent; a port holds one listener.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
