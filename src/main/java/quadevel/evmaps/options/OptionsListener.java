/*
 * Declares setters through which option changes are pushed to an implementer, one call per
 * setting. Almost every method takes one boolean or int; setTypematic passes two flags together,
 * and setOsMode and setKeyboardLayout take an OperatingSystem value.
 */
package quadevel.evmaps.options;

import quadevel.evmaps.OperatingSystem;

/**
 * Interface for notifying listeners that an option has changed.
 */
public interface OptionsListener
{

    void setInternalNumLock(boolean internalNumLock);

    void setSwapLeftRightButtons(boolean swapLeftRightButtons);

    void setPunctuationPad(boolean punctuationPad);

    void setSpellingModel(boolean spellingModel);

    void setBackspaceAutocorrect(boolean autocorrect);

    void setFiveFingerMode(boolean fiveFingerMode);

    void setPalmHeelSlidesEnabled(boolean palmHeelSlidesEnabled);

    /**
     * Both typematic options are set in one call, variable speed first.
     */
    void setTypematic(boolean variableSpeed, boolean nKeyRollover);

    void setMiddleRightSwapped(boolean swapped);

    void setEuropean50HzFilter(boolean european);

    /**
     * The gesture panel sends 0, 1 or -1 to a presenter method of the same name.
     */
    void setButtonMode(int mode);

    void setKeypressThreshold(int threshold);

    void setNewTouchThreshold(int threshold);

    void setEnableOutside(boolean enableOutside);

    void setLeftHalfGameKeysOnly(boolean on);


    void setGameMode(boolean on);

    void setWalkGameKey(boolean on);

    void setPinkyGameButton(boolean on);

    void setEmacsMode(boolean on);
    void setKey102(boolean on);
    void setSurfaceKeysOn(boolean on);
    void setPenGripGestures(boolean on);

    /**
     * The gesture panel sends values 0 to 3 to presenter methods with these trigger names, meaning
     * none, left, right and middle.
     */
    void setThumbTrigger( int trigger );
    void setIndexTrigger( int trigger );
    void setHandSize( int size );

    void setOneHandedXWinder( boolean on );
    void setTwoHandedXWinder( boolean on );
    void setMayaGestures( boolean on );
    void setLeftHalf( boolean on );
    void setMacSwitch( boolean on );
    void setPhotoshopGestures( boolean on );
    void setAllSurfaceKeys( boolean on );

    void setDesktopGestures( boolean on );
    void setProgrammerGestures( boolean on );

    /**
     * Takes the same OperatingSystem type as setKeyboardLayout, but as a separate setting.
     */
    void setOsMode( OperatingSystem mode );
    void setPinkyTrigger(int trigger);

    void setKeyboardLayout(OperatingSystem layout);

    void setTextFormattingGestures(boolean on);
    void setUsStyleModifiers(boolean on);
    void setInternationalModifiers(boolean on);
}
