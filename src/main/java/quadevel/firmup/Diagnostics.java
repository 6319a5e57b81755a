package quadevel.firmup;

import java.io.IOException;

import quadevel.hid.Packet;
import quadevel.hid.SurfaceConfig;
import quadevel.hid.UsbSerialReader;
import usb.core.Bus;
import usb.core.ControlMessage;
import usb.core.Device;
import usb.core.Host;
import usb.core.HostFactory;
import usb.core.Hub;
import usb.core.USBListener;

/**
 * Command-line diagnostics: reads the imager diagnostics of a USB device and
 * prints the sensor map.
 **/
public class Diagnostics implements USBListener {
	public static final boolean debug = false;
	Host host;
	Device device;
	String portName;

	ConfigBlock state = new ConfigBlock();
	/**
	 * Starts as the empty ConfigBlock so the field is never null before the first report is read.
	 */
	ConfigBlock reading = state;
	SensorMap sensorMap;

	/**
	 * Cleared by the skipDeviceVerification flag in the constructor; also passed to verifyDevice
	 * for hot-plugged devices.
	 */
	boolean checkVendor = true;

	public class SensorMap {
		public static final byte CELL_EMPTY = 0;
		public static final byte CELL_LIGHT = 1;
		public static final byte CELL_HEAVY = 2;
		public static final byte CELL_NULL = 3;
		int rows;
		int columns;
		byte[][] cells;

		void print() {
			System.out.print("  |0      |8      |16     |24     |32     ");
			// Each 8-column header label is printed only once the map is wide enough to reach that
			// column, so wide surfaces get up to 136 labelled columns.
			if (columns > 16 * 2 * 1 + 8) {
				System.out.print("|40     |48     |56     ");
			}
			if (columns > 16 * 2 * 2)
				System.out.print("|64     ");
			if (columns > 16 * 2 * 2 + 8)
				System.out.print("|72     ");
			if (columns > 16 * 2 * 2 + 16)
				System.out.print("|80     ");
			if (columns > 16 * 2 * 2 + 24)
				System.out.print("|88     ");
			if (columns > 16 * 2 * 3)
				System.out.print("|96     ");
			if (columns > 16 * 2 * 3 + 8)
				System.out.print("|104    ");
			if (columns > 16 * 2 * 3 + 16)
				System.out.print("|112    ");
			if (columns > 16 * 2 * 3 + 24)
				System.out.print("|120    ");
			if (columns > 16 * 2 * 4)
				System.out.print("|128    ");

			// Row numbers are shown in hex on even rows only; odd rows get blanks so the columns
			// stay aligned.
			for (int r = 0; r < rows; r++) {
				// print the row number
				if (0 == (r & 1))
					System.out.print("\n" + Integer.toHexString(r) + " ");
				else
					System.out.print("\n  ");
				for (int c = 0; c < columns; c++) {
					if (cells[r][c] == CELL_EMPTY)
						DiagnosticReport.printHighlight("-");
					else if (cells[r][c] == CELL_LIGHT)
						DiagnosticReport.printColored("L", DiagnosticReport.ansiBlinkMagentaOnWhite);
					else if (cells[r][c] == CELL_HEAVY)
						DiagnosticReport.printColored("H", DiagnosticReport.ansiBlinkRedOnWhite);
					else if (cells[r][c] == CELL_NULL)
						DiagnosticReport.printColored("N", DiagnosticReport.ansiBlinkBlueOnWhite);
				}
			}
			System.out.println();
		}

		/**
		 * Assumes 4 cells make up each byte (2 bits per cell)
		 */
		SensorMap(SurfaceConfig config, byte[] data) {
			rows = config.getSensorRows();
			columns = config.getColumnCount();
			System.out.println("Creating sensor map " + rows + "X" + columns + "="
					+ rows * columns + " from " + data.length);
			cells = new byte[rows][columns];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					// Cells are packed column-major: rows 0..rows-1 of column 0 come first. With
					// rows=16, cell (r=3,c=2) has i=35.
					int i = r + c * rows;
					// With i=35: word b=2 covers bytes 8..11, and the cell sits in bits 6..7 (35 &
					// 0xf = 3, shifted by 6).
					int b = i >> 4; // 32-bit word number, 16 cells each
					// The four bytes are assembled little-endian; & 0xff keeps sign extension from
					// smearing high bits across the word.
					int four = (
							(data[0 + 4 * b] & 0xff) <<  0 ) |
							((data[1 + 4 * b] & 0xff) <<  8 ) |
							((data[2 + 4 * b] & 0xff) << 16 ) |
							((data[3 + 4 * b] & 0xff) << 24 );
					// The mask leaves only 0..3, which are exactly the four CELL_ constants, so
					// every cell prints as one of them.
					cells[r][c] = (byte) ((four >> (2 * (i & 0xf))) & 3);
				}
			}
		}
	}


	public Diagnostics() {

	}

	public Diagnostics(String portName, boolean skipDeviceVerification)
			throws IOException, SecurityException {
		this.portName = portName;
		// The "-i" option turns off the vendor check in verifyDevice.
		this.checkVendor = !skipDeviceVerification;

		// only devices of this vendor ID are reported
		HostFactory.setVendorIDmatchFilter(Upgrader.VENDOR_ID);
		Device device = null;
		// deviceAdded takes the same lock, so the host's report of a device already present
		// comes after the lookup and finds that device taken.
		synchronized (this) {
			this.host = HostFactory.getHost(this);
			// look for matching port name
			if (portName != null)
				this.device = device = host.getDevice(portName);
		}
		System.out.println("<!-- " + host + " -->");

		// Allow the user to specify which port by name
		if (portName != null) {
			if (device != null) {
				System.out.println(device + "found on port " + portName + "\n");
				DeviceComboBox.verifyDevice(this.device, checkVendor, true, false);
			} else {
				// No device on the named port yet; the pause gives the USBListener callbacks a
				// chance to report one through deviceAdded.
				try { Thread.sleep(2000); }
				catch (InterruptedException ex) {ex.printStackTrace();};
			}
		}
	}

	public void busAdded(Bus bus) throws IOException {
		System.out.println(bus + "added, but we don't really care!\n");
	}

	public void busRemoved(Bus bus) throws IOException {
		System.out.println(bus + "removed, but we don't really care!\n");
	}

	public synchronized void deviceAdded(Device device) throws IOException {
		// The host also reports the devices already present: only a device new on the named port
		// (or on any port when none is named) is taken.
		if (device == this.device || (portName != null && device != host.getDevice(portName)))
			return;
		this.device = device;
		DeviceComboBox.verifyDevice(device, checkVendor, true, false);
		// A hot-plugged device starts the interactive loop straight away inside the listener
		// callback.
		runCommandlineDiagnostics(true);
	}

	public void deviceRemoved(Device device) throws IOException {
		if (device == this.device) {
			System.err.println("Our Device removed!!!");
			// Calls made after removal go through a null device and fail.
			this.device = null;
		}
	}

	public static Packet getImagerDiagnostics(Device device) throws IOException {
		ControlMessage cmd = new ControlMessage();
		// -64 is 0xC0: a device-to-host vendor request aimed at the device. It reads up to 64
		// bytes into the buffer.
		cmd.setRequestType((byte) -64);
		cmd.setRequest((byte) 34);
		cmd.setIndex((short) 0);
		cmd.setValue((short) 0);
		cmd.setBuffer(new byte[64]);
		device.control(cmd);

		Packet response = new Packet();
		response.setData(cmd.getBuffer());
		return response;
	}

	public void requestRecalibration() {
		try {
			System.out.println("Requesting Imager Recalibration thru endpoint 0");
			ControlMessage cmd = new ControlMessage();
			// 64 is 0x40: host-to-device vendor request with no data stage; the command travels in
			// the value field.
			cmd.setRequestType((byte) 64);
			cmd.setRequest((byte) 35);
			cmd.setIndex((short) 0);
			cmd.setValue((short) 15);
			byte[] data = new byte[0]; // no data
			cmd.setBuffer(data);
			device.control(cmd);
			// Sleeping lets calibration begin before the next diagnostics read sees stale data.
			Thread.sleep(1200); // give the calibration process time to start
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/** Assumes 4 cells make up each byte (2 bits per cell) */
	public SensorMap getSensorMap() {
		try {
			SurfaceConfig config = UsbSerialReader.loadSettings(device);

			ControlMessage cmd = new ControlMessage();
			cmd.setRequestType((byte) -64);
			cmd.setRequest((byte) 36);
			cmd.setIndex((short) 0);
			cmd.setValue((short) 0);

			int sensorCount = config.getColumnCount() * config.getSensorRows();
			// At 2 bits per cell the map takes sensorCount/4 bytes, rounded up to the whole 4-byte
			// words (16 cells each) that SensorMap reads.
			byte[] data = new byte[(sensorCount + 15) / 16 * 4];
			cmd.setBuffer(data);
			device.control(cmd);

			sensorMap = new SensorMap(config, cmd.getBuffer());
		} catch (IOException ex) {
			ex.printStackTrace();
			// Null tells callers the map could not be read; the previous map is dropped.
			sensorMap = null;
		}
		return sensorMap;
	}

	void resetHub() throws IOException {
		Device device = this.device;
		// Cleared before the reset, even when no device existed: the device re-enumerates and
		// must be found again, and deviceAdded may report it before the reset returns.
		this.device = null;
		if (device != null) {
			Device hub = device.getHub();
			new Hub(hub).reset(device.getHubPortNum());
		}
	}

	int getVendorId() {
		return (DeviceComboBox.getVendorId(device));
	}

	int getProductId() {
		return (DeviceComboBox.getProductId(device));
	}

	int getBcdVersion() {
		return (DeviceComboBox.getBcdVersion(device));
	}

	String getDeviceName() {
		return (DeviceComboBox.getDisplayName(device));
	}

	int getLowByte() {
		return getProductId() & 0xFF;
	}

	int getHighByte() {
		return (getProductId() & 0xFF00) >> 8;
	}

	boolean firstRun = true;

	public void runCommandlineDiagnostics(boolean recalibrateBetweenRuns)
			throws IOException {
		// main command-line loop
		EasyIn in = new EasyIn();
		do {
			// Recalibration runs only between passes, never before the first reading.
			if (!firstRun) {
				System.out.print("\n\n\n\n\n\n\n\n\n\n\n");
				if (recalibrateBetweenRuns)
					requestRecalibration();
			}
			firstRun = false;
			System.out.print("Reading diagnostics...");
			int tries = 0;
			try {
				// Retries until at least 10 fields are recognised, with 250 ms between attempts,
				// so it gives up after about 5 s. The last reading is used even if it falls short.
				do {
					if (tries++ > 0) {
						System.out.print(".");
						Thread.sleep(250);
					}
					reading = new DiagnosticReport(getImagerDiagnostics(device), this);
				} while (reading.recognized < 10 && tries < 20); // up to 20 attempts
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			System.out.println();
			reading.sensorsPass();
			if (reading.hasSensorFault()) {
				System.out.println("System Time: "
						+ UsbSerialReader.readCounterOf(device));
				if (getSensorMap() == null)
					System.out.println("Trouble reading sensor map!!\n");
				else
					sensorMap.print();
			}
		} while (firstRun || !in.readString().equalsIgnoreCase("Q"));
	}

	public static void main(String[] args) {
		String portName = null; // default
		int i = 0;
		boolean doingHubReboot = false;		
		boolean doingHubReset = false;		
		boolean revision = false;
		boolean recalibrate = true;
		boolean skipDeviceVerification = false;
		boolean exit = false;

		if (args.length == 0 || (args.length == 1 && args[0].indexOf('?') != -1)) {
			System.out
					.println("Usage:  \n\tjava [-classpath ?] quadevel.firmup.Diagnostics [options]");
			System.out.println("\tOptions:");
			System.out
					.println("\t\t-p PORTNAME\t"
							+ " (must resemble:  COM#, /dev/?, usb-?, or socket#)");
			System.out.println("\t\t-b\tReboot gesture processor (GP)");
			System.out.println("\t\t-i\tIgnore Vendor & Product IDs");
			System.out.println("\t\t-R\tDON'T Request recalibration each cycle");
			System.out.println("\t\t-v\tReport imager version info");
			System.out.println("\t\t-X\tExit when done");
			System.out.println("\t\t-?\tPrint this usage info");
		} else {
			// Run through command line args - parsing
			for (i = 0; i < args.length; i++) {
				if (args[i].startsWith("-")) {
					// Flags are matched by letter anywhere in the argument, so "-vX" sets both. A
					// "p" takes the next argument as the port and skips the other letters.
					if (args[i].indexOf('p') != -1) {
						if (i + 1 < args.length) {
							portName = args[++i];
							continue;
						}
						System.out.println("Missing PORTNAME argument");
					}
					if (args[i].indexOf('v') != -1) {
						revision = true;
					}
					if (args[i].indexOf('i') != -1) {
						skipDeviceVerification = true;
					}
					if (args[i].indexOf('b') != -1) {
						doingHubReboot = true;
					}
					if (args[i].indexOf('B') != -1) {
						doingHubReset = true;
					}
					if (args[i].indexOf('X') != -1) {
						exit = true;
					}
					if (args[i].indexOf('R') != -1) {
						recalibrate = false;
					}
				}
				// a bare argument is taken as the port name
				else {
					portName = args[i];
				}
			}
		}

		try {
			Diagnostics diag = new Diagnostics(portName, skipDeviceVerification);
			if (diag.device != null) {
				if (revision)
					UsbSerialReader.loadSettings(diag.device).printSummary();
				// "-b" and "-B" both reset the hub port, which leaves device null; the loop then
				// starts from deviceAdded when the device comes back.
				if (doingHubReset || doingHubReboot)
					diag.resetHub();
				else
					diag.runCommandlineDiagnostics(recalibrate);
			}
		} catch (SecurityException ex) {
			System.err.println("USB permissions problem:");
			System.err.println(ex.getMessage());
		} catch (Exception ex) {
			System.out.println("Failed to aquire device:  " + ex.getMessage());
			ex.printStackTrace();
		}

		if (exit)
			System.exit(0);
	}

}
