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
 * go to the KonfigListener, settings replies are kept for getSettings, and the device's other
 * messages are printed.
 */
public class ImagerSerialManager extends Thread {

	/** If set, UsbSerialReader reports a port that fails to open here. */
	public static FailureHandler gui_exception_handler;

	BufferedReaderThread port;
	KonfigListener konfigListener;
	SurfaceConfig settings;

	/**
	 * "usb-?" is a USB host port, "socket#" the TCP port # on which this program waits for the
	 * device to connect. Other names (COM#, /dev/?) give null.
	 */
	public static BufferedReaderThread openPort(String portName) {
		if (portName.startsWith("usb-")) {
			return new UsbSerialReader(portName);
		} else if (portName.startsWith("socket")) {
			return new ImagerSerialPort(Integer.parseInt(portName.substring(6)), 1);
		}
		return null;
	}

	public ImagerSerialManager(String portName, KonfigListener listener) throws IOException {
		port = openPort(portName);
		if (port == null || !port.isAlive()) {
			throw new IOException("Cannot open port " + portName);
		}
		konfigListener = listener;
		setDaemon(true);
		start();
	}

	public PacketHandler getPort() {
		return port;
	}

	/**
	 * Sends a settings request about every 100 ms until the device's settings arrive; after
	 * maxRetries + 1 requests, or on an error, returns the defaults.
	 */
	public synchronized SurfaceConfig getSettings(int maxRetries) {
		try {
			for (int retries = 0; settings == null && retries <= maxRetries; retries++) {
				SurfaceConfig.writeReport(port);
				wait(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return (settings != null) ? settings : new SurfaceConfig();
	}

	public void run() {
		while (port.isAlive()) {
			Packet p = port.dequeue();
			if (p.getMsgType() == Packet.MSG_SETTINGS) {
				synchronized (this) {
					settings = new SurfaceConfig(p);
					notifyAll();
				}
			} else if (p.getMsgType() == Packet.MSG_ACK || p.getMsgType() == Packet.MSG_ACK_RETRY) {
				if (konfigListener != null) konfigListener.handleKonfigAck(null, p);
			} else {
				SurfaceConfig.logInfo("Message 0x" + Integer.toHexString(p.getMsgType() & 0xFF)
						+ " flags 0x" + Integer.toHexString(p.getMsgFlags() & 0xFF)
						+ ((p.getDataLength() > 0) ? ": " + p.getDataString() : ""));
			}
		}
	}
}
