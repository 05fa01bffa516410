package javax.comm;

public class PortInUseException extends Exception {
	/**
	 * The application that owns the port, or null when none was named.
	 */
	public String currentOwner;

	public PortInUseException(String msg, String currentOwner) {
		super(msg);
		this.currentOwner = currentOwner;
	}

	public PortInUseException(String msg) { this(msg, null); }
}
