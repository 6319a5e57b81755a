// Stand-in for the absent Linux USB host library: a two-way byte stream over an interface's
// IN and OUT endpoints.
package usb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import usb.core.Device;
import usb.core.Interface;
import usb.linux.DeviceImpl;

public class USBSocket {
	private final Interface iface;

	public USBSocket(Interface iface) throws IOException {
		this.iface = iface;
	}

	public InputStream getInputStream() { return iface.getEndpoint(0).getInputStream(); }
	public OutputStream getOutputStream() { return iface.getEndpoint(1).getOutputStream(); }

	/** The device while it is attached, null after it has gone. */
	public Device getDevice() {
		DeviceImpl d = (DeviceImpl) iface.getDevice();
		return d.attached ? d : null;
	}
}
