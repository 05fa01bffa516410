/*
 * Default driver that registers the serial ports reported by SerialPortLocal and opens them as
 * SerialPortImpl objects.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.Vector;

public class JSPDriver implements CommDriver {
	private Vector portList;

	JSPDriver(Vector portList) {
		this.portList = portList;
	}

	public void initialize() {
		String pNames[] = SerialPortLocal.getPortList();
		for(int i=0; i<pNames.length; i++) {
			CommPortIdentifier.addPortName(pNames[i], CommPortIdentifier.PORT_SERIAL, null);
		}
	}

	/**
	 * Serves only PORT_SERIAL. Any other type, or an IOException while opening, yields null, which
	 * CommPortIdentifier.open reports as PortInUseException.
	 */
	public CommPort getCommPort(String portName, int portType) {
		CommPort p = null;

		if (portType != CommPortIdentifier.PORT_SERIAL) { 
			System.out.println(getClass().getName()+" only supports serial ports");
			return p;
		}

		try {
			p = new SerialPortImpl(portName);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			p = null;
		}

		return p;
	}
}
