package quadevel.firmup;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import usb.core.Bus;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.Host;
import usb.core.HostFactory;
import usb.core.USBListener;

/**
 * A combo box control that automatically detects USB devices.
 * Applications use this to detect presence, removal or
 * arrival of specific, identifiable devices, without
 * repeatedly scanning the USB bus.
 */
public class DeviceComboBox extends JComboBox implements USBListener, Runnable {
	/**
	 * if true, prints debug information on System.out
	 */
	static final boolean debugEnabled = false;
	/**
	 * Used to autoincrement the instanceId of new objects
	 */
	static int instanceCount = 0;
	/**
	 * A further Vendor ID whose devices this combo box will always detect and display.
	 */
	static int vendorId = 0x068E;
	/**
	 * A reference to the active USB Host
	 */
	static Host host;
	/**
	 * The status item displayed to indicate that no devices have been found. 
	 */
	static final String noDevicesLabel = "No ExampleCo Devices Found"; //$NON-NLS-1$
	/**
	 * The first DeviceComboBox instance created; later instances register with it.
	 */
	static DeviceComboBox primaryChooser;
	/**
	 * Zero disables vendor filtering in deviceAdded.
	 */
	int vendorFilter = 0; // meaning all vendors.
	int instanceId;
	private LinkedList addedDevices;
	private LinkedList removedDevices;
	private LinkedList listeners;
	/**
	 * Set while run() removes a device so the renderer does not query its descriptor during
	 * removal.
	 */
	Device removingDevice = null;

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	public void dispose() {
		try {
			if(host != null) {
				host.removeUSBListener(this);
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		this.removeAllItems();
		addedDevices.removeAll(addedDevices);
		// No longer called by the host, so the next combo box opens it again as the primary.
		if (primaryChooser == this) {
			primaryChooser = null;
		}
	}
	
	/**
	 * @return the Host for this application
	 */
	public Host getHost() { return host; }

	/**
	 * @return the selected device, or null while noDevicesLabel is selected
	 */
	public Device getSelectedDevice() {
		// Identity comparison works because the same constant string object is always the one
		// added.
		if (super.getSelectedItem() == noDevicesLabel) {
			return null;
		} else {
			return (Device) super.getSelectedItem();
		}
	}
	/**
	 * @return the selected device if its product ID low byte is not 0, else null.
	 */
	public Device getSelectedUsableDevice() {
		if(super.getSelectedItem() != noDevicesLabel && getProductIdLowByte((Device) super.getSelectedItem()) != 0) {
			return (Device) super.getSelectedItem();			
		} else {
			return null;
		}
	}
	/**
	 * @param i minimum Device revision (version in BCD)
	 * @return selected device if it matches this criteria, else null.
	 */
	public Device getSelectedDeviceMinVersion(int i) { 
		if(super.getSelectedItem() != noDevicesLabel && getProductIdLowByte((Device) super.getSelectedItem()) != 0 &&
				getBcdVersion((Device) super.getSelectedItem()) >= i) {
				return (Device) super.getSelectedItem();			
			} else {
				return null;
			}
	} 

	/**
	 * Adds another listener that is passed this combo box's device notifications
	 * @param passenger the listener to add
	 * @throws IOException
	 */
	public void addUSBListener(USBListener passenger) throws IOException {
		listeners.add(passenger);
	}

	public void busAdded(Bus b) throws IOException {
		
	}

	public void busRemoved(Bus b) throws IOException {
		
	}

	/**
	 * USB callbacks only queue changes; the combo model is changed later in run() on the Swing
	 * thread.
	 */
	public synchronized void deviceAdded(Device d) throws IOException {
		if(vendorFilter == 0 || getVendorId(d) == vendorFilter || getVendorId(d) == vendorId) {
			// Forwards to every registered secondary chooser before queuing locally; each listener
			// is cast to DeviceComboBox, so only such instances may be registered.
			for(ListIterator li = listeners.listIterator(0); li.hasNext(); ) {
				DeviceComboBox dcb = (DeviceComboBox) li.next();
				dcb.deviceAdded(d);
			}
			
			addedDevices.add(d);
			SwingUtilities.invokeLater(this);
		}
	}

	public synchronized void deviceRemoved(Device d) {
		for(ListIterator li = listeners.listIterator(0); li.hasNext(); ) {
			DeviceComboBox dcb = (DeviceComboBox) li.next();
			dcb.deviceRemoved(d);
		}
		// A device that goes before run() has listed it is not listed at all.
		addedDevices.remove(d);
		removedDevices.add(d);
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Applies queued removals first, then additions, so a device removed and re-added in one batch
	 * ends up listed.
	 */
	public synchronized void run() {
		super.getSelectedItem();
		ListIterator l = removedDevices.listIterator(0); 
		while (l.hasNext()) {
			removingDevice = (Device) l.next();
			this.removeItem(removingDevice);
			// Keeps the box from going empty: the label returns whenever the last device is
			// removed.
			if(this.getItemCount() == 0) {
				this.addItem(noDevicesLabel);
			}
			l.remove();
			removingDevice = null;
		}
		Device sel = null;
		ListIterator i = addedDevices.listIterator(0);
		while(i.hasNext()) {
			sel = (Device) i.next();
			this.removeItem(noDevicesLabel);
			this.addItem(sel);
			i.remove();
		}
		// Selects the last device added in this batch, so new arrivals become the selection.
		if (sel != null) {
			super.setSelectedItem(sel);
		}
	}
	
	/**
	 * Checks that device d has a ProductId (and, if asked, a VendorId) that would certify that it
	 * is a valid and real device of this product line.
	 * @param d the USB Device in question
	 * @param checkVendor if true, the device must also carry the expected Vendor ID
	 * @param allowDfuMode accepts a device whose product ID low byte is 0
	 * @param dfuModeOnly accepts a device whose product ID low byte is 0, and rejects one whose low byte is 7 or more
	 * @throws IOException if the device described is not acceptable
	 */
	public static void verifyDevice(Device d, boolean checkVendor, boolean allowDfuMode, boolean dfuModeOnly) throws IOException {
		System.out.println("<!-- " + d + " -->");
		int pid = getProductId(d);
		// Accepts product IDs 0x0400..0x0CFF; with checkVendor the vendor must be 0x0E97. Low byte
		// 0 passes only with allowDfuMode or dfuModeOnly, low byte 7 or above only without
		// dfuModeOnly. E.g. 0x0507 passes with dfuModeOnly false.
		if(!(checkVendor && getVendorId(d) != 0x0E97) && pid >= 0x0400 && pid <= 0x0cff &&	 
				(((allowDfuMode || dfuModeOnly) && (pid & 0xff) == 0x00)
				|| (!dfuModeOnly && (pid & 0xff) >= 0x07))) {
			return;
		} else {
			throw new IOException("Device is not an expected ExampleCo Product"); //$NON-NLS-1$
		}
	}

	/**
	 * 
	 * @param d 
	 * @return the Vendor ID, or 0 if device is null
	 */
	public static int getVendorId(Device d) {
		if(d != null) {
			return d.getDeviceDescriptor().getVendorId();
		} else {return 0;}
	}
	/**
	 * 
	 * @param d 
	 * @return the product ID, or 0 if device is null
	 */
	public static int getProductId(Device d) {
		if(d != null) {
			return  d.getDeviceDescriptor().getProductId();
		} else {
			return 0;
		}
	}
	/**
	 * @param d
	 * @return the version of the device expressed in binary coded decimal (BCD), or 0 if device is null
	 */
	public static int getBcdVersion(Device d) {
		if(d != null) {
			// Offset 12 of the device descriptor is bcdDevice.
			return d.getDeviceDescriptor().getU16(12);
		} else {return 0;}
	}
	/**
	 * 
	 * @param d 
	 * @return the device id string, or null if Device is null
	 */
	public static String getDeviceIdString(Device d) {
		if(d != null) {
			return d.getDeviceDescriptor().getDeviceId();
		} else {return null;}
	}
	/**
	 * 
	 * @param d 
	 * @return the product string, or null if Device is null
	 */
	public static String getProductName(Device d) {
		if(d != null) {
			return d.getDeviceDescriptor().getProduct(0);
		} else {return null;}
	}
	/**
	 * 
	 * @param d 
	 * @return product string, followed by " ver " and the device id string unless it already contains " ver ",
	 * or null if Device or its product string is null
	 */
	public static String getDisplayName(Device d) {
		if(d != null) {
			DeviceDescriptor devDesc = d.getDeviceDescriptor();
			String product = devDesc.getProduct(0);
			if(product == null) {
				return null;
			} else {
				StringBuffer text = new StringBuffer(product);
				if (text.toString().indexOf(" ver ") == -1) { //$NON-NLS-1$
					text.append(" ver "); //$NON-NLS-1$
					text.append(devDesc.getDeviceId());
				}
				return text.toString();
			}
		} else {return null;}
	}
	/**
	 * 
	 * @param d 
	 * @return the Low byte of the product Id, or 0 if device is null
	 */
	public static int getProductIdLowByte(Device d) {
		return getProductId(d) & 0xFF;
	}
	/**
	 * 
	 * @param d 
	 * @return the High byte of the product Id, or 0 if device is null
	 */
	public static int getProductIdHighByte(Device d) {
		// E.g. product ID 0x050B gives high byte 0x05.
		return (getProductId(d) & 0xFF00) >> 8;
	}
	/**
	 * Get the keymatrix number from the Diagnostics of the given Device.
	 * @param d 
	 * @return the keymatrix the diagnostics report, or 0 if the device is null or the diagnostics fail
	 */
	public static int getKeymatrix(Device d) {
	    try {
	    	if(d != null) {
		    	ConfigBlock cblock = new ConfigBlock(Diagnostics.getImagerDiagnostics(d));
		    	return cblock.keymatrix; 
	    	} else {
	    		return 0;
	    	}
		} catch (IOException e1) {
			e1.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Builds a JComboBox that automatically lists and deregisters relevant devices.
	 * Vendor ID is always 0x0E97.
	 * @throws IOException
	 * @throws SecurityException
	 */
	public DeviceComboBox() throws IOException, SecurityException  {
		this(0x0E97);
	}

	/**
	 * Builds a JComboBox that automatically lists and deregisters relevant devices.
	 * @param vendorIDfilter only devices with the set Vendor ID will be registered with this combo box
	 * @throws IOException 
	 * @throws SecurityException 
	 */
	public DeviceComboBox(int vendorIDfilter) throws IOException, SecurityException {
		super();
		// Post-increment: the first instance gets id 0.
		instanceId = instanceCount++; // assign and autoincrement.
		vendorFilter = vendorIDfilter;
		addedDevices = new LinkedList();
		removedDevices = new LinkedList();
		listeners = new LinkedList();
		setRenderer(new DeviceCellRenderer(this));
		setToolTipText("Shows which ExampleCo product is plugged in and selected"); //$NON-NLS-1$
		setBackground(Color.white); 
		addItem(noDevicesLabel);

		// Only the first instance opens the USB host and receives bus callbacks; on failure it
		// clears primaryChooser so a later attempt can retry.
		if (primaryChooser == null) {
			primaryChooser = this;
			HostFactory.setVendorIDmatchFilter(vendorFilter);
			host = HostFactory.getHost(this);
			if (host == null) {
				primaryChooser = null;
				throw new IOException( "Cannot open Java/USB Driver Library.  Check Installation." ); //$NON-NLS-1$
			}
		} else {
			// Later instances copy the primary chooser's devices and receive its notifications.
			synchronized(primaryChooser) { 
				for(int i = 0; i < primaryChooser.getItemCount(); i++) {
					Object o = primaryChooser.getItemAt(i);
					if(o instanceof Device) {
						addedDevices.add(o);	
					}
				}
				for(ListIterator li = primaryChooser.addedDevices.listIterator(0); li.hasNext();) {
					addedDevices.add(li.next());
				}
				for(ListIterator li = primaryChooser.removedDevices.listIterator(0); li.hasNext();) {
					removedDevices.add(li.next());
				}
				primaryChooser.addUSBListener(this);
			}
			SwingUtilities.invokeLater(this);
		}
	}
	
	static class DeviceCellRenderer extends JLabel implements ListCellRenderer {
		private final DeviceComboBox owner;
		
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        { 
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
        
            if(value instanceof String) {
            	setText((String) value);
            } else if (value instanceof Device) {
            	Device d = (Device) value;
            	String text = null;
            	// A device being removed is shown as "Device Missing?" rather than read from.
            	if (d != owner.removingDevice) {
            	text = getDisplayName(d);
            	}
            	if(text == null) {
            		text = "Device Missing?";
            	}
        		setText(text);
            }
            return this;
        }

		public DeviceCellRenderer(DeviceComboBox owner) {
			this.owner = owner;
			
	       	setOpaque(true);
           	setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);


		}
	}
}
