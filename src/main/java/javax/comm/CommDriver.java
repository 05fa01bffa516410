package javax.comm;

/**
 * Supplies ports to CommPortIdentifier: initialize() registers them through addPortName, and
 * open() asks getCommPort for the port, null when it cannot be opened.
 */
public interface CommDriver {
	void initialize();
	CommPort getCommPort(String portName, int portType);
}
