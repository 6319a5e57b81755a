// Stand-in for the absent Linux USB host library: a raw USB descriptor.
package usb.core;

public class Descriptor {
	protected final byte[] raw;

	public Descriptor(byte[] raw) {
		this.raw = raw;
	}

	/** Little-endian 16-bit value at the offset. */
	public int getU16(int offset) {
		return (raw[offset] & 0xFF) | ((raw[offset + 1] & 0xFF) << 8);
	}
}
