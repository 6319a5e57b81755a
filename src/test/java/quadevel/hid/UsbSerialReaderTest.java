package quadevel.hid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import standin.StandInSurface;
import usb.core.HostFactory;

public class UsbSerialReaderTest {

	/**
	 * The wire bytes of one packet of the given type. With no data, setData is never called.
	 */
	static byte[] frame(int type, byte... data) throws IOException {
		Packet p = new Packet();
		p.setMsgType((byte) type);
		if (data.length > 0) p.setData(data);
		return p.toBytes(0);
	}

	/**
	 * Joins the parts in order. No parts give an empty array.
	 */
	static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			all = Arrays.copyOf(all, all.length + p.length);
			System.arraycopy(p, 0, all, all.length - p.length, p.length);
		}
		return all;
	}

	/** Each read returns the next chunk, as one bulk transfer. */
	static InputStream reads(final byte[]... chunks) {
		return new InputStream() {
			int next;
			// Single-byte reads always report the end of the stream.
			public int read() { return -1; }
			public int read(byte[] b) {
				// Copies the whole next chunk whatever the size of b, so b must be at least as
				// long as the chunk. A read after the last chunk throws
				// ArrayIndexOutOfBoundsException.
				byte[] c = chunks[next++];
				System.arraycopy(c, 0, b, 0, c.length);
				return c.length;
			}
		};
	}

	/** Sync search, header and data checksums, and a frame cut or ending at the read's end. */
	@Test
	public void readsOnlyWholeFramesWithGoodChecksums() throws IOException {
		UsbSerialReader r = new UsbSerialReader("usb-9");	// no device there: not started
		byte[] settings = frame(0xFB, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
		byte[] badHeader = frame(0x33);
		// Byte 10 is bumped so the header no longer matches its checksum. The 0x35 frame after it
		// in the same read must be dropped too.
		badHeader[10]++;
		byte[] badData = frame(0x34, (byte) 1);
		// Bumping the last byte, the data checksum, makes the 0x34 frame fail only on its data.
		badData[badData.length - 1]++;
		// The last chunk is 11 header bytes + 4083 data + 1 checksum = 4095, plus the lone 0xAA =
		// 4096.
		r.inStream = reads(
				// junk, then a frame ending at the read's end
				concat(settings, new byte[] {0x13, (byte) 0xAA}, frame(0x31, (byte) 5)),
				// the same frame without its data checksum: the byte after it is left from the last read
				Arrays.copyOf(settings, settings.length - 1),
				// a bad header drops the rest of the read
				concat(badHeader, frame(0x35)),
				badData,
				// a full 4096-byte read whose last byte starts the next frame
				concat(frame(0x36, new byte[4083]), new byte[] {(byte) 0xAA}));
		// One readPacket per chunk. A sixth call would run past the chunks.
		for (int i = 0; i < 5; i++) r.readPacket(-1);

		// Three frames are queued: the settings, 0x31 and the 4083-byte 0x36. The cut settings
		// copy, 0x34, 0x35 and the trailing 0xAA are not.
		assertEquals(3, r.putIndex);
		// Frames come out in the order they arrived.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, r.dequeue().getData());
		assertEquals(0x31, r.dequeue().getMsgType());
		assertEquals(4083, r.dequeue().getDataLength());
	}

	/** A device the user may not open leaves the reader unstarted, so its caller sees the failure. */
	@Test
	public void deniedDeviceIsNotStarted() {
		// The surface is one static object shared by every test, so the flag is cleared in finally
		// even when the assertion fails.
		StandInSurface.attached.denied = true;
		try {
			assertFalse(new UsbSerialReader("usb-1").isAlive());
		} finally {
			StandInSurface.attached.denied = false;
		}
	}

	/** Without an OUT endpoint a packet goes as request 0x2C, type and flags in wValue. */
	@Test
	public void writesTypeAndFlagsInTheRequestValue() throws IOException {
		UsbSerialReader r = new UsbSerialReader("usb-9");
		r.device = HostFactory.getHost().getDevice("usb-1");
		Packet p = new Packet();
		p.setMsgType((byte) 0x82);
		p.setMsgFlags((byte) 0x01);
		p.setData(new byte[] {9});
		r.writePacket(p);
		assertArrayEquals(new byte[] {(byte) 0x82, 1, 9}, StandInSurface.attached.received.get(0));
	}
}
