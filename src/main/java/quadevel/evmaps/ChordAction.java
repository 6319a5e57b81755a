/*
 * Holds one chord's event list as a SyncTap, ChordHold or ChordLift action, and converts it
 * between three forms: XML read by the element constructor, XML written by appendToXML and
 * addMotionXml, and device packets sent by send2GestureProcessor. The kind lives in the
 * chordFamilyMask bits of the gesture type, and the beginslide and timedown triggers are further
 * bits of that same value. Each public setter that changes the duration or a trigger calls
 * checkinOverride. The XML writers hand off to the dominant action whenever this one is
 * overridden. The parent is cast to Chord, which supplies the hand, the tap-area settings and the
 * description text.
 */
package quadevel.evmaps;

import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/**
 * ChordAction: Class containing a list of (tap) gesture Events,
 * either to be triggered by default upon touchdown, or as a special override.
 */

public class ChordAction extends Gesture {
    /**
     * These are element names and gestureName values. ChordTapEvents, BeginSlideEvents and
     * TimedownEvents are only matched when reading, where they are mapped to current kinds.
     * ChordActionOverride wraps an action whose real name is stored in the action_type attribute.
     */
    static String synctapEvents = "SynctapEvents",
	chordTapEvents = "ChordTapEvents",
	chordHoldEvents = "ChordHoldEvents",
	beginSlideEvents = "BeginSlideEvents",
        liftSlideEvents = "LiftSlideEvents",
    	chordLiftEvents = "ChordLiftEvents",
	timedownEvents = "TimedownEvents",
	chordActionOverride = "ChordActionOverride",
	actionTypeAttribute = "action_type";
    /**
     * Loaded once, when the class initializes; any of them may be null if its image is not found,
     * and that null is passed to applyIcon as is.
     */
    public static Icon syncTapIcon = loadIcon("editor/gesture_icons/SyncTap.gif"),
	beginSlideIcon = loadIcon("editor/gesture_icons/BeginSlide.gif"),
	endSlideIcon = loadIcon("editor/gesture_icons/EndSlide.gif");

    /**
     * HTML tooltips, chosen by getToolTipText from the family bits of the gesture type.
     */
    public static String syncTapTooltip
	= "<html><i>SyncTap Gesture</i>, A.K.A. Chord Tap:"
	+"<br>  Sent when fingers simultaneously touch then lift quickly."
	+"<br>(NOTE: Unlike Slides, the"
	+"<i>SyncTap</i> Gesture does <i>not</i> cause ChordHold '{...'"
        +" or ChordLift '...}' events).";

    public static String chordHoldTooltip
	= "<html><i>'{... ChordHold' Events</i>:"
	+"<br>  Extra events to be issued as chord motions start,"
        +"<br>  or after chord has been held stationary 1/2 second."
	+"<br>Typically used to keep a key or button (e.g. Alt)"
	+" pressed <i>throughout</i> a slide."
	+"<br>Remember to put complementary release events in"
	+" 'ChordLift ...}'.";

    public static String chordLiftTooltip
	= "<html><i>'ChordLift ...}' Events</i>:"
	+"<br>  Extra events issued as sliding fingers lift off."
	+"<br>Use to release '{... ChordHold' keys/buttons as hand lifts.";

    /**
     * Icons are resolved relative to Gesture.emptyGesture's class. A missing file yields a null
     * icon, not an exception.
     */
    static Icon loadIcon(String name) {
        // This runs during static initialization, so Gesture.emptyGesture must already be non-null
        // here; otherwise getClass throws NullPointerException.
        URL url = Gesture.emptyGesture.getClass().getResource(name);
        if (url != null) {
            return new ImageIcon(url);
        }
        return null;
    }

    String gestureName;
    /**
     * Touch duration in milliseconds; 0 is the default and is not written to XML, and only its low
     * 16 bits reach the device packet.
     */
    int touchDuration = 0;

    public int getTouchDuration() {
	return touchDuration;
    }

    public void setTouchDuration(int millisec) {
	// checkinOverride is called only on an actual change, so setting the same value again does
	// nothing.
	if (millisec != touchDuration)
	    {
		touchDuration = millisec;
		checkinOverride();
	    }
    }

    /**
     * The parent is cast to Chord, so a parent of another Gesture type throws ClassCastException;
     * a null parent yields null.
     */
    public Hand getParentHand() {
        if (parent != null)
            return ((Chord)parent).getParentHand();
        else return null;
    }

    /**
     * The settings come from the parent Chord's own getParentChord; the result is null when there
     * is no parent.
     */
    public ChordSettings getTapAreaSettings() {
        if (getParentTapArea() != null)
            return getParentTapArea().getParentChord();
        else return null;
    }

    public Chord getParentTapArea() {
        return (Chord) parent;
    }

    /**
     * Builds text of the form 'name  {in hand chord - arrangement - zone}' and leaves out any null
     * part; the arrangement is preferred over the finger combo when both exist. The result is
     * stored in both macroName and macroNameAttribute.
     */
    String buildDescription() {
	StringBuffer sb = new StringBuffer(gestureName);
        sb.append("  {in ");
        if (getParentHand() != null)
            sb.append(getParentHand().toString());
        if (getParentTapArea() != null)
            sb.append(getParentTapArea().toString());
        ChordSettings tas = getTapAreaSettings();
        if (tas != null)
            {
                if (tas.arrangement != null)
                    sb.append(" - ").append(tas.arrangement.toString());
                else if (tas.fingerCombo != null)
                    sb.append(" - ").append(tas.fingerCombo);
                if (tas.zone != null)
                    sb.append(" - ").append(tas.zone.toString());
            }
        sb.append("}");
        macroNameAttribute = macroName = sb.toString();
        return macroName;
    }

    /**
     * Sets or clears only the beginslide bit and leaves the family and other bits unchanged.
     * Unlike setBeginSlideTrigger it does not call checkinOverride, and the constructors call it
     * directly.
     */
    void setBeginSlideFlag(boolean tF) {
	if (tF)
	    setGestureType(getGestureType() |  beginSlideEventsMask);
	else setGestureType(getGestureType() & ~beginSlideEventsMask);
    }

    /**
     * Same as setBeginSlideFlag, but for the timedown bit.
     */
    void setTimedownFlag(boolean tF) {
	if (tF)
	    setGestureType(getGestureType() |  timeDownEventsMask);
	else setGestureType(getGestureType() & ~timeDownEventsMask);
    }

    boolean hasBeginSlideFlag() {
	return (getGestureType() & beginSlideEventsMask) != 0; }

    boolean hasTimedownFlag() {
	return (getGestureType() & timeDownEventsMask) != 0; }

    /**
     * Changes the bit only when it differs from the current state, then calls checkinOverride.
     */
    public void setBeginSlideTrigger(boolean tF) {
        if (tF != hasBeginSlideFlag())
	    {
		setBeginSlideFlag(tF);
		checkinOverride();
	    }
    }

    public void setTimedownTrigger(boolean tF) {
        if (tF != hasTimedownFlag())
	    {
		setTimedownFlag(tF);
		checkinOverride();
	    }
    }

    /**
     * A null element returns null instead of constructing an action.
     */
    static ChordAction fromElement(org.jdom.Element ve,
				   Mapper mapper, Chord context) {
        if (ve == null) return null;
        else return new ChordAction(ve, mapper, context);
    }

    public void send2GestureProcessor(PacketHandler dev)
	throws java.io.IOException
    {
	// With no events, nothing at all is sent, not even the header packet.
	if (getNumEvents() > 0)
	    {
		// SyncTap sends only its events, other classes send the gesture type first
		if ((getGestureType() & chordFamilyMask) != syncTapEventsMask)
		    {
			mapper.printSendPacket("\t(Sending " + gestureName + " "
					       + Integer.toHexString(getGestureType())
					       + ": '" + this + "')", 2);
			int[] data = new int[1];
			// The duration is masked to 16 bits and ORed into the type; for example, 70000 ms
			// becomes 70000 & 0xffff = 4464.
			data[0] = getGestureType() | (touchDuration & 0x0ffff);
			Packet pkt = new Packet();
			pkt.setMsgType((byte)0x81);
			pkt.setMsgFlags((byte)0x01);
			pkt.setDataInts(data);
			dev.sendPacket(pkt);
		    }
		else {
		    mapper.printSendPacket("\t(Sending " + gestureName + " "
					   + Integer.toHexString(getGestureType())
					   + " (events only): '" + this + "')", 2);
		}
        	// For every family the events follow any header; SyncTap sends only these.
        	super.send2GestureProcessor(dev);
	    }
    }

    /**
     * Strips everything from 'Events' onward, so ChordHoldEvents gives ChordHold.gif. A name
     * without 'Events' makes indexOf return -1, and delete then throws
     * StringIndexOutOfBoundsException.
     */
    public String getIconFilename() {
	StringBuffer sb = new StringBuffer(gestureName);
	sb.delete(gestureName.indexOf("Events"), sb.length());
	sb.append(".gif");
	return sb.toString();
    }

    /**
     * Writes a Gesture child only when there are events. Its motion attribute is the name minus
     * 'Events' (for example ChordLift), and motion_code is the caller's type.
     */
    synchronized void addMotionXml(org.jdom.Element motion, int motionGestureType) {
        if (isOverridden())
	    {
		getDominantAction().addMotionXml(motion, motionGestureType);
		return;
	    }
        if (getNumEvents() > 0)
            {
                org.jdom.Element ve = new org.jdom.Element("Gesture");
                motion.addContent(ve);
                ve.addAttribute("motion", new StringBuffer(gestureName)
		    .substring(0, gestureName.indexOf("Events")));
                ve.addAttribute("motion_code", Integer.toString(motionGestureType));
                super.writeDisplayAttributes(ve);
            }
    }

    /**
     * With a null iName this writes a ChordActionOverride element carrying action_type, even when
     * there are no events, but writes nothing when the parent tap area's original gesture is
     * overridden. With a name, it writes that element only when events exist.
     */
    synchronized void appendToXML(org.jdom.Element tm, String iName) {
        if (isOverridden())
	    {
		getDominantAction().appendToXML(tm, iName);
		return;
	    }
	org.jdom.Element ve = null; // leave null to skip writing
	if (iName == null)
	    {
		if (getParentTapArea() != null
                    && getParentTapArea().getOriginalGesture().isOverridden())
		    return;
		String realType = chordActionOverride;
		ve = new org.jdom.Element(realType);
		ve.addAttribute(actionTypeAttribute, gestureName);
	    }
        else if (getNumEvents() > 0) // condition for actual XML output:
            // does it have any events defined
            ve = new org.jdom.Element(iName);

        if (ve != null)
            {
                // Only a nonzero duration and set triggers become attributes; when read back, a
                // missing attribute means 0 or unset.
                if (touchDuration != 0)
                    ve.addAttribute("touch_duration_ms", String.valueOf(touchDuration));
                if (hasBeginSlideFlag())
                    ve.addAttribute("beginslide_trigger", "true");
                if (hasTimedownFlag())
                    ve.addAttribute("timedown_trigger", "true");
                tm.addContent(ve);
                super.saveAttributes(ve);
            }
    }

    public ChordAction getDominantAction() {
        return (ChordAction) getDominantGesture();
    }

    HashMap getMacroMap() { return mapper.macroMapS; }

    /**
     * The name depends on the family bits alone, so trigger bits do not change it; any other
     * family falls back to the superclass.
     */
    public String getCommonClassName() {
	if ((gestureType & chordFamilyMask) == syncTapEventsMask)
	    return "SyncTap";
	else if ((gestureType & chordFamilyMask) == chordHoldEventsMask)
	    return "ChordHold";
        else if ((gestureType & chordFamilyMask) == liftSlideEventsMask)
	    return "ChordLift";
	else return super.getCommonClassName();
    }

    public String getToolTipText() {
	if ((gestureType & chordFamilyMask) == syncTapEventsMask)
	    return syncTapTooltip;
	else if ((gestureType & chordFamilyMask) == chordHoldEventsMask)
	    return chordHoldTooltip;
        else if ((gestureType & chordFamilyMask) == liftSlideEventsMask)
	    return chordLiftTooltip;
	else return super.getToolTipText();
    }

    /**
     * The name and icon are chosen by an exact match on gestType. ChordHold starts with both the
     * timedown and beginslide triggers on. A gestType matching none of the three masks leaves
     * gestureName null.
     */
    public ChordAction(Mapper mapper, int gestType, String displayLabel, Chord parent) {
        super(mapper, gestType, displayLabel);
	if (gestType == syncTapEventsMask)
	    {
		this.gestureName = synctapEvents;
		applyIcon(syncTapIcon);
	    }
	else if (gestType == chordHoldEventsMask)
	    {
		this.gestureName = chordHoldEvents;
		this.setTimedownFlag(true);
		this.setBeginSlideFlag(true);
		applyIcon(beginSlideIcon);
	    }
        else if (gestType == liftSlideEventsMask)
	    {
		this.gestureName = liftSlideEvents;
		applyIcon(endSlideIcon);
	    }
        this.setParent(parent);
    }

    ChordAction(org.jdom.Element ve, Mapper mapper, Chord parent) {
        super(ve, mapper);
        setParent(parent);
        // This is the baseline type, kept when the element name is unknown or missing.
        gestureType = syncTapEventsMask;
        this.gestureName = ve.getName();
	// An override element names its real kind in action_type; if that attribute is missing,
	// gestureName becomes null and reaches the final else.
	if (gestureName.equals(chordActionOverride))
	    gestureName = ve.getAttributeValue(actionTypeAttribute);
        if (gestureName != null)
	    if (gestureName.equals(synctapEvents)
		|| gestureName.equals(chordTapEvents))
		{
		    setGestureType(syncTapEventsMask);
			   applyIcon(syncTapIcon);
		}
	else if (gestureName.equals(chordHoldEvents)
		 || gestureName.equals(beginSlideEvents)
		 || gestureName.equals(timedownEvents))
		// other chord trigger names are OBSOLETE !
		{
		    // The old BeginSlideEvents and TimedownEvents names become ChordHold with just that
		    // trigger set, and the name is then normalised to ChordHoldEvents.
		    setGestureType(chordHoldEventsMask);
		    if (gestureName.equals(beginSlideEvents))
			setBeginSlideFlag(true);
		    if (gestureName.equals(timedownEvents))
			setTimedownFlag(true);
		    gestureName = chordHoldEvents;
		    applyIcon(beginSlideIcon);
		}
        else if (gestureName.equals(liftSlideEvents)
		 || gestureName.equals(chordLiftEvents))
	    {
		setGestureType(liftSlideEventsMask);
		gestureName = chordLiftEvents;
		applyIcon(endSlideIcon);
	    }
	else addParseWarning("ChordAction '" + displayLabel
			     + "' has unknown type: " + gestureName,
			     3, ve);
        else {
	    // Reached only when gestureName is null. Unknown non-null names take the else above: they
	    // keep the SyncTap baseline and also keep their unknown name.
	    addParseWarning("ChordAction '" + displayLabel
			    + "' has unknown type: " + gestureName,
			    3, ve);
	    gestureName = synctapEvents; // default sync tap
	}
	// An unparsable duration is reported as a warning, and touchDuration stays 0.
	org.jdom.Attribute att = ve.getAttribute("touch_duration_ms");
	try {
	    if (att != null)
		touchDuration = att.getIntValue();
	}
	catch (org.jdom.DataConversionException e) {
	    addParseWarning(gestureName + ": rewrite 'touch_duration_ms'"
			    + " attribute value '" + att.getValue()
			    + "' as an integer!",
			    3, ve);
	}
	// These attributes can only turn triggers on, so 'false' leaves any flag already set from the
	// element name. If beginslide_trigger fails to parse, timedown_trigger is never read, and the
	// warning quotes whichever attribute failed.
	att = ve.getAttribute("beginslide_trigger");
	try {
	    if (att != null && att.getBooleanValue())
		setBeginSlideFlag(true);
	    att = ve.getAttribute("timedown_trigger");
	    if (att != null && att.getBooleanValue())
		setTimedownFlag(true);
	}
	catch (org.jdom.DataConversionException e) {
	    addParseWarning(gestureName + ": rewrite 'beginslide_trigger'"
			    + " or 'timedown_trigger'"
			    + " attribute value '" + att.getValue()
			    + "' as true or false",
			    3, ve);
	}
        // Only actions without an override parent register in the mapper's macro map. A
        // description is built first when the superclass left macroName null.
        if (parent == null || !parent.isOverride())
	    {
		if (macroName == null)
		    buildDescription();
		registerMacro(mapper.macroMapS);
	    }
    }
}
