// Stand-in for the absent Linux USB host library: a stalled or failed transfer, or a device gone.
package usb.core;

import java.io.IOException;

public class USBException extends IOException {
	public USBException(String message) {
		super(message);
	}
}
