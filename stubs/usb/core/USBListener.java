// Stand-in for the absent Linux USB host library: the host's hot-plug callback.
package usb.core;

import java.io.IOException;

public interface USBListener {
	void busAdded(Bus bus) throws IOException;
	void busRemoved(Bus bus) throws IOException;
	void deviceAdded(Device device) throws IOException;
	void deviceRemoved(Device device) throws IOException;
}
