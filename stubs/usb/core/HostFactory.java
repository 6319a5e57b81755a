// Stand-in for the absent Linux USB host library: hands out the one host, which has the
// stand-in surface (standin.StandInSurface) attached on port usb-1.
package usb.core;

import java.io.IOException;

import usb.linux.HostImpl;

public class HostFactory {
	static int vendorFilter;
	static HostImpl host;

	/** Only devices of this vendor are reported and returned (0: all). */
	public static void setVendorIDmatchFilter(int vendorId) {
		vendorFilter = vendorId;
		if (host != null) host.vendorFilter = vendorId;
	}

	public static synchronized Host getHost() throws IOException {
		if (host == null) {
			host = new HostImpl();
			host.vendorFilter = vendorFilter;
		}
		return host;
	}

	public static Host getHost(USBListener startup) throws IOException {
		Host h = getHost();
		h.addUSBListener(startup);
		return h;
	}
}
