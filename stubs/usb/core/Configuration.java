// Stand-in for the absent Linux USB host library: a device's active configuration.
package usb.core;

public class Configuration {
	private final Interface[] interfaces;

	public Configuration(Interface... interfaces) {
		this.interfaces = interfaces;
	}

	public int getNumInterfaces() { return interfaces.length; }

	/** Each interface has only alternate setting 0. */
	public Interface getInterface(int number, int altSetting) { return interfaces[number]; }
}
