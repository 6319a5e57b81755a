package quadevel.imager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;

import quadevel.hid.BufferedReaderThread;
import quadevel.hid.ImagerSerialPort;
import quadevel.hid.KonfigListener;
import quadevel.hid.Packet;
import quadevel.hid.UsbSerialReader;
import standin.StandInSurface;

public class ImagerSerialManagerTest {

	/**
	 * Set by the listener's ack handler on the reader's thread; the test polls it until it is not
	 * null.
	 */
	Packet acked;

	/** A packet reaches the surface, its ACK the listener, and 0xFA gets the surface's settings. */
	void checkLink(ImagerSerialManager link) throws Exception {
		assertEquals(0x146, link.getSettings(20).getFirmwareVersion());
		Packet start = new Packet();
		start.setMsgType((byte) 0x82);
		link.getPort().sendPacket(start);
		List<byte[]> got = StandInSurface.attached.received;
		// Polls up to 20 times at 50 ms until the last packet the surface recorded is the 0x82
		// just sent.
		for (int i = 0; i < 20 && got.get(got.size() - 1)[0] != (byte) 0x82; i++) Thread.sleep(50);
		assertEquals((byte) 0x82, got.get(got.size() - 1)[0]);
	}

	/** usb-? and socket# open their links (the surface connecting to socket# as the client); COM# and /dev/? none. */
	@Test
	public void routesPortNames() throws Exception {
		assertNull(ImagerSerialManager.openPort("COM1"));
		assertNull(ImagerSerialManager.openPort("/dev/ttyS0"));

		KonfigListener listener = new KonfigListener() {
			public void handleKonfigError(Exception e, Packet p) { }
			public void handleKonfigAck(Exception e, Packet p) { acked = p; }
		};
		ImagerSerialManager usb = new ImagerSerialManager("usb-1", listener);
		assertTrue(usb.getPort() instanceof UsbSerialReader);
		checkLink(usb);
		for (int i = 0; i < 20 && acked == null; i++) Thread.sleep(50);
		assertEquals((byte) 0x82, (byte) acked.getMsgFlags());

		// Binding port 0 picks a free port, which is closed again so that the manager can listen
		// on it.
		ServerSocket free = new ServerSocket(0);
		final int n = free.getLocalPort();
		free.close();
		Thread client = new Thread() {
			public void run() {
				try { StandInSurface.attached.connect(n); } catch (Exception e) { e.printStackTrace(); }
			}
		};
		client.setDaemon(true);
		client.start();
		ImagerSerialManager socket = new ImagerSerialManager("socket" + n, null);
		assertTrue(socket.getPort() instanceof ImagerSerialPort);
		checkLink(socket);
	}

	/**
	 * Retries every 50 ms, since the server may not be listening yet.
	 */
	static Socket connect(int port) throws InterruptedException {
		while (true) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	/** socket#: a client that closes or resets its connection gives way to the next, whose packets are read. */
	@Test(timeout = 20000)
	public void socketTakesTheNextClient() throws Exception {
		ServerSocket free = new ServerSocket(0);
		final int n = free.getLocalPort();
		free.close();
		// A one-slot array hands the port back from the opening thread; joining it after the first
		// client connects makes port[0] visible here.
		final BufferedReaderThread[] port = new BufferedReaderThread[1];
		Thread open = new Thread() {
			public void run() { port[0] = ImagerSerialManager.openPort("socket" + n); }
		};
		open.start();
		Socket client = connect(n);
		open.join();

		client.close();
		client = connect(n);
		client.getOutputStream().write(StandInSurface.frame(0x31, 0, 0, new byte[0]));
		assertEquals(0x31, port[0].dequeue().getMsgType());

		// Linger 0 makes close send a TCP reset instead of a normal close.
		client.setSoLinger(true, 0);
		client.close();
		client = connect(n);
		client.getOutputStream().write(StandInSurface.frame(0x32, 0, 0, new byte[0]));
		assertEquals(0x32, port[0].dequeue().getMsgType());
		client.close();
	}
}
