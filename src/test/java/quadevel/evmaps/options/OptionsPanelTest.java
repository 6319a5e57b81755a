/*
 * Checks the options window against the GlobalFeatureSelector it edits: the tab titles in order,
 * that each listed control changes the presenter's saved block, and that a fresh panel given that
 * presenter shows the same control states. The shown helper turns a whole component tree into one
 * string, so two panels are compared control by control in layout order.
 */
package quadevel.evmaps.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;

import org.junit.Test;

public class OptionsPanelTest {

	/** The state of every button, combo and slider of the tabs. */
	static String shown(Container c) {
		StringBuilder s = new StringBuilder();
		// Children are walked depth first; a button or combo matches before the Container case, so
		// its own children are never walked and each control adds one entry, such as '1' for a
		// checked box, '3' for a combo at index 3 or '120' for a slider.
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton) s.append(((AbstractButton) k).isSelected() ? '1' : '0');
			else if (k instanceof JComboBox) s.append(((JComboBox<?>) k).getSelectedIndex());
			else if (k instanceof JSlider) s.append(((JSlider) k).getValue());
			else if (k instanceof Container) s.append(shown((Container) k));
		}
		return s.toString();
	}

	/** J10: the tabs; each control changes the options, and they are shown again when pushed back. */
	@Test
	public void eachControlChangesTheOptionsAndIsShownAgain() throws Exception {
		OptionsPanel p = new OptionsPanel(null);
		String[] titles = new String[p.tabs.getTabCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = p.tabs.getTitleAt(i);
		assertEquals(Arrays.asList("OS & Mouse", "Typing", "Gesture Sets", "Tuning", "Game Mode", "Feature Help", "About"),
				Arrays.asList(titles));

		GestureOptionsPanel os = p.osMousePanel;
		KeyOptionsPanel ty = p.typingPanel;
		Object[] controls = {os.threeButtonRadio, os.swapLeftRightCheck, os.swapMiddleRightCheck, os.fiveFingerCheck,
				os.enableOutsideCheck, os.leftHalfButton, os.palmSlidesCheck, os.allSurfaceOffButton, os.emacsOffButton,
				os.unixBeOsButton, os.thumbCombo, os.pinkyCombo, ty.key102CheckBox, ty.punctuationPadCheckBox,
				ty.internalNumLockCheckBox, ty.languageModelCheckBox, ty.nKeyRolloverRadio, ty.dvorakRadio,
				p.gesturePanel.penGripCheckBox, p.gesturePanel.programmerCheckBox, p.gesturePanel.photoshopCheckBox,
				p.tuningPanel.europeanRadio, p.tuningPanel.handSizeSlider, p.gameModePanel.gameModeCheck,
				p.gameModePanel.fastKeysCheck, p.gameModePanel.middleFingerCheck};
		for (Object c : controls) {
			// The block is taken again before every control, so each change is measured against
			// the state the controls before it left.
			byte[] before = p.presenter.save().getData();
			if (c instanceof AbstractButton) ((AbstractButton) c).doClick();
			else if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedIndex(3);
			else ((JSlider) c).setValue(120);
			assertFalse(c.toString(), Arrays.equals(before, p.presenter.save().getData()));
		}

		OptionsPanel again = new OptionsPanel(null);
		// The fresh panel must differ first, or the equality after setPresenter would prove
		// nothing.
		assertNotEquals(shown(p.tabs), shown(again.tabs));
		again.setPresenter(p.presenter);
		assertEquals(shown(p.tabs), shown(again.tabs));
	}
}
