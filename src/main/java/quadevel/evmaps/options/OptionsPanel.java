/*
 * Assembles the options window content: five feature panels plus help and about pages in a tab
 * strip, and acts as the view of a GlobalFeatureSelector presenter. Data moves in a loop: a click
 * in a child panel calls a presenter setter, and the presenter calls back through the
 * OptionsListener methods here, each of which updates one control through a show method.
 * applyModeState enables, disables, hides or moves groups of controls according to an integer
 * mode, and createFrame wraps the panel in a window. The constructor builds the tabs before
 * registering with the presenter, so callbacks find the controls in place.
 */
package quadevel.evmaps.options;

import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class OptionsPanel extends JPanel implements OptionsListener {
    static final boolean unusedFlag = false;
    /**
     * Tab order is fixed in buildUi; the optional extra tab sits between Gesture Sets and Tuning.
     */
    JTabbedPane tabs = new JTabbedPane();

    /**
     * Child panels are created by field initializers, in textual order, before presenter below is
     * assigned and before the constructor body runs. Each receives this panel as its owner; the
     * game mode and gesture sets panels read owner.presenter only when a click arrives.
     */
    KeyOptionsPanel typingPanel = new KeyOptionsPanel(this);
    GestureOptionsPanel osMousePanel	= new GestureOptionsPanel(this);
    GestureSetsPanel gesturePanel = new GestureSetsPanel(this);
    SensorAdjustPanel tuningPanel = new SensorAdjustPanel(this);
    GameModePanel gameModePanel = new GameModePanel(this);
    JPanel aboutPanel = new JPanel();
    JTextPane aboutPane = new JTextPane();
    JPanel helpPanel	= new JPanel();
    JTextPane helpPane	= new JTextPane();
    
    /**
     * Assigned only by createFrame; null until then.
     */
    JFrame frame;
    /**
     * Set by the constructor before buildUi runs, so it is the only point at which the extra tab
     * gets added.
     */
    JComponent extraComponent; // optional extra tab, may be null
    /**
     * Default presenter. The constructor registers this panel with it through setPresenter, and a
     * later setPresenter call replaces it for the game mode and gesture sets panels, which read it
     * through owner at click time.
     */
    GlobalFeatureSelector presenter = new GlobalFeatureSelector();


    /**
     * Forwards to the game mode tab, which removes any earlier extra panel first; the argument
     * must be non-null.
     */
    public void setGameModeExtraPanel(JPanel newExtraPanel){
        gameModePanel.setExtraPanel(newExtraPanel);
    }
    
    
    private void buildUi() throws Exception {
        // One etched, titled border instance is shared by the about and help panes.
        Border etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(178, 178, 178));
        TitledBorder titledBorder = new TitledBorder(etchedBorder, "Example Devices");

        this.setLayout(new BorderLayout());
        aboutPane.setForeground(Color.blue);
        aboutPane.setBorder(titledBorder);
        aboutPane.setEditable(false);

        //Setting text
        try {
            // The about page is looked up relative to OperatingSystem's package first, then in
            // this class's help folder. If both are missing, setPage(null) throws IOException and
            // the plain text below is shown instead.
            URL url = (new OperatingSystem()).getClass().getResource("editor/images/About_Gesture_Editor.html");
            if(url == null)
            	url = getClass().getResource("help/About_Feature_Selector.html");
            aboutPane.setPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            aboutPane.setText("\n MultiTouch Feature Selector Ver 1.2.6" +
                "\n\n Copyright (C) 2002-2003 by Example Devices, Inc." +
                "\n\n Credits: " +
                "\n \tAlex Example " +
                "\n \tSam Example " +
                "\n \tJo Example " +
                "\n\n Support: " +
                "\n \tWeb:   \t http://www.vendor.example/support.html  " +
                "\n \tEmail: \t support@vendor.example");
        }

        aboutPanel.setLayout(new BorderLayout());
        aboutPanel.add(aboutPane, BorderLayout.NORTH);

        helpPane.setForeground(Color.blue);
        helpPane.setBorder(titledBorder);
        helpPane.setEditable(false);

        try 
		{
			// A missing help resource reaches setPage as null, which throws IOException and
			// selects the short text fallback.
			helpPane.setPage(getClass().getResource("help/Feature_Help.html"));
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
			helpPane.setText("\nSee:\n\t\t " + 
					" http://www.vendor.example/stealth_config.html \n");
		}
		
		// The scroller's 600 by 600 preferred size, with its vertical bar always shown, feeds into
		// the preferred size that pack uses in createFrame.
		JScrollPane scroller = new JScrollPane(helpPane);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		scroller.setPreferredSize(new Dimension(600,600));
		helpPanel.setLayout(new BorderLayout());
		helpPanel.add(scroller,BorderLayout.NORTH);
		

        tabs.add(osMousePanel, "OS & Mouse");
        tabs.add(typingPanel, "Typing");
        tabs.add(gesturePanel, "Gesture Sets");
        // add without a title uses the component's getName() as the tab label, so the extra tab is
        // labelled only if the caller named it.
        if(extraComponent!=null)
            tabs.add(extraComponent);
        tabs.add(tuningPanel, "Tuning");
        tabs.add(gameModePanel, "Game Mode");
        tabs.add(helpPanel, "Feature Help");
        tabs.add(aboutPanel, "About");
        this.add(tabs, BorderLayout.CENTER);
    }

    /**
     * Registers this panel as the presenter's listener, so presenter must be non-null. The game
     * mode and gesture sets panels see the new instance at their next click, because they read it
     * through owner.
     */
    public void setPresenter(GlobalFeatureSelector presenter) {
        this.presenter = presenter;
        presenter.setListener(this);
    }

    public void applyModeState(int mode) {
        // Cases fall through: each mode also disables the controls of the cases below it
        switch (mode) {
            // The first pass disables controls by mode, and mode 7 disables the most. A mode
            // matched by neither pass, such as 12, only gets the revalidate calls at the end.
            case 7:
                typingPanel.variableSpeedCheckBox.setEnabled(false);
                typingPanel.internalNumLockCheckBox.setEnabled(false);
            case 8:
            case 9:
                typingPanel.languageModelCheckBox.setEnabled(false);
                typingPanel.backspaceAutocorrectCheckBox.setEnabled(false);
            case 10:
                typingPanel.punctuationPadCheckBox.setEnabled(false);
                typingPanel.usStyleModifiersCheckBox.setEnabled(false);
                typingPanel.internationalModifiersCheckBox.setEnabled(false);
                typingPanel.key102CheckBox.setEnabled(false);
                typingPanel.qwertyRadio.setEnabled(false);
                typingPanel.qwerakRadio.setEnabled(false);
                typingPanel.dvorakRadio.setEnabled(false);
                typingPanel.customLayoutRadio.setEnabled(false);
                gameModePanel.middleFingerCheck.setEnabled(false);
                osMousePanel.leftHalfButton.setEnabled(false);
                osMousePanel.rightHalfButton.setEnabled(false);
                // Hiding the game and left-mode panels and showing the switch button change the
                // layout, which the revalidate calls at the end apply.
                osMousePanel.gamePanel.setVisible(false);
                osMousePanel.leftModePanel.setVisible(false);
                osMousePanel.adobeSwitchButton.setVisible(true);
                // Adding adobeSwitchButton back while it is already in rightModePanel only moves it,
                // so repeated calls do not duplicate it.
                osMousePanel.rightModePanel.add(osMousePanel.adobeSwitchButton);
                gesturePanel.mayaCheckBox.setEnabled(false);
                gesturePanel.photoshopCheckBox.setEnabled(false);
                gesturePanel.desktopCheckBox.setEnabled(false);
                gesturePanel.programmerCheckBox.setEnabled(false);
                gesturePanel.textformatCheckBox.setEnabled(false);
                // The pen-grip, one-handed XWinder and Emacs boxes are left as they are in every
                // mode.
                gesturePanel.xWinderCheckBox.setEnabled(false);
                break;
            default:
            	break;
        }
        
        // The second pass re-enables controls and also falls through. Modes 11 and 13 restore
        // everything the first pass can disable, mode 10 then re-enables the spelling-model and
        // backspace-autocorrect boxes, and modes 8 and 9 the variable-speed and internal num-lock
        // boxes. Traced: mode 10 ends with layouts, modifiers, mouse halves and gesture sets
        // disabled but those four typing boxes enabled. Mode 8 also keeps spelling and autocorrect
        // disabled, and mode 7 re-enables nothing.
        switch (mode) {
            case 11:
            case 13:
                typingPanel.languageModelCheckBox.setEnabled(true);
                typingPanel.backspaceAutocorrectCheckBox.setEnabled(true);
                typingPanel.punctuationPadCheckBox.setEnabled(true);
                typingPanel.usStyleModifiersCheckBox.setEnabled(true);
                typingPanel.internationalModifiersCheckBox.setEnabled(true);
                typingPanel.key102CheckBox.setEnabled(true);
                typingPanel.qwertyRadio.setEnabled(true);
                typingPanel.qwerakRadio.setEnabled(true);
                typingPanel.dvorakRadio.setEnabled(true);
                typingPanel.customLayoutRadio.setEnabled(true);
                gameModePanel.middleFingerCheck.setEnabled(true);
                osMousePanel.leftHalfButton.setEnabled(true);
                osMousePanel.rightHalfButton.setEnabled(true);
                osMousePanel.gamePanel.setVisible(true);
                osMousePanel.leftModePanel.setVisible(true);
                osMousePanel.adobeSwitchButton.setVisible(false);
                // remove does nothing when the button is not in rightModePanel, so repeated calls
                // with 11 or 13 are harmless.
                osMousePanel.rightModePanel.remove(osMousePanel.adobeSwitchButton);
                gesturePanel.mayaCheckBox.setEnabled(true);
                gesturePanel.photoshopCheckBox.setEnabled(true);
                gesturePanel.desktopCheckBox.setEnabled(true);
                gesturePanel.programmerCheckBox.setEnabled(true);
                gesturePanel.textformatCheckBox.setEnabled(true);
                gesturePanel.xWinderCheckBox.setEnabled(true);
            case 10:
                typingPanel.languageModelCheckBox.setEnabled(true);
                typingPanel.backspaceAutocorrectCheckBox.setEnabled(true);
            case 8:
            case 9:
            	typingPanel.variableSpeedCheckBox.setEnabled(true);
                typingPanel.internalNumLockCheckBox.setEnabled(true);
                break;
            default:
                break;
        }
        
        // Only the three panels whose children were added, removed or hidden are laid out again;
        // the game mode tab only has a box enabled or disabled.
        typingPanel.revalidate();
        gesturePanel.revalidate();
        osMousePanel.revalidate();
    }

    /**
     * Two-way show methods select one button of a pair and never clear either one directly. Here
     * true picks the left-half button and false the right-half one.
     */
    public void showLeftHalf(boolean _suppress) {
       	if(_suppress) osMousePanel.leftHalfButton.setSelected(true);
       	else osMousePanel.rightHalfButton.setSelected(true);
   	}
    
    public void showSwapLeftRightButtons(boolean _selected) {
		osMousePanel.swapLeftRightCheck.setSelected(_selected);
	}

	public void showMiddleRightSwapped(boolean _selected) {
		osMousePanel.swapMiddleRightCheck.setSelected(_selected);
	}

	public void showFiveFingerMode(boolean _selected) {
		osMousePanel.fiveFingerCheck.setSelected(_selected);
	}

	public void showEnableOutside(boolean _selected) {
		osMousePanel.enableOutsideCheck.setSelected(_selected);
	}
	
	/**
	 * One flag both ticks the palm-slide box and enables or disables the five surface-key switch
	 * buttons together.
	 */
	public void showPalmHeelSlidesEnabled(boolean _enabled){
		osMousePanel.palmSlidesCheck.setSelected(_enabled);
		osMousePanel.allSurfaceOffButton.setEnabled(_enabled);
		osMousePanel.macSwitchButton.setEnabled(_enabled);
		osMousePanel.adobeSwitchButton.setEnabled(_enabled);
		osMousePanel.emacsOffButton.setEnabled(_enabled);
		osMousePanel.emacsSwitchButton.setEnabled(_enabled);
	}
	
	/**
	 * true selects allSurfaceOffButton and false macSwitchButton. showMacSwitch below also uses
	 * macSwitchButton, pairing it with the other switch button.
	 */
	public void showAllSurfaceKeys(boolean _on) {
		if(_on) osMousePanel.allSurfaceOffButton.setSelected(true);
		else osMousePanel.macSwitchButton.setSelected(true);
	}
	
	public void showSurfaceKeysOn(boolean _on) {
		if(_on) osMousePanel.emacsOffButton.setSelected(true);
		else osMousePanel.emacsSwitchButton.setSelected(true);
	}
	
	public void showMacSwitch(boolean _on) {
		if(_on) osMousePanel.macSwitchButton.setSelected(true);
	    else osMousePanel.adobeSwitchButton.setSelected(true);
	}
	
	public void showSpellingModel(boolean _selected) {
		typingPanel.languageModelCheckBox.setSelected(_selected);
	}

	public void showBackspaceAutocorrect(boolean _selected) {
		typingPanel.backspaceAutocorrectCheckBox.setSelected(_selected);
	}

	/**
	 * The two flags pick one of four radios, and the four branches cover every combination, so
	 * exactly one radio is selected. true/true selects typematicDisabledRadio, true/false
	 * pressureRepeatRadio, false/false standardRepeatRadio and false/true nKeyRolloverRadio. The
	 * variable-speed box always mirrors the first flag.
	 */
	public void showTypematic(boolean _repeat, boolean _nkeyrollover) {
	    typingPanel.variableSpeedCheckBox.setSelected(_repeat);
	    if(_repeat && _nkeyrollover) typingPanel.typematicDisabledRadio.setSelected(true);
	    else if (_repeat && !_nkeyrollover) typingPanel.pressureRepeatRadio.setSelected(true);
	    else if (!_repeat && !_nkeyrollover) typingPanel.standardRepeatRadio.setSelected(true);
	    else if (!_repeat && _nkeyrollover) typingPanel.nKeyRolloverRadio.setSelected(true);
	}

	public void showInternalNumLock(boolean _internalnumlock) {
	    typingPanel.internalNumLockCheckBox.setSelected(_internalnumlock); 
	}

	public void showPunctuationPad(boolean _nomouse1key) {
		typingPanel.punctuationPadCheckBox.setSelected(_nomouse1key);
	}

    /**
     * With JSlider's default model, a value outside the slider's range is clamped to its nearest
     * end.
     */
    public void showKeypressThreshold(int _typingStrength) {
        typingPanel.keyActivationSlider.setValue(_typingStrength);
    }

	public void showNewTouchThreshold(int _typingStrength) {
		typingPanel.generalTouchSlider.setValue(_typingStrength); 
	}

	public void showHandSize(int _wideSpread) {
		tuningPanel.handSizeSlider.setValue(_wideSpread);
	}

	/**
	 * true selects europeanRadio, false americanRadio.
	 */
	public void showEuropean50HzFilter(boolean _manualBL) {
		if(_manualBL) tuningPanel.europeanRadio.setSelected(true);
	    else tuningPanel.americanRadio.setSelected(true);
	}

	public void showGameMode(boolean _gamemode) {
		gameModePanel.gameModeCheck.setSelected(_gamemode);
	}

	public void showLeftHalfGameKeysOnly(boolean _relayout) {
		gameModePanel.fastKeysCheck.setSelected(_relayout);
	}

	public void showWalkGameKey(boolean _mfOptions) {
		gameModePanel.middleFingerCheck.setSelected(_mfOptions);
	}

	/**
	 * Leaves the pinky box alone; its tick follows the trigger value in showPinkyTrigger instead.
	 */
	public void showPinkyGameButton(boolean _on) {
	}

	public void showThumbTrigger(int _value) {
		osMousePanel.setTriggerSelection(osMousePanel.thumbCombo, _value);
    }

	public void showIndexTrigger(int _value) {
		osMousePanel.setTriggerSelection(osMousePanel.indexCombo, _value);
	}

	public void showPinkyTrigger(int _value) {
		// For example, a trigger of 3 ticks the pinky box, while 0 or -1 clears it.
		osMousePanel.setTriggerSelection(osMousePanel.pinkyCombo, _value);
	    // Pinky action follows the threshold setting
	    gameModePanel.pinkyCheck.setSelected(_value > 0);
	}

	public void showKey102(boolean _first) {
		typingPanel.key102CheckBox.setSelected(_first);
	}

	public void showUsStyleModifiers(boolean _korean) {
		typingPanel.usStyleModifiersCheckBox.setSelected(_korean);
	}

	public void showInternationalModifiers(boolean _specialkeyboard) {
		typingPanel.internationalModifiersCheckBox.setSelected(_specialkeyboard);
	}

	public void showProgrammerGestures(boolean _PalmsSP) {
		gesturePanel.programmerCheckBox.setSelected(_PalmsSP);
	}

	public void showDesktopGestures(boolean _PalmsDesktop) {
		gesturePanel.desktopCheckBox.setSelected(_PalmsDesktop);
	}

	public void showPhotoshopGestures(boolean _PalmsPhotoshop) {
		gesturePanel.photoshopCheckBox.setSelected(_PalmsPhotoshop);
	}

	public void showMayaGestures(boolean _PalmsMaya) {
		gesturePanel.mayaCheckBox.setSelected(_PalmsMaya);
	}

	public void showEmacsMode(boolean _PalmsEmacs) {
		gesturePanel.emacsCheckBox.setSelected(_PalmsEmacs);
	}

	public void showTextFormattingGestures(boolean _PalmsLWP) {
		gesturePanel.textformatCheckBox.setSelected(_PalmsLWP);
	}

	public void showPenGripGestures(boolean _PalmsPenGrip) {
		gesturePanel.penGripCheckBox.setSelected(_PalmsPenGrip);
	}

	public void showOneHandedXWinder(boolean _oneHandedXWinder) {
		gesturePanel.allowOneHandedXWinderCheckBox.setSelected(_oneHandedXWinder);
	}

	public void showTwoHandedXWinder(boolean _newChords3) {
		gesturePanel.xWinderCheckBox.setSelected(_newChords3);
	}


	/**
	 * The sign of the value chooses the radio: for example 5 selects three buttons, -1 no buttons
	 * and 0 two buttons.
	 */
	public void showButtonMode(int _value){
        if (_value>0)
            osMousePanel.threeButtonRadio.setSelected(true);
        else if (_value<0)
            osMousePanel.noButtonsRadio.setSelected(true);
        else
            osMousePanel.twoButtonRadio.setSelected(true);
    }

    /**
     * Tests the flags in a fixed order, Mac first, then Windows and the rest as written. The first
     * flag with a nonzero andValue wins, so a value carrying several flags selects only the
     * earliest one's button. A Mac value selects the OS 9 button only when the OS X button is not
     * already selected, so an existing OS X choice stands. When no flag matches, no button is set
     * here; the presenter is asked to apply the Windows value instead.
     */
    public void showOsFeature(OperatingSystem os){
        if (os.andValue(OperatingSystem.OS_MAC)!=0){
			if(!osMousePanel.macOsXButton.isSelected())
				osMousePanel.macOs9Button.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.OS_WIN)!=0) {
			osMousePanel.windowsButton.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.OS_LINUX)!=0){
			osMousePanel.linuxAdobeButton.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.OS_EMACS)!=0){
            osMousePanel.linuxEmacsButton.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.OS_UNIX)!=0){
            osMousePanel.unixBeOsButton.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.OS_CUSTOM)!=0){
            osMousePanel.customModeButton.setSelected(true);
        }
		else presenter.applyModifiers(OperatingSystem.OS_WIN);
    }

    /**
     * Same scheme for the layout: QWERTY, Dvorak, Qwerak, then the custom radio for LAYOUT_QWACK,
     * with the first match winning. When none match, no radio is set and the presenter is asked to
     * switch to QWERTY instead.
     */
    public void showTypingFeature(OperatingSystem os){
        if (os.andValue(OperatingSystem.LAYOUT_QWERTY)!=0){
            typingPanel.qwertyRadio.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.LAYOUT_DVORAK)!=0){
            typingPanel.dvorakRadio.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.LAYOUT_QWERAK)!=0){
            typingPanel.qwerakRadio.setSelected(true);
        }
        else if (os.andValue(OperatingSystem.LAYOUT_QWACK)!=0){
            typingPanel.customLayoutRadio.setSelected(true);
        }
        else presenter.setKeyboardLayout(OperatingSystem.LAYOUT_QWERTY);
    }

    // OptionsListener: each call of the presenter goes to the show method of its control above.
    public void setLeftHalf(boolean v) { showLeftHalf(v); }
    public void setSwapLeftRightButtons(boolean v) { showSwapLeftRightButtons(v); }
    public void setMiddleRightSwapped(boolean v) { showMiddleRightSwapped(v); }
    public void setFiveFingerMode(boolean v) { showFiveFingerMode(v); }
    public void setEnableOutside(boolean v) { showEnableOutside(v); }
    public void setThumbTrigger(int v) { showThumbTrigger(v); }
    public void setIndexTrigger(int v) { showIndexTrigger(v); }
    public void setPinkyTrigger(int v) { showPinkyTrigger(v); }
    public void setButtonMode(int v) { showButtonMode(v); }
    public void setPalmHeelSlidesEnabled(boolean v) { showPalmHeelSlidesEnabled(v); }
    // With the left surface hidden (modes 7-10), the right-surface radios also show the left-palm bit (setMacSwitch).
    public void setAllSurfaceKeys(boolean v) { if (!v && !osMousePanel.leftModePanel.isVisible()) showMacSwitch(!presenter.leftPalmTogglesKeys); else showAllSurfaceKeys(v); }
    public void setMacSwitch(boolean v) { showMacSwitch(v); }
    public void setSurfaceKeysOn(boolean v) { showSurfaceKeysOn(v); }
    public void setOsMode(OperatingSystem v) { showOsFeature(v); }
    public void setKeyboardLayout(OperatingSystem v) { showTypingFeature(v); }
    public void setTypematic(boolean variableSpeed, boolean nKeyRollover) { showTypematic(variableSpeed, nKeyRollover); }
    public void setEmacsMode(boolean v) { showEmacsMode(v); }
    public void setGameMode(boolean v) { showGameMode(v); }
    public void setKeypressThreshold(int v) { showKeypressThreshold(v); }
    public void setNewTouchThreshold(int v) { showNewTouchThreshold(v); }
    public void setHandSize(int v) { showHandSize(v); }
    public void setInternalNumLock(boolean v) { showInternalNumLock(v); }
    public void setPunctuationPad(boolean v) { showPunctuationPad(v); }
    public void setSpellingModel(boolean v) { showSpellingModel(v); }
    public void setBackspaceAutocorrect(boolean v) { showBackspaceAutocorrect(v); }
    public void setEuropean50HzFilter(boolean v) { showEuropean50HzFilter(v); }
    public void setLeftHalfGameKeysOnly(boolean v) { showLeftHalfGameKeysOnly(v); }
    public void setWalkGameKey(boolean v) { showWalkGameKey(v); }
    public void setPinkyGameButton(boolean v) { showPinkyGameButton(v); }
    public void setKey102(boolean v) { showKey102(v); }
    public void setPenGripGestures(boolean v) { showPenGripGestures(v); }
    public void setOneHandedXWinder(boolean v) { showOneHandedXWinder(v); }
    public void setTwoHandedXWinder(boolean v) { showTwoHandedXWinder(v); }
    public void setMayaGestures(boolean v) { showMayaGestures(v); }
    public void setPhotoshopGestures(boolean v) { showPhotoshopGestures(v); }
    public void setDesktopGestures(boolean v) { showDesktopGestures(v); }
    public void setProgrammerGestures(boolean v) { showProgrammerGestures(v); }
    public void setTextFormattingGestures(boolean v) { showTextFormattingGestures(v); }
    public void setUsStyleModifiers(boolean v) { showUsStyleModifiers(v); }
    public void setInternationalModifiers(boolean v) { showInternationalModifiers(v); }



    /**
     * The look and feel is set after the panel tree already exists, so updateComponentTreeUI
     * restyles it. Any failure is ignored and the default look stays. Stores the new window in
     * frame as a side effect.
     */
    public JFrame createFrame(OptionsPanel optionsPanel) {
        frame = new JFrame("MultiTouch Feature Selector");
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(optionsPanel);
        } catch (Exception e) {
        }

        frame.getToolkit();
        // The icon is resolved relative to the panel's class; if it is missing, the frame keeps
        // its default icon and a message is printed.
        URL url = optionsPanel.getClass().getResource("help/hand_small.gif");
        if (url != null) {

            ImageIcon frameIcon = new ImageIcon(url);

            frame.setIconImage(frameIcon.getImage());

        } else {
            System.out.println("Could not find frame icon");
        }


        frame.getContentPane().add(optionsPanel);

        // Closing disposes only this frame rather than exiting the JVM directly.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // pack sizes the window from preferred sizes, including the help scroller's 600 by 600,
        // before it is shown.
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    public static void main(String[] args) {
		// null means no extra tab is added.
		OptionsPanel optionsPanel = new OptionsPanel(null);
		optionsPanel.createFrame(optionsPanel);
	}

	
    public OptionsPanel(JComponent extraTab) {
        // extraComponent must be set before buildUi, which reads it. setPresenter comes after
        // buildUi so its callbacks find the controls built. If buildUi throws, the trace is
        // printed and setPresenter is skipped.
        extraComponent = extraTab;
        try {
            buildUi();
            setPresenter(presenter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
