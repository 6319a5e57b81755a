// Stand-in for the absent Linux USB host library: the USB host (usb.linux.HostImpl implements it).
package usb.core;

import java.io.IOException;

public interface Host {
	/** The device on a port id such as "usb-1", or null when there is none. */
	Device getDevice(String portId) throws IOException;
	/** Registers a listener; the devices already present are reported to it first. */
	void addUSBListener(USBListener listener) throws IOException;
	void removeUSBListener(USBListener listener) throws IOException;
}
