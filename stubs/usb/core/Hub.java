// Stand-in for the absent Linux USB host library: a hub whose port reset makes the device on it
// enumerate again. The stand-in surface sits on a root port, so the hub device may be null.
package usb.core;

import java.io.IOException;

import usb.linux.HostImpl;

public class Hub {
	public Hub(Device hubDevice) {
	}

	public void reset(int port) throws IOException {
		((HostImpl) HostFactory.getHost()).reset(port);
	}
}
