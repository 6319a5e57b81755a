/*
 * Persists the user's feature settings, held in fields inherited from GlobalFeatureSelector, to
 * and from a JDOM element, and ships them to the device. saveToXML adds a UserOptions child and
 * mostly writes an attribute only when a field differs from GlobalFeatureSelector.INSTANCE. It
 * also writes nested output from modifiers, keyBindings and the three gesture sets. The Element
 * constructor reads the same attribute and child names back. A packet constructor and sendToDevice
 * cover the binary path through the inherited save, and saveToXML and sendToDevice both lock on
 * the instance.
 */
package quadevel.evmaps.options;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.EventCategorySet;
import quadevel.evmaps.OperatingSystem;

import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class UserOptions extends GlobalFeatureSelector
{
	/**
	 * Name of the element saveToXML creates; the Element constructor is handed that element
	 * directly and does not check its name.
	 */
	public static String elementName = "UserOptions";

	/**
	 * Appends a new element to el on every call, so calling it twice on one parent leaves two
	 * UserOptions children.
	 */
	public synchronized void saveToXML(Element el)
	{
		Element userPrefs = new Element(elementName);
		el.addContent(userPrefs);

		// the OpeatingSystem driver parameters
		modifiers.saveToXML(userPrefs);
		// Modifier and key-binding output goes into userPrefs first; the constructor rebuilds both
		// from the same element via OperatingSystem and Bindings.
		this.keyBindings.saveToXML(userPrefs);

		// Each attribute appears only when the value departs from the INSTANCE value. For example,
		// with INSTANCE.leftHanded false and this one true, swap_hands="true" is written. When
		// both match, nothing is written, and reading the element leaves the field as constructed.
		if (this.leftHanded != GlobalFeatureSelector.INSTANCE.leftHanded)
			userPrefs.addAttribute("swap_hands", new Boolean(this.leftHanded).toString());
		if (this.swapLeftRightButtons != GlobalFeatureSelector.INSTANCE.swapLeftRightButtons)
			userPrefs.addAttribute("swap_leftright_buttons", new Boolean(this.swapLeftRightButtons).toString());
		if (this.swapMiddleRightButtons != GlobalFeatureSelector.INSTANCE.swapMiddleRightButtons)
			userPrefs.addAttribute("swap_middleright_buttons", new Boolean(this.swapMiddleRightButtons).toString());
		if (this.enableOutside != GlobalFeatureSelector.INSTANCE.enableOutside)
			userPrefs.addAttribute("thumb_can_click", new Boolean(this.enableOutside).toString());
		if (this.gameMode != GlobalFeatureSelector.INSTANCE.gameMode)
			userPrefs.addAttribute("game_mode_switchable", new Boolean(this.gameMode).toString());
		if (this.leftHalfGameKeysOnly != GlobalFeatureSelector.INSTANCE.leftHalfGameKeysOnly)
			userPrefs.addAttribute("lefthalf_gamekeys_only", new Boolean(this.leftHalfGameKeysOnly).toString());
		if (this.sameHandThumbModifiable != GlobalFeatureSelector.INSTANCE.sameHandThumbModifiable)
			userPrefs.addAttribute("samehand_thumb_modifiable", new Boolean(this.sameHandThumbModifiable).toString());
		if (this.spellingModel != GlobalFeatureSelector.INSTANCE.spellingModel)
			userPrefs.addAttribute("enable_spelling_model", new Boolean(this.spellingModel).toString());
		if (this.backspaceAutocorrect != GlobalFeatureSelector.INSTANCE.backspaceAutocorrect)
			userPrefs.addAttribute("enable_spelling_replacement", new Boolean(this.backspaceAutocorrect).toString());
		if (this.variableSpeedTypematic != GlobalFeatureSelector.INSTANCE.variableSpeedTypematic)
			userPrefs.addAttribute("enable_varspeed_typematic", new Boolean(this.variableSpeedTypematic).toString());
		if (this.nKeyRollover != GlobalFeatureSelector.INSTANCE.nKeyRollover)
			userPrefs.addAttribute("enable_nkey_rollover", new Boolean(this.nKeyRollover).toString());
		if (this.instantModifierActivation != GlobalFeatureSelector.INSTANCE.instantModifierActivation)
			userPrefs.addAttribute("instant_modifier_activation", new Boolean(this.instantModifierActivation).toString());
		if (this.internalNumLock != GlobalFeatureSelector.INSTANCE.internalNumLock)
			userPrefs.addAttribute("toggle_numlock_internally", new Boolean(this.internalNumLock).toString());
		if (this.punctuationPad != GlobalFeatureSelector.INSTANCE.punctuationPad)
			userPrefs.addAttribute("enable_punctuation_pad", new Boolean(this.punctuationPad).toString());
		// These three flags skip the INSTANCE comparison and are written only when true; a false
		// value yields no attribute, which the constructor handles like any absent attribute by
		// leaving the field alone.
		if (this.european50HzFilter)
			userPrefs.addAttribute("european_50Hz_filter", new Boolean(this.european50HzFilter).toString());
		if (this.rightPalmTogglesKeys)
			userPrefs.addAttribute("rightpalm_toggleskeys", new Boolean(this.rightPalmTogglesKeys).toString());
		if (this.leftPalmTogglesKeys)
			userPrefs.addAttribute("leftpalm_toggleskeys", new Boolean(this.leftPalmTogglesKeys).toString());
		if (this.walkGameKey != GlobalFeatureSelector.INSTANCE.walkGameKey)
			userPrefs.addAttribute("enable_walk_gamekey", new Boolean(this.walkGameKey).toString());
		if (this.pinkyGameButton != GlobalFeatureSelector.INSTANCE.pinkyGameButton)
			userPrefs.addAttribute("enable_pinky_gamebutton", new Boolean(this.pinkyGameButton).toString());


		// Integer settings are written as decimal text and parsed back with getIntValue, so a
		// hand-edited non-integer value triggers the constructor's DataConversionException path.
		if (this.thumbTrigger != GlobalFeatureSelector.INSTANCE.thumbTrigger)
			userPrefs.addAttribute("thumb_triggers_button", Integer.toString(this.thumbTrigger));
		if (this.indexTrigger != GlobalFeatureSelector.INSTANCE.indexTrigger)
			userPrefs.addAttribute("index_triggers_button", Integer.toString(this.indexTrigger));
		if (this.pinkyTrigger != GlobalFeatureSelector.INSTANCE.pinkyTrigger)
			userPrefs.addAttribute("pinky_triggers_button", Integer.toString(this.pinkyTrigger));

		if (this.keyClickVolume != GlobalFeatureSelector.INSTANCE.keyClickVolume)
			userPrefs.addAttribute("key_buzzer_volume", Integer.toString(this.keyClickVolume));
		if (this.mouseClickVolume != GlobalFeatureSelector.INSTANCE.mouseClickVolume)
			userPrefs.addAttribute("mouse_buzzer_volume", Integer.toString(this.mouseClickVolume));
		// Float settings go through Mapper.decimalFormat and are read back with getFloatValue, so
		// the stored precision is whatever that format keeps.
		if (this.deadzoneWidth != GlobalFeatureSelector.INSTANCE.deadzoneWidth)
			userPrefs.addAttribute("deadzone_width_mmps", quadevel.evmaps.Mapper.decimalFormat.format(this.deadzoneWidth));
		if (this.firWidth != GlobalFeatureSelector.INSTANCE.firWidth)
			userPrefs.addAttribute("fir_width_frames", Integer.toString(this.firWidth));
		// thresholds are kept in hundredths and written as fractions
		if (this.newTouchThreshold != GlobalFeatureSelector.INSTANCE.newTouchThreshold)
			userPrefs.addAttribute("new_touch_threshold", quadevel.evmaps.Mapper.decimalFormat.format(0.01 * this.newTouchThreshold));

		// Same hundredths scaling as above: 35 is written as 0.35 and read back as Math.round(100 *
		// 0.35), so the constructor must keep the factor of 100.
		if (this.keypressThreshold != GlobalFeatureSelector.INSTANCE.keypressThreshold)
			userPrefs.addAttribute("keypress_threshold", quadevel.evmaps.Mapper.decimalFormat.format(0.01 * this.keypressThreshold));
		// hand_size is stored as the plain integer, e.g. 110, without the hundredths scaling used
		// for the thresholds above.
		if (this.handSize != GlobalFeatureSelector.INSTANCE.handSize)
			userPrefs.addAttribute("hand_size", Integer.toString(this.handSize));
		if (this.tapTimeout != GlobalFeatureSelector.INSTANCE.tapTimeout)
			userPrefs.addAttribute("tap_timeout_ms", Integer.toString(this.tapTimeout));
		if (this.typematicHold != GlobalFeatureSelector.INSTANCE.typematicHold)
			userPrefs.addAttribute("typematic_hold_ms", Integer.toString(this.typematicHold));
		if (this.fastOneShotTimeout != GlobalFeatureSelector.INSTANCE.fastOneShotTimeout)
			userPrefs.addAttribute("fast_oneshot_timeout_ms", Integer.toString(this.fastOneShotTimeout));

		if (this.sensorGain != GlobalFeatureSelector.INSTANCE.sensorGain)
			userPrefs.addAttribute("desired_sensor_gain", Integer.toString(this.sensorGain));

		if (this.popupOnSinglePoints != GlobalFeatureSelector.INSTANCE.popupOnSinglePoints)
			userPrefs.addAttribute("popup_on_singlepoints", Integer.toString(this.popupOnSinglePoints));
		if (this.disableAfterMultiFingers != GlobalFeatureSelector.INSTANCE.disableAfterMultiFingers)
			userPrefs.addAttribute("disable_after_multifingers", Integer.toString(this.disableAfterMultiFingers));
		if (this.popdownAfterSeconds != GlobalFeatureSelector.INSTANCE.popdownAfterSeconds)
			userPrefs.addAttribute("popdown_after_seconds", Integer.toString(this.popdownAfterSeconds));

		if (this.enablingSingleMotionCm != GlobalFeatureSelector.INSTANCE.enablingSingleMotionCm)
			userPrefs.addAttribute("enabling_single_motion_cm", quadevel.evmaps.Mapper.decimalFormat.format(this.enablingSingleMotionCm));


		// Gesture sets become child elements whose names match the constructor's getChild lookups;
		// appendTo is given the name to use.
		this.rightHandGestures.appendTo(userPrefs, "EnabledRighthandGestures");
		this.leftHandGestures.appendTo(userPrefs, "EnabledLefthandGestures");
		this.bimanualGestures.appendTo(userPrefs, "EnabledBimanualGestures");

	}

	/**
	 * Serialises through the inherited save and returns the handler's result; holding the lock
	 * keeps it from running alongside saveToXML on the same object.
	 */
	public synchronized boolean sendToDevice(quadevel.hid.PacketHandler handler) throws IOException
	{
		return handler.sendPacket(save());
	}



	/**
	 * Static because it uses no settings: the outbound packet carries only message type 113, which
	 * is set before sending.
	 */
	public static void writeRequest(quadevel.hid.BufferedReaderThread listener) throws IOException
	{
		quadevel.hid.Packet outbound = new quadevel.hid.Packet();
		outbound.setMsgType((byte) 113);
		listener.sendPacket(outbound);
	}

	/**
	 * Writes a fixed subset of settings to standard output; flags other than leftHanded, and the
	 * thresholds and trigger numbers, are not printed.
	 */
	public void printSummary()
	{
		System.out.println();
		System.out.println("*************************************************************************");
		System.out.println("* Multi-Touch Surface User Options:");
 		System.out.println("* " + "\tLeft-handed:  " + this.leftHanded );
 		System.out.println("* " + "\tKey Click Volume:  " + this.keyClickVolume );
 		System.out.println("* " + "\tMouse Click Volume:  " + this.mouseClickVolume );
 		System.out.println("* " + "\tMin FIR Filter Width (frames):  " + this.firWidth );
 		System.out.println("* " + "\tMotion Deadzone Width (mm/s):  " + this.deadzoneWidth );
	 	System.out.println("* " + "\tTap Timeout (ms):  " + this.tapTimeout );
	 	System.out.println("* " + "\tTypematic Hold (ms):  " + this.typematicHold );
	 	System.out.println("* " + "\tFast OneShot Timeout (ms):  " + this.fastOneShotTimeout );

 		System.out.println("* " + "\tEvent/Driver Context:  " + modifiers.toString() );
 		System.out.println("* " + "\tEnabled Lefthand Gestures:  " + this.leftHandGestures.toString() );
 		System.out.println("* " + "\tEnabled Righthand Gestures:  " + this.rightHandGestures.toString() );
 		System.out.println("* " + "\tEnabled Bimanual Gestures:  " + this.bimanualGestures.toString() );
 		System.out.println("*************************************************************************");
 		System.out.println();
	}

	/**
	 * Leaves every field as the superclass constructor sets it.
	 */
	public UserOptions()
	{
	}

	/**
	 * Decoding of the packet is done by the GlobalFeatureSelector constructor; this class adds
	 * nothing to it.
	 */
	public UserOptions(quadevel.hid.Packet inPacket)
	{
		super(inPacket);
	}

	/**
	 * Starts from the superclass defaults and overwrites only fields whose attribute or child
	 * element is present. Everything is parsed inside one try, so the first badly formatted value
	 * stops parsing. Fields already read keep their new values, and the rest, including modifiers,
	 * the gesture sets and keyBindings, stay at their defaults.
	 */
	public UserOptions(Element userElem, quadevel.evmaps.Mapper mapper)
	{
		try
		{
			// Reused for every lookup: each test assigns the attribute and checks it for null in
			// one step.
			Attribute at = null;

			if ( (at = userElem.getAttribute("swap_hands")) != null )
				this.leftHanded = at.getBooleanValue();
			if ( (at = userElem.getAttribute("swap_leftright_buttons")) != null )
				this.swapLeftRightButtons = at.getBooleanValue();
			if ( (at = userElem.getAttribute("swap_middleright_buttons")) != null )
				this.swapMiddleRightButtons = at.getBooleanValue();
			if ( (at = userElem.getAttribute("thumb_can_click")) != null )
				this.enableOutside = at.getBooleanValue();
			if ( (at = userElem.getAttribute("game_mode_switchable")) != null )
				this.gameMode = at.getBooleanValue();
			if ( (at = userElem.getAttribute("lefthalf_gamekeys_only")) != null )
				this.leftHalfGameKeysOnly = at.getBooleanValue();
			if ( (at = userElem.getAttribute("samehand_thumb_modifiable")) != null )
				this.sameHandThumbModifiable = at.getBooleanValue();
			if ( (at = userElem.getAttribute("enable_spelling_model")) != null )
				this.spellingModel = at.getBooleanValue();
			if ( (at = userElem.getAttribute("enable_spelling_replacement")) != null )
				this.backspaceAutocorrect = at.getBooleanValue();
			if ( (at = userElem.getAttribute("enable_varspeed_typematic")) != null )
				this.variableSpeedTypematic = at.getBooleanValue();
			if ( (at = userElem.getAttribute("instant_modifier_activation")) != null )
				this.instantModifierActivation = at.getBooleanValue();

			if ( (at = userElem.getAttribute("enable_nkey_rollover")) != null )
				this.nKeyRollover = at.getBooleanValue();
			if ( (at = userElem.getAttribute("toggle_numlock_internally")) != null )
				this.internalNumLock = at.getBooleanValue();
			if ( (at = userElem.getAttribute("enable_punctuation_pad")) != null )
				this.punctuationPad = at.getBooleanValue();
			// Read as a plain boolean, matching saveToXML, which writes it only when true.
			if ( (at = userElem.getAttribute("european_50Hz_filter")) != null )
				this.european50HzFilter = at.getBooleanValue();
			if ( (at = userElem.getAttribute("rightpalm_toggleskeys")) != null )
				this.rightPalmTogglesKeys = at.getBooleanValue();
			if ( (at = userElem.getAttribute("leftpalm_toggleskeys")) != null )
				this.leftPalmTogglesKeys = at.getBooleanValue();


			if ( (at = userElem.getAttribute("thumb_triggers_button")) != null )
				this.thumbTrigger = at.getIntValue();
			if ( (at = userElem.getAttribute("index_triggers_button")) != null )
				this.indexTrigger = at.getIntValue();
			if ( (at = userElem.getAttribute("pinky_triggers_button")) != null )
				this.pinkyTrigger = at.getIntValue();
			if ( (at = userElem.getAttribute("enable_walk_gamekey")) != null )
				this.walkGameKey = at.getBooleanValue();
			if ( (at = userElem.getAttribute("enable_pinky_gamebutton")) != null )
				this.pinkyGameButton = at.getBooleanValue();

			if ( (at = userElem.getAttribute("key_buzzer_volume")) != null )
				this.keyClickVolume = at.getIntValue();
			if ( (at = userElem.getAttribute("mouse_buzzer_volume")) != null )
				this.mouseClickVolume = at.getIntValue();
			if ( (at = userElem.getAttribute("deadzone_width_mmps")) != null )
				this.deadzoneWidth = at.getFloatValue();
			// Rounded, not truncated: 0.53 is a float just under 0.53 and must still read as 53.
			if ( (at = userElem.getAttribute("keypress_threshold")) != null )
				this.keypressThreshold = Math.round(100.0f * at.getFloatValue());
			if ( (at = userElem.getAttribute("new_touch_threshold")) != null )
				this.newTouchThreshold = Math.round(100.0f * at.getFloatValue());

			if ( (at = userElem.getAttribute("hand_size")) != null )
				this.handSize = at.getIntValue();
			if ( (at = userElem.getAttribute("fir_width_frames")) != null )
				this.firWidth = at.getIntValue();
			if ( (at = userElem.getAttribute("tap_timeout_ms")) != null )
				this.tapTimeout = at.getIntValue();
			if ( (at = userElem.getAttribute("typematic_hold_ms")) != null )
				this.typematicHold = at.getIntValue();
			if ( (at = userElem.getAttribute("fast_oneshot_timeout_ms")) != null )
				this.fastOneShotTimeout = at.getIntValue();

			if ( (at = userElem.getAttribute("desired_sensor_gain")) != null )
				this.sensorGain = at.getIntValue();

			if ( (at = userElem.getAttribute("enabling_single_motion_cm")) != null )
				this.enablingSingleMotionCm = at.getFloatValue();

			if ( (at = userElem.getAttribute("popup_on_singlepoints")) != null )
				this.popupOnSinglePoints = at.getIntValue();
			if ( (at = userElem.getAttribute("disable_after_multifingers")) != null )
				this.disableAfterMultiFingers = at.getIntValue();
			if ( (at = userElem.getAttribute("popdown_after_seconds")) != null )
				this.popdownAfterSeconds = at.getIntValue();

			// Unlike the gesture sets, modifiers and keyBindings are always replaced once parsing
			// reaches here, and both are built from the whole element rather than from a named
			// child.
			this.modifiers = new OperatingSystem(userElem);

			Element gestureElem = null;
			if ( (gestureElem = userElem.getChild("EnabledRighthandGestures")) != null )
				this.rightHandGestures = new EventCategorySet(gestureElem);
			if ( (gestureElem = userElem.getChild("EnabledLefthandGestures")) != null )
				this.leftHandGestures = new EventCategorySet(gestureElem);
			if ( (gestureElem = userElem.getChild("EnabledBimanualGestures")) != null )
				this.bimanualGestures = new EventCategorySet(gestureElem);

			this.keyBindings = new Bindings(userElem);

		}
		catch (DataConversionException e)
		{
			// The warning carries the conversion message and the element; the partly filled object
			// is still returned to the caller.
			mapper.printParseWarning("Bad UserOptions attribute formatting: " + e.getMessage(), 0, userElem);
			e.printStackTrace();
		}
	}
	
}
