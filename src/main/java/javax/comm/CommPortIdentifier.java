/*
 * Keeps a static registry of named ports and grants exclusive access to each one. Loading the
 * class builds the default driver over the shared portList and calls its initialize, which
 * registers the ports it finds through addPortName. Callers look up an identifier by name, then
 * open it to get a CommPort from that identifier's driver. Ownership listeners hear of requests,
 * takeovers and closes, and closeNotifcation clears the open flag so that a waiting open can go
 * ahead.
 */
package javax.comm;

import java.io.FileDescriptor;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private String cpoAppName;
	private CommPort cp;			// associated CommPort obtained by open()
	private boolean isOpen;
	private Vector cpoListenerList;

	protected String cpName;
	protected int cpType;

	protected CommDriver cpDriver;
	/**
	 * Must be declared before jspDriver, because the driver is given this list and its initialize
	 * adds entries to it.
	 */
	protected static Vector portList = new Vector();
	protected static CommDriver jspDriver = new JSPDriver(portList);

	static {
		// Runs after both static fields are set, so addPortName can fall back to jspDriver while
		// the driver is still registering its own ports.
		jspDriver.initialize();
	}

	private CommPortIdentifier(String portName, int portType, CommDriver driver) {
		cpName = portName;
		cpType = portType;
		cpDriver = driver;
		cpoListenerList = new Vector();
	}

	// duplicate entries replace older versions
	public static void addPortName(String portName, int portType, CommDriver driver) {

		if (driver == null) { driver = jspDriver; }  // JSP default

		Enumeration list = portList.elements();
		while(list.hasMoreElements()) {
			CommPortIdentifier cpid = (CommPortIdentifier)list.nextElement();
			// Names are compared ignoring case, so adding "com1" drops an earlier "COM1" before
			// the new entry is appended at the end.
			if (cpid.getName().equalsIgnoreCase(portName)) {
				portList.removeElement(cpid);
			}
		}

		CommPortIdentifier cpid = new CommPortIdentifier(portName, portType, driver);
		portList.addElement(cpid);
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		for(int i=0; i<portList.size(); i++) {
			CommPortIdentifier cpid = (CommPortIdentifier)portList.elementAt(i);
			// Unlike addPortName, this match is case-sensitive, and it returns the first matching
			// entry in list order.
			if (cpid.getName().equals(portName)) { 
				return cpid;
			}
		}
		throw new NoSuchPortException(portName+": not found in port list.");
	}

	public synchronized CommPort open(String appName, int timeout) 
		throws PortInUseException 
	{
		// Length of each wait slice in milliseconds; a timeout of 500 allows about five slices
		// before giving up.
		int napTime = 100;
	
		// port already in use?
		if (isOpen) {
			long reqTime = System.currentTimeMillis();
			long tmoTime = reqTime + timeout;

			// no listeners to ask for the port
			if (cpoListenerList.size() == 0) {
				throw new PortInUseException(
					cpName+" is owned by "+cpoAppName, cpoAppName);
			} else {
				// request the port from the listeners
				for(int i=0; i<cpoListenerList.size(); i++) {
					CommPortOwnershipListener cpo = 
						(CommPortOwnershipListener)cpoListenerList.elementAt(i);
					cpo.ownershipChange(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
				}
		
				// sleep until it is closed or timeout reached
				do {
					// wait releases this object's monitor, which lets the synchronized
					// closeNotifcation run on another thread during the nap.
					try { wait(napTime); } catch(InterruptedException e) {} 
				} while (cp.name != null && System.currentTimeMillis() < tmoTime);

				// If the port is still open after the wait, the current owner keeps it.
				if (isOpen) {
					throw new PortInUseException(
						cpName+" is owned by "+cpoAppName, cpoAppName);
				} 
			}
		}

		cpoAppName = appName;

		cp = cpDriver.getCommPort(cpName, cpType);

		if (cp == null) { throw new PortInUseException("Could not open "+cpName); }

		cp.id = this;

		cp.name = cpName;
		isOpen = true;

		// inform listeners of ownership
		for(int i=0; i<cpoListenerList.size(); i++) {
			CommPortOwnershipListener cpo = 
				(CommPortOwnershipListener)cpoListenerList.elementAt(i);
			cpo.ownershipChange(CommPortOwnershipListener.PORT_OWNED);
		}

		return cp;
	}

	/**
	 * Called when the port closes. Listeners hear PORT_UNOWNED while isOpen is still true, then
	 * the flag is cleared for any open that is waiting.
	 */
	protected synchronized void closeNotifcation() {
		// inform listeners that the port may be available (closed)
		for(int i=0; i<cpoListenerList.size(); i++) {
			CommPortOwnershipListener cpo = 
				(CommPortOwnershipListener)cpoListenerList.elementAt(i);
			cpo.ownershipChange(CommPortOwnershipListener.PORT_UNOWNED);
		}
		isOpen = false;
	}

	public String getName() { return cpName; }

	public int getPortType() { return cpType; }

	/**
	 * Enumerates the shared Vector itself rather than a copy.
	 */
	public static Enumeration getPortIdentifiers() {
		return portList.elements();
	}

	public String getCurrentOwner() { 
		// The owner name is reported only while the port is open; otherwise the result is null.
		if (isOpen) { return cpoAppName; }
		else { return null; }
	}

	public boolean isCurrentlyOwned() {
		return isOpen;
	}

	public void addPortOwnershipListener(CommPortOwnershipListener lsnr) {
		// A listener that is already present is not added a second time; a message is printed
		// instead.
		if (cpoListenerList.contains(lsnr)) {
			System.out.println("addPortOwnershipListener: lsnr already in list");
		} else {
			cpoListenerList.addElement(lsnr);
		}
	}

	public void removePortOwnershipListener(CommPortOwnershipListener lsnr) {
		boolean removed = cpoListenerList.removeElement(lsnr);
		if (!removed) {
			System.out.println("removePortOwnershipListener: lsnr not found");
		}
	}

	public static CommPortIdentifier getPortIdentifier(CommPort port) 
		throws NoSuchPortException
	{
		System.out.println("CommPortIdentifier.getPortIdentifier(CommPort port)");
		System.out.println("Not currently implemented");
		throw new NoSuchPortException("Not currently implemented");
	}

	public CommPort open(FileDescriptor fd) throws UnsupportedCommOperationException {
		System.out.println("CommPortIdentifier.open(FileDescriptor fd)");
		System.out.println("Not currently implemented");
		throw new UnsupportedCommOperationException("Not currently implemented");
	}
}
