/*
 * Serial port backed by a SerialPortLocal, translating between this API's parameter values and the
 * driver's codes through lookup tables paired by index. The constructor opens the device and
 * starts a SerialPortEventTask thread, which receives all listener and notify calls. Setters that
 * change line parameters, flow control or buffer sizes write to the driver or its config and then
 * call reOpen, which resets the driver and restores DTR. Receive threshold, timeout and framing
 * are held on the single shared input stream.
 */
package javax.comm;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPortImpl extends SerialPort {
	private SerialConfig cfg;
	private SerialPortLocal jsp;
	private SerInputStream inpStream;
	private boolean softDTR, softRTS;
	private boolean portOpen = false;

	private SerialPortEventTask seTask;

	// bit rates supported by Com API
	private final static int bitRate[] = 
		{ 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

	/**
	 * Paired by index with jxDataBits: driver code 3 means 8 data bits, and code 0 means 5.
	 */
	private final static int jspDataBits[] = { 0, 1, 2, 3 };
	private final static int jxDataBits[] = { 5, 6, 7, 8 };

	/**
	 * Driver code 0 pairs with 1 stop bit, and code 1 pairs with 2.
	 */
	private final static int jspStopBits[] = { 0, 1 };
	private final static int jxStopBits[] = { 1, 2 };

	/**
	 * Only the first three entries are paired with jxParity, so driver codes 0 to 2 map to parity
	 * values 0 to 2.
	 */
	private final static int jspParity[] = { 0, 1, 2, 3 };
	private final static int jxParity[] = { 0, 1, 2 }; 

	private final static int jspFlow[] = { 0, 1, 2, 3 };

	public SerialPortImpl(String devName) throws IOException {
		jsp = new SerialPortLocal();
		// cfg is kept so that the buffer-size setters can change it later.
		cfg = jsp.getConfig();

		jsp.setPortName(devName);
		jsp.open();
		inpStream = new SerInputStream(jsp);

		portOpen = true;
		name = devName;

		// create event task
		if (seTask == null) {
			// The task thread waits until the driver reports the port open before it starts
			// polling.
			seTask = new SerialPortEventTask(this, jsp);
			seTask.start();
		}
	}

	/**
	 * The driver stores the rate as an index into bitRate, so index 7 gives 9600;
	 * setSerialPortParams stores the index of the matching rate.
	 */
	public int getBaudRate() { return bitRate[jsp.getBitRate()]; }

	public int getDataBits() {
		// A driver code that matches no table entry leaves the result at -1; getStopBits and
		// getParity below work the same way.
		int jspVal = jsp.getDataBits(), val = -1;
		for(int i=0; i<jspDataBits.length; i++) {
			if (jspVal == jspDataBits[i]) { val = jxDataBits[i]; }
		}
		return val; 
	}

	public int getStopBits() { 
		int jspVal = jsp.getStopBits(), val = -1;
		for(int i=0; i<jspStopBits.length; i++) {
			if (jspVal == jspStopBits[i]) { val = jxStopBits[i]; }
		}
		return val;
	}

	public int getParity() { 
		int jspVal = jsp.getParity(), val = -1;
		for(int i=0; i<jxParity.length; i++) {
			if (jspVal == jspParity[i]) { val = jxParity[i]; }
		}
		return val;
	}

	public int getFlowControlMode() {
		// On OS/2 the driver holds one handshake mode for both directions, not separate bits.
		String osName = System.getProperty("os.name");

		boolean splitFlowSupported = true;
		if (osName.equals("OS/2")) {
			splitFlowSupported = false;
		}

		int jspVal = jsp.getHandshake();
		int jxVal = 0;

		if (splitFlowSupported) {
			// map the JSP handshake bits to Com API flow control flags
			if ((jspVal & 0x40) == 0x40) 
			{
				jxVal |= javax.comm.SerialPort.FLOWCONTROL_XONXOFF_IN;
			}

			if ((jspVal & 0x80) == 0x80) 
			{
				jxVal |= javax.comm.SerialPort.FLOWCONTROL_XONXOFF_OUT;
			}

			if ((jspVal & 0x10) == 0x10) 
			{
				jxVal |= javax.comm.SerialPort.FLOWCONTROL_RTSCTS_IN;
			}

			if ((jspVal & 0x20) == 0x20) 
			{
				jxVal |= javax.comm.SerialPort.FLOWCONTROL_RTSCTS_OUT;
			}
		} else {
			// no split flow control, both directions at once
			int jxSoftFlow = (javax.comm.SerialPort.FLOWCONTROL_XONXOFF_IN |
				javax.comm.SerialPort.FLOWCONTROL_XONXOFF_OUT);

			int jxHardFlow = (javax.comm.SerialPort.FLOWCONTROL_RTSCTS_IN |
				javax.comm.SerialPort.FLOWCONTROL_RTSCTS_OUT);

			// Driver code 0 means no flow control, 1 means XON/XOFF in both directions, and any
			// other value means RTS/CTS in both directions.
			if (jspVal == 0) { 
				jxVal = SerialPort.FLOWCONTROL_NONE;
			} else if (jspVal == 1) {
				jxVal = jxSoftFlow;
			} else {
				jxVal = jxHardFlow;
			}
		}

		return jxVal;
	}

	public void setFlowControlMode(int flowControl) throws
		UnsupportedCommOperationException 
	{
		String osName = System.getProperty("os.name");

		boolean splitFlowSupported = true;
		if (osName.equals("OS/2")) {
			splitFlowSupported = false;
		}

		if (splitFlowSupported) {
			// JSP handshake bits
			int handshake = 0;

			// Each flag sets its own bit, so XONXOFF_IN together with RTSCTS_OUT gives 0x40 | 0x20
			// = 0x60.
			if ((flowControl & javax.comm.SerialPort.FLOWCONTROL_XONXOFF_IN) == 
				javax.comm.SerialPort.FLOWCONTROL_XONXOFF_IN) 
			{
				handshake |= 0x40;
			}

			if ((flowControl & javax.comm.SerialPort.FLOWCONTROL_XONXOFF_OUT) ==
				javax.comm.SerialPort.FLOWCONTROL_XONXOFF_OUT) 
			{
				handshake |= 0x80;
			}

			if ((flowControl & javax.comm.SerialPort.FLOWCONTROL_RTSCTS_IN) == 
				javax.comm.SerialPort.FLOWCONTROL_RTSCTS_IN) 
			{
				handshake |= 0x10;
			}

			if ((flowControl & javax.comm.SerialPort.FLOWCONTROL_RTSCTS_OUT) == 
				javax.comm.SerialPort.FLOWCONTROL_RTSCTS_OUT) 
			{
				handshake |= 0x20;
			}

			jsp.setHandshake(handshake);
		} else {
			// OS/2 has no split flow control
			int hardIn, hardOut, softIn, softOut;
			hardIn = javax.comm.SerialPort.FLOWCONTROL_RTSCTS_IN;
			hardOut = javax.comm.SerialPort.FLOWCONTROL_RTSCTS_OUT;
			softIn = javax.comm.SerialPort.FLOWCONTROL_XONXOFF_IN;
			softOut = javax.comm.SerialPort.FLOWCONTROL_XONXOFF_OUT;

			// Software flow wins when both kinds are requested: any XON/XOFF flag gives mode 1
			// before RTS/CTS is checked. A value with neither kind, other than NONE, is rejected.
			if (flowControl == javax.comm.SerialPort.FLOWCONTROL_NONE) {
				jsp.setHandshake(0);
			} else if((flowControl &softIn) == softIn || 
				(flowControl & softOut) == softOut) 
			{
				jsp.setHandshake(1);
			} else if ((flowControl & hardIn) == hardIn || 
				(flowControl & hardOut) == hardOut) 
			{
				jsp.setHandshake(2); 
			} else {
				throw new UnsupportedCommOperationException(
					"FlowControl not supported: "+flowControl);
			}
		}
		// Both branches end here, so a new handshake is always followed by a reset of the port.
		reOpen();
	}

	public void sendBreak(int millis) {
		try { jsp.sendBreak(millis); } 
		catch(IOException e) { 
			throw new RuntimeException("sendBreak failed");
		}
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits,
		int parity) throws UnsupportedCommOperationException 
	{
		// Each parameter is applied to the driver as soon as it matches. A bad stopBits therefore
		// throws after the rate and data bits have already changed, and before reOpen runs.
		int i;
		boolean paramSet = false;
		for(i=0; i<bitRate.length; i++) {
			if (baudrate == bitRate[i]) {
				jsp.setBitRate(i);
				paramSet = true;
			}
		}
		if (!paramSet) { throw new UnsupportedCommOperationException(
				"Unsupported bitrate"); }

		paramSet = false;
		for(i=0; i<jxDataBits.length; i++) {
			if (dataBits == jxDataBits[i]) {
				jsp.setDataBits(jspDataBits[i]);
				paramSet = true;
			}
		}
		if (!paramSet) { throw new UnsupportedCommOperationException(
				"Unsupported dataBits"); }

		paramSet = false;
		for(i=0; i<jxStopBits.length; i++) {
			if (stopBits == jxStopBits[i]) {
				jsp.setStopBits(jspStopBits[i]);
				paramSet = true;
			}
		}
		if (!paramSet) { throw new UnsupportedCommOperationException(
				"Unsupported stopBits"); }

		paramSet = false;
		for(i=0; i<jxParity.length; i++) {
			if (parity == jxParity[i]) {
				jsp.setParity(jspParity[i]);
				paramSet = true;
			}
		}
		if (!paramSet) { throw new UnsupportedCommOperationException(
				"Unsupported parity"); }

		reOpen();
	}

	public void setDTR(boolean dtr) {
		// The requested state is stored in softDTR before the driver call, and isDTR returns that
		// copy rather than reading the line.
		softDTR = dtr;
		try { jsp.setDTR(dtr); }
		catch(IOException e) { 
			throw new RuntimeException("setDTR failed");
		}
	}

	public boolean isDTR() { return softDTR; }

	public void setRTS(boolean rts) {
		// Works like setDTR: isRTS returns softRTS.
		softRTS = rts;
		try { jsp.setRTS(rts); }
		catch(IOException e) { 
			throw new RuntimeException("setRTS failed");
		}
	}

	public boolean isRTS() { return softRTS; }

	public boolean isCTS() { 
		// Input signals are read from the driver on each call; an IOException becomes an unchecked
		// RuntimeException.
		try { return jsp.sigCTS(); }
		catch(IOException e) { 
			throw new RuntimeException("isCTS failed");
		}
	}

	public boolean isDSR() { 
		try { return jsp.sigDSR(); }
		catch(IOException e) { 
			throw new RuntimeException("isDSR failed");
		}
	}

	public boolean isRI() { 
		try { return jsp.sigRing(); }
		catch(IOException e) { 
			throw new RuntimeException("isRI failed");
		}
	}

	public boolean isCD() { 
		try { return jsp.sigCD(); }
		catch(IOException e) { 
			throw new RuntimeException("isCD failed");
		}
	}

	public void addEventListener(SerialPortEventListener lsnr) throws
		TooManyListenersException
	{
		// Only one listener is kept; a second add throws TooManyListenersException from the task.
		seTask.addEventListener(lsnr);
	}

	public void removeEventListener() {
		seTask.removeEventListener();
	}

	public void notifyOnDataAvailable(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.DATA_AVAILABLE, enable);
	}

	public void notifyOnOutputEmpty(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
	}

	public void notifyOnCTS(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.CTS, enable);
	}

	public void notifyOnDSR(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.DSR, enable);
	}

	public void notifyOnRingIndicator(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.RI, enable);
	}

	public void notifyOnCarrierDetect(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.CD, enable);
	}

	public void notifyOnOverrunError(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.OE, enable);
	}

	public void notifyOnParityError(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.PE, enable);
	}

	public void notifyOnFramingError(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.FE, enable);
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		seTask.setWatchEvent(SerialPortEvent.BI, enable);
	}

	public InputStream getInputStream() throws IOException {
		// Every call returns the same stream, so its threshold, timeout and framing settings are
		// shared.
		return  inpStream; 
	}

	public OutputStream getOutputStream() throws IOException {
		// A new output stream is created on each call.
		return new SerOutputStream(jsp);
	}

	public String getName() { return jsp.getPortName(); }

	public void close() {
		// The driver is closed before the task thread is stopped. Afterwards seTask is null, so
		// the listener and notify methods need a port that is still open.
		try { 
			jsp.close();
			portOpen = false;
			seTask.stop();
			seTask = null;
			super.close();
		} catch(IOException e) {
			throw new RuntimeException(getClass().getName()+" close failed");
		}
	}

	public void setInputBufferSize(int size) {
		// Changes the config obtained in the constructor, then resets the port through reOpen.
		cfg.setRxLen(size);
		reOpen();
	}

	public int getInputBufferSize() {
		return cfg.getRxLen();
	}

	public void setOutputBufferSize(int size) {
		cfg.setTxLen(size);
		reOpen();
	}

	public int getOutputBufferSize() { return cfg.getTxLen(); }

	public void reOpen() {
		try {
			// DTR is read before the reset so it can be set again afterwards; setDTR also
			// refreshes softDTR.
			boolean dtr = isDTR();
			jsp.reset();
			setDTR(dtr);
		} catch(IOException e) {
			throw new RuntimeException("reOpen failed");
		}
	}

	public String toString() {
		return getClass().getName()+"[" + "" + "]";
	}

	public void enableReceiveThreshold(int thresh) {
		inpStream.setRcvThreshold(thresh);
	}

	public void disableReceiveThreshold() {
		// A threshold of 1 counts as disabled; isReceiveThresholdEnabled reports true only for
		// values above 1.
		inpStream.setRcvThreshold(1);
	}

	public boolean isReceiveThresholdEnabled() {
		if (inpStream.getRcvThreshold() > 1) {
			return true;
		} else {
			return false;
		}
	}

	public int getReceiveThreshold() {
		return( inpStream.getRcvThreshold() );
	}

	public void enableReceiveTimeout(int tmo) {
		inpStream.setRcvTimeout(tmo);
	}

	public void disableReceiveTimeout() {
		// A timeout of 0 means disabled; any positive value counts as enabled.
		inpStream.setRcvTimeout(0);
	}

	public boolean isReceiveTimeoutEnabled() {
		if (inpStream.getRcvTimeout() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getReceiveTimeout() {
		return( inpStream.getRcvTimeout() );
	}

	public void enableReceiveFraming(int framingByte) {
		inpStream.setRcvFrameChar(framingByte);
	}

	public void disableReceiveFraming() {
		// A framing character of -1 means framing is off.
		inpStream.setRcvFrameChar(-1);
	}

	public boolean isReceiveFramingEnabled() {
		if (inpStream.getRcvFrameChar() != -1) {
			return true;
		} else {
			return false;
		}
	}

	public int getReceiveFramingByte() {
		return( inpStream.getRcvFrameChar() );
	}
}
