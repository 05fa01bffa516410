// Stand-in for the native serial library's input stream: reads the port's receive buffer,
// honouring the receive threshold, timeout and framing byte.
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {
	private SerialPortLocal port;
	private int rcvThreshold = 1, rcvTimeout = 0, rcvFrameChar = -1;

	public SerInputStream(SerialPortLocal port) { this.port = port; }

	public int getRcvThreshold() { return rcvThreshold; }
	public void setRcvThreshold(int thresh) { rcvThreshold = thresh; }
	public int getRcvTimeout() { return rcvTimeout; }
	public void setRcvTimeout(int tmo) { rcvTimeout = tmo; }
	public int getRcvFrameChar() { return rcvFrameChar; }
	public void setRcvFrameChar(int framingByte) { rcvFrameChar = framingByte; }

	public int available() throws IOException { return port.rxReadyCount(); }

	public int read() throws IOException {
		byte b[] = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
	}

	/**
	 * Waits until the threshold's count of bytes (at most len) is ready or the timeout passes, then
	 * returns what is ready, up to len, stopping after the framing byte.
	 */
	public int read(byte b[], int off, int len) throws IOException {
		long end = System.currentTimeMillis() + rcvTimeout;
		while (port.rxReadyCount() < Math.min(rcvThreshold, len)
			&& (rcvTimeout == 0 || System.currentTimeMillis() < end)) {
			try { Thread.sleep(1); } catch(InterruptedException e) { break; }
		}
		int n = 0, c;
		while (n < len && (c = port.getByte()) != -1) {
			b[off + n++] = (byte) c;
			if (c == rcvFrameChar) { break; }
		}
		return n;
	}
}
