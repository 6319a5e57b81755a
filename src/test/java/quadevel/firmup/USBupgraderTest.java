package quadevel.firmup;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usb.core.Configuration;
import usb.core.ControlMessage;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.USBException;

public class USBupgraderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A device in DFU mode that answers each GETSTATUS with the next status and state of its script. */
	static class ScriptedDfu extends Device {
		final int[] script;
		int next, downloads;

		/**
		 * The script is pairs of status and state; each GETSTATUS takes one pair, and a read past
		 * the end throws.
		 */
		ScriptedDfu(int... statusAndState) { script = statusAndState; }

		public void control(ControlMessage m) throws IOException {
			// Request 0x03 is DFU GETSTATUS (status in byte 0, poll timeout in bytes 1..3, state
			// in byte 4), and 0x01 is DNLOAD.
			if (m.getRequest() == 0x03) {
				m.getBuffer()[0] = (byte) script[next++];
				m.getBuffer()[1] = 1;	// poll 1 ms
				m.getBuffer()[4] = (byte) script[next++];
			} else if (m.getRequest() == 0x01) {
				downloads++;
			}
		}
		public Configuration getConfiguration() { return null; }
		public String getString(int stringId, int language) { return null; }
		public DeviceDescriptor getDeviceDescriptor() { return null; }
		public Device getHub() { return null; }
		public int getHubPortNum() { return 0; }
		public String getPortIdentifier() { return null; }
	}

	boolean send(ScriptedDfu dev) throws Exception {
		USBupgrader upgrader = new USBupgrader((String) null);
		upgrader.host.removeUSBListener(upgrader);	// only the scripted device
		upgrader.dfuDevice = dev;
		upgrader.upgradeFile = tmp.newFile();
		Files.write(upgrader.upgradeFile.toPath(), UpgraderTest.SOURCE.getBytes());
		return upgrader.send2GestureProcessor(0);
	}

	/** DFU status: busy and manifest are polled again, an error status ends the download with its message. */
	@Test
	public void followsTheDfuStatus() throws Exception {
		// States: 2 idle, 4 download busy, 5 download idle, 6 manifest sync, 7 manifest; SOURCE's
		// four records give four downloads.
		ScriptedDfu dev = new ScriptedDfu(0, 2,	// idle
				0, 4, 0, 5,	// S0: busy, then download idle
				0, 5, 0, 5,	// S2, S8
				0, 6,	// end of download: manifest sync
				0, 7, 0, 2);	// manifest, then idle: verified
		assertTrue(send(dev));
		assertEquals(4, dev.downloads);
		// Every scripted status is read and none extra.
		assertEquals(dev.script.length, dev.next);

		try {
			// Status 2 is the DFU file error, and state 10 is the error state.
			send(new ScriptedDfu(0, 2, 2, 10));
			fail();
		} catch (IOException e) {
			assertEquals("DFU_ERROR 2: Device thinks this file is corrupt!", e.getMessage());
		}
	}

	/** Recovery reads the status again after a read that fails, with or without an earlier status. */
	@Test
	public void recoveryRetriesAFailedStatusRead() throws Exception {
		USBupgrader upgrader = new USBupgrader((String) null);
		upgrader.host.removeUSBListener(upgrader);
		// Runs twice on one upgrader, so the second recovery starts with a status kept from the
		// first.
		for (int i = 0; i < 2; i++) {
			upgrader.dfuDevice = new ScriptedDfu(0, 2) {	// idle after one failed read (5 stalls)
				int stalls;
				public void control(ControlMessage m) throws IOException {
					// The first five control calls fail; recoverDfu(5) must still reach the
					// scripted idle.
					if (stalls++ < 5)
						throw new USBException("stall");
					super.control(m);
				}
			};
			assertTrue(upgrader.recoverDfu(5));
		}
	}
}
