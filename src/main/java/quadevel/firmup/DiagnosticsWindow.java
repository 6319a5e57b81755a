package quadevel.firmup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import quadevel.hid.Packet;
import usb.core.Device;

@SuppressWarnings("serial")
public class DiagnosticsWindow extends Diagnostics implements ActionListener, Runnable {

	/* MAIN WINDOW */
	static JFrame mainFrame; // main window
	JPanel mainPanel; // one panel inside the frame
	JPanel controlPanel; // contains device selection and actions
	JPanel auxPanel; // auxiliary panel, not added to the frame

	/* MAIN PANEL */
	JScrollPane reportScroll;
	JTextPane reportPane;
	Document reportDocument;
	JButton runButton;
	JButton resetButton;

	DeviceComboBox deviceSelector = null;

	/**
	 * Build main user interface
	 * 
	 * @throws IOException
	 */
	private void buildControls() throws IOException {
		/* The controlpanel will contain device selector and action buttons */
		controlPanel = new JPanel();
		auxPanel = new JPanel();

		/* SELECT DEVICE BUILD FRAME */
		JLabel deviceSelectorLabel = new JLabel("Device:");
		controlPanel.add(deviceSelectorLabel);
		deviceSelector.addActionListener(this);
		controlPanel.add(deviceSelector);

		/* CHOOSE AN ACTION */
		resetButton = new JButton("Reset Device");
		resetButton.addActionListener(this);
		controlPanel.add(resetButton);
		// The property may be absent, so it is tested for null before the prefix check.
		String os = System.getProperty("os.name");
		/* reset is only enabled on Windows XP */
		if (os != null && os.startsWith("Windows XP")) {
			resetButton.setEnabled(true);
		} else {
			resetButton.setEnabled(false);
		}
		runButton = new JButton("RUN Diagnostics...");
		runButton.addActionListener(this);
		controlPanel.add(runButton);

		this.reportPane = createReportPane();
		this.reportDocument = this.reportPane.getDocument();
		this.reportScroll = new JScrollPane(reportPane);
		this.reportScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.reportScroll.setMinimumSize(new Dimension(10, 10));
		this.reportScroll.setPreferredSize(new Dimension(600, 300));

		// The titled border with padding is wrapped around the scroll pane's existing border, so
		// the original frame line is kept inside.
		this.reportScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Diagnostic Report"), BorderFactory.createEmptyBorder(5, 5, 5, 5)),
				reportScroll.getBorder()));

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(controlPanel, BorderLayout.NORTH);
		mainPanel.add(reportScroll, BorderLayout.CENTER);
	}

	// Perform the command
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == runButton) {

			if (preDiagnosticsCheck(deviceSelector.getSelectedDevice(), "Reading diagnostics...")) {
				// Diagnostics run later on the event dispatch thread through run(). That lets the
				// cleared report and the status message be queued for painting before the blocking
				// reads start.
				SwingUtilities.invokeLater(this);
			}

		} else if (e.getSource() == deviceSelector) {

			if ("comboBoxChanged".equals(e.getActionCommand())) {

			}

		} else if (e.getSource() == resetButton) {

			try {
				if (preDiagnosticsCheck(deviceSelector.getSelectedDevice(), "Reseting USB port...")) {
					USBupgrader.resetDevice(deviceSelector.getSelectedDevice()); // throws IOException
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	protected void initStyles(JTextPane textPane) {
		// Initialize some styles.
		Style def = StyleContext.getDefaultStyleContext()
				.getStyle(StyleContext.DEFAULT_STYLE);

		Style regular = textPane.addStyle("regular", def);
		StyleConstants.setFontSize(regular, 14);
		StyleConstants.setForeground(regular, Color.lightGray);
		// def is the shared default style, so the font family changes here and at the "Courier"
		// step below alter every style that inherits from it. The last setting applies to all of
		// them.
		StyleConstants.setFontFamily(def, "SanSerif");

		Style s = textPane.addStyle("italic", regular);
		StyleConstants.setItalic(s, true);

		s = textPane.addStyle("bold", regular);
		StyleConstants.setBold(s, true);

		s = textPane.addStyle("small", regular);
		StyleConstants.setFontSize(s, 12);

		s = textPane.addStyle("tiny", regular);
		StyleConstants.setFontSize(s, 10);

		s = textPane.addStyle("large", regular);
		StyleConstants.setFontSize(s, 16);

		// The later color styles inherit from regular, which itself inherits from def, so this
		// family also applies to the earlier ones.
		StyleConstants.setFontFamily(def, "Courier");
		s = textPane.addStyle("green", regular);
		StyleConstants.setForeground(s, Color.green);

		s = textPane.addStyle("red", regular);
		StyleConstants.setItalic(s, true);
		StyleConstants.setForeground(s, Color.red);

		s = textPane.addStyle("yellow", regular);
		StyleConstants.setForeground(s, Color.yellow);

		s = textPane.addStyle("blue", regular);
		StyleConstants.setForeground(s, Color.blue);

		s = textPane.addStyle("magenta", regular);
		StyleConstants.setForeground(s, Color.magenta);

		s = textPane.addStyle("gray", regular);
		StyleConstants.setForeground(s, Color.gray);
	}

	private JTextPane createReportPane() {
		String[] initString = {
				"\nSelect a connected MultiTouch device, then click Run Diagnostics...\n",
				"\nPlease keep hands and other objects off the surface while diagnostics run!\n"
		};

		// Must be index-aligned with initString. Each message is inserted with the style at the
		// same position.
		String[] initStyles = { "bold", "red" };

		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setBackground(Color.black);
		initStyles(textPane);
		Document doc = textPane.getDocument();
		// Now initialize with styled text.
		try {
			for (int i = 0; i < initString.length; i++) {
				doc.insertString(doc.getLength(), initString[i], textPane
						.getStyle(initStyles[i]));
			}
		} catch (BadLocationException ble) {
			System.err.println("Couldn't insert initial text.");
		}
		return textPane;
	}

	// clears the report; returns true if a device is selected
	public boolean preDiagnosticsCheck(Device d, String message) {
		try {
			// Every check clears the whole report first, so the output of one run never
			// accumulates with the next.
			reportDocument.remove(0, reportDocument.getLength());
			if (d == null) {
				reportDocument.insertString(reportDocument.getLength(),
						"\nNo TouchCo devices detected.  \n"
								+ "\tTry replugging your unit's USB cable,\n"
								+ "\t\tor try a different USB port.\n",
						reportPane.getStyle("yellow"));
				return false;
			}

			reportDocument.insertString(reportDocument.getLength(), message,
					reportPane.getStyle("bold"));
			// The device is stored only when it is non-null and the message was written.
			// runNviewDiagnostics reads this field.
			this.device = d;
			return true; // OK!
		} catch (BadLocationException e1) {
			// As you might guess, this shouldn't happen. But just in case,
			// let's do something we can still read.
			System.err.println("Couldn't insert text.");
		}
		return false;
	}

	public void run() {
		this.runNviewDiagnostics();
	}

	public void runNviewDiagnostics() {
		try {
			try {
				// The first run takes the device's current calibration as it is. Every later run
				// asks for a recalibration first, so repeated runs measure a freshly calibrated
				// surface.
				if (!firstRun) {
					requestRecalibration();
				}
				firstRun = false;

				int tries = 0;

				do {
					if (tries++ > 0) {
						this.reportDocument.insertString(
								this.reportDocument.getLength(), ".",
								this.reportPane.getStyle("bold"));
						Thread.sleep(250); // wait 250ms between tries
					}

					// A new report is built from every read, so only the last attempt's counts
					// reach sensorsPass(), even when an earlier try saw more frames.
					reading = this.new DiagnosticsReport(
							getImagerDiagnostics(device));

				} while (reading.recognized < 10 && tries < 10);
				// retry until at least 10 frames are recognized, at most 10 tries
				System.out.println("Recognized " + reading.recognized
						+ " frames on " + tries + " tries");
				reading.sensorsPass();
			} catch (IOException e) {

				reportDocument
						.insertString(reportDocument.getLength(),
								"Could not get Diagnostic Data:  \n"
										+ e.getMessage(),
								reportPane.getStyle("bold"));
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BadLocationException e1) {
			// As you might guess, this shouldn't happen. But just in case,
			// let's do something we can still read.
			System.err.println("Couldn't insert text.");
		}
	}

	/**
	 * Create the frame
	 * 
	 */
	protected JFrame createFrame() {
		mainFrame = new JFrame("MultiTouch System Diagnostics");

		try {
			// A failure to set the system look and feel leaves the default one in use. The controls
			// were built before, so they are updated to it.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(mainPanel);
		} catch (Exception exc) {
			// Ignore error.
		}

		Toolkit toolKit = mainFrame.getToolkit();
		final Class<? extends DiagnosticsWindow> c = this.getClass();
		URL url = c.getResource("images/handicon.gif");
		// A missing icon resource is only logged, and the frame keeps the default icon.
		if (url != null) {
			ImageIcon icon = new ImageIcon(url);
			Image img = icon.getImage();
			mainFrame.setIconImage(img);
		} else {
			System.out.println("Could not find frame icon");
		}

		mainFrame.getContentPane().add(mainPanel);

		mainFrame
				.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() { // close or hide the
			// window when it is closed
			public void windowClosing(WindowEvent winEvt) {
				closeFWindow();
			}
		});

		mainFrame.pack();
		mainFrame.setVisible(true);
		return mainFrame;
	}
	
	/**
	 * Create the window the first time, just show it subsequent times
	 * 
	 * @param d
	 *            device selector to use
	 */
	public static DiagnosticsWindow showFWindow(DeviceComboBox d) {
		// Only the first call builds a window and returns it. Later calls re-show the shared frame
		// and return null, so callers must not rely on the return value.
		if (DiagnosticsWindow.mainFrame == null) {
			return new DiagnosticsWindow(d, null);
		} else {
			DiagnosticsWindow.mainFrame.setVisible(true);
		}
		return null;
	}

	/**
	 * Close the window Just hide it if it exists
	 */
	public void closeFWindow() {
		// Running without a launcher or other window, or before any frame exists, ends the whole
		// JVM. Otherwise the frame is disposed but mainFrame stays non-null, so showFWindow re-shows
		// it instead of building a new one.
		if (UtilityLauncher.runsAlone(mainFrame) || DiagnosticsWindow.mainFrame == null) {
			// Exit if we're running stand-alone
			System.exit(0);
		} else {
			// otherwise, just hide the window
			DiagnosticsWindow.mainFrame.hide();
			DiagnosticsWindow.mainFrame.dispose();
		}
	}

	/**
	 * Main part of the program
	 * 
	 * @param args
	 *            Arguments
	 */
	public static void main(String[] args) {
		String portname = null;

		// Help is printed only for a single argument containing '?'. The window still opens
		// afterwards, with no port.
		if (args.length == 1 && args[0].indexOf('?') != -1) {
			System.out.println("Usage:  \n"
					+ "\tjava [-classpath ?] quadevel.firmup.DiagnosticsWindow [-p portname]");
			System.out.println("\tOptions:");
			System.out
					.println("\t\t-p PORTNAME\t (must resemble:  COM#, /dev/?, usb-?, or socket#)");
			System.out.println("\t\t-?\tPrint this usage info");
		} else {
			int targc = 0;
			for (targc = 0; targc < args.length; targc++) {
				/* get the portname */
				if (args[targc].startsWith("-") && args[targc].indexOf('p') != -1) {
					if (++targc < args.length) {
						portname = args[targc];
					} else
						System.out.println("Missing PORTNAME argument");
				}
			} // check next arg
		}

		if (portname != null) {
			new DiagnosticsWindow(null, portname);
		} else {
			new DiagnosticsWindow(null, null);
		}
	}

	/**
	 * Create a new iGesture Gui. Launch run(), relayout frame, etc.
	 * 
	 * @param selector
	 */
	public DiagnosticsWindow(DeviceComboBox selector, String portname) { 
		
		try {
			this.portName = portname;
			
			// use the given device selector, or create one
			if(selector != null) {
				this.deviceSelector = selector;
			}
			else {
				deviceSelector = new DeviceComboBox();
			}
			
			// Init Diagnostics instance variables
			this.host 		   = deviceSelector.getHost();
			System.out.println("<!-- " + this.host + " -->");
			
			// Controls must exist before createFrame, which adds mainPanel to the content pane.
			buildControls();
			createFrame(); // add buttons, etc.
			
			//Open the device 
			if(portname != null) {
				// A port name makes the window open that device at once and start diagnostics.
				// Without one, the user picks a device from the selector.
				device = this.host.getDevice(portname);
				
				if (device == null) {
					throw new IOException("iGestureDevice missing or bad port identifier string.");
				}
				
				// Verification happens before selection and the pre-check, so a bad device fails
				// here as an IOException. That IOException is caught below.
				DeviceComboBox.verifyDevice(device, this.checkVendor, true, false);
				deviceSelector.setSelectedItem(device);
				
				if (preDiagnosticsCheck(device, "Reading diagnostics...")) {
					SwingUtilities.invokeLater(this);
				}
			}
				
		} catch (SecurityException se) {
			System.err.println("USB permissions problem:");
			System.err.println(se.getMessage());
		} catch (IOException ioe) {
			System.out.println("Failed to aquire device:  "
					+ ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	class DiagnosticsReport extends ConfigBlock {

		/**
		 * Reset in sensorsPass, and set by any warning logged after that.
		 */
		boolean warned = false; // set when any warning was logged

		void logError(String s) {
			try {
				reportDocument.insertString(reportDocument.getLength(),
						"ERROR: " + s, reportPane.getStyle("red"));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
			// Any logged error marks the report as failing.
			passing = false;
		}

		void logWarning(String s) {
			try {
				reportDocument.insertString(reportDocument.getLength(),
						"WARNING: " + s, reportPane.getStyle("yellow"));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
			warned = true;
		}

		void logSuccess(String s) {
			try {
				reportDocument.insertString(reportDocument.getLength(), s,
						reportPane.getStyle("green"));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
		}

		void logText(String s) {
			try {
				reportDocument.insertString(reportDocument.getLength(), s,
						reportPane.getStyle("bold"));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
		}

		void logStyled(String s, String style) {
			try {
				reportDocument.insertString(reportDocument.getLength(), s,
						reportPane.getStyle(style));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
		}

		void logGray(String s) {
			try {
				reportDocument.insertString(reportDocument.getLength(), s,
						reportPane.getStyle("gray"));
			} catch (BadLocationException e1) {
				// As you might guess, this shouldn't happen. But just in case,
				// let's do something we can still read.
				System.err.println("Couldn't insert text.");
			}
		}

		void drawSensorMap(Diagnostics.SensorMap map) {

			// The header is cumulative. Columns 0..39 are always labeled, 40..63 are added
			// together once columns exceed 40, then one 8-wide label is added per further block.
			// Each label is 8 characters wide, matching one character per cell below.
			logGray("  |0      |8      |16     |24     |32     ");
			if (map.columns > 40)
				logGray("|40     |48     |56     ");
			if (map.columns > 64)
				logGray("|64     ");
			if (map.columns > 72)
				logGray("|72     ");
			if (map.columns > 80)
				logGray("|80     ");
			if (map.columns > 88)
				logGray("|88     ");
			if (map.columns > 96)
				logGray("|96     ");
			if (map.columns > 104)
				logGray("|104    ");
			if (map.columns > 112)
				logGray("|112    ");
			if (map.columns > 120)
				logGray("|120    ");
			if (map.columns > 128)
				logGray("|128    ");

			for (int i = 0; i < map.rows; i++) {
				// Row numbers are printed in hex, so row 10 shows as "a".
				logStyled("\n" + Integer.toHexString(i) + " ", "gray");
				for (int x = 0; x < map.columns; x++) {
					// Cell values other than 0..3 print nothing, which shifts the rest of that row
					// left.
					if (map.cells[i][x] == SensorMap.CELL_EMPTY) {
						logStyled("-", "gray");
					} else if (map.cells[i][x] == SensorMap.CELL_LIGHT) {
						logStyled("L", "blue");
					} else if (map.cells[i][x] == SensorMap.CELL_HEAVY) {
						logStyled("H", "red");
					} else if (map.cells[i][x] == SensorMap.CELL_NULL) {
						logStyled("N", "magenta");
					}
				}
			}
			logText("\n");
		}

		void reportShortedRows(String adjective, int bits) {
			logError(adjective + "Sensor Row Pairs Shorted: ");
			// Only the low 8 bits are read. Each set bit i names row pair i*2. For example, bits
			// 0x05 print " 0 4".
			for (int i = 0; i < 8; i++) {
				if ((bits & (1 << i)) != 0)
					logStyled(" " + (i * 2) + "", "red");
			}
			logText("\n");
		}

		/**
		 * Returns false without resetting passing or warned when the packet was not valid.
		 */
		boolean sensorsPass() {
			if (!valid) {
				logWarning("\n\nDevice did not return any Diagnostic Data.\n"
						+ "  Try restarting Diagnostics Utility or replugging USB cable.\n");
				return false;
			}
			passing = true;
			warned = false;

			logText("\n\n");

			// A low byte of 0 stops the report before any sensor checks, since a device in that
			// state has no useful sensor data to show.
			if (DiagnosticsWindow.this.getLowByte() == 0) {
				logWarning("Device is stuck in Firmware Upgrade Mode and needs to be reset or replugged.\n");
				logWarning("If device won't leave Firmware Upgrade Mode, reapply the last upgrade.\n");
				return false;
			} else {
				logText("Diagnostic Report for " + DiagnosticsWindow.this.getDeviceName() + ":\n");

				if (recognized == 0) {
					logError("Device did not scan sensor array properly.  \n"
							+ "  If this error persists, contact TouchCo Support\n");
					return false;
				}

				if (rightMux != 0) {
					// With a high byte of 8 or more, mux bits are reported as shorted row pairs.
					// Below 8 the raw bits are shown as a mux fault. Note that rightMux is
					// reported as "Left" and leftMux as "Right".
					if (DiagnosticsWindow.this.getHighByte() >= 8) {
						reportShortedRows("Left ", rightMux);
					} else {
						logError("Left Sensor Mux Malfunctioning (Bits 0x"
								+ Integer.toHexString(rightMux) + ")\n");
					}
				}

				if (leftMux != 0) {
					if (DiagnosticsWindow.this.getHighByte() >= 8) {
						reportShortedRows("Right ", leftMux);
					} else {
						logError("Right Sensor Mux Malfunctioning (Bits 0x"
								+ Integer.toHexString(leftMux) + ")\n");
					}
				}

				if (tooLow > 0)
					logWarning("Found " + tooLow + " marginally low sensors\n");

				if (tooHigh > 0)
					logWarning("Found " + tooHigh + " marginally high sensors\n");

				if (sensorsBad > 0)
					logError("Found " + sensorsBad + " bad sensors\n");

				// Gain outside 84..110 inclusive is only a warning and does not clear passing.
				if (sensorGain < 84 || sensorGain > 110) {
					logWarning("Sensor gain marginal (" + sensorGain + ")\n");
				}

				// passing is cleared only by logError, and warned is set only by logWarning. Both
				// are reset at the start of sensorsPass, so this summary reflects only the checks
				// above it. Errors logged later, such as bus or mapping failures, do not change
				// the summary line.
				if (!passing) {
					logError("\tRun Diagnostics again, keeping surface free of hands and liquids.\n");
					logError("\tIf sensor ERRORs persist, contact support@touchco.example\n");
				} else if (warned) {
					logWarning("\tIf you have also noticed sluggish pointing or spontaneous keypresses\n");
					logWarning("\tin some region of the surface, contact support@touchco.example\n");
				} else {
					logSuccess("All sensor array tests PASSED!\n");
				}

				if (sensorsBad > 0) { // verbosely print map of bad sensors
					logText("  Sometimes cleaning fluids or hands on surface can temporarily \n\tcause a few false-positive ");
					logStyled("High", "red");
					logText("/");
					logStyled("Low", "blue");
					logText("/");
					logStyled("Noisy", "magenta");
					logText(" sensor readings below.\n"
							+ "  However, blocks of 16 or more ");
					logStyled("H", "red");
					logText("/");
					logStyled("L", "blue");
					logText("/");
					logStyled("N", "magenta");
					logText(" sensors indicate \n"
							+ "\thardware failure that must be repaired at the factory.\n");

					// getSensorMap() is tested, but the field sensorMap is what gets drawn.
					if (DiagnosticsWindow.this.getSensorMap() != null) {
						drawSensorMap(DiagnosticsWindow.this.sensorMap);
					} else
						System.out.println("\t(Trouble reading sensor map!)\n");
				}
				if (badDataBus != 0 || badAddrBus != 0 || badXilinxBus != 0
						|| badCypressBus != 0) {
					logError("Possible malfunction in Gesture Processor Bus Wires\n");
				}
				// A konfigFile value of 1 with no load errors is the primary mappings. Values
				// above 1 mean a backup was used. A value of 0 or less, or any load error, is a
				// failure.
				if (konfigFile >= 1 && loadErrors <= 0) {
					if (konfigFile > 1) {
						logWarning("Using backup Key/Gesture Mappings\n");
						logWarning("\tUpgrade of primary mappings may have been interrupted.\n");
						logWarning("\tPlease retry firmware upgrade.\n");
						logWarning("\tIf upgrade fails, contact support@touchco.example\n");
					} else {
						logSuccess("Loaded " + packetsLoaded
								+ " Key/Gesture Mappings SUCCESFULLY\n");
					}
				} else {
					logError("Failed to load Key/Gesture Mappings!\n");
					logError("\tPlease retry firmware upgrade.\n");
					logError("\tIf upgrade fails, contact support@touchco.example\n");
				}

				// The dictionary and keymatrix details are checked only for low bytes 0x0A and
				// 0x0B. Other models skip this block entirely.
				if (DiagnosticsWindow.this.getLowByte() == 0x0B || DiagnosticsWindow.this.getLowByte() == 0x0A) {
					if (loadedSpell == 0 || markov == 0) {
						logWarning("Spelling Dictionary Missing!\n");
						logWarning("\tContact support@touchco.example\n");
					}
					if (keymatrix > 0)
						this.logSuccess("    Keymatrix#: "
								+ keymatrix);
					if (countryCode > 0)
						this.logSuccess("    CountryCode: "
								+ countryCode);
					if (dielectric > 0)
						this.logSuccess("    Dielectric: "
								+ dielectric);
					this.logSuccess("\n");
				}

			} // if LowByte != 0

			logText("Testing Complete.");

			return passing;
		} // sensorsPass()

		protected DiagnosticsReport() {
		}

		public DiagnosticsReport(Packet resp) {
			super(resp);
		} // constructor

	} // class DiagnosticsReport

}
