package quadevel.evmaps.options;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.BitFlagSet;
import quadevel.evmaps.EventCategorySet;
import quadevel.evmaps.FlagSetListener;
import quadevel.evmaps.MapperChangeListener;
import quadevel.evmaps.OperatingSystem;
import quadevel.hid.Packet;

import java.io.IOException;

/**
 * Adds and removes global options, and reads them from and writes them to a
 * packet.
 */
@SuppressWarnings("static-access")
public class GlobalFeatureSelector {
  static final boolean DEBUG = false;

  // bit-flags
  public static final int  FLAG_1                     = 1;
  public static final int  FLAG_2                     = 2;
  public static final int  FLAG_16                    = 16;
  public static final int  FLAG_32                    = 32;
  public static final int  FLAG_256                   = 256;
  public static final int  FLAG_512                   = 512;
  public static final int  FLAG_1024                  = 1024;
  public static final int  FLAG_2048                  = 2048;

  public static final int  FLAG_COMPAT_1              = 1;
  public static final int  FLAG_COMPAT_2              = 2;

  public static final GlobalFeatureSelector INSTANCE  = new GlobalFeatureSelector();

  // default settings
  OptionsListener listener    = null;
  MapperChangeListener mapper          = null;
  FlagSetListener      currentPage     = null;
  FlagSetListener      activePage      = null;

  boolean                  loaded          = false;
  boolean                  bulkEdit        = false;
  boolean                  changed         = false;
  boolean                  notifying       = false;

  boolean                  leftHanded      = false;
  boolean                  swapLeftRightButtons = false;
  boolean                  swapMiddleRightButtons = false;
  boolean                  enableOutside   = false;

  int                      thumbTrigger    = 1;
  int                      indexTrigger    = 1;
  int                      pinkyTrigger    = 0;
  public boolean          walkGameKey     = false;
  public boolean                  pinkyGameButton = false;

  boolean                  gameMode        = false;
  boolean                  sameHandThumbModifiable = false;
  boolean                  european50HzFilter = false;
  boolean                  spellingModel   = true;
  boolean                  backspaceAutocorrect = true;
  boolean                  instantModifierActivation = true;
  boolean                  variableSpeedTypematic = true;

  boolean                  nKeyRollover    = false;
  boolean                  internalNumLock = false;
  public boolean          punctuationPad  = false;
  boolean                  rightPalmTogglesKeys = false;
  boolean                  leftPalmTogglesKeys = false;

  // data version -> backwards compatibility
  public int  formatVersion   = 326;

  public int  cursorColumn    = 0;
  public int  cursorRow       = 0;

  public int               keyClickVolume  = 1;
  public boolean          autoCorrect     = true;
  public boolean          leftHalfGameKeysOnly = false;
  public int               mouseClickVolume = 1;
  public boolean          autoDetect      = true;
  public int               tapTimeout      = 400;
  public int               typematicHold   = 400;
  public int               fastOneShotTimeout = 120;

  public float            deadzoneWidth   = 0.6f;
  public int               firWidth        = 4;
  public int               newTouchThreshold = 22;
  public int               keypressThreshold = 25;
  public int               handSize        = 100;
  public int               sensorGain      = 100;
  public int               popupOnSinglePoints = 1;
  public int               disableAfterMultiFingers = 12;
  public int               popdownAfterSeconds = 6;
  public float            enablingSingleMotionCm = 1.2f;
  public float            keyPadding      = 25.0f;
  public float            cornerRadius    = 50.0f;
  public float            pressure        = 0.5f;
  public float            hapticStrength  = 0.5f;
  public EventCategorySet             rightHandGestures = new EventCategorySet();
  public EventCategorySet             leftHandGestures = new EventCategorySet();

  public EventCategorySet             bimanualGestures = new EventCategorySet();


  // keys and modifiers
  public Bindings               keyBindings     = new Bindings();
  OperatingSystem             modifiers       = new OperatingSystem();

  int                      pageIndex       = 0;
  int                      pageOffset      = 0;

  // the caller which will handle changes
  public void setListener(OptionsListener listener) {
    this.listener = listener;
    if (this.listener != null) pushState();
  }

  // notified whenever a setting changes
  public void setMapper(MapperChangeListener mapper) {
    this.mapper = mapper;
    if (this.mapper != null && changed) {
      this.mapper.mapperChanged(true);
    }
  }

  public void setPage(FlagSetListener page) {
    leftHandGestures.removeObserver(currentPage);
    rightHandGestures.removeObserver(currentPage);
    bimanualGestures.removeObserver(currentPage);
    leftHandGestures.addObserver(page);
    rightHandGestures.addObserver(page);

    bimanualGestures.addObserver(page);
    currentPage = page;
  }

  public void setActivePage(FlagSetListener page) {
    modifiers.removeObserver(activePage);
    keyBindings.removeObserver(activePage);
    modifiers.addObserver(page);
    keyBindings.addObserver(page);
    activePage = page;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public boolean isChanged() {
    return changed;
  }

  public void clearChanged() {
    changed = false;
  }

  /**
   * While pushState runs, this does nothing, so a replay never sets changed.
   */
  public void markChanged() {
    if (!notifying) {
      changed = true;
      if (mapper != null) mapper.mapperChanged(true);
    }
  }

  public void setLeftHanded(boolean tf) {
    markChanged();
    leftHanded = tf;
    if (listener != null) {
      listener.setLeftHalf(tf);
    }
  }

  public boolean isLeftHanded() {
    return leftHanded;
  }

  public void setSwapLeftRightButtons(boolean tf) {
    markChanged();
    swapLeftRightButtons = tf;
    if (listener != null) listener.setSwapLeftRightButtons(tf);
  }

  public void setSwapMiddleRightButtons(boolean tf) {
    markChanged();
    swapMiddleRightButtons = tf;
    if (listener != null) listener.setMiddleRightSwapped(swapMiddleRightButtons);
  }

  public void setFiveFingerPointing(boolean tf) {
    markChanged();
    if (tf) getActiveSet().addFlag(EventCategorySet.FIVEFINGER_MOUSE);
    else getActiveSet().removeFlag(EventCategorySet.FIVEFINGER_MOUSE);
    if (listener != null) listener.setFiveFingerMode(tf);
  }

  public void setEnableOutside(boolean tf) {
    markChanged();
    enableOutside = tf;
    if (listener != null) listener.setEnableOutside(tf);
  }

  /**
   * These three settings mark a change only when the value actually differs. The boolean setters
   * mark one on every call.
   */
  public void setThumbTrigger(int trigger) {
    if (thumbTrigger != trigger) {
      markChanged();
      thumbTrigger = trigger;
      if (listener != null) listener.setThumbTrigger(trigger);
    }
  }

  public void setIndexTrigger(int trigger) {
    if (indexTrigger != trigger) {
      markChanged();
      indexTrigger = trigger;
      if (listener != null) listener.setIndexTrigger(trigger);
    }
  }

  public void setPinkyTrigger(int trigger) {
    if (pinkyTrigger != trigger) {
      markChanged();
      pinkyTrigger = trigger;
      if (listener != null) listener.setPinkyTrigger(trigger);
    }
  }

  public void setWalkGameKey(boolean tf) {
    markChanged();
    walkGameKey = tf;
    if (listener != null) listener.setWalkGameKey(walkGameKey);
  }

  public void setPinkyGameButton(boolean tf) {
    markChanged();
    pinkyGameButton = tf;
    if (listener != null) listener.setPinkyGameButton(pinkyGameButton);
  }

  /**
   * Passing null to the current page makes it react to the new game mode.
   */
  public void setGameMode(boolean tf) {
    markChanged();
    gameMode = tf;
    if (listener != null) listener.setGameMode(tf);
    if (currentPage != null) currentPage.flagsChanged(null);
  }

  public boolean isGameMode() {
    return gameMode;
  }

  public void setLeftHalfGameKeysOnly(boolean tf) {
    markChanged();
    leftHalfGameKeysOnly = tf;
    if (listener != null) listener.setLeftHalfGameKeysOnly(leftHalfGameKeysOnly);
  }

  public void setEuropean50HzFilter(boolean tf) {
    markChanged();
    european50HzFilter = tf;
    if (listener != null) listener.setEuropean50HzFilter(european50HzFilter);
  }

  public void setSpellingModel(boolean tf) {
    markChanged();
    spellingModel = tf;
    if (listener != null) listener.setSpellingModel(spellingModel);
  }

  public void setBackspaceAutocorrect(boolean tf) {
    markChanged();
    backspaceAutocorrect = tf;
    if (listener != null) listener.setBackspaceAutocorrect(backspaceAutocorrect);
  }

  public void setVariableSpeedTypematic(boolean tf) {
    markChanged();
    variableSpeedTypematic = tf;

    if (listener != null) listener.setTypematic(variableSpeedTypematic, nKeyRollover);
  }

  public void setNKeyRollover(boolean tf) {
    markChanged();
    nKeyRollover = tf;
    if (listener != null) listener.setTypematic(variableSpeedTypematic, nKeyRollover);
  }

  public void setInternalNumLock(boolean tf) {
    markChanged();
    internalNumLock = tf;
    if (listener != null) listener.setInternalNumLock(internalNumLock);
  }

  /**
   * Turning the punctuation pad on also turns the modifier chords on. setModifierChords(false)
   * calls back here with false, which does not reenter setModifierChords, so the two cannot loop.
   */
  public void setPunctuationPad(boolean tf) {
    markChanged();
    punctuationPad = tf;
    if (tf) {
      setModifierChords(true);
    }
    if (listener != null) listener.setPunctuationPad(punctuationPad);

  }

  public void setKeypressThreshold(int dots) {
    bulkEdit = true;
    markChanged();
    keypressThreshold = dots;
    if (listener != null) listener.setKeypressThreshold(dots);
  }

  public void setNewTouchThreshold(int dots) {
    bulkEdit = true;
    markChanged();
    newTouchThreshold = dots;
    if (listener != null) listener.setNewTouchThreshold(dots);
  }

  public void setHandSize(int size) {
    bulkEdit = true;
    markChanged();
    handSize = size;
    if (listener != null) listener.setHandSize(handSize);

  }

  /**
   * MODIFIER_CHORD and TAP_RANGE_CHORD are kept mutually exclusive in all three sets. Turning the
   * modifier chords off also turns the punctuation pad off.
   */
  public void setModifierChords(boolean tf) {
    markChanged();

    if (tf) {
      rightHandGestures.removeFlag(EventCategorySet.TAP_RANGE_CHORD);
      leftHandGestures.removeFlag(EventCategorySet.TAP_RANGE_CHORD);
      bimanualGestures.removeFlag(EventCategorySet.TAP_RANGE_CHORD);

      rightHandGestures.addFlag(EventCategorySet.MODIFIER_CHORD);
      leftHandGestures.addFlag(EventCategorySet.MODIFIER_CHORD);
      bimanualGestures.addFlag(EventCategorySet.MODIFIER_CHORD);
    } else {
      rightHandGestures.removeFlag(EventCategorySet.MODIFIER_CHORD);
      leftHandGestures.removeFlag(EventCategorySet.MODIFIER_CHORD);
      bimanualGestures.removeFlag(EventCategorySet.MODIFIER_CHORD);

      rightHandGestures.addFlag(EventCategorySet.TAP_RANGE_CHORD);
      leftHandGestures.addFlag(EventCategorySet.TAP_RANGE_CHORD);
      bimanualGestures.addFlag(EventCategorySet.TAP_RANGE_CHORD);

      setPunctuationPad(false);
    }

    if (listener != null) {
      if (keyBindings.andValue(keyBindings.US101_ALTGR_ZONES) != 0) {
        listener.setUsStyleModifiers(tf);
        listener.setInternationalModifiers(false);
      } else {
        listener.setUsStyleModifiers(false);
        listener.setInternationalModifiers(tf);
      }
    }
  }

  /**
   * The desktop, Photoshop and Maya sets exclude one another. Each turns the other two off before
   * setting its own flag. Those calls pass false, which takes no further branches, so the
   * recursion ends.
   */
  public void setDesktopGestures(boolean tf) {
    markChanged();
    if (tf) {
      setPhotoshopGestures(false);
      setMayaGestures(false);
      rightHandGestures.addFlag(EventCategorySet.DESKTOP_NAV);
      leftHandGestures.addFlag(EventCategorySet.DESKTOP_NAV);
    } else {
      rightHandGestures.removeFlag(EventCategorySet.DESKTOP_NAV);
      leftHandGestures.removeFlag(EventCategorySet.DESKTOP_NAV);
    }
    if (listener != null) listener.setDesktopGestures(tf);
  }

  public void setRightPalmTogglesKeys(boolean tf) {
    markChanged();
    rightPalmTogglesKeys = tf;
    if (listener != null) listener.setAllSurfaceKeys(rightPalmTogglesKeys);
  }

  public void setLeftPalmTogglesKeys(boolean tf) {
    markChanged();
    leftPalmTogglesKeys = tf;
    if (listener != null) listener.setSurfaceKeysOn(leftPalmTogglesKeys);
  }

  /**
   * Turns rightPalmTogglesKeys off and sets leftPalmTogglesKeys to the opposite of tf. The listener
   * is told only about the switch, not about these two fields.
   */
  public void setMacSwitch(boolean tf) {
    markChanged();
    rightPalmTogglesKeys = false;
    leftPalmTogglesKeys = !tf;
    if (listener != null) listener.setMacSwitch(tf);
  }


  public void setPalmHeelSlides(boolean tf) {
    markChanged();
    if (tf) {
      rightHandGestures.addFlag(EventCategorySet.OSMODE_SWITCH);
      leftHandGestures.addFlag(EventCategorySet.OSMODE_SWITCH);
    } else {
      rightHandGestures.removeFlag(EventCategorySet.OSMODE_SWITCH);
      leftHandGestures.removeFlag(EventCategorySet.OSMODE_SWITCH);
    }
    if (listener != null) listener.setPalmHeelSlidesEnabled(tf);
  }

  public void setPhotoshopGestures(boolean tf) {
    markChanged();
    if (tf) {
      setDesktopGestures(false);
      setMayaGestures(false);
      rightHandGestures.addFlag(EventCategorySet.PHOTOSHOP_VIEWS);
      leftHandGestures.addFlag(EventCategorySet.PHOTOSHOP_VIEWS);
    } else {
      rightHandGestures.removeFlag(EventCategorySet.PHOTOSHOP_VIEWS);
      leftHandGestures.removeFlag(EventCategorySet.PHOTOSHOP_VIEWS);
    }
    if (listener != null) listener.setPhotoshopGestures(tf);
  }

  public void setPenGripGestures(boolean tf) {
    markChanged();
    if (tf) {
      rightHandGestures.addFlag(EventCategorySet.PENGRIP_OP);
      leftHandGestures.addFlag(EventCategorySet.PENGRIP_OP);
      bimanualGestures.addFlag(EventCategorySet.PENGRIP_OP);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.PENGRIP_OP);
      leftHandGestures.removeFlag(EventCategorySet.PENGRIP_OP);
      bimanualGestures.removeFlag(EventCategorySet.PENGRIP_OP);

    }
    if (listener != null) listener.setPenGripGestures(tf);
  }

  public void setOneHandedXWinder(boolean tf) {
    markChanged();
    if (tf) {
      rightHandGestures.addFlag(EventCategorySet.WEIRD_CHORDS);
      leftHandGestures.addFlag(EventCategorySet.WEIRD_CHORDS);
      bimanualGestures.addFlag(EventCategorySet.WEIRD_CHORDS);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.WEIRD_CHORDS);
      leftHandGestures.removeFlag(EventCategorySet.WEIRD_CHORDS);
      bimanualGestures.removeFlag(EventCategorySet.WEIRD_CHORDS);


    }
    if (listener != null) listener.setOneHandedXWinder(tf);
  }


  public void setTwoHandedXWinder(boolean tf) {
    markChanged();
    if (tf) {
      bimanualGestures.addFlag(EventCategorySet.HAND_NAV);
    } else{
      bimanualGestures.removeFlag(EventCategorySet.HAND_NAV);
    }
    if (listener != null) listener.setTwoHandedXWinder(tf);
  }

  /**
   * Maya also turns variable-speed typematic off and text formatting on, unless the Linux/Emacs
   * OS mode keeps text formatting off.
   */
  public void setMayaGestures(boolean tf) {
    markChanged();
    if (tf) {
      setDesktopGestures(false);
      setPhotoshopGestures(false);
      setVariableSpeedTypematic(false);
      rightHandGestures.addFlag(EventCategorySet.MAYA_VIEWS);
      leftHandGestures.addFlag(EventCategorySet.MAYA_VIEWS);
      setTextFormattingGestures(true);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.MAYA_VIEWS);
      leftHandGestures.removeFlag(EventCategorySet.MAYA_VIEWS);
    }
    if (listener != null) listener.setMayaGestures(tf);
  }

  /**
   * The tf argument is overridden whenever the Linux/Emacs OS mode is on, both in the flags and
   * in what the listener receives.
   */
  public void setTextFormattingGestures(boolean tf) {
    markChanged();
    // the Linux/Emacs OS mode keeps text formatting off
    if (modifiers.andValue(modifiers.OS_EMACS) != 0) {
      tf = false;
    }
    if (tf) {
      rightHandGestures.addFlag(EventCategorySet.TEXT_STYLES);
      leftHandGestures.addFlag(EventCategorySet.TEXT_STYLES);
      bimanualGestures.addFlag(EventCategorySet.TEXT_STYLES);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.TEXT_STYLES);
      leftHandGestures.removeFlag(EventCategorySet.TEXT_STYLES);
      bimanualGestures.removeFlag(EventCategorySet.TEXT_STYLES);

    }
    if (listener != null) listener.setTextFormattingGestures(tf);
  }

  public void setProgrammerGestures(boolean tf) {
    markChanged();
    if (tf) {
      rightHandGestures.addFlag(EventCategorySet.PROGRAMMER_OP);
      leftHandGestures.addFlag(EventCategorySet.PROGRAMMER_OP);
      bimanualGestures.addFlag(EventCategorySet.PROGRAMMER_OP);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.PROGRAMMER_OP);
      leftHandGestures.removeFlag(EventCategorySet.PROGRAMMER_OP);
      bimanualGestures.removeFlag(EventCategorySet.PROGRAMMER_OP);

    }
    if (listener != null) listener.setProgrammerGestures(tf);
  }

  public void setButtonMode(int mode) {
    markChanged();
    BitFlagSet flags = getActiveSet();
    if (mode > 0) {
      flags.addFlag(EventCategorySet.THREE_BUTTONS);
      flags.removeFlag(EventCategorySet.HAND_NAV);
    } else if (mode < 0) {
      flags.removeFlag(EventCategorySet.THREE_BUTTONS);
      flags.addFlag(EventCategorySet.HAND_NAV);
    } else {
      flags.removeFlag(EventCategorySet.HAND_NAV);
      flags.removeFlag(EventCategorySet.THREE_BUTTONS);

    }
    if (listener != null) listener.setButtonMode(mode);
  }

  /**
   * This does not call markChanged itself. setTextFormattingGestures(false) marks the change only when the
   * Emacs mode is turned on.
   */
  public void setEmacsMode(boolean tf) {
    if (tf) {
      setTextFormattingGestures(false);
      rightHandGestures.addFlag(EventCategorySet.EMACS_OP);
      leftHandGestures.addFlag(EventCategorySet.EMACS_OP);
      bimanualGestures.addFlag(EventCategorySet.EMACS_OP);

    } else {
      rightHandGestures.removeFlag(EventCategorySet.EMACS_OP);
      leftHandGestures.removeFlag(EventCategorySet.EMACS_OP);
      bimanualGestures.removeFlag(EventCategorySet.EMACS_OP);

    }
    if (listener != null) listener.setEmacsMode(tf);
  }

  /**
   * Acts only when the mask has a bit in the operating system group. That group's bits are
   * then replaced by the mask's bits. A mask without any of these bits changes nothing but is
   * still reported to the listener.
   */
  public void applyModifiers(OperatingSystem mask) {
    markChanged();
    BitFlagSet hitmask = new OperatingSystem();
    hitmask.addFlag(OperatingSystem.OS_LINUX);
    hitmask.addFlag(OperatingSystem.OS_EMACS);
    hitmask.addFlag(OperatingSystem.OS_UNIX);
    BitFlagSet ignoreMod = new OperatingSystem();
    ignoreMod.addFlag(hitmask);
    ignoreMod.addFlag(OperatingSystem.OS_MAC);
    ignoreMod.addFlag(OperatingSystem.OS_WIN);
    ignoreMod.addFlag(OperatingSystem.OS_CUSTOM);

    if (mask.andValue(ignoreMod) != 0) {
      // replace the bits of this group with those of the mask
      modifiers.removeFlag(ignoreMod);
      modifiers.addFlag(mask);

      // Linux, Emacs or Unix forces three buttons. Any other OS turns three buttons back to two,
      // but keeps no buttons.
      if (mask.andValue(hitmask) != 0) {
        setButtonMode(1);
      } else if (getActiveSet().andValue(EventCategorySet.THREE_BUTTONS) != 0) {
        setButtonMode(0);
      }
      // Linux/Emacs turns Emacs mode on, which turns off text formatting, and also
      // switches on the international modifiers.
      if (mask.andValue(OperatingSystem.OS_EMACS) != 0) {
        setEmacsMode(true);
        setInternationalModifiers(true);

      } else {
        setEmacsMode(false);
      }
    }
    if (listener != null) listener.setOsMode(modifiers);
  }

  /**
   * Same replace-the-group rule as applyModifiers, applied to the four keyboard layout bits.
   */
  public void setKeyboardLayout(OperatingSystem mask) {
    markChanged();
    BitFlagSet hitmask = new OperatingSystem();
    hitmask.addFlag(OperatingSystem.LAYOUT_QWERTY);
    hitmask.addFlag(OperatingSystem.LAYOUT_DVORAK);
    hitmask.addFlag(OperatingSystem.LAYOUT_QWERAK);
    hitmask.addFlag(OperatingSystem.LAYOUT_QWACK);

    // replace the bits of this group with those of the mask
    if (mask.andValue(hitmask) != 0) {
      modifiers.removeFlag(hitmask);
      modifiers.addFlag(mask);
    }
    if (listener != null) listener.setKeyboardLayout(modifiers);
  }

  /**
   * Exactly one of US101, INTERNATIONAL_102 and US101_ALTGR_ZONES is left set.
   */
  public void setKey102(boolean tf) {
    markChanged();
    if (tf) {
      keyBindings.addFlag(keyBindings.INTERNATIONAL_102);
      keyBindings.removeFlag(keyBindings.US101_ALTGR_ZONES);
      keyBindings.removeFlag(keyBindings.US101);

      // the modifier chords are always on with the 102nd key
      setModifierChords(true);
    } else {
      keyBindings.addFlag(keyBindings.US101);
      keyBindings.removeFlag(keyBindings.US101_ALTGR_ZONES);
      keyBindings.removeFlag(keyBindings.INTERNATIONAL_102);
    }
    if (listener != null) listener.setKey102(tf);
  }

  /**
   * With the 102nd key on, this keeps its bindings but still turns the modifier chords on.
   */
  public void setInternationalModifiers(boolean tf) {
    markChanged();
    if (tf) {
      // unless the 102nd key is on
      if (keyBindings.andValue(keyBindings.INTERNATIONAL_102) == 0) {
        keyBindings.addFlag(keyBindings.US101);
        keyBindings.removeFlag(keyBindings.INTERNATIONAL_102);
        keyBindings.removeFlag(keyBindings.US101_ALTGR_ZONES);
      }
    } else {
      keyBindings.addFlag(keyBindings.US101_ALTGR_ZONES);
      keyBindings.removeFlag(keyBindings.US101);
      keyBindings.removeFlag(keyBindings.INTERNATIONAL_102);
      // the 102nd key is off now
      if (listener != null) listener.setKey102(false);
    }
    setModifierChords(tf);
  }

  /**
   * Turning US-style modifiers off touches no bindings and only turns the modifier chords off.
   */
  public void setUsStyleModifiers(boolean tf) {
    markChanged();
    if (tf) {
      keyBindings.addFlag(keyBindings.US101_ALTGR_ZONES);
      keyBindings.removeFlag(keyBindings.US101);
      keyBindings.removeFlag(keyBindings.INTERNATIONAL_102);
      // the 102nd key is off now
      if (listener != null) listener.setKey102(false);
    }
    setModifierChords(tf);
  }

  // shortcuts
  public EventCategorySet getActiveSet() {
    EventCategorySet cflags = rightHandGestures;

    if (leftHandGestures.andValue(EventCategorySet.SCROLL_MOUSE) != 0) {
      cflags = leftHandGestures;
    }
    return cflags;
  }

  /**
   * This is always the other one of the two sets returned by getActiveSet. The bimanual set is
   * never returned.
   */
  public EventCategorySet getSecondarySet() {
    EventCategorySet cflags = leftHandGestures;

    if (leftHandGestures.andValue(EventCategorySet.SCROLL_MOUSE) != 0) {
      cflags = rightHandGestures;
    }
    return cflags;
  }

  /**
   * Replays every stored setting to the listener. notifying stays true throughout, so setters
   * triggered as a result do not mark the selector changed or notify the mapper.
   */
  public void pushState() {
    if (listener != null) {
      // suppress change notifications while the listener is brought up to date
      notifying = true;
      listener.setLeftHalf(leftHanded);
      listener.setSwapLeftRightButtons(swapLeftRightButtons);
      listener.setMiddleRightSwapped(swapMiddleRightButtons);
      listener.setFiveFingerMode(getActiveSet().andValue(EventCategorySet.FIVEFINGER_MOUSE) != 0);
      listener.setEnableOutside(enableOutside);
      listener.setInternalNumLock(internalNumLock);
      listener.setPunctuationPad(punctuationPad);
      listener.setTypematic(variableSpeedTypematic, nKeyRollover);
      listener.setSpellingModel(spellingModel);
      listener.setBackspaceAutocorrect(backspaceAutocorrect);
      listener.setEuropean50HzFilter(european50HzFilter);

      // Thresholds of zero or less are not sent.
      if (keypressThreshold > 0) listener.setKeypressThreshold(keypressThreshold);
      if (newTouchThreshold > 0) listener.setNewTouchThreshold(newTouchThreshold);

      listener.setHandSize(handSize);
      listener.setGameMode(gameMode);
      listener.setLeftHalfGameKeysOnly(leftHalfGameKeysOnly);
      listener.setThumbTrigger(thumbTrigger);

      listener.setIndexTrigger(indexTrigger);
      listener.setPinkyTrigger(pinkyTrigger);

      listener.setWalkGameKey(walkGameKey);
      listener.setPinkyGameButton(pinkyGameButton);
      listener.setKey102(keyBindings.andValue(keyBindings.INTERNATIONAL_102) != 0);
      listener.setKeyboardLayout(modifiers);

      listener.setPenGripGestures(getActiveSet().andValue(EventCategorySet.PENGRIP_OP) != 0);
      listener.setOneHandedXWinder(getActiveSet().andValue(EventCategorySet.WEIRD_CHORDS) != 0);

      listener.setTwoHandedXWinder(bimanualGestures.andValue(EventCategorySet.HAND_NAV) != 0);
      listener.setMayaGestures(getSecondarySet().andValue(EventCategorySet.MAYA_VIEWS) != 0);
      listener.setPhotoshopGestures(getSecondarySet().andValue(EventCategorySet.PHOTOSHOP_VIEWS) != 0);
      listener.setDesktopGestures(getSecondarySet().andValue(EventCategorySet.DESKTOP_NAV) != 0);
      listener.setProgrammerGestures(getSecondarySet().andValue(EventCategorySet.PROGRAMMER_OP) != 0);
      listener.setEmacsMode(getSecondarySet().andValue(EventCategorySet.EMACS_OP) != 0);
      listener.setTextFormattingGestures(getSecondarySet().andValue(EventCategorySet.TEXT_STYLES) != 0);

      // Which modifier call carries the real value depends on US101_ALTGR_ZONES. The other call
      // is always sent as false, the same routing setModifierChords uses.
      boolean tp = getActiveSet().andValue(EventCategorySet.MODIFIER_CHORD) != 0;
      if (keyBindings.andValue(keyBindings.US101_ALTGR_ZONES) != 0) {
        listener.setUsStyleModifiers(tp);
        listener.setInternationalModifiers(false);
      } else {
        listener.setUsStyleModifiers(false);
        listener.setInternationalModifiers(tp);
      }

      listener.setPalmHeelSlidesEnabled(getActiveSet().andValue(EventCategorySet.OSMODE_SWITCH) != 0);
      listener.setAllSurfaceKeys(rightPalmTogglesKeys);
      listener.setSurfaceKeysOn(leftPalmTogglesKeys);
      // When both button-mode bits are set, three buttons win and HAND_NAV is cleared from the
      // active set.
      if (getActiveSet().andValue(EventCategorySet.THREE_BUTTONS) != 0) {
        getActiveSet().removeFlag(EventCategorySet.HAND_NAV);
        listener.setButtonMode(1);
      } else if (getActiveSet().andValue(EventCategorySet.HAND_NAV) != 0) {
        listener.setButtonMode(-1);
      } else {
        listener.setButtonMode(0);
      }
      listener.setOsMode(modifiers);
      notifying = false;
    }
  }

  public Bindings getKeyMap() {
    return keyBindings;
  }
  public OperatingSystem getModifiers() {
    return modifiers;
  }

  public void setPageIndex(int val) {
    pageIndex = val;
  }

  public void setPageOffset(int val) {
    pageOffset = val;
  }

  /**
   * -1 replaces the left-hand set, 1 the right-hand and 2 the bimanual. 0 merges the given bits
   * into both left-hand and right-hand. Any other index is ignored.
   */
  public void setFlagSet(EventCategorySet set, int index) {
    if (index == -1) leftHandGestures = set;
    else if (index == 1) rightHandGestures = set;
    else if (index == 2) bimanualGestures = set;
    else if (index == 0) {
      leftHandGestures.addFlag(set);
      rightHandGestures.addFlag(set);
    }

  }

  /**
   * Reads the layout that save writes. formatVersion must be set before this call because it
   * selects both the bit layout of the first int and the encoding of the tap timeout. A null packet
   * leaves every field unchanged and loaded false.
   */
  public void load(Packet packet) {
    if (packet == null) return;

    // parse data from packet
    int flags0 = packet.getDataInt(0);

    leftHanded = (flags0 & FLAG_1) == FLAG_1;
    swapLeftRightButtons = (flags0 & FLAG_2) == FLAG_2;
    sameHandThumbModifiable = (flags0 & 4) == 4;
    spellingModel = (flags0 & 8) == 8;
    backspaceAutocorrect = (flags0 & 16) == 16;
    variableSpeedTypematic = (flags0 & 32) == 32;
    internalNumLock = (flags0 & 64) == 64;
    punctuationPad = (flags0 & 128) == 128;
    // From format 322 on, bits 8 to 13 hold the three 2-bit triggers (0 to 3) and bit 14 holds
    // walkGameKey. Older data uses bits 8 and 9 for walkGameKey and pinkyGameButton. In the newer
    // layout pinkyGameButton has no bit, so load leaves it as it was.
    if (formatVersion >= 322) {

      thumbTrigger = (flags0 >> 8) & 3;
      indexTrigger = (flags0 >> 10) & 3;
      pinkyTrigger = (flags0 >> 12) & 3;
      walkGameKey = (flags0 & 16384) == 16384;
    } else {
      walkGameKey = (flags0 & 256) == 256;
      pinkyGameButton = (flags0 & 512) == 512;
    }

    gameMode = (flags0 & 32768) == 32768;
    leftHalfGameKeysOnly = (flags0 & 65536) == 65536;
    swapMiddleRightButtons = (flags0 & 131072) == 131072;
    // 256 * 1024 = 262144, bit 18. It pairs with the literal used in save. The next products are
    // 524288 (bit 19) and 256 * 32 * 256 = 2097152 (bit 21).
    rightPalmTogglesKeys = (flags0 & FLAG_256*FLAG_1024) == FLAG_256*FLAG_1024;
    leftPalmTogglesKeys = (flags0 & FLAG_512*FLAG_1024) == FLAG_512*FLAG_1024;
    instantModifierActivation = (flags0 & 1048576) == 1048576;
    european50HzFilter = (flags0 & FLAG_256*FLAG_32*256) == FLAG_256*FLAG_32*256;
    enableOutside = (flags0 & 4194304) == 4194304;
    nKeyRollover = (flags0 & 8388608) == 8388608;

    // Fractional settings travel as tenths in one byte, so 0.5 is stored as 5. Values above 25.5
    // or with finer steps do not round-trip exactly.
    keyPadding = 0.1f * packet.getDataByte(8);
    cornerRadius = packet.getDataByte(9);
    pressure = 0.1f * packet.getDataByte(10);
    hapticStrength = 0.1f * packet.getDataByte(11);

    deadzoneWidth = 0.1f * packet.getDataByte(12);
    // Only the low three bits are kept, so the FIR width is always 0 to 7. For example, 9 loads
    // as 1.
    firWidth = 7 & packet.getDataByte(13); // bit-trim, not round !
    newTouchThreshold = packet.getDataByte(14);
    keypressThreshold = packet.getDataByte(15);

    if (formatVersion >= 279) {
      tapTimeout = packet.getDataByte(16) * 16;
      typematicHold = packet.getDataByte(17) * 16;
    } else {
      tapTimeout = packet.getDataUShort(16);
    }
    fastOneShotTimeout = packet.getDataByte(18);

    pageOffset = packet.getDataUShort(20);
    pageIndex = packet.getDataUShort(22);

    sensorGain = packet.getDataByte(24);
    handSize = packet.getDataByte(25);

    popupOnSinglePoints = packet.getDataByte(28);
    disableAfterMultiFingers = packet.getDataByte(29);

    // (multiplier)
    popdownAfterSeconds = 2 * packet.getDataByte(30);
    enablingSingleMotionCm = packet.getDataByte(31) / 10.0f;

    // The three flag sets are stored at bytes 32, 36 and 40 in left-hand, right-hand, bimanual order,
    // not in field order.
    leftHandGestures.setFlags(packet.getDataInt(32));
    rightHandGestures.setFlags(packet.getDataInt(36));
    bimanualGestures.setFlags(packet.getDataInt(40));
    keyBindings.setFlags(packet.getDataUShort(44));
    modifiers.setFlags(packet.getDataUShort(46));

    loaded = true;
  }



  /**
   * Builds a message of type 112 from sixteen ints. Int i fills data bytes 4*i to 4*i+3, which is
   * why the section comments name byte offsets (values[2] is bytes 8 to 11). Every field here must
   * match the offset and scale that load reads back.
   */
  public synchronized Packet save() throws IOException {
    int[] values = new int[16];
    Packet packet = new Packet();

    packet.setMsgType((byte) 112);

    values[0] = 0;

    if (leftHanded) values[0] |= 1;
    if (swapLeftRightButtons) values[0] |= 2;
    if (sameHandThumbModifiable) values[0] |= 4;
    if (spellingModel) values[0] |= 8;
    if (backspaceAutocorrect) values[0] |= 16;
    if (variableSpeedTypematic) values[0] |= 32;
    if (internalNumLock) values[0] |= 64;
    if (punctuationPad) values[0] |= 128;
    if (formatVersion >= 322) {
      values[0] |= (thumbTrigger & 3) << 8;
      values[0] |= (indexTrigger & 3) << 10;
      values[0] |= (pinkyTrigger & 3) << 12;
      if (walkGameKey) values[0] |= 16384;
    } else {
      if (walkGameKey) values[0] |= 256;
      if (pinkyGameButton) values[0] |= 512;
    }

    if (gameMode) values[0] |= 32768;
    if (leftHalfGameKeysOnly) values[0] |= 65536;
    if (swapMiddleRightButtons) values[0] |= 131072;
    if (rightPalmTogglesKeys) values[0] |= 262144;
    if (leftPalmTogglesKeys) values[0] |= 524288;

    if (instantModifierActivation) values[0] |= 1048576;
    if (european50HzFilter) values[0] |= 2097152;
    if (enableOutside) values[0] |= 4194304;
    if (nKeyRollover) values[0] |= 8388608;

    values[1] = 0;

    // 8+9+10+11
    values[2] |= ((int) (keyPadding * 10.0f)) & 255;
    values[2] |= (((int) cornerRadius) & 255) << 8;
    values[2] |= (((int) (pressure * 10.0f)) & 255) << 16;
    values[2] |= (((int) (hapticStrength * 10.0f)) & 255) << 24;

    // 12+13+14+15
    values[3] = 0;
    values[3] |= ((int) (deadzoneWidth * 10.0f)) & 255;
    values[3] |= (firWidth & 7) << 8;
    values[3] |= (newTouchThreshold & 255) << 16;
    values[3] |= (keypressThreshold & 255) << 24;

    // 16+17+18
    values[4] = 0;
    // From format 279 on, tap timeout and typematic hold are each stored as one byte in units of
    // 16 ms. For 400 ms that is 400 >> 4 = 25 in byte 16, and (400 << 4) & 0xFF00 = 6400 = 25 << 8
    // in byte 17. Older formats keep the tap timeout as a raw unsigned short and store no hold.
    if (formatVersion >= 279) {
      values[4] |= ((tapTimeout >> 4) & 255);
      // Shifting left by 4 and masking 0xFF00 gives the same result as (typematicHold / 16) << 8,
      // putting the hold in the second byte. Values of 4096 or more lose their high bits.
      values[4] |= ((typematicHold << 4) & 65280);
    } else {
      values[4] |= (tapTimeout & 65535);
    }
    values[4] |= (fastOneShotTimeout & 255) << 16;

    // 20 & 22
    values[5] = pageOffset & 65535;
    values[5] |= (pageIndex & 65535) << 16;

    // 24+25
    values[6] = sensorGain & 255;
    values[6] |= (handSize & 255) << 8;

    // 28+29+30+31
    values[7] = popupOnSinglePoints & 255;
    values[7] |= (disableAfterMultiFingers & 255) << 8;
    // NOTE: avoid overflow ...
    if (popdownAfterSeconds >= 512) popdownAfterSeconds = 510;
    values[7] |= (popdownAfterSeconds / 2 & 255) << 16;
    values[7] |= ((int) (enablingSingleMotionCm * 10.0f) & 255) << 24;

    // 32+36+40
    values[8] = leftHandGestures.getValue();
    values[9] = rightHandGestures.getValue();
    values[10] = bimanualGestures.getValue();

    // 44+46
    values[11] = keyBindings.getValue() & 0xffff & (~keyBindings.PAD_LOCKS.getValue());
    values[11] |= (modifiers.getValue() & 0xffff) << 16;

    packet.setDataInts(values);

    return packet;
  }

  /** simple label */
  public String toString() {
    return "(Global) " + "Feature Selector";
  }

  public GlobalFeatureSelector() {
  }
  public GlobalFeatureSelector(Packet packet) {
    load(packet);
  }
  public GlobalFeatureSelector(Packet packet, int version) {
    formatVersion = version;
    load(packet);
  }

}
