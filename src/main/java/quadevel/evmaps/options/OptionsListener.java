package quadevel.evmaps.options;

import quadevel.evmaps.OperatingSystem;

/**
 * Interface for notifying listeners that an option has changed.
 */
public interface OptionsListener
{

    void setInternalNumLock(boolean customModeEnabled);

    void setSwapLeftRightButtons(boolean swapLeftRightButtons);

    void setPunctuationPad(boolean linuxAdobeMode);

    void setSpellingModel(boolean allGesturesSwapHands);

    void setBackspaceAutocorrect(boolean swapped);

    void setFiveFingerMode(boolean fiveFingerMode);

    void setPalmHeelSlidesEnabled(boolean palmHeelSlidesEnabled);

    /**
     * Both typematic options are set in one call, variable speed first.
     */
    void setTypematic(boolean variableSpeed, boolean nKeyRollover);

    void setMiddleRightSwapped(boolean swapped);

    void setEuropean50HzFilter(boolean osModeEnabled);

    void setButtonMode(int button);

    void setKeypressThreshold(int wheelMode);

    void setNewTouchThreshold(int surfaceMode);

    void setEnableOutside(boolean enableOutside);

    void setLeftHalfGameKeysOnly(boolean swapped);


    void setGameMode(boolean on);

    void setWalkGameKey(boolean on);

    void setPinkyGameButton(boolean on);

    void setEmacsMode(boolean on);
    void setKey102(boolean on);
    void setSurfaceKeysOn(boolean on);
    void setPenGripGestures(boolean on);

    void setThumbTrigger( int trigger );
    void setIndexTrigger( int trigger );
    void setHandSize( int trigger );

    void setOneHandedXWinder( boolean hotkeyOn );
    void setTwoHandedXWinder( boolean clickEnabled );
    void setMayaGestures( boolean on );
    void setLeftHalf( boolean on );
    void setMacSwitch( boolean on );
    void setPhotoshopGestures( boolean on );
    void setAllSurfaceKeys( boolean on );

    void setDesktopGestures( boolean on );
    void setProgrammerGestures( boolean on );

    void setOsMode( OperatingSystem mode );
    void setPinkyTrigger(int gestureTrigger);

    void applyOsPreset(OperatingSystem mode);

    void setTextFormattingGestures(boolean on);
    void setUsStyleModifiers(boolean on);
    void setInternationalModifiers(boolean on);
}
