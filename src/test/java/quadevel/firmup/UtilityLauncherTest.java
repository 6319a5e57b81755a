package quadevel.firmup;

import static org.junit.Assert.*;

import org.junit.Test;

import quadevel.evmaps.editor.USBGestureTree;
import quadevel.evmaps.options.USBOptionsPanel;
import standin.StandInSurface;
import usb.core.Device;
import usb.core.Hub;

public class UtilityLauncherTest {

	static {
		// Set in a static block, so it is in place before any test in this class runs.
		System.setProperty("standin.firmware", "0x0140");	// below MIN_FIRMWARE_VERSION
	}

	/** Issue 7: the launcher opens with its four buttons and a device chooser that holds the surface. */
	@Test
	public void startsWithFourButtons() throws Exception {
		UtilityLauncher.main(new String[0]);
		UtilityLauncher launcher = UtilityLauncher.instance;
		for (String text : new String[] {"MyGesture Editor", "Device Firmware Upgrade", "Feature Selector", "System Diagnostics"})
			assertNotNull(text, Ui.button(launcher, text));
		assertEquals("usb-1", Ui.await(() -> launcher.deviceSession.getSelectedDevice()).getPortIdentifier());
	}

	/** J1: an old device goes to the upgrader first, also after diagnostics took the session; then each button opens its tool. */
	@Test
	public void buttonsOpenTheirTools() throws Exception {
		UtilityLauncher launcher = new UtilityLauncher(new String[0], 0, false, true);
		Device old = Ui.await(() -> launcher.deviceSession.getSelectedDevice());
		// Diagnostics opens first, so the old-firmware check runs after diagnostics took the
		// session.
		Ui.click(launcher.diagnosticsButton);
		Ui.await(() -> DiagnosticsWindow.mainFrame != null && DiagnosticsWindow.mainFrame.isShowing());

		Ui.click(launcher.featureButton);
		Ui.answer("must first be upgraded", "OK");
		Ui.await(() -> Ui.showing(UpgradeSelectPanel.class));
		// The feature selector must not open for old firmware.
		assertNull(Ui.showing(USBOptionsPanel.class));

		// Raises the firmware and enumerates the surface again; the chooser must then select the
		// new device, not old.
		StandInSurface.attached.firmware = 0x0146;
		new Hub(null).reset(old.getHubPortNum());
		DeviceComboBoxTest.selectedAfter(DeviceComboBox.primaryChooser, old);
		Ui.click(launcher.featureButton);
		Ui.await(() -> Ui.showing(USBOptionsPanel.class));
		Ui.click(launcher.editorButton);
		Ui.await(() -> Ui.showing(USBGestureTree.class));
		// Kept so the wait only succeeds on a frame opened by this click.
		UpgradeFrame before = UpgradeFrame.current;
		Ui.click(launcher.upgradeButton);
		Ui.await(() -> UpgradeFrame.current != before && UpgradeFrame.current.isShowing());
	}
}
