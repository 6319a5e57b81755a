// The stand-in surface: a plain stand-in for the multi-touch surface, which we do not have.
// It keeps its state in the public fields below (a test may set them), answers the vendor
// requests from that state, takes packets (vendor request 0x2C, or AA 55 frames on a byte
// stream) and runs the DFU sequence. It writes a line to standard error for each request.
// System properties: standin.firmware (bcdDevice and settings firmware, default 0x0146);
// standin.dir (a folder that receives each downloaded image, image-N.srec, and each received
// configuration, packets 0x82 to 0x8F as frames, config-N.bin).
// Its main connects it, as the TCP client, to a program listening on socket<N> of this machine.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import usb.core.ControlMessage;
import usb.core.USBException;
import usb.linux.DeviceImpl;

public class StandInSurface {
	/** The surface on the stand-in host's port usb-1. */
	public static final StandInSurface attached = new StandInSurface();

	public int firmware = Integer.decode(System.getProperty("standin.firmware", "0x0146"));
	public int productId = 0x0807;
	/** 2: the stream interface has IN and OUT endpoints; 1: IN only, packets come as request 0x2C. */
	public int streamEndpoints = 2;
	/** True: the host refuses to open the device, as when the user lacks the rights on it. */
	public boolean denied;
	/** Settings block (0x21, packet 0xFB): type 7, mode 8, 16x40 sensors. */
	public byte[] settings = {7, 8, 0, 0, (byte) firmware, (byte) (firmware >> 8), 0, 0, 16, 0, 40, 0, 120, 0, 0, 0,
			(byte) 0x88, 0x1D, (byte) 0xA0, 0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/** Diagnostics block (0x22), all checks passing. */
	public byte[] diagnostics = new byte[64];
	/** Sensor map (0x24): 2 bits a cell, 16x40 cells, all empty. */
	public byte[] sensorMap = new byte[160];
	/** Factory options block: the feature selector's defaults as it writes them for firmware 0x0146 (Windows, QWERTY). */
	public byte[] factoryOptions = {0x38, 0x05, 0x10, 0, 0, 0, 0, 0, (byte) 0xFA, 0x32, 5, 5, 6, 4, 22, 25,
			25, 25, 120, 0, 0, 0, 0, 0, 100, 100, 0, 0, 1, 12, 3, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/** Stored options block (flash), which the active block returns to on a reset. */
	public byte[] storedOptions = factoryOptions.clone();
	/** Active options block (0x31 and packet 0x70). */
	public byte[] options = factoryOptions.clone();
	/** Every packet received: type, flags, then the data. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	public boolean detachPending;
	public int dfuState = 2;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream(), config = new ByteArrayOutputStream();
	private int images, configs;
	private final long start = System.currentTimeMillis();

	{
		diagnostics[14] = diagnostics[15] = 8;	// echo received and good
		put(diagnostics, 16, 200 << 4 | 1, 2);	// konfig file 1, 200 packets loaded
		put(diagnostics, 20, 100, 2);	// sensor gain
		put(diagnostics, 40, 100, 4);	// frames recognized
		put(diagnostics, 44, 1, 2);	// spell loaded
		put(diagnostics, 46, 1, 2);	// markov loaded
	}

	public synchronized void control(DeviceImpl dev, ControlMessage m) throws IOException {
		byte[] b = m.getBuffer();
		int n = Math.min(m.getLength(), b.length);
		int setup = m.getRequestType() << 8 | m.getRequest();
		log(String.format("usb-%d %s request %04X value %04X index %d length %d", dev.port, dev.dfu ? "DFU" : "app",
				setup, m.getValue(), m.getIndex(), n));
		if (dev.dfu) {
			switch (setup) {
				case 0x2101:	// DNLOAD
					if (n > 0) {
						image.write(b, 0, n);
						dfuState = 5;
					} else {
						save("image-" + ++images + ".srec", image);
						image.reset();
						dfuState = 6;
					}
					return;
				case 0xA103:	// GETSTATUS: status OK, poll 5 ms, state
					copy(new byte[] {0, 5, 0, 0, (byte) dfuState, 0}, b);
					if (dfuState == 6) dfuState = 2;
					return;
				case 0x2104:	// CLRSTATUS
				case 0x2106:	// ABORT
					image.reset();
					dfuState = 2;
					return;
				case 0x2107:	// leave DFU mode
					copy(storedOptions, options);
					dev.host.reset(dev.port);
					return;
			}
		} else {
			switch (setup) {
				case 0xC020: put(b, 0, (int) (System.currentTimeMillis() - start), 4); return;
				case 0xC021: copy(settings, b); return;
				case 0xC022: copy(diagnostics, b); return;
				case 0x4023: return;	// recalibrate
				case 0xC024: copy(sensorMap, b); return;
				case 0x402C: packet(m.getValue() & 0xFF, m.getValue() >> 8, 0, Arrays.copyOf(b, n), dev.replies); return;
				case 0xC031: copy(options, b); return;
				case 0x4030: copy(Arrays.copyOf(b, n), options); return;	// active until a reset
				case 0x4034:	// active and stored
					copy(Arrays.copyOf(b, n), options);
					copy(options, storedOptions);
					return;
				case 0x4035: copy(storedOptions, options); return;	// active back to the stored
				case 0x4038: copy(storedOptions, factoryOptions); return;	// stored become the factory defaults
				case 0x4039:	// factory defaults into stored and active
					copy(factoryOptions, storedOptions);
					copy(factoryOptions, options);
					return;
				case 0xC03F: b[0] = 0; return;	// not busy
				case 0x4070:	// detach, vendor or DFU class request
				case 0x2100:
					detachPending = true;
					image.reset();
					dfuState = 2;
					return;
				case 0x4077:	// reset: the active options return to the stored
					copy(storedOptions, options);
					dev.host.reset(dev.port);
					return;
			}
		}
		log("stall");
		throw new USBException(String.format("stall: request %04X", setup));
	}

	/** A packet from the host; replies go out as frames on reply. */
	public synchronized void packet(int type, int flags, int seq, byte[] data, OutputStream reply) throws IOException {
		log(String.format("packet %02X flags %02X length %d", type, flags & 0xFF, data.length));
		byte[] p = new byte[data.length + 2];
		p[0] = (byte) type;
		p[1] = (byte) flags;
		System.arraycopy(data, 0, p, 2, data.length);
		received.add(p);
		if (type == 0xFA) {
			reply.write(frame(0xFB, 0, 0, settings));
		} else if (type == 0x71) {
			reply.write(frame(0x70, 0, 0, options));
		} else if (type == 0x70) {
			copy(data, options);
		} else if (type >= 0x81 && type <= 0x8F) {
			if (type == 0x82) config.reset();
			config.write(frame(type, flags, seq, data));
			if (type == 0x8F) save("config-" + ++configs + ".bin", config);
			// configuration start, save and end are acknowledged, the acknowledged type in the flags
			if (type == 0x82 || type == 0x8C || type == 0x8F) reply.write(frame(0x85, type, seq, new byte[0]));
		}
	}

	/** A byte stream from the host: AA 55 frames, with bad checksums dropped; replies go out on reply. */
	public OutputStream link(final OutputStream reply) {
		return new OutputStream() {
			byte[] buf = new byte[0];

			public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

			public synchronized void write(byte[] b, int off, int len) throws IOException {
				buf = Arrays.copyOf(buf, buf.length + len);
				System.arraycopy(b, off, buf, buf.length - len, len);
				int i = 0;
				while (true) {
					while (i + 1 < buf.length && !((buf[i] & 0xFF) == 0xAA && buf[i + 1] == 0x55)) i++;
					if (buf.length - i < 11) break;
					if ((~sum(buf, i + 2, 8) & 0xFF) != (buf[i + 10] & 0xFF)) {
						log("header checksum error");
						i += 2;
						continue;
					}
					int n = (buf[i + 8] & 0xFF) | (buf[i + 9] & 0xFF) << 8;
					int end = i + 11 + (n > 0 ? n + 1 : 0);
					if (buf.length < end) break;
					byte[] data = Arrays.copyOfRange(buf, i + 11, i + 11 + n);
					if (n > 0 && (~sum(data, 0, n) & 0xFF) != (buf[end - 1] & 0xFF)) {
						log("data checksum error");
					} else {
						int seq = (buf[i + 4] & 0xFF) | (buf[i + 5] & 0xFF) << 8 | (buf[i + 6] & 0xFF) << 16 | buf[i + 7] << 24;
						packet(buf[i + 2] & 0xFF, buf[i + 3] & 0xFF, seq, data, reply);
					}
					i = end;
				}
				buf = Arrays.copyOfRange(buf, i, buf.length);
			}
		};
	}

	/** AA 55, type, flags, seq LE32, length LE16, header checksum, then data and its checksum. */
	public static byte[] frame(int type, int flags, int seq, byte[] data) {
		int n = data.length;
		byte[] f = new byte[11 + (n > 0 ? n + 1 : 0)];
		f[0] = (byte) 0xAA;
		f[1] = 0x55;
		f[2] = (byte) type;
		f[3] = (byte) flags;
		put(f, 4, seq, 4);
		put(f, 8, n, 2);
		f[10] = (byte) ~sum(f, 2, 8);
		if (n > 0) {
			System.arraycopy(data, 0, f, 11, n);
			f[11 + n] = (byte) ~sum(data, 0, n);
		}
		return f;
	}

	/** Connects to localhost:port as the TCP client (retrying until the program listens) and serves it until it closes. */
	public void connect(int port) throws IOException, InterruptedException {
		Socket s = null;
		while (s == null) {
			try {
				s = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (ConnectException e) {
				Thread.sleep(500);
			}
		}
		log("connected to " + s);
		OutputStream link = link(s.getOutputStream());
		InputStream in = s.getInputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) link.write(b, 0, n);
		s.close();
		log("connection closed");
	}

	/** java standin.StandInSurface socket<N> */
	public static void main(String[] args) throws Exception {
		attached.connect(Integer.parseInt(args[0].replace("socket", "")));
	}

	private void save(String name, ByteArrayOutputStream data) throws IOException {
		String dir = System.getProperty("standin.dir");
		if (dir == null) return;
		try (FileOutputStream out = new FileOutputStream(new java.io.File(dir, name))) {
			data.writeTo(out);
		}
		log("wrote " + name);
	}

	static void log(String line) {
		System.err.println("stand-in surface: " + line);
	}

	static int sum(byte[] b, int off, int len) {
		int s = 0;
		for (int i = off; i < off + len; i++) s += b[i] & 0xFF;
		return s;
	}

	static void put(byte[] b, int off, int value, int bytes) {
		for (int i = 0; i < bytes; i++) b[off + i] = (byte) (value >> 8 * i);
	}

	static void copy(byte[] from, byte[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}
}
