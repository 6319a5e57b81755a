package quadevel.imager;

import java.io.IOException;

import quadevel.hid.BufferedReaderThread;
import quadevel.hid.FailureHandler;
import quadevel.hid.ImagerSerialPort;
import quadevel.hid.KonfigListener;
import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;
import quadevel.hid.SurfaceConfig;
import quadevel.hid.UsbSerialReader;

/**
 * Opens the packet link for a port name and consumes what its reader queues: acknowledgements
 * go to the KonfigListener, settings replies are left to the port, and the device's other
 * messages are printed.
 */
public class ImagerSerialManager extends Thread {

	/** If set, UsbSerialReader reports a port that fails to open here. */
	public static FailureHandler gui_exception_handler;

	BufferedReaderThread port;
	KonfigListener konfigListener;

	/**
	 * "usb-?" is a USB host port, "socket#" the TCP port # on which this program waits for the
	 * device to connect. Other names (COM#, /dev/?) give null.
	 */
	public static BufferedReaderThread openPort(String portName) {
		// portName must not be null.
		if (portName.startsWith("usb-")) {
			return new UsbSerialReader(portName);
		} else if (portName.startsWith("socket")) {
			// substring(6) drops "socket", so "socket5000" listens on 5000. A non-number throws
			// NumberFormatException, not IOException.
			return new ImagerSerialPort(Integer.parseInt(portName.substring(6)), 1);
		}
		return null;
	}

	public ImagerSerialManager(String portName, KonfigListener listener) throws IOException {
		port = openPort(portName);
		// A port whose reader thread is not running counts as unopened.
		if (port == null || !port.isAlive()) {
			throw new IOException("Cannot open port " + portName);
		}
		konfigListener = listener;
		// Daemon, so this reader never keeps the JVM running on its own.
		setDaemon(true);
		start();
	}

	public PacketHandler getPort() {
		return port;
	}

	/** The device's settings as the port gets them. */
	public SurfaceConfig getSettings(int maxRetries) {
		return port.getSettings(maxRetries);
	}

	public void run() {
		while (port.isAlive()) {
			Packet p = port.dequeue();
			if (p.getMsgType() == Packet.MSG_ACK || p.getMsgType() == Packet.MSG_ACK_RETRY) {
				// With no listener, acknowledgements are consumed and dropped.
				if (konfigListener != null) konfigListener.handleKonfigAck(null, p);
			} else if (p.getMsgType() != Packet.MSG_SETTINGS) {
				// The mask keeps a negative byte to two digits: -1 prints as ff, not ffffffff.
				SurfaceConfig.logInfo("Message 0x" + Integer.toHexString(p.getMsgType() & 0xFF)
						+ " flags 0x" + Integer.toHexString(p.getMsgFlags() & 0xFF)
						+ ((p.getDataLength() > 0) ? ": " + p.getDataString() : ""));
			}
		}
	}
}
