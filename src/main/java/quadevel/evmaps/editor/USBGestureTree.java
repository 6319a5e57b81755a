package quadevel.evmaps.editor;

import quadevel.evmaps.GestureMapModel;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.options.OptionsReader;
import quadevel.evmaps.options.UserOptions;
import quadevel.firmup.DeviceComboBox;
import quadevel.firmup.UtilityLauncher;
import quadevel.hid.BufferedReaderThread;
import quadevel.hid.SurfaceConfig;
import quadevel.hid.UsbSerialReader;
import quadevel.imager.ImagerSerialManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import usb.core.Device;

/**
 * Gesture editor window for a USB device. It loads the selected device's product and options
 * into the mapping editor, and saves the map to a file or transfers it to the device.
 */
public class USBGestureTree extends MappingEditor
			implements Runnable, ActionListener, ItemListener {

	/**
	 * Created on the first showFWindow call and reused by every later call.
	 */
	static USBGestureTree sharedInstance;
	JPanel topPanel=new JPanel();
	JButton transferButton=new JButton();
	DeviceComboBox deviceSelector;
	JMenuItem openItem=new JMenuItem("Open...");
	JMenuItem saveItem=new JMenuItem("Save...");
	JMenuItem exportItem=new JMenuItem("Export as Gesture Library...");
	/**
	 * One chooser serves open, save and export, so the folder last used carries over between them.
	 */
	JFileChooser fileChooser=new JFileChooser(Mapper.getMyGesturesDirname());

    private void initComponents() throws Exception
    {
		JMenuBar menuBar=new JMenuBar();
		JMenu fileMenu=new JMenu("File");
		openItem.addActionListener(this);
		saveItem.addActionListener(this);
		exportItem.addActionListener(this);
		fileMenu.add(openItem);
		fileMenu.add(saveItem);
		fileMenu.add(exportItem);
		menuBar.add(fileMenu);
		frame.setJMenuBar(menuBar);

		transferButton.setText("Transfer to");
		transferButton.setToolTipText("Send the gesture map to the selected device");
		transferButton.addActionListener(this);
		topPanel.add(transferButton,null);
		topPanel.add(deviceSelector,null);
		frame.getContentPane().add(topPanel,BorderLayout.NORTH);
    }

	/**
	 * A chosen file to read or write, or null when the user cancels.
	 */
	File chooseFile(boolean save) {
		// The dialog is modal over this editor, so the call returns only after the user chooses or
		// cancels.
		int ans=save ? fileChooser.showSaveDialog(this) : fileChooser.showOpenDialog(this);
		return (ans == JFileChooser.APPROVE_OPTION) ? fileChooser.getSelectedFile() : null;
	}

	/**
	 * Saves the user's customizations, or exports them as a gesture library; false when nothing
	 * was written.
	 */
	boolean saveFile(boolean asLibrary) {
		if (!asLibrary) {
			// the map's own file or no name, not the file the open dialog was left on
			File opened=mapper.getOpenedCustomizationFile();
			fileChooser.setSelectedFile(opened != null ? opened : new File(""));
		}
		File file=chooseFile(true);
		if (file == null) {
			return false;
		}
		boolean saved=asLibrary ? mapper.exportLibrary2XML(file,true,true)
					: mapper.save2XML(file,true,true,true,true);
		// A failed write returns false, so askToSave also gives false and the pending open or
		// close is abandoned.
		if (!saved) {
			JOptionPane.showMessageDialog(this,"Cannot write '"+file+"'",
							"Save failed!",
							JOptionPane.ERROR_MESSAGE);
		}
		return saved;
	}

	/**
	 * Offers to save unsaved changes; false when the user cancels.
	 */
	boolean askToSave() {
		// With nothing customized, the caller proceeds without any prompt.
		if (!mapper.userHasCustomized()) {
			return true;
		}
		int ans=JOptionPane.showConfirmDialog(this,
			"Save changes to your gesture map first?",
			"Unsaved Changes",
			JOptionPane.YES_NO_CANCEL_OPTION);
		if (ans==JOptionPane.YES_OPTION) {
			return saveFile(false);
		}
		// Cancel and closing the dialog both give false; only No proceeds without saving.
		return ans==JOptionPane.NO_OPTION;
	}

	/**
	 * Sends the map through the device's packet link, then has the device keep it in flash. The
	 * link is opened as Mapper opens its port, so the device's acknowledgements reach the mapper.
	 */
	void transferToDevice(Device dev) {
		// Stays null if opening the link throws, so the finally block closes only a port that was
		// opened.
		BufferedReaderThread port=null;
		try {
			port=(BufferedReaderThread)new ImagerSerialManager(dev.getPortIdentifier(),mapper).getPort();
			mapper.send2GestureProcessor(port);
			// The map is sent first and only then stored. A failure in sending skips the store.
			mapper.save2eeprom(port,1);
		} catch (IOException ie) {
			// Only IOException is reported to the user. A failure in closing is only printed.
			indicateFailure(ie);
		} finally {
			try {
				if (port != null) {
					port.close();
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}

	public void itemStateChanged(ItemEvent e) {
		// A selection change also fires DESELECTED for the old item; only the newly selected
		// device queues a read.
		if (e.getItem() instanceof Device && e.getStateChange() == ItemEvent.SELECTED) {
			SwingUtilities.invokeLater(this);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object c=e.getSource();
		if (c==openItem) {
			// Cancelling the save prompt skips the file chooser, and the current map stays loaded.
			File file=askToSave() ? chooseFile(false) : null;
			if (file != null) {
				loadFile(file);
			}
		} else if (c==saveItem) {
			saveFile(false);
		} else if (c==exportItem) {
			saveFile(true);
		} else if (c==transferButton) {
			// The same minimum as in run, so the device that can be transferred to is the one
			// whose product was loaded.
			Device dev=deviceSelector.getSelectedDeviceMinVersion(326);
			if (dev==null) {
				JOptionPane.showMessageDialog(this,
					"You must select or plug in a valid QuadeVel Product before proceeding",
					"Invalid Device",
					JOptionPane.WARNING_MESSAGE);
			} else {
				transferToDevice(dev);
			}
		}
	}

	/**
	 * A closed window has its item listener removed, so it is added back only when the frame is
	 * hidden.
	 */
	public static void showFWindow(DeviceComboBox devSelector) {
		// Only the first call's devSelector is used. Later calls keep the selector the shared
		// instance was built with.
		if (sharedInstance==null) {
			sharedInstance=new USBGestureTree(devSelector);
		} else {
			// A visible frame still has its listener. Adding it again would queue two reads per
			// selection.
			if (!frame.isVisible()) {
				((JComboBox)(sharedInstance.deviceSelector)).addItemListener(sharedInstance);
			}
			frame.setVisible(true);
		}
	}

	void handleWindowClosing(WindowEvent e) {
		// Cancel leaves the window open and the listener in place.
		if (!askToSave()) {
			return;
		}
		// Without the launcher, closing the window ends the JVM.
		if (UtilityLauncher.instance == null) {
			System.exit(0);
		} else {
			((JComboBox)(deviceSelector)).removeItemListener(this);
			// The listener is removed before hiding, and showFWindow adds it back only for a
			// hidden frame.
			frame.hide();
			frame.dispose();
		}
	}

	/**
	 * Runs on the event thread through invokeLater. A device of another product loads that
	 * product's map and the device's options; the same product keeps the map being edited.
	 */
	public void run() {
		Device dev=deviceSelector.getSelectedDeviceMinVersion(326);
		if (dev == null) {
			return;
		}
		SurfaceConfig product=UsbSerialReader.loadSettings(dev);
		// A device with the same product code and key matrix returns here without a prompt, so
		// unsaved edits are kept.
		if (product.getCombinedSurfaceId() == productCode
				&& product.getKeySwitchVersion() == keyMatrix) {
			return;
		}
		// Cancelling keeps the current map even though another product is selected.
		if (!askToSave()) {
			return;
		}
		// Stays null when the device is not ready in time or reading fails, and startWithProduct
		// receives null.
		UserOptions options=null;
		try {
			if (OptionsReader.waitReady(dev,4000)) {
				options=new UserOptions(OptionsReader.readConfiguration(dev));
			}
		} catch (Exception ex) {
			// Without the device's options the map's own options are used.
			ex.printStackTrace();
		}
		startWithProduct(product,options);
	}

	public static void main(String args[]) {
		// A null selector makes the constructor create its own DeviceComboBox.
		showFWindow(null);
	}

	/**
	 * The product comes from the device, so the model starts with no port, file or product.
	 */
	public USBGestureTree(DeviceComboBox devSelector) {
		super(new GestureMapModel(null,null,null,null,null));
		try {
			//Closing the window is handled by handleWindowClosing
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new USBGestureTreeWindowListener(this));
			if (devSelector != null) {
				this.deviceSelector=devSelector;
			} else {
				this.deviceSelector=new DeviceComboBox();
			}
			((JComboBox)(this.deviceSelector)).addItemListener(this);

			// deviceSelector must be assigned first, because initComponents adds it to the top
			// panel.
			initComponents();
			frame.setVisible(true);
			// The first device read is queued so that it runs after construction finishes.
			SwingUtilities.invokeLater(this);
		} catch(Exception e) {
			// The failure is only printed, so showFWindow still keeps this partly built instance.
			e.printStackTrace();
		}
	}
}
