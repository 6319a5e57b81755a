/*
 * Shows a panel where the user picks how to upgrade a device's firmware: the default file set or
 * hand-picked .byt files. Pressing Start queues this panel's run() on the Swing event thread.
 * run() builds a USBupgrader and resolves the File array for the chosen command: from given names,
 * from the device's product id, version and keymatrix, or from the file chooser. It then queues
 * ChooserRemover, which swaps this panel in its parent for an UpgradePanel holding those files.
 * The command and selectedFiles fields carry the choice between the listeners, run() and
 * ChooserRemover; an exception in run() is shown in dialogs and the panel stays.
 */
package quadevel.firmup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import usb.core.Device;

/**
 * Runnable so the Start button can hand the whole panel to SwingUtilities.invokeLater; run() then
 * executes on the event thread, which lets it open dialogs directly.
 */
public class UpgradeChooser extends JPanel implements Runnable {

	public static final String COPYRIGHT =
	    "(C) Copyright Example Devices, Inc. 2000,2002."
	  + "  All rights reserved.";

	/**
	 * Static, so the upgrader made by the latest run() is shared by every instance; ChooserRemover
	 * passes it on to the UpgradePanel.
	 */
	public static USBupgrader upgrader;

	/**
	 * These strings double as the radio buttons' action commands, and run() and ChooserRemover
	 * compare command against them by reference, so command must hold one of these very objects;
	 * the leading <html> lets the constructor add line breaks and bold names.
	 */
	static String defaultLabel = "<html>Apply Default Upgrade for this Product  ";
	static String otherLabel   = "Upgrade from other device binaries:  ";
	static String revertLabel  = "Revert to Original Firmware";

	/**
	 * Number of fileNames entries to use; when zero, run() derives the default files from the
	 * connected device instead.
	 */
	int fileCount = 0;
	boolean hasRevert;
	/**
	 * When true, getDefaultFilesForDevice also fills slot 2 (boot) and slot 3 (touch) of its
	 * result where those names exist.
	 */
	boolean extendedFiles;
	boolean restartOnDone;
	/**
	 * Action command of the selected option; the constructor sets it, then CommandListener and the
	 * Choose... dialog replace it.
	 */
	String command;

	JRadioButton defaultRadio   = null;
	JRadioButton otherRadio     = null;
	JRadioButton revertRadio    = null;

	private String [] fileNames; 
	/**
	 * Files handed to UpgradePanel; filled by the file chooser for the other option or by run()
	 * for the default option, and cleared when the chooser is cancelled.
	 */
	private File [] selectedFiles;

	/**
	 * Each branch either returns or falls through to queue ChooserRemover; an exception from file
	 * selection, checking or the device lookup skips the panel swap, so the user stays here.
	 */
	public void run() {
		try {
			// A fresh upgrader is built on every Start press from the device chosen in
			// UpgradeSelectPanel, and stays linked to this chooser until ChooserRemover clears the
			// link.
			this.upgrader = new USBupgrader(UpgradeSelectPanel.deviceChooser);
			this.upgrader.setUpgradeChooser(this);
			if (command == UpgradeChooser.revertLabel) {
				// Setup Revert Task
				System.out.println("Running Reverter?:  " + command);
				// ChooserRemover nulls selectedFiles for this command, so the UpgradePanel gets no
				// files.
				SwingUtilities.invokeLater(new ChooserRemover());
				return;
			} else if (command == UpgradeChooser.defaultLabel) {
				// When file names were given, each one is checked as a firmware file. Otherwise
				// the default set is derived from the connected application-mode device.
				if (fileCount != 0) {
					selectedFiles = new File[fileCount];
					for (int ii = 0; ii < fileCount; ii++) {
						selectedFiles[ii] = upgrader.selectFirmware(fileNames[ii]);
					}
				} else {
					selectedFiles = getDefaultFilesForDevice(upgrader.appModeDevice,upgrader);
					// Setup Default Upgrade selectedFiles
				}
			} else if (command == UpgradeChooser.otherLabel) {
				// Null when the chooser was never approved or its last use was cancelled.
				if (selectedFiles == null) {
					JOptionPane.showMessageDialog(this, "You haven't selected any " + DeviceComboBox.getProductName(upgrader.appModeDevice) + " binaries with the chooser!");
					return;
				}
				// Every picked file is checked before the swap; the first failure throws into the
				// catch below.
				for (int ii = 0; ii < selectedFiles.length; ii++) {
					upgrader.checkUpgradeFile(selectedFiles[ii]);
				}
			}
			SwingUtilities.invokeLater(new ChooserRemover());
		} catch(Exception ex) {
			// Two dialogs in a row, the exception's message and then a prompt to pick again, while
			// the panel stays visible.
			indicateFailure(ex);
			JOptionPane.showMessageDialog(this, "Please select other files or exit");
		}
	}

	public void indicateFailure(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot start upgrade!", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Replaces this chooser in its parent with an UpgradePanel built from the shared upgrader,
	 * selectedFiles and restartOnDone; once removed the chooser has no parent, so a later queued
	 * run adds nothing.
	 */
	class ChooserRemover implements Runnable {
		public void run() {
			Component me = UpgradeChooser.this;
			Container parent = me.getParent();

			if (parent != null) {
				upgrader.setUpgradeChooser(null);
				me.setVisible(false);
				parent.remove(me);
				if (command == UpgradeChooser.revertLabel) {
					selectedFiles = null;
				}
				parent.add(new UpgradePanel(upgrader,selectedFiles,restartOnDone));
				// Lays out the parent again so the new child appears.
				parent.validate();
			}

		}
	}

	/**
	 * Maps the product id low byte (pid), high byte (ver) and keymatrix (km) to names under fbin/
	 * and resolves each through upgrader.selectFirmware. The result has four slots: app and
	 * non-app images in 0 and 1 (swapped for ver 0x10), boot in 2, touch config in 3; slots 2 and
	 * 3 stay null unless requested. Unknown versions or a cancelled identity dialog throw
	 * IOException.
	 */
	public File [] getDefaultFilesForDevice(Device dev,USBupgrader upgrader)
		throws IOException, FileNotFoundException
	{
		// A branch sets a builder to null when that product has no such file; the tail skips null
		// boot and touch builders.
		StringBuffer baseApp    = new StringBuffer("fbin/konfig");
		StringBuffer baseBoot   = new StringBuffer("fbin/konfig");
		StringBuffer baseNonapp = new StringBuffer("fbin/");
		StringBuffer baseTouch  = new StringBuffer("fbin/");
		boolean touchCfg = false;
		int pid = DeviceComboBox.getProductIdLowByte(dev);
		int ver = DeviceComboBox.getProductIdHighByte(dev);
		int bcdVersion = DeviceComboBox.getBcdVersion(dev);
		int km  = 0;
		// Below BCD 0x0111 the keymatrix is not queried and km stays 0, which pids 8, 10 and 17
		// treat as no suffix and pids 11, 12 and 13 replace with a fallback.
		if (bcdVersion >= 0x0111) {
			km = DeviceComboBox.getKeymatrix(dev);
		}

		// A zero pid makes the user choose the product; ver 0x08 alone settles on pid 7 without
		// asking.
		if (pid == 0) {
			if (ver == 0x04) {
				String[] options = {
					"Retro Split Keyboard  (beige)",
				    "iGesture NumPad/Keyboard (black)" 
				};
				Object selectedValue = JOptionPane.showInputDialog(
					this,
					"Cannot determine exact identity of device being upgraded.\n"
					+ "Please select from choices below, or Cancel and try replugging.\n",
					"Product Identity Checking",
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);

				// showInputDialog returns the chosen element of options itself, so the identity
				// checks match; Cancel returns null and reaches the exception.
				if (selectedValue == options[0]) {
					pid = 9; // retro
				} else if (selectedValue == options[1]) {
					pid = 8; // numpad/keyboard
				} else {
					throw new IOException("Cannot determine default files for this product");
				}
			} else if (ver == 0x08) {
				pid = 7; /* iGesture Pad */
			} else {
				String[] options = {
					"iGesture Pad      (no keys, black)",
					"iGesture NumPad/Keyboard (black keys)",
					"iGesture Retro/Keyboard (beige keys)",
					"TouchStream Mini      (blue background)",
					"TouchStream ST/LP (burgundy QWERTY w/Pinky ENTER)",
					"TouchStream ST/LP (Programmers/Foreign, NO Pinky ENTER!)",
					"TouchStream MacNTouch" };
				Object selectedValue = JOptionPane.showInputDialog(
					this,
					"Cannot determine exact identity of device being upgraded.\n"
					+ "Please select from choices below, or Cancel and try replugging.\n",
					"Product Identity Checking",
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);

				if (selectedValue == options[0]) {
					pid = 7; /* iGesture Pad */
				} else if (selectedValue == options[1]) {
					pid = 8; /* numpad/keyboard */
				} else if (selectedValue == options[2]) {
					pid = 9; /* retro */
				} else if (selectedValue == options[3]) {
					pid = 10; // Blue TouchStream Mini
				} else if (selectedValue == options[4]) {
					pid = 11; // burgundy touchstream
					// The dialog choice fixes km: option 4 gives 0x20 (32), so on ver 5 the pid 11
					// branch builds fbin/konfig4f0040stealth32.U.byt.
					km = 0x20;  // QWERTY w/Pinky ENTER
				} else if (selectedValue == options[5]) {
					pid = 11; // burgundy touchstream
					km = 0x22;  // Programmers/Foreign layout
				} else if (selectedValue == options[6] && ver == 9) {
					pid = 13; // MacNTouch
					km = 0x29;
				} else {
					throw new IOException("Cannot determine which upgrade files to use on this product.");
				}
			}
		} // pid zero check

		if ((pid == 9)) {
			if (ver == 0x04) {
				baseApp.append("408040");
				baseApp.append("gestretro.U.byt");
				baseBoot.append("406040");
				baseBoot.append("fitsretro.U.byt");
				baseNonapp.append("iGestureRetro.U.byt");
				baseTouch = null;
			} else if (ver == 0x09) {
				baseApp.append("4f0040retro.U.byt");
				baseBoot.append("4e0040retro.U.byt");
				baseNonapp.append("digitalMini.U.byt");
				baseTouch = null;
			} else {
				throw new IOException("Unexpected Retro Processor version: 0x" + Integer.toHexString(ver));
			}
		} else if (pid == 8) {
			if (ver == 0x04) {
				baseApp.append("408040");
				baseApp.append("gestretro.U.byt");
				baseBoot.append("406040");
				baseBoot.append("fitsretro.U.byt");
				baseNonapp.append("iGestureNumPadGP4.U.byt");
				baseTouch = null;
			} else {
				if (ver == 0x14) {
					baseApp.append("f0040fivnumpad");
					baseBoot.append("e0040fivnumpad");
					baseNonapp.append("fivmini.U.byt");
					baseTouch = null;		
				} else {
					baseApp.append("4f0040numpad");
					baseBoot.append("4e0040numpad");
					if (ver == 0x09) {
						baseNonapp.append("digitalMini.U.byt");
						baseTouch.append("digitalMini.T.byt");
					} else if (ver == 0x05 || ver == 0x06) {
						baseNonapp.append("mini.U.byt");
						baseTouch.append("mini.T.byt");
						// touchCfg makes the tail fill slot 2 with the boot image even when
						// extendedFiles is false.
						touchCfg = true;
					} else {
						throw new IOException("Unexpected NumPad Processor version: 0x" + Integer.toHexString(ver));
					}
				}
				// km is appended in decimal: km 0x21 on a ver 0x05 pid 8 device gives
				// fbin/konfig4f0040numpad33.U.byt, while 0 and 255 add no suffix.
				if (km != 0 && km != 255) {
					baseApp.append(km);
					baseBoot.append(km);
				}
				baseApp.append(".U.byt");
				baseBoot.append(".U.byt");
			}
		} else if (pid == 7) {
			if (ver == 0x10) {
				baseApp.append("1c840fivpad.U.byt");
				baseNonapp.append("fivpad.U.byt");
				baseBoot = null;
				baseTouch = null;
			} else if (ver == 8) {
				baseApp.append("408040pad.U.byt");
				baseBoot.append("406040pad.U.byt");
				baseNonapp.append("digitalPad.U.byt");
				baseTouch = null;
			} else if (ver == 0x05 || ver == 0x06) {
				baseApp.append("4f0040gestpad.U.byt");
				baseBoot.append("4e0040gestpad.U.byt");
				baseNonapp.append("mini.U.byt");
				baseTouch.append("mini.T.byt");
			} else {
				throw new IOException("Unexpected Pad Processor version: 0x" + Integer.toHexString(ver));
			}
		} else if (pid == 10) {
			if (ver== 0x14) {
				baseApp.append("f0040fivmini");
				baseBoot.append("e0040fivmini");
				baseNonapp.append("fivMini.U.byt");
				baseTouch = null;
			} else {
				baseApp.append("4f0040mini");
				baseBoot.append("4e0040mini");
				if  (ver == 0x09) {
					baseNonapp.append("digitalMini.U.byt");
					baseTouch.append("digitalMini.T.byt");
				} else if (ver == 0x05 || ver == 0x06) {
					baseNonapp.append("mini.U.byt");
					baseTouch.append("mini.T.byt");
				} else {
					throw new IOException("Unexpected Mini Processor version: 0x" + Integer.toHexString(ver));
				}
			}
			if (km != 0 && km != 255) {
				baseApp.append(km);
				baseBoot.append(km);
			}
			baseApp.append(".U.byt");
			baseBoot.append(".U.byt");
		} else if (pid == 11) {
			// Values outside 0x20..0x3f fall back to 0x20, so the name always carries a number
			// from 32 to 63.
			if (km < 0x20 || km > 0x3f) {
				// bad keymatrix value
				System.err.println("Warning:  Reported Keymatrix " + km);
				km = 0x20;
			}
			if (ver == 0x14) {
				baseApp.append("f0040fivlp" + km + ".U.byt");
				baseBoot.append("e0040fivlp" + km + ".U.byt");
				baseNonapp.append("fivTouchstream.U.byt");
				baseTouch = null;
			} else {
				baseApp.append("4f0040stealth" + km + ".U.byt");
				baseBoot.append("4e0040stealth" + km + ".U.byt");
				if  (ver == 0x09) {
					baseNonapp.append("digitalTouchstream.U.byt");
					baseTouch.append("digitalTouchstream.T.byt");
				} else if (ver == 0x05 || ver == 0x06) {
					baseNonapp.append("touchstream.U.byt");
					baseTouch.append("touchstream.T.byt");
				} else {
					throw new IOException("Unexpected TouchStream Processor version: 0x" + Integer.toHexString(ver));
				}
			}
		} else if (pid == 12) {
			if (km < 0x20 || km > 0x3f) {
				// bad keymatrix value
				System.err.println("Warning:  Reported Keymatrix " + km);
				km = 0x20;
			}
			baseApp.append("4f0040ultrathin" + km + ".U.byt");
			baseBoot.append("4e0040ultrathin" + km + ".U.byt");
			baseNonapp.append("ultrathin.U.byt");
			baseTouch.append("ultrathin.T.byt");
		} else if (pid == 13) {   // MacNTouch
			if (km < 0x20 || km > 0x3f) {
				// bad keymatrix value
				System.err.println("Warning:  Reported Keymatrix " + km);
				// Here the fallback is 0x29, giving macntouch41 in the names.
				km = 0x29;
			}
			baseApp.append("4f0040macntouch" + km + ".U.byt");
			baseBoot.append("4e0040macntouch" + km + ".U.byt");
			baseNonapp.append("MacNTouch15.U.byt");
			baseTouch.append("MacNTouch15.T.byt");
		} else if (pid == 17) {
			baseApp.append("4f0040tablet");
			baseBoot.append("4e0040tablet");
			if (km != 0 && km != 255) {
				baseApp.append(km);
				baseBoot.append(km);
			}
			baseApp.append(".U.byt");
			baseBoot.append(".U.byt");
			baseNonapp.append("digitalTablet.U.byt");
			baseTouch.append("digitalTablet.T.byt");
		}

		File [] retval;
		retval = new File[4];

		retval[0] = upgrader.selectFirmware(baseApp.toString());
		retval[1] = upgrader.selectFirmware(baseNonapp.toString());
		// For ver 0x10 slot 0 gets the non-app file and slot 1 the app file; selectFirmware is
		// called again for both names instead of swapping the two results.
		if (ver == 0x10) {  // files get swapped for this processor
			retval[0] = upgrader.selectFirmware(baseNonapp.toString());
			retval[1] = upgrader.selectFirmware(baseApp.toString());
		}

		// With neither flag set the result is {app, nonapp, null, null}; slot 3 needs
		// extendedFiles itself, touchCfg alone is not enough.
		if (extendedFiles || touchCfg) {
			if (baseBoot != null)
				retval[2] = upgrader.selectFirmware(baseBoot.toString());
			if (extendedFiles && baseTouch != null) {
				retval[3] = upgrader.selectFirmware(baseTouch.toString());
			}
		}

		return retval;
	}

	/**
	 * Copies the clicked radio button's action command, one of the label constants, into command
	 * for run().
	 */
	class CommandListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			command = e.getActionCommand();
		}
	}

	/**
	 * fileNames must hold at least fileCount entries, since both the label and run() index it up
	 * to fileCount-1.
	 */
	public UpgradeChooser(String[] fileNames,int fileCount,boolean extendedTwoFileUpgrade,boolean restartAfterUpgrade) {
		this.fileNames = fileNames;
		this.fileCount = fileCount;
		hasRevert = false;
		extendedFiles = extendedTwoFileUpgrade;
		restartOnDone = restartAfterUpgrade;
		defaultRadio = null;
		int ii;

		String defLabel = defaultLabel;
		// Names are listed two per line, a break and bold italic starting at every even index: a,
		// b, c give ":<br> &nbsp;&nbsp;<i><b>a, b, <br> &nbsp;&nbsp;<i><b>c".
		if (this.fileCount > 0) {
			defLabel += ":";
			for (ii = 0; ii < this.fileCount; ii++) {
				if ((ii&1) == 0) {
					defLabel += "<br> &nbsp;&nbsp;<i><b>";
				}
				defLabel += fileNames[ii];
				if (ii < this.fileCount-1) {
					defLabel += ", ";
				}
			}
		}
		defaultRadio = new JRadioButton(defLabel);

		defaultRadio.setMnemonic(KeyEvent.VK_D);
		// The action command is the bare constant rather than the decorated label, so run()'s
		// reference check matches.
		defaultRadio.setActionCommand(UpgradeChooser.defaultLabel);

		otherRadio = new JRadioButton(otherLabel);
		otherRadio.setMnemonic(KeyEvent.VK_C);
		otherRadio.setActionCommand(otherLabel);

		revertRadio = new JRadioButton(revertLabel);
		revertRadio.setMnemonic(KeyEvent.VK_R);
		revertRadio.setActionCommand(revertLabel);

		setLayout(new GridLayout(0, 1));
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		// otherRadio and defaultRadio share one listener; revertRadio gets it only when it is
		// shown.
		CommandListener listener = new CommandListener();
		otherRadio.addActionListener(listener);

		ButtonGroup group = new ButtonGroup();

		if (defaultRadio != null) {
			group.add(defaultRadio);
			defaultRadio.addActionListener(listener);
			add(defaultRadio);
		}

		// otherRadio joins the group now but is placed later, inside p1 beside the Choose...
		// button.
		group.add(otherRadio);

		if (hasRevert) {
			group.add(revertRadio);
			add(revertRadio);
			command = revertLabel;
			revertRadio.setSelected(true);
			revertRadio.addActionListener(listener);
		} else {
			if (defaultRadio == null) {
				command = otherLabel;
				otherRadio.setSelected(true);
			} else {
				command = defaultLabel;
				defaultRadio.setSelected(true);
			}
		}


		JTextField tf = new JTextField(30);
		tf.setEditable(true);
		// final so the Choose... listener reuses one chooser; it opens in fbin/ and offers only
		// .byt files, several at once.
		final JFileChooser fc = new JFileChooser();
		ExtensionFileFilter xff = new ExtensionFileFilter();
		xff.addExtension("byt");
		xff.setDescription("Multi-Touch Firmware & Config Binaries");
		fc.setFileFilter(xff);
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setCurrentDirectory(new File("fbin/"));

		JButton button = new JButton("Choose...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int returnVal = fc.showOpenDialog(UpgradeChooser.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Approving switches the option to other files so Start uses the picked files.
					command = otherLabel; // implied because they hit OK!
					otherRadio.setSelected(true);
					selectedFiles = fc.getSelectedFiles();
				} else {
					// Cancelling drops any earlier pick, so Start with the other option then shows
					// the no-binaries message.
					selectedFiles = null;
				}
				return;
			}
		});

		Container p1 = new JPanel(new BorderLayout());
		p1.add(otherRadio, BorderLayout.WEST);
		p1.add(button, BorderLayout.EAST);
		add(p1);

		JButton exit = new JButton("Exit");
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ends the whole JVM, not just this panel.
				System.exit(0);
			}
		});
		JButton start = new JButton("Start");
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// run() is queued, so the click's event completes before run() opens dialogs or
				// swaps the panel.
				SwingUtilities.invokeLater(UpgradeChooser.this);
			}
		});

		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(exit, BorderLayout.WEST);
		p2.add(start, BorderLayout.EAST);
		p2.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(5,5,5,5)
		));
		add(p2);
	}
}
