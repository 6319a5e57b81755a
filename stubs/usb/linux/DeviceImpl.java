// Stand-in for the absent Linux USB host library: one enumeration of the stand-in surface
// (standin.StandInSurface) on a host port. Each reset gives a new DeviceImpl, in application or in
// DFU mode; control transfers go to the surface, and the stream interface's IN endpoint delivers
// the frames the surface sends, whole frames per read.
package usb.linux;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInSurface;
import usb.core.Configuration;
import usb.core.ControlMessage;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.Endpoint;
import usb.core.Interface;
import usb.core.USBException;

public class DeviceImpl extends Device {
	public final HostImpl host;
	public final int port;
	public final boolean dfu;
	public volatile boolean attached = true;
	/** Frames from the surface to the host, read through the IN endpoint. */
	final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
	/** Where the surface writes the frames it sends on this enumeration. */
	public final OutputStream replies = new OutputStream() {
		public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
		public void write(byte[] b, int off, int len) { toHost.add(Arrays.copyOfRange(b, off, off + len)); }
	};
	private final StandInSurface surface;
	private final DeviceDescriptor descriptor;
	private final Configuration configuration;

	DeviceImpl(HostImpl host, int port, StandInSurface surface, boolean dfu) {
		this.host = host;
		this.port = port;
		this.dfu = dfu;
		this.surface = surface;
		int pid = dfu ? (surface.productId & 0xFF00) : surface.productId;
		int bcd = surface.firmware;
		byte[] raw = {18, 1, 0x10, 1, 0, 0, 0, 64, (byte) 0x97, 0x0E, (byte) pid, (byte) (pid >> 8),
				(byte) bcd, (byte) (bcd >> 8), 1, 2, 0, 1};
		descriptor = new DeviceDescriptor(raw, getString(2, 0));
		if (dfu) {
			configuration = new Configuration(new Interface(this, 0xFE, 1, 0, 0));
		} else {
			Endpoint in = new Endpoint(new BulkIn(), null);
			Endpoint out = new Endpoint(null, surface.link(replies));
			configuration = new Configuration(new Interface(this, 255, 255, 255, 3,
					surface.streamEndpoints == 2 ? new Endpoint[] {in, out} : new Endpoint[] {in}));
		}
	}

	public void control(ControlMessage message) throws IOException {
		if (!attached) throw new USBException("device gone from usb-" + port);
		surface.control(this, message);
	}

	public Configuration getConfiguration() {
		if (surface.denied) throw new SecurityException("permission denied on usb-" + port);
		return configuration;
	}
	public String getPortIdentifier() { return "usb-" + port; }

	public String getString(int stringId, int language) {
		switch (stringId) {
			case 1: return "ExampleCo";
			case 2: return dfu ? "Stand-in Surface DFU" : "Stand-in Surface";
			case 3: return "Serial Stream";
			default: return null;
		}
	}

	public DeviceDescriptor getDeviceDescriptor() { return descriptor; }
	public Device getHub() { return null; }
	public int getHubPortNum() { return port; }

	public String toString() {
		return String.format("usb-%d %04x:%04x %s", port, descriptor.getVendorId(), descriptor.getProductId(), descriptor.getProduct(0));
	}

	/** Blocks until a frame comes; fails with "readBulk ..." once the device has gone. */
	class BulkIn extends InputStream {
		byte[] cur;
		int pos;

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			while (cur == null) {
				try { cur = toHost.poll(200, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { throw new IOException(e); }
				if (cur == null && !attached) throw new IOException("readBulk -- device gone from usb-" + port);
				pos = 0;
			}
			int n = 0;
			while (cur != null && n < len) {
				int k = Math.min(len - n, cur.length - pos);
				System.arraycopy(cur, pos, b, off + n, k);
				n += k;
				pos += k;
				if (pos < cur.length) break;
				byte[] next = toHost.peek();
				cur = next != null && next.length <= len - n ? toHost.poll() : null;
				pos = 0;
			}
			return n;
		}
	}
}
