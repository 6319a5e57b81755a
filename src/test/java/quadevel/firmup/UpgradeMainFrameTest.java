/*
 * Builds the main frame with no arguments, clicks each of its three buttons in turn, and polls up
 * to 20 s after each click until the matching tool's window is showing.
 */
package quadevel.firmup;

import org.junit.Test;

import quadevel.evmaps.options.USBOptionsPanel;

public class UpgradeMainFrameTest {

	/** J2: the three buttons open the upgrader, the feature selector and diagnostics. */
	@Test
	public void buttonsOpenTheirTools() throws Exception {
		UpgradeMainFrame frame = new UpgradeMainFrame(new String[0], 0, false, false);
		Ui.click(frame.upgradeButton);
		Ui.await(() -> Ui.showing(UpgradeSelectPanel.class));
		Ui.click(frame.featureButton);
		Ui.await(() -> Ui.showing(USBOptionsPanel.class));
		Ui.click(frame.diagnosticsButton);
		Ui.await(() -> DiagnosticsWindow.mainFrame != null && DiagnosticsWindow.mainFrame.isShowing());
	}
}
