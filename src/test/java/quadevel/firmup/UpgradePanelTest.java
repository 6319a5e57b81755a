package quadevel.firmup;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadevel.evmaps.options.USBOptionsPanel;
import usb.core.USBListener;

public class UpgradePanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs USBupgrader with the arguments, then selects the device, Continue and Start; returns its frame. */
	static UpgradeFrame upgrade(String... args) throws Exception {
		USBupgrader.main(args);
		UpgradeFrame frame = UpgradeFrame.current;
		// Continue is clicked only once the chooser has a device.
		Ui.await(() -> UpgradeSelectPanel.deviceChooser.getSelectedDevice());
		Ui.click(Ui.button(frame, "Continue"));
		// Start appears only after Continue, so it is waited for.
		Ui.click(Ui.await(() -> Ui.button(frame, "Start")));
		return frame;
	}

	/** J3: the files given go to the device one by one; the completion dialog offers the feature selector. */
	@Test
	public void upgradesInTheWindow() throws Exception {
		File received = tmp.newFolder("surface");
		// The surface writes each image it receives into this folder.
		System.setProperty("standin.dir", received.getPath());
		File a = UpgraderTest.image(tmp.getRoot(), "a.byt", 0x0e97, 0x0807, 0x0147);
		File b = UpgraderTest.image(tmp.getRoot(), "b.byt", 0x0e97, 0x0807, 0x0148);

		UpgradeFrame frame = upgrade(a.getPath(), b.getPath());
		Ui.answer("Run the Feature Selector now", "Yes");
		Ui.await(() -> Ui.find(frame, USBOptionsPanel.class));
		File[] images = received.listFiles();
		// listFiles gives no order; sorting by name puts the images in the order they were sent.
		Arrays.sort(images);
		assertEquals(2, images.length);
		assertEquals(UpgraderTest.records(a), UpgraderTest.records(images[0]));
		assertEquals(UpgraderTest.records(b), UpgraderTest.records(images[1]));
	}

	/** -q: after a successful upgrade the frame closes, with no feature selector built into it. */
	@Test
	public void closesWhenDone() throws Exception {
		UpgradeFrame frame = upgrade("-q", UpgraderTest.image(tmp.getRoot(), "a.byt", 0x0e97, 0x0807, 0x0147).getPath());
		Ui.await(() -> !frame.isDisplayable());
		// Runs anything still queued so that a late feature selector would be found.
		SwingUtilities.invokeAndWait(() -> { });
		assertNull(Ui.find(frame, USBOptionsPanel.class));
	}

	/** J3 when the device chooser cannot be made: the error is shown, the panel opens, Continue finds no device. */
	@Test
	public void opensWithoutADeviceChooser() throws Exception {
		// primaryChooser is static, so it is restored in finally for later tests.
		DeviceComboBox primary = DeviceComboBox.primaryChooser;
		DeviceComboBox.primaryChooser = new DeviceComboBox() {
			public void addUSBListener(USBListener passenger) throws IOException {
				throw new IOException("Cannot open Java/USB Driver Library.  Check Installation.");
			}
		};
		// Cleared so main cannot reuse a chooser from an earlier test.
		UpgradeSelectPanel.deviceChooser = null;
		UpgradeFrame before = UpgradeFrame.current;
		try {
			// On the event thread, so the error dialog main opens does not block this thread.
			SwingUtilities.invokeLater(() -> UpgradeSelectPanel.main(new String[0]));
			Ui.answer("Cannot open Java/USB", "OK");
			// Any frame other than the one from earlier tests.
			UpgradeFrame frame = Ui.await(() -> UpgradeFrame.current != before ? UpgradeFrame.current : null);
			Ui.click(Ui.button(frame, "Continue"));
			Ui.answer("Try replugging", "OK");
			frame.dispose();
		} finally {
			DeviceComboBox.primaryChooser = primary;
		}
	}
}
