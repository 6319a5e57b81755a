/*
 * Builds the Swing panel of typing options, key layout choices and, in factory mode only, two
 * touch-threshold sliders, and forwards each user change straight to the presenter held by the
 * parent options panel. buildUi creates the check boxes, radio groups and sliders and registers
 * this panel as their listener. actionPerformed maps each button to one presenter setter, and
 * stateChanged does the same for the sliders. The panel keeps no option values of its own: the
 * presenter held by parent2 at the moment of each event receives the change.
 */
package quadevel.evmaps.options;

import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for typing options, key layout and (in factory mode) touch thresholds.
 */
public class KeyOptionsPanel extends JPanel implements ActionListener,ChangeListener
{
	/**
	 * Owner whose presenter field is read at event time. It is set by the constructor before
	 * buildUi runs.
	 */
	OptionsPanel parent2;
	JCheckBox punctuationPadCheckBox = new JCheckBox();
	JCheckBox internalNumLockCheckBox = new JCheckBox();
	JCheckBox variableSpeedCheckBox = new JCheckBox();
	JCheckBox languageModelCheckBox = new JCheckBox();
	JCheckBox backspaceAutocorrectCheckBox = new JCheckBox();
	JCheckBox usStyleModifiersCheckBox = new JCheckBox();
	JCheckBox internationalModifiersCheckBox = new JCheckBox();

	/**
	 * Shown under the layout-feature heading and forwarded through setKey102.
	 */
	JCheckBox key102CheckBox = new JCheckBox();

	/**
	 * These four radios share repeatGroup, so at most one is selected, and each maps to a pair of
	 * presenter flags in actionPerformed.
	 */
	JRadioButton typematicDisabledRadio = new JRadioButton();
	JRadioButton pressureRepeatRadio = new JRadioButton();
	JRadioButton standardRepeatRadio = new JRadioButton();
	JRadioButton nKeyRolloverRadio = new JRadioButton();

	JPanel checkBoxPanel = new JPanel();

	/**
	 * These four layout radios share layoutGroup, and each maps to one OperatingSystem layout
	 * constant.
	 */
	JRadioButton qwertyRadio = new JRadioButton();
	JRadioButton dvorakRadio = new JRadioButton();
	JRadioButton qwerakRadio = new JRadioButton();
	JRadioButton customLayoutRadio = new JRadioButton();
	JPanel layoutPanel = new JPanel();
	/**
	 * Filled and added to columnPanel only when USBOptionsPanel.factoryMode is true, so it must be
	 * set before this panel is constructed.
	 */
	JPanel thresholdPanel = new JPanel();
	/**
	 * The range is 20 to 36 with a start value of 22. The value is passed to setNewTouchThreshold
	 * unscaled.
	 */
	JSlider generalTouchSlider = new JSlider(20,36,22);
	/**
	 * The range is 24 to 48 with a start value of 25. The value is passed to setKeypressThreshold unscaled.
	 */
	JSlider keyActivationSlider = new JSlider(24,48,25);
	/**
	 * Two-row grid in the east region: the layout panel takes the top cell, and the threshold
	 * panel takes the bottom one in factory mode.
	 */
	JPanel columnPanel = new JPanel(new GridLayout(2,1));
	ButtonGroup layoutGroup = new ButtonGroup();
	ButtonGroup repeatGroup = new ButtonGroup();

	Border emptyBorder = BorderFactory.createEmptyBorder(0,5,5,5);
	/**
	 * One etched border instance is shared by every titled border built in buildUi.
	 */
	Border etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148,145,140));
	
	/**
	 * Adds the components in the order they appear top to bottom, since BoxLayout stacks children
	 * in insertion order. The repeat radios go into the same checkBoxPanel below the accuracy
	 * features, under the Typing Options border.
	 */
	private void buildUi() throws Exception {
		variableSpeedCheckBox.setText("Variable-Speed Typematic");
		variableSpeedCheckBox.addActionListener(this);
		
		punctuationPadCheckBox.setText("Programmer's Punctuation Pad");
		punctuationPadCheckBox.addActionListener(this);
		
		internalNumLockCheckBox.setText("Toggle NumLock Internally");
		internalNumLockCheckBox.setToolTipText(
			"Allows you to enable numberpad keys independent of Host PC NumLock state.");
		internalNumLockCheckBox.addActionListener(this);

		languageModelCheckBox.setText("Language/Spelling Model");
		languageModelCheckBox.addActionListener(this);

		backspaceAutocorrectCheckBox.setText("BackSpace Auto-correct");
		backspaceAutocorrectCheckBox.addActionListener(this);
		
		usStyleModifiersCheckBox.setText("AltGr on Thumb+3F, Ctrl/Cmd Above Home Row (\"US-Style\")");
		usStyleModifiersCheckBox.addActionListener(this);
		
		internationalModifiersCheckBox.setText("Ctrl/Cmd on Thumb+3F, AltGr Above Home Row (\"International\")");
		internationalModifiersCheckBox.addActionListener(this);

		key102CheckBox.setText("102nd Key (International |\\ on Left Shift)");
		key102CheckBox.addActionListener(this);

		// checkBoxPanel fills the centre, and the layout and threshold column sits to its right.
		setLayout(new BorderLayout());
		add(checkBoxPanel,BorderLayout.CENTER);
		add(columnPanel,BorderLayout.EAST);
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel,BoxLayout.Y_AXIS));
		checkBoxPanel.add(Box.createVerticalStrut(5));
		checkBoxPanel.add(new JLabel("<html><b><i>Key Layout Features:"));
		checkBoxPanel.add(key102CheckBox);
		checkBoxPanel.add(punctuationPadCheckBox);
		checkBoxPanel.add(Box.createVerticalStrut(10));
		checkBoxPanel.add(new JLabel("<html><b><i>Enhanced Modifier Chords:"));
		checkBoxPanel.add(usStyleModifiersCheckBox);
		checkBoxPanel.add(internationalModifiersCheckBox);
		checkBoxPanel.add(Box.createVerticalStrut(10));
		checkBoxPanel.add(new JLabel("<html><b><i>Numberpad Enablement:"));
		checkBoxPanel.add(internalNumLockCheckBox);
		checkBoxPanel.add(Box.createVerticalStrut(10));
		checkBoxPanel.add(new JLabel("<html><b><i>Accuracy Enhancing Features:"));
		checkBoxPanel.add(languageModelCheckBox);
		checkBoxPanel.add(backspaceAutocorrectCheckBox);

		// The titled etched frame sits outside, and the empty border adds 5 px of padding on the
		// left, bottom and right inside it.
		CompoundBorder border1 = BorderFactory.createCompoundBorder(
			new TitledBorder(etchedBorder, "Typing Options"),
			emptyBorder);
		checkBoxPanel.setBorder(border1);

		/* Repeat group */
		checkBoxPanel.add(Box.createVerticalStrut(10));
		typematicDisabledRadio.setText("Completely Disabled");
		pressureRepeatRadio.setText("Pressure varies Repeat Rate");
		standardRepeatRadio.setText("Standard (Single-Finger Sustain)");
		nKeyRolloverRadio.setText("N-Key Rollover (Multi-Finger Sustain)");
		typematicDisabledRadio.addActionListener(this);
		pressureRepeatRadio.addActionListener(this);
		standardRepeatRadio.addActionListener(this);
		nKeyRolloverRadio.addActionListener(this);
		checkBoxPanel.add(new JLabel("<html><b><i>Key Repeats (Typematic):"));
		checkBoxPanel.add(typematicDisabledRadio);
		checkBoxPanel.add(pressureRepeatRadio);
		checkBoxPanel.add(standardRepeatRadio);
		checkBoxPanel.add(nKeyRolloverRadio);
		// Grouping makes the radios mutually exclusive, and no radio is selected until one is
		// clicked or set elsewhere.
		repeatGroup.add(typematicDisabledRadio);
		repeatGroup.add(pressureRepeatRadio);
		repeatGroup.add(standardRepeatRadio);
		repeatGroup.add(nKeyRolloverRadio);
		
		
		qwertyRadio.setText("QWERTY (Standard)");
		qwertyRadio.addActionListener(this);
		dvorakRadio.setText("DVORAK");
		dvorakRadio.addActionListener(this);
		qwerakRadio.setText("QWERAK (Experimental)");
		qwerakRadio.addActionListener(this);
		customLayoutRadio.setText("Custom (Old QWERAK)");
		customLayoutRadio.addActionListener(this);

		columnPanel.add(layoutPanel);
		CompoundBorder border2 = BorderFactory.createCompoundBorder(
			new TitledBorder(etchedBorder, "Key Layout"),
			emptyBorder);
		layoutPanel.setBorder(border2);

		layoutPanel.setLayout(new BoxLayout(layoutPanel,BoxLayout.Y_AXIS));
		layoutPanel.add(Box.createVerticalStrut(5));
		layoutPanel.add(qwertyRadio);
		layoutPanel.add(dvorakRadio);
		layoutPanel.add(qwerakRadio);
		layoutPanel.add(customLayoutRadio);

		layoutGroup.add(qwertyRadio);
		layoutGroup.add(dvorakRadio);
		layoutGroup.add(qwerakRadio);
		layoutGroup.add(customLayoutRadio);

		// Static flag, normally set by USBOptionsPanel.main from a "factory" argument before any
		// panel is built.
		if (USBOptionsPanel.factoryMode) {
			CompoundBorder border3 = BorderFactory.createCompoundBorder(
				new TitledBorder(etchedBorder, "Touch Thresholds"),
				emptyBorder);
			thresholdPanel.setBorder(border3);
			thresholdPanel.setLayout(new BoxLayout(thresholdPanel,BoxLayout.Y_AXIS));
			columnPanel.add(thresholdPanel);

			thresholdPanel.add(Box.createVerticalStrut(15));
			thresholdPanel.add(new JLabel("General Touch:"));

			// Pins the preferred size to the slider's current default so later tick settings do
			// not change it.
			Dimension sliderSize=generalTouchSlider.getPreferredSize();
			generalTouchSlider.setPreferredSize(sliderSize);
			generalTouchSlider.addChangeListener(this);
			generalTouchSlider.setPaintTrack(true);
			generalTouchSlider.setPaintTicks(true);
			// Over the range 20 to 36, this gives labelled ticks at 20, 24, 28, 32 and 36, with
			// minor ticks every 2.
			generalTouchSlider.setMajorTickSpacing(4);
			generalTouchSlider.setMinorTickSpacing(2);
			thresholdPanel.add(generalTouchSlider,null);

			thresholdPanel.add(Box.createVerticalStrut(20));
			thresholdPanel.add(new JLabel("Key Activation:"));
			// A copy is taken so that narrowing the width to 40 does not alter the Dimension
			// object already handed to generalTouchSlider.
			sliderSize=new Dimension(sliderSize);
			sliderSize.width=40;
			keyActivationSlider.setPreferredSize(sliderSize);
			keyActivationSlider.addChangeListener(this);
			keyActivationSlider.setPaintTrack(true);
			// Over the range 24 to 48, this gives major ticks at 24, 30, 36, 42 and 48, with minor
			// ticks every 3.
			keyActivationSlider.setMajorTickSpacing(6);
			keyActivationSlider.setMinorTickSpacing(3);
			keyActivationSlider.setPaintTicks(true);
			thresholdPanel.add(keyActivationSlider,null);
		}
	}

	/**
	 * The cast assumes only buttons register this listener, which holds for the controls built in
	 * buildUi.
	 */
	public void actionPerformed(ActionEvent e) {
		AbstractButton c=(AbstractButton)e.getSource();

		// Check boxes forward their current state, so both checking and unchecking reach the
		// presenter.
		if (c== variableSpeedCheckBox) {
			parent2.presenter.setVariableSpeedTypematic(variableSpeedCheckBox.isSelected());
		} else if (c== punctuationPadCheckBox) {
			parent2.presenter.setPunctuationPad(punctuationPadCheckBox.isSelected());
		} else if (c== internalNumLockCheckBox) {
			parent2.presenter.setInternalNumLock(internalNumLockCheckBox.isSelected());
		} else if (c== languageModelCheckBox) {
			parent2.presenter.setSpellingModel(languageModelCheckBox.isSelected());
		} else if (c== backspaceAutocorrectCheckBox) {
			parent2.presenter.setBackspaceAutocorrect(backspaceAutocorrectCheckBox.isSelected());
		} else if (c== usStyleModifiersCheckBox) {
			parent2.presenter.setUsStyleModifiers(usStyleModifiersCheckBox.isSelected());
		} else if (c== internationalModifiersCheckBox) {
			parent2.presenter.setInternationalModifiers(internationalModifiersCheckBox.isSelected());
		} else if (c== key102CheckBox) {
			parent2.presenter.setKey102(key102CheckBox.isSelected());
		} else if (c== typematicDisabledRadio && typematicDisabledRadio.isSelected()) {
			parent2.presenter.setVariableSpeedTypematic(true);
			parent2.presenter.setNKeyRollover(true);
		} else if (c== pressureRepeatRadio && pressureRepeatRadio.isSelected()) {
			parent2.presenter.setVariableSpeedTypematic(true);
			parent2.presenter.setNKeyRollover(false);
		} else if (c== standardRepeatRadio && standardRepeatRadio.isSelected()) {
			parent2.presenter.setVariableSpeedTypematic(false);
			parent2.presenter.setNKeyRollover(false);
		} else if (c== nKeyRolloverRadio && nKeyRolloverRadio.isSelected()) {
			parent2.presenter.setVariableSpeedTypematic(false);
			parent2.presenter.setNKeyRollover(true);
		} else if (c== qwertyRadio && qwertyRadio.isSelected()) {
			parent2.presenter.setKeyboardLayout(OperatingSystem.LAYOUT_QWERTY);
		} else if (c== dvorakRadio && dvorakRadio.isSelected()) {
			parent2.presenter.setKeyboardLayout(OperatingSystem.LAYOUT_DVORAK);
		} else if (c== qwerakRadio && qwerakRadio.isSelected()) {
			parent2.presenter.setKeyboardLayout(OperatingSystem.LAYOUT_QWERAK);
		} else if (c== customLayoutRadio && customLayoutRadio.isSelected()) {
			parent2.presenter.setKeyboardLayout(OperatingSystem.LAYOUT_QWACK);
		}


	}
	/**
	 * Registered only on the two factory-mode sliders. JSlider fires change events on every value
	 * change, including while the knob is dragged, so each intermediate value is forwarded.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider thisThing=(JSlider)e.getSource();

		if (thisThing == keyActivationSlider) {
			parent2.presenter.setKeypressThreshold(
					keyActivationSlider.getValue());
		} else if (thisThing == generalTouchSlider) {
			parent2.presenter.setNewTouchThreshold(
					generalTouchSlider.getValue());
		}
	}

	/**
	 * Exceptions from buildUi are only printed, so a failure leaves the panel partly built.
	 */
	public KeyOptionsPanel(OptionsPanel parent) {
		// Stored before buildUi so the field is set before any listener can fire.
		this.parent2=parent;
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
