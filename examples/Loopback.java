import java.io.DataInputStream;
import java.util.Enumeration;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Lists the ports, opens the one named first on the command line, writes the rest of the line to
 * it at 9600 8N1 and prints what comes back.
 */
public class Loopback {
	public static void main(String[] args) throws Exception {
		for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements(); ) {
			System.out.println("port: " + ((CommPortIdentifier) e.nextElement()).getName());
		}
		SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(args[0]).open("example", 1000);
		try {
			port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			System.out.println("settings: " + port.getBaudRate() + " baud, " + port.getDataBits()
				+ " data bits, " + port.getStopBits() + " stop bit, parity " + port.getParity());
			byte[] text = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).getBytes();
			port.getOutputStream().write(text);
			byte[] back = new byte[text.length];
			new DataInputStream(port.getInputStream()).readFully(back);
			System.out.println("back: " + new String(back));
		} finally {
			port.close();
		}
	}
}
