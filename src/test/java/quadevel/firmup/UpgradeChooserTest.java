package quadevel.firmup;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;

import standin.StandInSurface;
import usb.core.Device;
import usb.core.Hub;

public class UpgradeChooserTest {

	static File[] files(String... names) {
		// Always four slots, unset ones null, to match the array getDefaultFilesForDevice returns.
		File[] files = new File[4];
		for (int i = 0; i < names.length; i++)
			files[i] = names[i] == null ? null : new File(names[i]);
		return files;
	}

	/** Default files: app, firmware and with -b the boot file for the pad; the 0x10 pad has no boot file. */
	@Test
	public void choosesTheDefaultFilesForTheProduct() throws Exception {
		DeviceComboBox box = new DeviceComboBox();
		Device pad = DeviceComboBoxTest.selectedAfter(box, null);
		USBupgrader named = new USBupgrader(box) {
			// Returns the bare name, so the expected files need not exist.
			File selectFirmware(String name) { return new File(name); }	// the names, without the files
		};
		UpgradeChooser backup = new UpgradeChooser(null, 0, true, true);	// -b
		assertArrayEquals(files("fbin/konfig408040pad.U.byt", "fbin/digitalPad.U.byt", "fbin/konfig406040pad.U.byt"),
				backup.getDefaultFilesForDevice(pad, named));

		// The hub reset makes the surface enumerate again with the new product id; selectedAfter
		// waits for a device other than pad.
		StandInSurface.attached.productId = 0x1007;
		new Hub(null).reset(pad.getHubPortNum());
		Device fivpad = DeviceComboBoxTest.selectedAfter(box, pad);
		assertArrayEquals(files("fbin/fivpad.U.byt", "fbin/konfig1c840fivpad.U.byt"),
				backup.getDefaultFilesForDevice(fivpad, named));
	}
}
