// Stand-in for the absent Linux USB host library: an interface with its class codes and endpoints.
package usb.core;

import java.io.IOException;

public class Interface {
	private final Device device;
	private final int interfaceClass, subClass, protocol, stringId;
	private final Endpoint[] endpoints;

	public Interface(Device device, int interfaceClass, int subClass, int protocol, int stringId, Endpoint... endpoints) {
		this.device = device;
		this.interfaceClass = interfaceClass;
		this.subClass = subClass;
		this.protocol = protocol;
		this.stringId = stringId;
		this.endpoints = endpoints;
	}

	public Device getDevice() { return device; }
	public int getInterfaceClass() { return interfaceClass; }
	public int getInterfaceSubClass() { return subClass; }
	public int getInterfaceProtocol() { return protocol; }
	public int getInterfaceStringId() { return stringId; }
	public int getNumEndpoints() { return endpoints.length; }
	public Endpoint getEndpoint(int index) { return endpoints[index]; }

	/**
	 * Claim and release do nothing in this stub, whereas a real host library takes and gives up
	 * exclusive use of the interface.
	 */
	public void claim() throws IOException { }
	public void release() throws IOException { }
}
