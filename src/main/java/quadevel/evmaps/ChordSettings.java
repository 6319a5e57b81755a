/*
 * Represents one chord mapping on a hand and resolves its effective zone, arrangement, gesture
 * categories and child gestures, taking its own values first and falling back to the base of a
 * referenced chord template. The constructor reads an XML element, decodes the finger combination
 * into gestureType bits and a touch count, looks up template, zone and arrangement references in
 * the mapper's tables, and lets inline Zone and Arrangement children replace those references. It
 * drops any arrangement whose point count differs from the touch count. The same effective parts
 * feed highlighting, error counts, labels, icons, XML saving and packet sending, and
 * reclaimChildren points their parents back at this chord before each save or send. Methods that
 * add hand and implied-finger bits save gestureType first and restore it afterwards.
 */
package quadevel.evmaps;

import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/**
	<code>ChordSettings</code> is one chord on a hand: the fingers chorded, an optional zone and
	arrangement, and a reference to the chord template that holds the child gestures.<p>

	Zone, arrangement and gesture categories held by the chord take priority over
	those of the chord template.
*/
public class ChordSettings extends Gesture {
	//
	// Fields
	//

	static String chordLabel = "Chord";
	/**
	 * Evaluates to "ChordTemplate"; used as the default element name when saving and as the kind
	 * reported when a template reference cannot be found.
	 */
	static String templateElementName = chordLabel + "Template";
	static String templateRefAttr = "template_ref"; 
	static final String cursorPrefix = new String("cursor");
	static final String cursorTPrefix = new String("cursorT");
	static final String cursorFPrefix = new String("cursorF");
	static final String cursorTFPrefix = new String("cursorTF");
	static final String pagePrefix = new String("page");
	static final String pinchPrefix = new String("pinch");
	static final String handPrefix = new String("hand");
	static final String penGripPrefix = new String("pengrip");
	static final String triPenGripPrefix = new String("tripengrip");
	static final String fistPrefix = new String("fist");
	static final String edgePrefix = new String("edge");

	/**
	 * Null means no categories of its own, so getGestureCategories falls back to the template.
	 */
	EventCategorySet gestureCategories;

	
	boolean suppressModchordTaps;
	ZoneGesture zone;
	ChordArrangement arrangement;
		
	/**
	 * Zero unless parseFingerCombo finds a fingertip-mode combo; stored in gestureType bits
	 * 16..19.
	 */
	int fingertipCount = 0;
	/**
	 * Fingertips plus one when the thumb bit is set; the constructor compares it with the
	 * arrangement's point count.
	 */
	int touchCount = 0;
	String fingerCombo;
	String templateRef;
	String arrangementRef;
	String zoneRef;
	
	/**
		Reference to the chord template, if any.
	*/
	Chord chordTemplate;

	//
	// Methods
	//

	public void setSuppressModchordTaps(boolean value) {
		suppressModchordTaps = value;	
	}

	public boolean isSuppressModchordTaps() {
		return suppressModchordTaps;
	}


	/**
	 * Own zone wins, via its dominant version; otherwise the base template's zone, otherwise null.
	 * getArrangement and getGestureCategories follow the same order.
	 */
	public ZoneGesture getZone() {
		if (zone != null) {
			return zone.getDominantZone();
		}
		else if (chordTemplate!= null)
			return chordTemplate.getBaseChordTemplate().getZone();
		else return null;
	}

	public ChordArrangement getArrangement() {
		if (arrangement != null) {
			return arrangement.getDominantArrangement();
		}
		else if (chordTemplate!= null)
			return chordTemplate.getBaseChordTemplate().getArrangement();
		else return null;
	}


	public EventCategorySet getGestureCategories() {
		if (gestureCategories != null) return gestureCategories;
		else if (chordTemplate != null)
			return chordTemplate.getBaseChordTemplate().getGestureCategories();
		else return new EventCategorySet();

	}

	/**
	 * Sets this chord as parent of the effective zone, arrangement and base template. Templates
	 * can be shared between chords, so their parent becomes whichever chord called this last;
	 * saving and sending call it first for that reason.
	 */
	public void reclaimChildren() {
		if (getZone() != null) {
			getZone().setParent(this);
		}
		if (getArrangement() != null) {
			getArrangement().setParent(this);
		}
		if (chordTemplate != null) {
			chordTemplate.getBaseChordTemplate().setParent(this);
		}
	}


	/**
	 * ORs the child masks into highlightFlags and then adds this gesture's own mask to the
	 * returned value.
	 */
	public int computeHighlightMask() {
		highlightFlags = 0;
		if (getZone() != null) {
			highlightFlags |= getZone().getHighlightMask();
		}
		if (getArrangement() != null) {
			highlightFlags |= getArrangement().getHighlightMask();
		}
		if (chordTemplate != null) {
			highlightFlags |= chordTemplate.getBaseChordTemplate().computeHighlightMask();
		}
		return highlightFlags | getHighlightMask();
	}

	/**
	 * Adds the error counts of the effective zone, arrangement and base template to this gesture's
	 * own count.
	 */
	public int checkForErrors(boolean checkDuplicateLabels) {
		errorCount = super.checkForErrors(checkDuplicateLabels);
		if (getZone() != null) {
			errorCount += getZone().checkForErrors(checkDuplicateLabels); 
		}

		if (getArrangement() != null) {
			errorCount += getArrangement().checkForErrors(checkDuplicateLabels); 
		}

		if (chordTemplate != null) {
			errorCount += chordTemplate.getBaseChordTemplate().checkForErrors(checkDuplicateLabels);
		}

		return errorCount;
	}

	public int countGestures() {
		if (chordTemplate != null) {
			return chordTemplate.getBaseChordTemplate().countGestures();
		}
		else return 0;
	}
	

	// gestureType bits: 1 thumb, 2..5 index to pinky, 9 pengrip, 10 tripengrip,
	// 11 fist, 16..19 fingertip count, 20 fingertip mode.
	void parseFingerCombo(String fingerCombo) {
		// A missing finger_combo attribute leaves gestureType and both counts unchanged, with a
		// touch count of zero.
		if (fingerCombo == null) return;

		// Prefix order matters: "cursorTF" also starts with "cursorT" and "cursor", and "cursorT"
		// starts with "cursor", so the longer prefixes must be tested first.
		if (fingerCombo.startsWith(cursorTFPrefix)) {
			fingertipCount = 3;
			gestureType |= (1<<1);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(cursorTPrefix)) {
			fingertipCount = 2;
			gestureType |= (1<<1);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(cursorFPrefix)) {
			fingertipCount = 3;
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(cursorPrefix)) {
			fingertipCount = 2;
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(pagePrefix)) {
			fingertipCount = 4;
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(handPrefix)) {
			fingertipCount = 4;
			gestureType |= (1<<1);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(penGripPrefix)) {
			fingertipCount = 4;
			gestureType |= (1<<1);
			gestureType |= (1<<9);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(triPenGripPrefix)) {
			fingertipCount = 4;
			gestureType |= (1<<1);
			gestureType |= (1<<10);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(fistPrefix)) {
			fingertipCount = 4;
			gestureType |= (1<<1);
			gestureType |= (1<<11);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(pinchPrefix)) {
			fingertipCount = 1;
			gestureType |= (1<<1);
			gestureType |= (1<<20);
		}
		else if (fingerCombo.startsWith(edgePrefix)) {
			fingertipCount = 1;
			gestureType |= (1<<20);
		}
		else {
			// Letter form: each of T, I, M, R, P sets its finger bit, wherever it appears in the
			// string.
			if (fingerCombo.indexOf('T') != -1) {
				gestureType |= (1<<1);
			}
			if (fingerCombo.indexOf('I') != -1) {
				gestureType |= (1<<2);
			}
			if (fingerCombo.indexOf('M') != -1) {
				gestureType |= (1<<3);
			}
			if (fingerCombo.indexOf('R') != -1) {
				gestureType |= (1<<4);
			}
			if (fingerCombo.indexOf('P') != -1) {
				gestureType |= (1<<5);
			}
			if (fingerCombo.indexOf('F') != -1) {
				// The count is the single digit just before the first F; for "T3F" the thumb bit
				// is set, fingertipCount is 3 and touchCount becomes 4.
				int idx = fingerCombo.indexOf('F')-1;
				fingertipCount = Integer.parseInt(new Character(fingerCombo.charAt(idx)).toString());
				gestureType |= (1<<20);
			}
			// Binary fallback when no count and no bit in the low 12 was set: the whole string is
			// read as base 2 and shifted past bit 0, so "00110" gives 6, then 12, setting the
			// index and middle bits.
			if (fingertipCount == 0 && (gestureType & 0xfff) == 0 && (fingerCombo.indexOf('1') != -1)) {
				gestureType |= (Integer.parseInt(fingerCombo,2) << 1) & 0xfff;
			}
		}
		
		// Puts the count in bits 16..19; a count of 3 adds 0x30000.
		gestureType |= (fingertipCount << 16) & 0xf0000;

		if ((gestureType & (1<<1)) == (1<<1)) {
			touchCount = fingertipCount + 1;
		}
		else {
			touchCount = fingertipCount;
		}
	}
	/**
		Returns true if the thumb is part of this chord and no grip mode is set.
	*/

	public boolean hasThumbOnly() {
		// 0xe00 covers bits 9, 10 and 11, the pengrip, tripengrip and fist modes.
		return (((gestureType&(1<<1)) == (1<<1)) && ((gestureType&(0xe00)) == 0x0));
	}


	public void deriveLabels() {
		syncLabels();
		// Only fills in a label that is null, empty or "Empty", trying the macro name, template
		// reference, template macro name and finger description in that order.
		if ((displayLabel == null) || displayLabel.equals("") || displayLabel.equals("Empty")) {
			if (macroName != null) {
				displayLabel =  macroName;
			}
			else if (templateRef != null) {
				displayLabel = templateRef;
			}
			else if (chordTemplate != null && chordTemplate.macroName != null) {
				displayLabel = chordTemplate.macroName;
			}
			else if (fingerCombo != null) {
				displayLabel = getFingerDescription();
			}
		}
	}

	public boolean isSpread() {
		if (getArrangement() != null && (getArrangement().toString().toLowerCase().indexOf("spread") != -1)) return true;
		else return false;
	}

	/**
	 * The computed icon is cached in this.icon on the first call; later calls return it without
	 * looking again.
	 */
	public Icon getIcon() {
		Icon icon = this.icon;

		if (icon == null) {
			URL iconURL = getIconURL();
			if (iconURL == null && chordTemplate != null) {
				iconURL = chordTemplate.getBaseChordTemplate().getIconURL();
			}
			if (iconURL != null) {
				icon = new ImageIcon(iconURL);
			}
		}

		// Zone is checked after arrangement, so a zone icon wins when both have one.
		if (icon == null) {
			Gesture arrangement = getArrangement();
			if (arrangement != null && arrangement.getIcon() != null) {
				icon = arrangement.getIcon();
			}
			Gesture zone = getZone();
			if (zone != null && zone.getIcon() != null) {
				 icon = zone.getIcon();
			}
		}

		if (this.icon == null) {
			// The chosen icon is passed through the parent hand's mirrorIcon before caching.
			this.icon = getParentHand().mirrorIcon(icon,false);
		}

		return this.icon;
	}

	/**
	 * Own filename first, then the base template's, then the zone's and finally the arrangement's.
	 */
	public String getIconFilename() {
		if (super.getIconFilename() != null) return super.getIconFilename(); 
		else if (chordTemplate != null && chordTemplate.getBaseChordTemplate().getIconFilename() != null) {
			return chordTemplate.getBaseChordTemplate().getIconFilename();
		}
		else {
			Gesture gesture;
			gesture = getZone(); 
			if (gesture != null && gesture.getIconFilename() != null) return gesture.getIconFilename();
			else {
				gesture = getArrangement(); 
				if (gesture != null && gesture.getIconFilename() != null) return gesture.getIconFilename();
			}
		}
		return null;
	}

	/**
	 * Grip modes take priority over fingertip mode, which takes priority over naming single
	 * fingers; a thumb plus two fingertips gives "Thumb + 2 Fingertips", with "Spread " put in
	 * front for a spread arrangement.
	 */
	public String getFingerDescription() {
		StringBuffer fb = new StringBuffer();

		if ((gestureType&(1<<9)) == 1<<9) {
			fb.append("PenGrip ");
		}
		else if ((gestureType&(1<<10)) == 1<<10) {
			fb.append("TriPenGrip ");
		}
		else if ((gestureType&(1<<11)) == 1<<11) {
			fb.append("Fist or Palms ");
		}
		else if ((gestureType&(1<<20)) == 1<<20) {
			if ((gestureType&(1<<1)) == (1<<1)) fb.append("Thumb + ");
			if (fingertipCount == 1)fb.append("1 Fingertip");
			else if (fingertipCount > 1)fb.append(""+fingertipCount+" Fingertips");
		}
		else {
			if ((gestureType&(1<<1)) == (1<<1)) fb.append("Thumb ");
			if ((gestureType&(1<<2)) == 1<<2) fb.append("Index ");
			if ((gestureType&(1<<3)) == 1<<3) fb.append("Middle ");
			if ((gestureType&(1<<4)) == 1<<4) fb.append("Ring ");
			if ((gestureType&(1<<5)) == 1<<5) fb.append("Pinky ");
		}
		
		if (isSpread()) fb.insert(0,"Spread ");

		return fb.toString();
	}


	/**
	 * Builds the code from a temporary gestureType with hand and implied finger bits added. Bits
	 * 13..15 are kept, bits 1..12 move down to 0..11 and bit 0 moves to bit 12; thumb plus index,
	 * 0x6, gives code 0x3. gestureType is then restored, so this leaves the chord unchanged.
	 */
	int computeChordCode() {

		int saveType = gestureType;
		setHandType(getParentHand());

		applyImpliedFingers();

		int code = (gestureType & 0xe000) | ((gestureType >>1) & 0xfff ) | ((gestureType & 0x1) << 12);

		gestureType = saveType;

		return code;
	}

	//
	// Save XML Writing Methods
	//
	 
	synchronized void writeDisplayAttributes(Element saveElement) {

		// An overridden chord writes its dominant chord's attributes in its place.
		if (isOverridden()) {
			getDominantChord().writeDisplayAttributes(saveElement);
		}
		else {
			reclaimChildren();
			Chord chordTemplate = getBaseChordTemplate();
			// Skip empty chord templates
			if (chordTemplate != null && !chordTemplate.isEmpty() && isEnabledForHand()) {
				Element writeElement = new Element("Chord");
				saveElement.addContent(writeElement);
				if (getParentHand() != null) writeElement.addAttribute("hand",getParentHand().getHandName());

				writeElement.addAttribute("fingers", getFingerDescription());
				// Written as hexadecimal with a "0x" prefix.
				writeElement.addAttribute("chord_code","0x"+Integer.toHexString(computeChordCode()));
				 
				chordTemplate.writeDisplayAttributes(writeElement);
				super.writeDisplayAttributes(writeElement);
			}
		}
	}

	synchronized void appendToXML(Element saveElement, String elementName) {
		if (isOverridden()) {
			getDominantChord().appendToXML(saveElement, elementName);
		}
		else {
			reclaimChildren();
			// With no name given the chord is saved as a ChordTemplate element.
			if (elementName == null) elementName = templateElementName;
			Element writeElement = new Element(elementName);
			saveElement.addContent(writeElement);
				// The template reference is left out when the element itself is named
				// ChordTemplate.
				if (templateRef != null && !elementName.equals(templateElementName)) {
					writeElement.addAttribute(templateRefAttr, templateRef);
				}

                saveAttributes(writeElement);
		}
	}

	void saveAttributes(Element writeElement) {
		// The arrangement is only saved together with a finger combo.
		if (fingerCombo != null) {
			writeElement.addAttribute("finger_combo", fingerCombo);
			if (arrangement != null)
				arrangement.appendToXML(writeElement,"Arrangement");
		}
			
		if (zone != null) {
			zone.appendToXML(writeElement,"Zone");
		}

		if (suppressModchordTaps) {
			writeElement.addAttribute("suppress_modchord_taps", "true");
		}

		if (gestureCategories != null) {
			gestureCategories.appendTo(writeElement,"GestureCategories");
		}

		super.saveAttributes(writeElement);
	}


	/**
	 * Always false without a parent hand.
	 */
	public boolean isEnabledForHand() {
			// Enabled when the chord has no gesture categories or shares one with the hand,
			// or when the user option allows the default categories.

		if ( getParentHand() != null) {
			BitFlagSet gestures = getGestureCategories();
			// A chord with no categories counts as enabled for every hand.
			boolean enabledHand =( (gestures.getValue() == 0 ||
							(gestures.andValue(getParentHand().getEnabledGestures()) != 0)));

			// In game mode, a chord in the GAME_NAV category is enabled even when the hand does
			// not share its categories.
			if (enabledHand || (mapper.getUserOptions().isGameMode() && 
					(gestures.andValue(EventCategorySet.GAME_NAV) != 0))) {
				return true;
			}
		}
		return false;
	}

	protected GestureTreeNode createTreeNode(GestureTreeNode parentNode){
		// Disabled chords appear only when Mapper.showDisabledGestures is set; the template's
		// child gestures go under this node using its override-applied version.
		if (isEnabledForHand() || Mapper.showDisabledGestures) { 
			GestureTreeNode node = super.createTreeNode(parentNode);

			if (node != null && chordTemplate != null) {
				((Chord)chordTemplate.checkoutOverride()).createTreeNode(node);
			}
			return node;
		}
		else  return null;
	}

	public Hand getParentHand() {
		return (Hand)parent;
	}

	public boolean isOnDefaultHand() {
		return getParentHand() == mapper.eitherHand;
	}


	/**
	 * Only fills in fingers for a fingertip-mode chord (bit 20) that has none of bits 2..5 (index
	 * to pinky) set; otherwise gestureType is returned unchanged.
	 */
	public int applyImpliedFingers(){
		if ((gestureType & (1<<20)) == (1<<20) && 
			(gestureType & 0x3c) == 0) {

				ChordArrangement arrangement = getArrangement();
				if (arrangement != null) {
					// The arrangement's best finger mask wins over the defaults by count below.
					gestureType |= arrangement.getBestFingersMask();
				}
				else if (fingertipCount == 1) {
					// One fingertip implies the middle finger, bit 3.
					gestureType |= (1<<3);
				}
				else if (fingertipCount == 2) {
					// 3<<3 sets bits 3 and 4, middle and ring.
					gestureType |= (3<<3);
				}
				else if (fingertipCount == 3) {
					// 7<<2 sets bits 2..4, index through ring.
					gestureType |= (7<<2);
				}
				else if (fingertipCount == 4) {
					// 15<<2 sets bits 2..5, all four fingers.
					gestureType |= (15<<2);
				}
		}
		return gestureType;
	}
		
	public void send2GestureProcessor(PacketHandler handler) throws IOException {

		// Sends nothing for a missing or empty template. During the second sector it also sends
		// nothing unless the chord is enabled for its hand.
		if (chordTemplate != null && !chordTemplate.isEmpty() && (!mapper.sendingSecondSector || isEnabledForHand())) {

			reclaimChildren();

			int packet[] = new int[5];

			// gestureType is changed only for packet[0] and is restored right after.
			int origType = gestureType;
			setHandType(getParentHand());
			applyImpliedFingers();

			// Either this chord or its base template can set the flag.
			if (suppressModchordTaps || chordTemplate.getBaseChordTemplate().suppressModchordTaps) {
				// mark for no modchord-taps event send:
				gestureType |= (1<<22);
			}

			mapper.printSendPacket("(sending "+fingerCombo+" chord "+Integer.toHexString(gestureType)+")",2);
			packet[0] = gestureType;
			gestureType = origType;
			packet[1] = getGestureCategories().getValue();
			// The finger combo is cut or padded with zero chars to exactly 12 chars and packed
			// four per int, first char in the low byte; "page" fills packet[2] and leaves packets
			// 3 and 4 zero.
			StringBuffer sb = new StringBuffer(fingerCombo);
			sb.setLength(12);
			packet[2] = sb.charAt(0)|(sb.charAt(1)<<8)|(sb.charAt(2)<<16)|(sb.charAt(3)<<24);
			packet[3] = sb.charAt(4)|(sb.charAt(5)<<8)|(sb.charAt(6)<<16)|(sb.charAt(7)<<24);
			packet[4] = sb.charAt(8)|(sb.charAt(9)<<8)|(sb.charAt(10)<<16)|(sb.charAt(11)<<24);
			Packet rev = new Packet();
			rev.setMsgType((byte) -127);
			rev.setMsgFlags((byte) 1);
			rev.setDataInts(packet);
			handler.sendPacket(rev);

			// The chord's own packet is sent first, then its zone, arrangement and the template's
			// child gestures.
			if (getZone() != null) getZone().send2GestureProcessor(handler);
			if (getArrangement() != null) getArrangement().send2GestureProcessor(handler);

			chordTemplate.getBaseChordTemplate().send2GestureProcessor(handler);
		}
	}

	/**
		Returns the stored chord template, if any.
	*/
	public Chord getChordTemplate() {
		if (chordTemplate != null) return chordTemplate;
		else return null;
	}
	
	/**
		Returns the stored chord template, if any, but with overrides applied.
	*/
	public Chord getOverriddenChordTemplate() {
		if (chordTemplate != null) return (Chord)chordTemplate.checkoutOverride();
		else return null;
	}


	/**
		Returns the base of the stored chord template, if any.
	*/
	public Chord getBaseChordTemplate() {
		if (chordTemplate != null) return chordTemplate.getBaseChordTemplate();
		else return null;
	}

	public ChordSettings getDominantChord() {
		return (ChordSettings)getDominantGesture();
	}

	/**
	 * Template arrangements and zones stay shared between the copies; only inline ones are cloned,
	 * and the copy then takes its children as their parent.
	 */
	public Object clone() {
		// Inline zone and arrangement are cloned here. Shared templates and the chord template
		// stay the same objects in both chords.
		ChordSettings copy = (ChordSettings)super.clone();

									// Clone arrangement and zone unless they are templates.
		if (arrangement != null && !arrangement.isTemplate()) {
			copy.arrangement = (ChordArrangement)arrangement.clone();
		}

		if (zone != null && !zone.isTemplate()) {
			copy.zone = (ZoneGesture)zone.clone();
		}

		if (gestureCategories != null) {
			copy.gestureCategories = (EventCategorySet)gestureCategories.clone();
		}
		// Fix parents:
		copy.reclaimChildren();
		return copy;
	}

	//
	// Utility Methods for Control Editors
	//

	public String getCommonClassName() {
		return "Chord";
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ChordSettings && super.equals(obj)) {
			ChordSettings other = (ChordSettings) obj;

			// Categories are compared by value after template fallback. Zone, arrangement and
			// template are compared by the fields themselves.
			if (getGestureCategories().getValue() != other.getGestureCategories().getValue() ) return false;

			if (zone != null) {
				if (!zone.equals(other.zone)) return false;
			}
			else if (other.zone != null) return false;
	

			if (arrangement != null) {
				if (!arrangement.equals(other.arrangement)) return false;
			}
			else if (other.arrangement != null) return false;

			if (chordTemplate != null) {
				if (!chordTemplate.equals(other.chordTemplate)) return false;
			}
			else if (other.chordTemplate != null) return false;
			return true;
		}
		
		return false;
	}

	//
	// Constructors
	//
	
	ChordSettings(Element sourceElement, Mapper aMapper, Hand parent) {
		super(sourceElement, aMapper);
		// The parent must be set before setHandType and before parsing, which rely on the hand.
		setParent(parent);
		gestureType = chordMask;
		setHandType(parent);

		fingerCombo = sourceElement.getAttributeValue("finger_combo");
		// Parsing comes before the arrangement check below, which needs touchCount.
		parseFingerCombo(fingerCombo);

		templateRef = sourceElement.getAttributeValue(templateRefAttr);
		if (templateRef != null) {
			Object obj = aMapper.tapTemplates.get(templateRef);
			if (obj != null && obj instanceof Chord) {
				chordTemplate = (Chord)obj;
			}
			else {
				// A missing or wrong-typed template leaves chordTemplate null and is recorded as a
				// missing ChordTemplate.
				addParseMissing(templateElementName, templateRef, 2);
			}
		}
		try {
			Attribute attr = sourceElement.getAttribute("suppress_modchord_taps"); 
			if (attr != null && attr.getBooleanValue()) {
				suppressModchordTaps = true;
			}
		}
		catch (DataConversionException dce) {
			addParseWarning("Chord 'suppress_modchord_taps' attribute not specified as boolean: "+dce.getMessage(),2,sourceElement);
			dce.printStackTrace();
		}

		Element categoriesElement = sourceElement.getChild("GestureCategories");
		if (categoriesElement != null) {
			gestureCategories = new EventCategorySet(categoriesElement);
		}

		arrangementRef = sourceElement.getAttributeValue("arrangement_ref");
		if (arrangementRef != null) {
			Object obj = aMapper.arrangementTemplates.get(arrangementRef);
			if (obj != null && obj instanceof ChordArrangement) {
				arrangement = (ChordArrangement)obj;
			}
			else {
				addParseMissing("ArrangementTemplate", arrangementRef, 2);
			}
		}

		zoneRef = sourceElement.getAttributeValue("zone_ref");
		if (zoneRef != null) {
			Object obj = aMapper.zoneTemplates.get(zoneRef);
			if (obj != null && obj instanceof ZoneGesture) {
				zone = (ZoneGesture)obj;
			}
			else {
				addParseMissing("ZoneTemplate", zoneRef, 2);
			}
		}

		// An inline Zone, or failing that an AbsoluteZone, child replaces any zone_ref template
		// and clears zoneRef.
		Element sube = sourceElement.getChild("Zone"); 
		if (sube == null) sube = sourceElement.getChild("AbsoluteZone");
		if (sube != null) {
			zoneRef = null;
			zone = new ZoneGesture(sube,aMapper);
		}
		sube = sourceElement.getChild("Arrangement"); 
		if (sube != null) {
			// An inline Arrangement child likewise replaces any arrangement_ref template.
			arrangementRef = null;
			arrangement = new ChordArrangement(sube,aMapper);
		}

		// Warn if number of arrangement points is different than the number of touches:

		if (arrangement != null) {
			// The point count must equal touchCount; a thumb-plus-two-fingertip chord needs 3
			// points, and any other count discards the arrangement after a warning.
			int points = arrangement.getPointCount();
			if (points < touchCount) {
				addParseWarning("Fewer template points "+points+"than fingers specified for "+displayLabel+" chord arrangement !",2,sourceElement);
				addParseWarning("Discarding finger arrangement template.",2,sourceElement);
				arrangement = null;
			}
			else if (points > touchCount){
				addParseWarning("Warning:  Too many template points "+points+" specified for "+displayLabel+" chord arrangement!",2,sourceElement);
				addParseWarning("Discarding finger arrangement template.",2,sourceElement);
				arrangement = null;
			}
		}

		// Children are reclaimed before labels are updated, once all parts are known.
		reclaimChildren();
		updateLabels();
	}
}
