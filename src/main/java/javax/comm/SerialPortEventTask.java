/*
 * Runs a background thread that polls one serial port for line-signal, error and buffer events and
 * passes each event to a single registered listener. EventWatch holds parallel arrays indexed
 * alike: the event type, whether the driver supports it, the name used to ask the driver, whether
 * the caller wants to be told, and the last seen value. setWatchEvent flips the notify flags, and
 * run compares fresh readings against the stored ones every period milliseconds.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.TooManyListenersException;

public class SerialPortEventTask extends Thread implements SerialPortEventListener {

	protected SerialPortEventListener speListener;
	protected SerialPortLocal jsp;
	protected SerialPort spx;

	class EventWatch {
		protected int type[] = { 
			SerialPortEvent.CD,
			SerialPortEvent.CTS, 
			SerialPortEvent.DSR,
			SerialPortEvent.RI, 
			SerialPortEvent.BI, 
			SerialPortEvent.FE, 
			SerialPortEvent.OE, 
			SerialPortEvent.PE, 
			SerialPortEvent.DATA_AVAILABLE, 
			SerialPortEvent.OUTPUT_BUFFER_EMPTY };

		/**
		 * Filled by the constructor; index i here matches type[i] and evNames[i].
		 */
		protected boolean isSupported[] = new boolean[type.length];
		protected String evNames[] = {
			"sigCD",
			"sigCTS",
			"sigDSR",
			"sigRing",
			"sigBreak",
			"sigFrameErr",
			"sigOverrun",
			"sigParityErr",
			"Data Available",
			"Output Buffer Empty"
		};

		/**
		 * Number of watched events; the arrays and loops are all sized by it.
		 */
		protected int length = type.length;
		protected boolean notify[] = new boolean[length];
		protected boolean valPrev[] = new boolean[length];

		boolean eVal;
		int cnt,prevTxQue,prevRxQue;

		// constructor
		protected EventWatch() {
			for(int i=0; i<length; i++) { 
				notify[i] = false; 
				isSupported[i] = true; 
			}
			// mark the signals the driver does not support
			for(int i=0; i<evNames.length; i++) {
				// evNames must stay in the same order as type, because index i of one marks
				// support for the other.
				if (!jsp.isSupported(evNames[i])) { isSupported[i] = false; }
			}
		}

		/**
		 * Cases 0 to 7 report a change from valPrev and leave the new state in eVal.
		 */
		protected boolean isEvent(int i) throws IOException {
			switch(i) {
				case 0:
					eVal = jsp.sigCD(); 
					if (eVal != valPrev[i]) { return true; }
					else { return false; }

				case 1:
					eVal = jsp.sigCTS(); 
					if (eVal != valPrev[i]) { return true; }
					else { return false; }

				case 2:
					eVal = jsp.sigDSR(); 
					if (eVal != valPrev[i]) { return true; }
					else { return false; }

				case 3:
					eVal = jsp.sigRing(); 
					if (eVal != valPrev[i]) { return true; }
					else { return false; }

				case 4: eVal = jsp.sigBreak(); return eVal != valPrev[i];
				case 5: eVal = jsp.sigFrameErr(); return eVal != valPrev[i];
				case 6: eVal = jsp.sigOverrun(); return eVal != valPrev[i];
				case 7: eVal = jsp.sigParityErr(); return eVal != valPrev[i];

				// data available event
				case 8:
					// Fires only when the receive count changes to a nonzero value: 0 to 5 fires,
					// 5 to 5 does not, 5 to 3 fires, and 3 to 0 does not.
					cnt = jsp.rxReadyCount();
					if (cnt != prevRxQue) {
						prevRxQue = cnt;
						eVal = false;
						if (cnt > 0) { return true; }
					}
					return false;

				// output buffer empty
				case 9:
					// Mirrors case 8. It fires when the transmit count changes and the new count
					// is zero, as in 4 to 0.
					cnt = jsp.txBufCount();
					if (cnt != prevTxQue) {
						prevTxQue = cnt;
						eVal = false;
						if (cnt == 0) { return true; }
					}
					return false;
			}

			throw new IOException("Invalid event");
		}
	}

	private EventWatch evWatch;

	public SerialPortEventTask(SerialPort spx, SerialPortLocal jsp) {
		this.jsp = jsp;
		this.spx = spx;
		// Built after jsp is set, because the EventWatch constructor asks jsp which signals it
		// supports.
		evWatch = new EventWatch();
	}

	public void setWatchEvent(int eventType, boolean enable) {
		for(int index=0; index<evWatch.length; index++) {
			// A type that is not in the table matches no index and is ignored without a message.
			if (evWatch.type[index] == eventType) {
				if (evWatch.isSupported[index]) { 
					evWatch.notify[index] = enable; 
				} else {
					System.out.println(
						"Unsupported event type: "+evWatch.evNames[index]);
				}
			}
		}
	}

	public void addEventListener(SerialPortEventListener speListener) throws
		TooManyListenersException 
	{
		if (this.speListener != null) {
			throw new TooManyListenersException("Sun limits listeners to one");
		}
		this.speListener = speListener;
	}

	public void removeEventListener() { speListener = null; }

	public void serialEvent(SerialPortEvent event) {
		System.out.println("SerialPortEventTask: no registered listeners");
	}

	public void setCheckPeriod(int period) { this.period = period; }

	int period = 10;
	SerialPortEvent se;

	public void run() {
	
		// wait until port is opened
		while(!jsp.isOpen()) {
			// Polls in 100 ms steps until the driver reports the port open; no events are checked
			// before then.
			try { Thread.sleep(100); } catch(InterruptedException e) {}
		}
	
		while(true) {
			try { Thread.sleep(period); } catch(InterruptedException e) {}
		
			// With no listener, no readings are taken, so valPrev stays unchanged until a listener
			// is added.
			if (speListener != null) {
		
				try {
					for(int i=0, length=evWatch.length; i<length; i++) {
						if (evWatch.notify[i] && evWatch.isEvent(i)) {
	
							// The event carries the stored value as the old value and eVal as the
							// new one. For cases 8 and 9, both values are false.
							se = new SerialPortEvent(spx, 
									evWatch.type[i], 
									evWatch.valPrev[i], 
									evWatch.eVal);
		
							speListener.serialEvent(se);

							// update previous event value
							evWatch.valPrev[i] = evWatch.eVal;
						}
					}
				} catch(IOException e) { e.printStackTrace(); }
			}
		}
	}
}
