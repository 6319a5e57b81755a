// Stand-in for the absent Linux USB host library: the 18-byte device descriptor and its strings.
package usb.core;

public class DeviceDescriptor extends Descriptor {
	private final String product;

	public DeviceDescriptor(byte[] raw, String product) {
		super(raw);
		this.product = product;
	}

	public int getVendorId() { return getU16(8); }
	public int getProductId() { return getU16(10); }

	/** bcdDevice as text, e.g. 0x0146 gives "1.46". */
	public String getDeviceId() {
		int bcd = getU16(12);
		return Integer.toHexString(bcd >> 8) + "." + String.format("%02x", bcd & 0xFF);
	}

	public String getProduct(int language) { return product; }
}
