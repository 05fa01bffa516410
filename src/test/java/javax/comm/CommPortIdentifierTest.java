/*
 * Exercises CommPortIdentifier over the Serialio loopback library, whose default device names are
 * COM1 and COM2. The tests cover listing and registering names, handing a port over through
 * ownership listeners, the ways open refuses, what close releases, and opening through a caller's
 * own CommDriver. Each test that adds a listener removes it in finally, so a failure does not
 * leave a listener that reacts to later tests.
 */
package javax.comm;

import static javax.comm.CommPortOwnershipListener.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import org.junit.Test;

public class CommPortIdentifierTest {

	@Test
	public void listsTheDriversPortsAndReplacesANameMatchingIgnoringCase() throws Exception {
		List<String> names = new ArrayList<>();
		for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements(); ) {
			names.add(((CommPortIdentifier) e.nextElement()).getName());
		}
		// containsAll rather than equals, because the serialio.ports property and other tests can
		// add names.
		assertTrue(names.containsAll(Arrays.asList("COM1", "COM2")));
		assertEquals(CommPortIdentifier.PORT_SERIAL, CommPortIdentifier.getPortIdentifier("COM1").getPortType());

		// The test expects names to match ignoring case, so adding lpt1 replaces LPT1; the later
		// spelling is kept and the earlier one is no longer found.
		CommPortIdentifier.addPortName("LPT1", CommPortIdentifier.PORT_PARALLEL, null);
		CommPortIdentifier.addPortName("lpt1", CommPortIdentifier.PORT_PARALLEL, null);
		assertEquals("lpt1", CommPortIdentifier.getPortIdentifier("lpt1").getName());
		try {
			CommPortIdentifier.getPortIdentifier("LPT1");
			fail("the replaced name is still found");
		} catch (NoSuchPortException expected) {}
	}

	@Test
	public void ownerThatClosesOnRequestHandsThePortOver() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
		List<Integer> heard = new ArrayList<>();
		CommPort[] owner = new CommPort[1];
		boolean[] fromOwnThread = new boolean[1];
		// The listener answers an ownership request by closing the current owner: on the
		// requesting thread the first time, from a new thread the second time.
		CommPortOwnershipListener lsnr = type -> {
			heard.add(type);
			if (type == PORT_OWNERSHIP_REQUESTED) {
				if (fromOwnThread[0]) { new Thread(owner[0]::close).start(); } else { owner[0].close(); }
			}
		};
		id.addPortOwnershipListener(lsnr);
		try {
			owner[0] = id.open("first", 1000);
			assertEquals("first", id.getCurrentOwner());
			long start = System.currentTimeMillis();
			CommPort second = id.open("second", 2000);
			// Returning well within the two-second timeout shows that open went ahead as soon as
			// the owner closed, not after waiting its time out.
			assertTrue("waited out the timeout", System.currentTimeMillis() - start < 1000);
			assertEquals("second", id.getCurrentOwner());
			// Expected order: the first open, the second open's request, the first owner's close,
			// then the second open.
			assertEquals(Arrays.asList(PORT_OWNED, PORT_OWNERSHIP_REQUESTED, PORT_UNOWNED, PORT_OWNED), heard);

			owner[0] = second;
			fromOwnThread[0] = true;
			// Here the release comes from another thread, so this open succeeds only if it keeps
			// waiting and notices the close within its 2000 ms.
			id.open("third", 2000).close();
		} finally {
			id.removePortOwnershipListener(lsnr);
		}
	}

	@Test
	public void openFailsWhileTheOwnerKeepsThePortOrTheDeviceWillNotOpen() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM2");
		CommPort port = id.open("first", 100);
		CommPortOwnershipListener keeper = type -> {};
		try {
			try {
				// No listener is registered yet, and the test expects open to fail with the owner
				// named in the message.
				id.open("second", 1000);
				fail("opened an owned port");
			} catch (PortInUseException e) {
				assertEquals("COM2 is owned by first", e.getMessage());
			}
			// A listener that ignores the request keeps the port, so this open fails too, and
			// currentOwner reports the holder.
			id.addPortOwnershipListener(keeper);
			try {
				id.open("second", 250);
				fail("opened a port its owner kept");
			} catch (PortInUseException e) {
				assertEquals("first", e.currentOwner);
			}
		} finally {
			id.removePortOwnershipListener(keeper);
			port.close();
		}

		// Both names are registered with no driver, and neither is in the loopback library's
		// default device list; the test expects open to report this as PortInUseException saying
		// Could not open and the name, not as NoSuchPortException.
		CommPortIdentifier.addPortName("COM9", CommPortIdentifier.PORT_SERIAL, null);
		CommPortIdentifier.addPortName("LPT9", CommPortIdentifier.PORT_PARALLEL, null);
		for (String name : new String[] { "COM9", "LPT9" }) {
			try {
				CommPortIdentifier.getPortIdentifier(name).open("app", 100);
				fail("opened " + name);
			} catch (PortInUseException e) {
				assertEquals("Could not open " + name, e.getMessage());
			}
		}
	}

	@Test
	public void closeFreesThePortAndStopsItsEventThread() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
		List<Integer> heard = new ArrayList<>();
		CommPortOwnershipListener lsnr = heard::add;
		id.addPortOwnershipListener(lsnr);
		try {
			CommPort port = id.open("app", 100);
			List<Thread> tasks = new ArrayList<>();
			// Collects every live SerialPortEventTask thread, which the test expects the open to
			// have started.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof SerialPortEventTask) { tasks.add(t); }
			}
			assertFalse(tasks.isEmpty());
			port.close();
			// heard is checked straight after close with no wait, so close must notify listeners
			// before it returns.
			assertEquals(Arrays.asList(PORT_OWNED, PORT_UNOWNED), heard);
			assertNull(id.getCurrentOwner());
			assertFalse(id.isCurrentlyOwned());
			// Each event thread gets up to a second to notice the close and end.
			for (Thread t : tasks) {
				t.join(1000);
				assertFalse(t.isAlive());
			}
			id.open("again", 100).close();
		} finally {
			id.removePortOwnershipListener(lsnr);
		}
	}

	@Test
	public void openGetsThePortFromTheCallersOwnDriver() throws Exception {
		List<String> asked = new ArrayList<>();
		CommPort[] made = new CommPort[1];
		// This driver builds its port on the COM2 device because MyPort is not a device of the
		// loopback library.
		CommPortIdentifier.addPortName("MyPort", CommPortIdentifier.PORT_SERIAL, new CommDriver() {
			public void initialize() {}

			public CommPort getCommPort(String portName, int portType) {
				asked.add(portName);
				try {
					return made[0] = new SerialPortImpl("COM2");
				} catch (IOException e) {
					// A null return tells open that the port cannot be opened.
					return null;
				}
			}
		});
		CommPort port = CommPortIdentifier.getPortIdentifier("MyPort").open("app", 100);
		// open must hand back exactly the driver's port and ask the driver once, by the registered
		// name.
		assertSame(made[0], port);
		assertEquals(Arrays.asList("MyPort"), asked);
		port.close();
	}
}
