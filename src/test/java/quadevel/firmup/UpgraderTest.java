package quadevel.firmup;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usb.core.HostFactory;
import usb.linux.DeviceImpl;

public class UpgraderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 6 bytes at 0x10040, 64 bytes past a 2 KiB boundary, so a verify header fits before them. */
	static final String SOURCE = "S004000000FB\nS20801004001020304AC\nS206010044AABB4F\nS804000000FB\n";

	/** An upgrade image as a user makes one: SrecordMerger with a header, trailer and DFU suffix. */
	static File image(File dir, String name, int vendor, int product, int device) throws IOException {
		File source = new File(dir, name + ".srec");
		Files.write(source.toPath(), SOURCE.getBytes());
		File out = new File(dir, name);
		// The ids go in as decimal strings; the merger also takes the 0x form.
		SrecordMerger.main(new String[] {out.getPath(), "-h", "APP", source.getPath(), "-t", "IMAGE",
				"-vid", "" + vendor, "-pid", "" + product, "-did", "" + device, "-dfu"});
		return out;
	}

	/** The bytes of the S2 and S8 records by address (S8 bytes above 0xFFFFFF). */
	static Map<Integer, Integer> records(File f) throws IOException {
		// S8 bytes are moved above 0xFFFFFF so they never clash with S2 bytes; comparing maps
		// ignores how the bytes are split into records and the S0 line.
		Map<Integer, Integer> bytes = new TreeMap<Integer, Integer>();
		for (String line : Files.readAllLines(f.toPath(), ISO_8859_1))
			if (line.startsWith("S2") || line.startsWith("S8")) {
				SRecord r = new SRecord(line);
				for (int i = 0; i < r.data.length; i++)
					bytes.put((line.charAt(1) == '8' ? 1 << 24 : 0) + r.address + i, r.data[i]);
			}
		return bytes;
	}

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	String run(String... args) {
		out.reset();
		Upgrader.main(args);	// -m keeps it from ending the JVM
		return out.toString();
	}

	/** J4: -i and -v report; -d sends the checked image by DFU, -r reboots and -m then reads the surface; another vendor's image is refused. */
	@Test
	public void upgradesFromTheCommandLine() throws Exception {
		// Auto-flushing, so everything printed is in out when run returns.
		System.setOut(new PrintStream(out, true));
		File received = tmp.newFolder("surface");
		System.setProperty("standin.dir", received.getPath());
		File image = image(tmp.getRoot(), "app.byt", 0x0e97, 0x0807, 0x0147);

		String info = run("-p", "usb-1", "-i", "-v", "-m", image.getPath());
		// 70 bytes is the 0x40-byte header plus the 6 image bytes.
		assertTrue(info, info.contains("CRC32 0xbc373aeb on 70 bytes") && info.contains("Firmware Version:  1.46"));
		assertFalse(new File(received, "image-1.srec").exists());

		String sent = run("-p", "usb-1", "-d", "-r", "-m", image.getPath());
		assertTrue(sent, sent.contains("Firmware Upgrade Verified!") && sent.contains("Waiting 10 seconds"));
		// The surface's messages must come after the reboot text.
		assertTrue("-m reads the rebooted surface's messages", sent.indexOf("Opened socket", sent.indexOf("from 0x940000")) > 0);
		assertEquals(records(image), records(new File(received, "image-1.srec")));
		// The device must have left DFU mode after -r.
		assertFalse("back in application mode", ((DeviceImpl) HostFactory.getHost().getDevice("usb-1")).dfu);

		// Vendor 0x068e differs from the device's 0x0e97, so nothing must reach the surface.
		String refused = run("-p", "usb-1", "-d", "-m", image(tmp.getRoot(), "other.byt", 0x068e, 0x0807, 0x0147).getPath());
		assertTrue(refused, refused.contains("VendorID mismatch between device hardware (0xe97) and selected upgrade binary (0x68e)"));
		assertFalse(new File(received, "image-2.srec").exists());
	}

	/** Image checks: product family and the konfig exception, downgrade, missing suffix. */
	@Test
	public void checksImagesAgainstTheDevice() throws Exception {
		// Fixed product id and version, so the checks run without a device.
		Upgrader pad = new Upgrader() {
			int getDeviceProductId() { return 0x0807; }
			int getDeviceVersion() { return 0x0146; }
		};
		File dir = tmp.getRoot();
		pad.checkUpgradeFile(image(dir, "same-family.byt", 0x0e97, 0x080a, 0x0147));
		assertNotNull("a type 0x0a image of the family", pad.upgradeFile);
		// Both 0x0907 images differ only in name: the one with konfig passes, the other is
		// refused.
		pad.checkUpgradeFile(image(dir, "konfig-other-gen.byt", 0x0e97, 0x0907, 0x0147));
		assertNotNull("a konfig image of the same type", pad.upgradeFile);
		pad.checkUpgradeFile(image(dir, "older.byt", 0x0e97, 0x0807, 0x0140));
		assertNotNull("a downgrade only warns from the command line", pad.upgradeFile);
		try {
			pad.checkUpgradeFile(image(dir, "other-gen.byt", 0x0e97, 0x0907, 0x0147));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ProductID mismatch between device hardware (0x807) and selected upgrade binary (0x907)"));
			// A refused file also clears upgradeFile.
			assertNull(pad.upgradeFile);
		}
		// The source file left by image() has no DFU suffix.
		File plain = new File(dir, "older.byt.srec");
		try {
			pad.checkUpgradeFile(plain);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Corrupt upgrade binary"));
		}
	}
}
