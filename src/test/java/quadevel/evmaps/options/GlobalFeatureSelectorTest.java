package quadevel.evmaps.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadevel.evmaps.EventCategorySet;
import quadevel.evmaps.OperatingSystem;

public class GlobalFeatureSelectorTest {

	static boolean has(EventCategorySet set, EventCategorySet flag) {
		// Nonzero when any bit of flag is set.
		return set.andValue(flag) != 0;
	}

	/** The 64-byte block reads back as written, in the layout of 326 and the older one of 300. */
	@Test
	public void blockRoundTripsInBothFormats() throws Exception {
		for (int version : new int[] {326, 300}) {
			GlobalFeatureSelector g = new GlobalFeatureSelector();
			// formatVersion picks the block layout that save() writes.
			g.formatVersion = version;
			g.applyModifiers(OperatingSystem.OS_EMACS);
			g.setKeyboardLayout(OperatingSystem.LAYOUT_DVORAK);
			g.setThumbTrigger(3);
			g.setWalkGameKey(true);
			g.setPinkyGameButton(true);
			g.setHandSize(117);
			// Read back with the version it was written in, so the same layout is parsed.
			GlobalFeatureSelector read = new GlobalFeatureSelector(g.save(), version);
			// The whole block is compared, so any field that does not survive the round trip fails
			// here.
			assertArrayEquals(g.save().getData(), read.save().getData());
			assertTrue(read.walkGameKey && read.handSize == 117);
			assertEquals(version >= 322 ? 3 : 1, read.thumbTrigger);	// the trigger bits are only in the newer layout
			assertEquals(version < 322, read.pinkyGameButton);	// the pinky game button only in the older
		}
	}

	/** Desktop, Photoshop and Maya exclude one another; Maya also turns typematic off and text formatting on. */
	@Test
	public void gestureSetsExcludeOneAnother() {
		GlobalFeatureSelector g = new GlobalFeatureSelector();
		// Turning Photoshop on clears the desktop set on both hands.
		g.setDesktopGestures(true);
		g.setPhotoshopGestures(true);
		assertFalse(has(g.rightHandGestures, EventCategorySet.DESKTOP_NAV) || has(g.leftHandGestures, EventCategorySet.DESKTOP_NAV));
		assertTrue(has(g.rightHandGestures, EventCategorySet.PHOTOSHOP_VIEWS));
		g.setMayaGestures(true);
		assertFalse(has(g.leftHandGestures, EventCategorySet.PHOTOSHOP_VIEWS));
		assertTrue(has(g.leftHandGestures, EventCategorySet.MAYA_VIEWS) && has(g.bimanualGestures, EventCategorySet.TEXT_STYLES));
		assertFalse(g.variableSpeedTypematic);
		// Desktop turned on again clears Maya, so each set excludes the others in both directions.
		g.setDesktopGestures(true);
		assertFalse(has(g.rightHandGestures, EventCategorySet.MAYA_VIEWS));
	}

	/** Linux forces three buttons; Emacs adds the Emacs set, drops text formatting and picks International; Windows undoes both. */
	@Test
	public void operatingSystemsSetTheFlagSets() {
		OptionsPanel p = new OptionsPanel(null);
		GlobalFeatureSelector g = p.presenter;
		// Text formatting is turned on first, so that Emacs can be seen dropping it.
		p.gesturePanel.textformatCheckBox.doClick();
		p.osMousePanel.linuxAdobeButton.doClick();
		// Both the flag set and the radio must follow the OS.
		assertTrue(has(g.getActiveSet(), EventCategorySet.THREE_BUTTONS) && p.osMousePanel.threeButtonRadio.isSelected());
		p.osMousePanel.linuxEmacsButton.doClick();
		assertTrue(has(g.bimanualGestures, EventCategorySet.EMACS_OP) && p.gesturePanel.emacsCheckBox.isSelected());
		assertFalse(has(g.rightHandGestures, EventCategorySet.TEXT_STYLES) || p.gesturePanel.textformatCheckBox.isSelected());
		assertTrue(p.typingPanel.internationalModifiersCheckBox.isSelected());
		// Windows must undo what Linux and Emacs set, in the flags and on the controls.
		p.osMousePanel.windowsButton.doClick();
		assertFalse(has(g.leftHandGestures, EventCategorySet.EMACS_OP) || has(g.getActiveSet(), EventCategorySet.THREE_BUTTONS));
		assertTrue(p.osMousePanel.twoButtonRadio.isSelected() && !p.gesturePanel.emacsCheckBox.isSelected());
	}

	/** Five-finger pointing set on the presenter is shown at once, as every other setter shows its option. */
	@Test
	public void fiveFingerPointingIsShown() {
		OptionsPanel p = new OptionsPanel(null);
		// Both directions are checked, so a setter that only selects the box fails.
		p.presenter.setFiveFingerPointing(true);
		assertTrue(p.osMousePanel.fiveFingerCheck.isSelected());
		p.presenter.setFiveFingerPointing(false);
		assertFalse(p.osMousePanel.fiveFingerCheck.isSelected());
	}
}
