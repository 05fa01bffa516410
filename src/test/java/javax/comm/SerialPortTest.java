/*
 * Checks a SerialPort opened on COM1 through the Serialio loopback library, where every written
 * byte spends ten bit times on the wire and then lands in the same port's receive buffer. @Before
 * takes COM1 for the owner test and @After releases it, so each test owns the port for its whole
 * run. The tests cover line settings, flow control, the echo path, the read threshold, timeout and
 * framing, input buffer bounds, modem lines, and event delivery. Timing in the tests follows the
 * baud rate, so the byte counts and waits are tied to it.
 */
package javax.comm;

import static javax.comm.SerialPort.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TooManyListenersException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SerialPortTest {
	private SerialPort port;

	@Before
	public void open() throws Exception {
		port = (SerialPort) CommPortIdentifier.getPortIdentifier("COM1").open("test", 100);
	}

	@After
	public void close() {
		port.close();
	}

	@Test
	public void lineSettingsAreKeptAndUnsupportedOnesRefused() throws Exception {
		port.setSerialPortParams(19200, DATABITS_7, STOPBITS_2, PARITY_EVEN);
		assertEquals(19200, port.getBaudRate());
		assertEquals(DATABITS_7, port.getDataBits());
		assertEquals(STOPBITS_2, port.getStopBits());
		assertEquals(PARITY_EVEN, port.getParity());
		// Each refused case changes one field: a rate missing from the library's rate table, nine
		// data bits, one and a half stop bits, and mark parity.
		int[][] unsupported = { { 12345, 8, 1, 0 }, { 9600, 9, 1, 0 }, { 9600, 8, STOPBITS_1_5, 0 },
			{ 9600, 8, 1, PARITY_MARK } };
		for (int[] p : unsupported) {
			try {
				port.setSerialPortParams(p[0], p[1], p[2], p[3]);
				fail("accepted " + java.util.Arrays.toString(p));
			} catch (UnsupportedCommOperationException expected) {}
		}
	}

	@Test
	public void flowControlKeepsEachDirection() throws Exception {
		// The two masks pair different methods per direction, 1 | 8 = 9 and 2 | 4 = 6, so each
		// direction must be kept apart to read back the same number.
		for (int mode : new int[] { FLOWCONTROL_RTSCTS_IN | FLOWCONTROL_XONXOFF_OUT,
				FLOWCONTROL_RTSCTS_OUT | FLOWCONTROL_XONXOFF_IN }) {
			port.setFlowControlMode(mode);
			assertEquals(mode, port.getFlowControlMode());
		}
	}

	@Test
	public void flowControlOnOs2SetsBothDirectionsAtOnce() throws Exception {
		String os = System.getProperty("os.name");
		// os.name is switched to OS/2 and restored in finally; the test expects a one-direction
		// request to read back with both directions of that method set, and 16, which is no flag,
		// to be refused.
		System.setProperty("os.name", "OS/2");
		try {
			port.setFlowControlMode(FLOWCONTROL_XONXOFF_IN);
			assertEquals(FLOWCONTROL_XONXOFF_IN | FLOWCONTROL_XONXOFF_OUT, port.getFlowControlMode());
			port.setFlowControlMode(FLOWCONTROL_RTSCTS_OUT);
			assertEquals(FLOWCONTROL_RTSCTS_IN | FLOWCONTROL_RTSCTS_OUT, port.getFlowControlMode());
			port.setFlowControlMode(FLOWCONTROL_NONE);
			assertEquals(FLOWCONTROL_NONE, port.getFlowControlMode());
			try {
				port.setFlowControlMode(16);
				fail("accepted flow control 16");
			} catch (UnsupportedCommOperationException expected) {}
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void writtenBytesComeBack() throws Exception {
		// At 9600 baud each byte takes about 1.04 ms on the wire, and readFully keeps reading
		// until all five have arrived.
		port.getOutputStream().write("hello".getBytes());
		byte[] back = new byte[5];
		new DataInputStream(port.getInputStream()).readFully(back);
		assertEquals("hello", new String(back));
	}

	@Test(timeout = 5000)
	public void readsHonourThresholdTimeoutAndFraming() throws Exception {
		InputStream in = port.getInputStream();
		port.enableReceiveThreshold(4);
		port.enableReceiveTimeout(300);
		port.enableReceiveFraming('\n');
		assertTrue(port.isReceiveThresholdEnabled() && port.isReceiveTimeoutEnabled() && port.isReceiveFramingEnabled());
		port.getOutputStream().write("ab\ncd".getBytes());
		byte[] buf = new byte[10];
		// Threshold 4 of a 10-byte buffer: the read waits until four bytes are ready, then copies
		// a, b and the newline and stops at the framing byte, returning 3.
		assertEquals(3, in.read(buf));
		long start = System.currentTimeMillis();
		// Only c and d remain, fewer than the threshold of 4, so the read waits out the 300 ms
		// timeout and then returns the 2 that are ready.
		assertEquals(2, in.read(buf));
		assertTrue(System.currentTimeMillis() - start >= 300);

		port.disableReceiveThreshold();
		port.disableReceiveTimeout();
		port.disableReceiveFraming();
		assertFalse(port.isReceiveThresholdEnabled() || port.isReceiveTimeoutEnabled() || port.isReceiveFramingEnabled());
	}

	@Test
	public void inputBufferSizeBoundsWhatIsReceived() throws Exception {
		// The test expects a 3-byte input buffer to keep only h, e and l of hello and drop the
		// rest; the 100 ms sleep lets all five bytes, about 5 ms at 9600 baud, leave the wire
		// first.
		port.setInputBufferSize(3);
		port.setOutputBufferSize(200);
		assertEquals(3, port.getInputBufferSize());
		assertEquals(200, port.getOutputBufferSize());
		port.getOutputStream().write("hello".getBytes());
		Thread.sleep(100);
		assertEquals(3, port.getInputStream().available());
	}

	@Test
	public void modemLinesFollowDtrAndRtsThroughALineChange() throws Exception {
		port.setDTR(true);
		port.setRTS(true);
		// DTR and RTS are raised before the line change to check that they survive it; in the
		// loopback library RTS drives CTS, DTR drives DSR and CD, and there is no ring line.
		port.setSerialPortParams(4800, DATABITS_8, STOPBITS_1, PARITY_NONE);
		assertTrue(port.isDTR() && port.isDSR() && port.isCD());
		assertTrue(port.isRTS() && port.isCTS());
		assertFalse(port.isRI());
		port.setDTR(false);
		assertFalse(port.isDSR() || port.isCD());
	}

	@Test
	public void listenerHearsTheEventsItAskedFor() throws Exception {
		List<SerialPortEvent> heard = Collections.synchronizedList(new ArrayList<>());
		port.addEventListener(heard::add);
		try {
			// The listener slot is already taken, so a second add must throw.
			port.addEventListener(heard::add);
			fail("took a second listener");
		} catch (TooManyListenersException expected) {}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The loopback library does not support sigRing, and the test expects a printed notice
			// rather than an exception; System.out is captured only around this call.
			port.notifyOnRingIndicator(true);
		} finally {
			System.setOut(out);
		}
		assertEquals("Unsupported event type: sigRing", printed.toString().trim());

		port.notifyOnCTS(true);
		port.notifyOnDSR(true);
		port.notifyOnCarrierDetect(true);
		port.notifyOnDataAvailable(true);
		port.notifyOnOutputEmpty(true);
		port.notifyOnBreakInterrupt(true);
		port.notifyOnOverrunError(true);
		// At 1200 baud a byte takes 10 bit times, about 8.3 ms, so 20 bytes take about 167 ms; an
		// 8-byte input buffer keeps 8 and overruns on the other 12, which yields OE.
		port.setSerialPortParams(1200, DATABITS_8, STOPBITS_1, PARITY_NONE);
		port.setInputBufferSize(8);
		port.setRTS(true);
		port.setDTR(true);
		port.sendBreak(10);
		port.getOutputStream().write(new byte[20]);	// 170 ms on the wire; 12 bytes overrun
		// Each line raised above rises from low to high, so its event must report false before and
		// true after.
		for (int type : new int[] { SerialPortEvent.CTS, SerialPortEvent.DSR, SerialPortEvent.CD }) {
			SerialPortEvent ev = await(heard, type, 1);
			assertFalse(ev.getOldValue());
			assertTrue(ev.getNewValue());
		}
		for (int type : new int[] { SerialPortEvent.DATA_AVAILABLE, SerialPortEvent.OUTPUT_BUFFER_EMPTY,
				SerialPortEvent.BI, SerialPortEvent.OE }) {
			assertSame(port, await(heard, type, 1).getSource());
		}
		// The library clears its break flag once it is read, and the test expects a second BI
		// event when the break ends, going from true to false.
		SerialPortEvent set = await(heard, SerialPortEvent.BI, 1), cleared = await(heard, SerialPortEvent.BI, 2);
		assertTrue(!set.getOldValue() && set.getNewValue() && cleared.getOldValue() && !cleared.getNewValue());
		// Removing the listener frees the single slot, so the next add must not throw.
		port.removeEventListener();
		port.addEventListener(heard::add);
	}

	/**
	 * Polls every 5 ms for up to 2 s for the nth event of a type, counting matches from 1 in
	 * arrival order; heard is locked while it is iterated because a synchronizedList iterator
	 * needs the caller to hold the list's lock while events are still being added.
	 */
	private static SerialPortEvent await(List<SerialPortEvent> heard, int type, int nth) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			synchronized (heard) {
				int seen = 0;
				for (SerialPortEvent ev : heard) {
					if (ev.getEventType() == type && ++seen == nth) { return ev; }
				}
			}
		}
		throw new AssertionError("no event " + nth + " of type " + type);
	}
}
