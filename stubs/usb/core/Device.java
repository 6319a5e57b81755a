// Stand-in for the absent Linux USB host library: a USB device (usb.linux.DeviceImpl is the one
// the host enumerates).
package usb.core;

import java.io.IOException;

public abstract class Device {
	/** Runs a control transfer; an IN request fills the message's buffer in place. */
	public abstract void control(ControlMessage message) throws IOException;
	public abstract Configuration getConfiguration();
	/** The string, or null when the device has no string of that id. */
	public abstract String getString(int stringId, int language);
	public abstract DeviceDescriptor getDeviceDescriptor();
	/** The hub the device is plugged into, null for a root port. */
	public abstract Device getHub();
	public abstract int getHubPortNum();
	/** The id that Host.getDevice takes for this device's port, such as usb-1. */
	public abstract String getPortIdentifier();
}
