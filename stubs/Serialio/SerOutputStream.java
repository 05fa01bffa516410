// Stand-in for the native serial library's output stream: puts bytes on the port's transmit queue.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {
	private SerialPortLocal port;

	public SerOutputStream(SerialPortLocal port) { this.port = port; }

	public void write(int b) throws IOException { port.putByte(b); }
}
