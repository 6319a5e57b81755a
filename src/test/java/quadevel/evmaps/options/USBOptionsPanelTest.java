package quadevel.evmaps.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.StandInSurface;

public class USBOptionsPanelTest {
	/**
	 * A single surface is shared by every test, so this test puts its option arrays back at the
	 * end.
	 */
	static final StandInSurface surface = StandInSurface.attached;

	/** Clicks as the user does, on the event thread; answer, when given, is the button pressed in the dialog it opens. */
	static void click(final AbstractButton b, final String answer) throws Exception {
		// The answer must come from another thread: doClick opens a modal dialog and does not
		// return until it closes.
		if (answer != null) new Thread(() -> {
			AbstractButton a = null;
			while (a == null) a = dialogButton(answer);
			SwingUtilities.invokeLater(a::doClick);
		}).start();
		SwingUtilities.invokeAndWait(b::doClick);
		SwingUtilities.invokeAndWait(() -> { });	// a queued re-read
	}

	static AbstractButton dialogButton(String text) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) return find((Container) w, text);
		return null;
	}

	/**
	 * Depth first, so the first matching button in component order wins.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
			AbstractButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/** What the panel shows is what the device holds. */
	static void showsActive(USBOptionsPanel p) throws Exception {
		assertArrayEquals(surface.options, p.presenter.save().getData());
	}

	/** J11: each button sends its request; the device holds what the window shows; OK and Cancel close only the window. */
	@Test
	public void buttonsWriteTheDevicesOptions() throws Exception {
		// A second window that must stay open when the options window closes.
		JFrame launcher = new JFrame("launcher");
		launcher.setVisible(true);
		USBOptionsPanel.factoryMode = true;
		USBOptionsPanel p = new USBOptionsPanel(null, null);
		// Reset straight after construction so the static flag does not carry into later panels.
		USBOptionsPanel.factoryMode = false;
		// Up to 10 s for the device's options; if they never load, showsActive fails.
		for (int i = 0; i < 100 && !p.presenter.isLoaded(); i++) Thread.sleep(100);
		showsActive(p);
		// A copy, since the surface's arrays change during the test.
		byte[] factory = surface.factoryOptions.clone();

		click(p.osMousePanel.swapLeftRightCheck, null);
		click(p.tryButton, null);	// active only
		showsActive(p);
		assertArrayEquals(factory, surface.storedOptions);

		click(p.makeDefaultButton, null);	// stored, then the factory default
		showsActive(p);
		assertArrayEquals(surface.options, surface.storedOptions);
		assertArrayEquals(surface.options, surface.factoryOptions);

		click(p.osMousePanel.swapMiddleRightCheck, null);
		click(p.tryButton, null);
		click(p.restoreDefaultsButton, null);	// factory into stored and active, read again
		showsActive(p);
		assertArrayEquals(surface.factoryOptions, surface.storedOptions);
		assertTrue(p.osMousePanel.swapLeftRightCheck.isSelected() && !p.osMousePanel.swapMiddleRightCheck.isSelected());

		click(p.osMousePanel.swapMiddleRightCheck, null);
		click(p.tryButton, null);
		click(p.cancelButton, "Cancel");	// stays
		assertTrue(p.frame.isShowing());
		click(p.cancelButton, "No");	// back to the stored, read again, closed
		showsActive(p);
		assertFalse(p.osMousePanel.swapMiddleRightCheck.isSelected());
		assertFalse(p.frame.isShowing());

		// Shown again, since No closed it.
		p.frame.setVisible(true);
		click(p.osMousePanel.swapMiddleRightCheck, null);
		click(p.okButton, null);	// stored, closed
		showsActive(p);
		assertArrayEquals(surface.options, surface.storedOptions);
		assertFalse(p.frame.isShowing());
		assertTrue(launcher.isShowing());
		launcher.dispose();
		// Each array gets its own copy, so no two options arrays of the surface are shared.
		surface.options = factory.clone();
		surface.storedOptions = factory.clone();
		surface.factoryOptions = factory;
	}
}
