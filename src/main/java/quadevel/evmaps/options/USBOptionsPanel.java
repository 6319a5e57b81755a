/*
 * Options dialog for a connected device: it picks a device through a DeviceComboBox, reads the
 * device's configuration into a GlobalFeatureSelector presenter, and writes, stores, reverts or
 * resets settings through OptionsReader. The constructor builds the frame and buttons, then queues
 * run on the event thread, which loads the configuration and installs the presenter. Selecting
 * another usable device queues run again. The bottom buttons go through actionPerformed, which
 * needs a device at firmware version 274 or later for everything but Cancel. showFWindow reuses
 * one static instance, and closeFWindow either exits the JVM or hides the frame and detaches the
 * combo-box listener.
 */
package quadevel.evmaps.options;

import quadevel.firmup.DeviceComboBox;
import quadevel.firmup.UtilityLauncher;
import quadevel.hid.Packet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import usb.core.Device;

public class USBOptionsPanel extends OptionsPanel 
			implements Runnable, ActionListener, ItemListener {

	/**
	 * Read while panels are built, here and in KeyOptionsPanel, so it only affects panels created
	 * after it is set.
	 */
	static boolean factoryMode=false;
	/**
	 * Single dialog reused by showFWindow across open and close cycles.
	 */
	static USBOptionsPanel sharedInstance;
	JPanel bottomPanel=new JPanel();
	JButton makeDefaultButton=new JButton();
	JButton restoreDefaultsButton=new JButton();
	JButton cancelButton=new JButton();
	JButton tryButton=new JButton();
	JButton okButton=new JButton();
	JPanel topPanel=new JPanel();
	/**
	 * Either the caller's selector or a new one built in the constructor. This panel listens to it
	 * only while the frame is open.
	 */
	DeviceComboBox deviceSelector;
	JLabel settingsLabel=new JLabel();

    /**
     * The Make Default button is added only in factory mode, so it can fire only then.
     */
    private void initComponents() throws Exception
    {
		restoreDefaultsButton.setText("Restore Defaults");
		restoreDefaultsButton.setToolTipText("Restore dialog settings to Factory Defaults");
		restoreDefaultsButton.addActionListener(this);
		makeDefaultButton.setText("Make Default");
		makeDefaultButton.setToolTipText("Make current settings the Factory Defaults");
		makeDefaultButton.addActionListener(this);
		cancelButton.setToolTipText("Exit with prompt to save changes");
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(this);
		tryButton.setToolTipText("Will revert to previous settings after reboot/replugging");
		tryButton.setText("Try (until replug)");
		tryButton.addActionListener(this);
		okButton.setToolTipText("Saves to Flash Memory so Device remembers settings after Power-Down");
		okButton.setText("OK");
		okButton.addActionListener(this);
		settingsLabel.setText("Settings for Device:");

		add(bottomPanel,BorderLayout.SOUTH);
		bottomPanel.add(okButton,null);
		bottomPanel.add(cancelButton,null);
		bottomPanel.add(restoreDefaultsButton,null);
		if (factoryMode) {
			bottomPanel.add(makeDefaultButton,null);
		} 
		bottomPanel.add(tryButton,null);

		add(topPanel,BorderLayout.NORTH);
		topPanel.add(settingsLabel,null);
		topPanel.add(deviceSelector,null);
    }

	/**
	 * Used by the Try button and writes the settings without storing them, unlike saveSettings. It
	 * returns false after showing an error dialog when the device does not respond.
	 */
	boolean applySettings(Device dev,GlobalFeatureSelector j) {
		try {
			OptionsReader.writeSettings(dev,j);
			return true;
		} catch (IOException ie) {
			JOptionPane.showMessageDialog(this,ie.getMessage(),
								"Device not responding!",
							JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	/**
	 * Stores the settings on the device.
	 */
	boolean saveSettings(Device dev,GlobalFeatureSelector j) {
		try {
			OptionsReader.storeSettings(dev,j);
			return true;
		} catch (IOException ie) {
			JOptionPane.showMessageDialog(this,ie.getMessage(),
								"Device not responding!",
							JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	/**
	 * The store and makeDefault are separated by a 1000 ms device wait, so makeDefault runs only
	 * after the settings are stored; makeDefault makes the stored settings the defaults.
	 */
	boolean applyAndMakeDefault(Device dev,GlobalFeatureSelector j) {
		try {
			OptionsReader.storeSettings(dev,j);
			OptionsReader.waitNotBusy(dev,1000);

			OptionsReader.makeDefault(dev);
			return true;
		} catch (IOException ie) {
			JOptionPane.showMessageDialog(this,ie.getMessage(),
								"Device not responding!",
							JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * On success the dialog is reloaded from the device through run, so the controls show the
	 * restored values.
	 */
	boolean restoreDefaults(Device dev) {
		try {
			OptionsReader.restoreDefaults(dev);
			SwingUtilities.invokeLater(this);
			return true;
		} catch (IOException ie) {
			JOptionPane.showMessageDialog(this,ie.getMessage(),
							"Device not responding!",
							JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Reverts the device to its stored settings, then queues run to reload the dialog from it.
	 */
	boolean revertSettings(Device dev) {
		try {
			OptionsReader.revertSettings(dev);
			SwingUtilities.invokeLater(this);
			return true;
		} catch (IOException ie) {
			JOptionPane.showMessageDialog(this,ie.getMessage(),
							"Device not responding!",
							JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * When a supported device is selected, reload its settings; otherwise
	 * tell the user why it can't be configured yet.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Combo boxes fire a DESELECTED event for the old item and a SELECTED event for the new
		// one, and only the second is handled here.
		if (e.getItem() instanceof Device && e.getStateChange() == e.SELECTED) {
			Device minDevice=deviceSelector.getSelectedDeviceMinVersion(274);

			if (minDevice != null) {
				SwingUtilities.invokeLater(this);
			} else if (isShowing() 
					&& JOptionPane.getFrameForComponent(this).isActive()) {
				if (deviceSelector.getSelectedUsableDevice() != null) {
					JOptionPane.showMessageDialog(this,
							DeviceComboBox.getDisplayName(
								deviceSelector.getSelectedUsableDevice())
							+"\n must first be upgraded to the latest firmware\n"
							+" before the Feature Selector can talk to it.",
							"Firmware Upgrade Needed",
							JOptionPane.ERROR_MESSAGE);
				} else if (deviceSelector.getSelectedDevice()!= null) {
					JOptionPane.showMessageDialog(this,
							DeviceComboBox.getProductName(
								deviceSelector.getSelectedDevice())
							+"\n needs to be replugged before continuing.",
							"Still in Upgrade Mode",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		boolean closeIt=false;
		Object c=e.getSource();
		Device dev=null;
      // dev stays null when there is no selector or the selected device's firmware is older than
      // version 274.
      if (deviceSelector != null) 
		   dev=deviceSelector.getSelectedDeviceMinVersion(274);
		if (c == cancelButton) {
			closeIt=true;

			// With nothing loaded, nothing changed or no usable device, Cancel closes at once
			// without prompting.
			if (!presenter.isChanged() || !presenter.isLoaded() || dev==null) {
			} else {
				//Prompt them
				int ans=JOptionPane.showConfirmDialog(this, 
					"Save changes to device before Exiting?  Pressing NO will revert settings to previous save.",
					"Exiting...",
					JOptionPane.YES_NO_CANCEL_OPTION);

				// NO closes the window whatever revertSettings returns. CANCEL keeps it open. YES
				// closes only if saveSettings succeeded.
				if (ans==JOptionPane.NO_OPTION) {
					revertSettings(dev);
				} else if (ans==JOptionPane.CANCEL_OPTION) {
					closeIt=false;
				} else if (ans==JOptionPane.YES_OPTION) {
					closeIt=saveSettings(dev,presenter);
				}
			}
			if (closeIt) {
				closeFWindow();
			}
		} else if (dev==null) {
				JOptionPane.showMessageDialog(this, 
				"You must select or plug in a valid QuadeVel Product before proceeding",
					"Invalid Device",
					JOptionPane.WARNING_MESSAGE);
		} else if (c==makeDefaultButton) {
			// Skips the device write when nothing has been loaded or changed.
			if (presenter.isLoaded() && presenter.isChanged()) {
				applyAndMakeDefault(dev,presenter);
			}
		} else if (c==restoreDefaultsButton) {
			restoreDefaults(dev);
		} else if (c==tryButton) {
			if (presenter.isLoaded() && presenter.isChanged()) {
				applySettings(dev,presenter);
			}
		} else if (c==okButton) {
			// OK closes the window when nothing needed saving or the save succeeded.
			if (presenter.isLoaded() && presenter.isChanged()) {
				if (!saveSettings(dev,presenter)) return;
			}
			closeFWindow();
		}
	}
	/**
	 * The first call builds the dialog, which creates its own frame because null is passed. Later
	 * calls show the existing frame again.
	 */
	public static void showFWindow(DeviceComboBox devSelector) {
		if (sharedInstance==null) {
			sharedInstance=new USBOptionsPanel(devSelector,null);
		} else if (sharedInstance != null 
				   && sharedInstance.frame != null) {
			// A hidden frame means closeFWindow has removed the item listener, so it is re-added
			// before showing.
			if (!sharedInstance.frame.isVisible()) {
				((JComboBox)(sharedInstance.deviceSelector)).addItemListener(sharedInstance);
			}
			sharedInstance.frame.setVisible(true);
		}
	}
	public void closeFWindow() {
		// With no launcher instance and no other window showing, or no frame, closing the window
		// ends the whole JVM.
		if (UtilityLauncher.runsAlone(frame) || frame == null) {
			System.exit(0);
		} else {
			// The listener is removed so a shared selector does not keep reloading a closed
			// dialog.
			if (deviceSelector != null) ((JComboBox)(deviceSelector)).removeItemListener(this);
			frame.hide();
			frame.dispose();
		}
	}

	/**
	 * Runs on the event thread through invokeLater. It needs version 274, as the other checks do.
	 */
	public void run() {
		Device dev=deviceSelector.getSelectedDeviceMinVersion(274);
		if (dev == null) {
			return;
		}
		try {
			//Give the device a moment before talking to it.
			OptionsReader.waitNotBusy(dev,1000);
			// The mode state is applied from the product ID's low byte before the configuration is
			// read.
			applyModeState(DeviceComboBox.getProductIdLowByte(dev));

			// If the device is not ready within 4000 ms, no presenter is installed and the earlier
			// one stays in place.
			if (OptionsReader.waitReady(dev,4000)) {
				Packet packetHolder=null;
				
				// Get the present (old) configuration state
				packetHolder=OptionsReader.readConfiguration(dev);
				
				//Configure ourselves
				GlobalFeatureSelector newThing=new GlobalFeatureSelector(
										packetHolder,
										DeviceComboBox.getBcdVersion(dev));
				// The new presenter is built from the packet just read and the device's BCD
				// version.
				setPresenter(newThing);
			} else {
				JOptionPane.showMessageDialog(
							this,
							"This device's gesture configuration seems to be missing!"
							+"\nTry replugging or upgrading it again.",
							"Could not get Current Settings from Device!",
							JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			JOptionPane.showMessageDialog(
							this,ie.getMessage(),
							"Could not get Current Settings from Device!",
							JOptionPane.ERROR_MESSAGE);
		} catch (InterruptedException ine) {
			ine.printStackTrace();
		}
	}

	public static void main(String args[]) {
		// Only an exact first argument of "factory" turns on factory mode, and it is set before
		// showFWindow builds any panel.
		if (args.length>0 && args[0].equals("factory")) {
			factoryMode=true;
		}
		showFWindow(null);
	}	
    public USBOptionsPanel(DeviceComboBox devSelector,JFrame frame) {
		// The frame is attached below rather than passed to the superclass.
		super(null);
       try {
			if (frame != null) {
				this.frame=frame;
			} else {
				this.frame=createFrame(this);
			}

			//Closing the window is handled by closeFWindow
			this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			this.frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						closeFWindow();
					} });
			if (devSelector != null) {
				this.deviceSelector=devSelector;
			} else {
        		this.deviceSelector=new DeviceComboBox();
			}
			((JComboBox)(this.deviceSelector)).addItemListener(this);

			//Set up interface and read device state
			initComponents();
			// Queued rather than called directly, so the device is read after the constructor
			// returns and on the event thread.
			SwingUtilities.invokeLater(this);
       } catch(Exception e) {
           e.printStackTrace();
       }
    }
}
