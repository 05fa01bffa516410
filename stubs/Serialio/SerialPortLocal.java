// Stand-in for the native serial library and the device behind it: each open port is a loopback
// plug held in memory. Written bytes spend 10 bit times each on the wire, then land in a receive
// buffer bounded by the config's length; RTS drives CTS, DTR drives DSR and CD; there is no ring
// line, and framing and parity errors cannot occur.
package Serialio;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public class SerialPortLocal {
	private final static int bitRate[] =
		{ 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

	private SerialConfig cfg = new SerialConfig();
	private String portName;
	private boolean open, dtr, rts, brk, overrun;
	private int bitRateCode, dataBits, stopBits, parity, handshake, rxLen;
	private ArrayDeque<long[]> txQueue = new ArrayDeque<long[]>();	// { byte, nanoTime on arrival }
	private ArrayDeque<Integer> rxBuf = new ArrayDeque<Integer>();
	private long wireFree;	// nanoTime when the last queued byte leaves the wire

	/** Port names from the system property serialio.ports, comma-separated. */
	public static String[] getPortList() {
		return System.getProperty("serialio.ports", "COM1,COM2").split(",");
	}

	public SerialConfig getConfig() { return cfg; }
	public void setPortName(String name) { portName = name; }
	public String getPortName() { return portName; }
	public synchronized boolean isOpen() { return open; }

	public synchronized void open() throws IOException {
		if (!Arrays.asList(getPortList()).contains(portName)) {
			throw new IOException("No such device: " + portName);
		}
		bitRateCode = 7;
		dataBits = 3;
		stopBits = 0;
		parity = 0;
		handshake = 0;
		reset();
		open = true;
	}

	/** Re-opens with the current settings: the receive buffer takes the config's length, DTR drops. */
	public synchronized void reset() throws IOException {
		rxLen = cfg.getRxLen();
		dtr = false;
	}

	public synchronized void close() throws IOException { open = false; }

	public synchronized int getBitRate() { return bitRateCode; }
	public synchronized void setBitRate(int code) { bitRateCode = code; }
	public synchronized int getDataBits() { return dataBits; }
	public synchronized void setDataBits(int code) { dataBits = code; }
	public synchronized int getStopBits() { return stopBits; }
	public synchronized void setStopBits(int code) { stopBits = code; }
	public synchronized int getParity() { return parity; }
	public synchronized void setParity(int code) { parity = code; }
	public synchronized int getHandshake() { return handshake; }
	public synchronized void setHandshake(int code) { handshake = code; }

	public synchronized void setDTR(boolean on) throws IOException { dtr = on; }
	public synchronized void setRTS(boolean on) throws IOException { rts = on; }
	public synchronized boolean sigCTS() throws IOException { return rts; }
	public synchronized boolean sigDSR() throws IOException { return dtr; }
	public synchronized boolean sigCD() throws IOException { return dtr; }
	public boolean sigRing() throws IOException { return false; }
	public boolean sigFrameErr() throws IOException { return false; }
	public boolean sigParityErr() throws IOException { return false; }

	public boolean isSupported(String signal) { return !signal.equals("sigRing"); }

	public synchronized void sendBreak(int millis) throws IOException { brk = true; }

	public synchronized boolean sigBreak() throws IOException {
		boolean was = brk;
		brk = false;
		return was;
	}

	public synchronized boolean sigOverrun() throws IOException {
		deliver();
		boolean was = overrun;
		overrun = false;
		return was;
	}

	public synchronized int txBufCount() throws IOException {
		deliver();
		return txQueue.size();
	}

	public synchronized int rxReadyCount() throws IOException {
		deliver();
		return rxBuf.size();
	}

	/** Queues a byte for the wire, behind those already queued. */
	public synchronized void putByte(int b) throws IOException {
		long now = System.nanoTime();
		if (txQueue.isEmpty() || wireFree - now < 0) { wireFree = now; }
		wireFree += 10 * 1000000000L / bitRate[bitRateCode];
		txQueue.add(new long[] { b & 0xff, wireFree });
	}

	/** The next received byte, or -1 when none is ready. */
	public synchronized int getByte() throws IOException {
		deliver();
		return rxBuf.isEmpty() ? -1 : rxBuf.remove();
	}

	// moves the bytes whose time on the wire has passed into the receive buffer
	private void deliver() {
		long now = System.nanoTime();
		while (!txQueue.isEmpty() && txQueue.peek()[1] - now <= 0) {
			int b = (int) txQueue.remove()[0];
			if (rxBuf.size() < rxLen) { rxBuf.add(b); }
			else { overrun = true; }
		}
	}
}
