/*
 * Models one mapped gesture: a packed bit-field type, an ordered list of firmware events, and
 * label, icon and library attributes read from and written to JDOM XML. Each gesture can be linked
 * to an overriding copy, and that copy points back to it as its original. Readers and the tree go
 * through getDominantGesture(), so an installed override replaces the original wherever it is
 * shown, saved or sent. Editing goes through checkoutOverride(), which hands out the gesture
 * itself, its override or a cached clone, and then checkinOverride(), which installs the clone as
 * the override and marks the data as user-customized. deriveLabels() rebuilds the working labels
 * from the stored attributes and the first usable active event. sendEvents() streams the events to
 * a PacketHandler, four events per packet at most.
 */
package quadevel.evmaps;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeModel;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/**
 * Implements Cloneable so clone() can start from Object.clone() and then deep-copy the event list.
 * The originalGesture and overridingGesture fields link an original to its override in both
 * directions.
 */
public class Gesture implements Cloneable {
    /**
     * The twelve single-bit constants typeBit0 to typeBit11 make up the low twelve bits of
     * gestureType.
     */
    final static int typeBit0 = 0x01;
    final static int typeBit1 = 0x02;
    final static int typeBit2 = 0x04;
    final static int typeBit3 = 0x08;
    final static int typeBit4 = 0x10;
    final static int typeBit5 = 0x20;
    final static int typeBit6 = 0x40;
    final static int typeBit7 = 0x80;
    final static int typeBit8 = 0x100;
    final static int typeBit9 = 0x200;
    final static int typeBit10 = 0x400;
    final static int typeBit11 = 0x800;
    /**
     * Bits 9 to 11, giving 0xE00.
     */
    final static int typeHighBitsMask = typeBit11 | typeBit10 | typeBit9;
    /**
     * All twelve low bits, giving 0xFFF.
     */
    final static int typeBitsMask = typeHighBitsMask | typeBit8 | typeBit7 | typeBit6 | typeBit5 | typeBit4 | typeBit3 | typeBit2 | typeBit1 | typeBit0;
    /**
     * Four one-hot hand-side flags share this nibble. setHandType() sets at most one of them.
     */
    final static int handSideMask = 0xf000;
    final static int handSide0 = 0x1000;
    final static int handSide2 = 0x2000;
    /**
     * handSide1 is 0x4000 and handSide2 is 0x2000, so the numeric suffixes do not follow bit
     * order.
     */
    final static int handSide1 = 0x4000;
    final static int handSideMinusOne = 0x8000;
    final static int bits16To19Mask = 0x0f0000;
    final static int bit20Mask = 0x100000;
    final static int beginSlideEventsMask = 0x200000;
    final static int bit22Mask = 0x400000;
    final static int timeDownEventsMask = 0x800000;
    /**
     * 0xA00000. The isXxxOnly tests mask with this value and compare for equality, so each test
     * needs one flag set and the other clear.
     */
    final static int beginSlideAndTimeDownMask = beginSlideEventsMask | timeDownEventsMask;
    final static int beginSlideEvents = beginSlideEventsMask;
    final static int bit22Events = bit22Mask;
    final static int timeDownEvents = timeDownEventsMask;
    /**
     * Bits 24 to 28. The family constants below are whole values compared after masking, not
     * single flags. For example, slideEventsMask 0x5000000 contains the chordHoldEventsMask bit
     * 0x4000000, yet isChordHoldEvents() is false for a slide because the masked value is
     * 0x5000000, not 0x4000000.
     */
    final static int chordFamilyMask = 0x1f000000;
    final static int chordMask = 0x1000000;
    public final static int syncTapEventsMask = 0x2000000;
    public final static int chordHoldEventsMask = 0x4000000;
    final static int slideEventsMask = 0x5000000;
    final static int speedParamMask = 0x6000000;
    public final static int liftSlideEventsMask = 0x7000000;
    final static int absoluteZoneMask = 0x8000000;
    final static int zoneMask = 0x9000000;
    final static int arrangementMask = 0xA000000;
    final static int tapAreaMask = 0xC000000;
    final static int keySwitchMask = 0xD000000;
    final static int macroMask = 0xF000000;

    // Highlight flag defaults
    public final static Color libraryHighlight = new Color(255,255,175);
    public final static Color userHighlight = new Color(175,255,235);
    public final static Color errorHighlight = Color.red;
    /**
     * getHighlightMask() ORs these flags together. getColorFromMask() then tests error first, user
     * second and library last, so a combined mask of 0x000B yields red.
     */
    public final static int libraryFlag = 0x0001;  // bit 1: GC, use "light yellow" background
    public final static int userFlag = 0x0002;  // bit 2: UC, use "aqua" background, precedence 2
    public final static int errorFlag   = 0x0008;  // bit 4: Mapper, use "red" background, precedence 1
    
    
    /**
     * Packed type made of the low type bits, the hand-side nibble, the begin-slide and time-down
     * flags and the chord-family field, all defined by the masks above.
     */
    protected int gestureType = 0;

    // All "plain events" types of gestures have this non-null LinkedList of generic FW Events
    protected LinkedList events = new LinkedList();
    
    public Mapper getMapper() { return mapper;  }
    public void setMapper(Mapper mapperWindow) { mapper = mapperWindow;  }
    public String getMacroName() { return macroName;  }
    public List getEventList() { return events;  }
    /**
     * LinkedList.clone() is shallow: the list is new, but the FWEvent objects are shared with this
     * gesture.
     */
    public List getEventListClone() { return (List)events.clone();  }
    public final int getNumEvents() { return events.size();  }
    public final int getGestureType() { return gestureType;  }
    public void setGestureType(int type) { gestureType = type;  }

    /**
     * The dominant gesture gets the same parent, so an installed override sits at the same place
     * in the hierarchy as the gesture it replaces.
     */
    public void setParent(Gesture g) { 
	parent = g;
	if (isOverridden()) 
	    getDominantGesture().parent = g;
    }
    
    public Gesture getParent() { return parent; }
    /**
     * At this level no hand is known. Callers must handle null.
     */
    public Hand getParentHand() { return null; }
    
    public int countGestures() { return 0; }
    
    /**
     * Return true if this gesture is on any slide-type gesture
     */
    public boolean isSlideEvents() { 
	// For example, type 0x5000003 masked with 0x1f000000 gives 0x5000000, which matches
	// slideEventsMask.
	return (gestureType & chordFamilyMask) == slideEventsMask;
    }
    public boolean isChordHoldEvents() { 
	return (gestureType & chordFamilyMask) == chordHoldEventsMask;
    }
    // if chordhold events, and begin slide present
    public boolean isBeginSlideOnlyEvents() { 
	// For example, 0x4200000 is in the chord-hold family, and masked with 0xA00000 it gives
	// 0x200000, so this returns true. With the time-down bit also set (0x4A00000) it returns
	// false, and isTimeDownAndBeginSlideEvents() returns true instead.
	return isChordHoldEvents() && (gestureType & (beginSlideAndTimeDownMask)) == beginSlideEvents;
    }
    // if chordhold events, and timedown present
    public boolean isTimeDownOnlyEvents() { 
	return isChordHoldEvents() && (gestureType & (beginSlideAndTimeDownMask)) == timeDownEvents;
    }
    // if chordhold events, and both begin slide and timedown present
    public boolean isTimeDownAndBeginSlideEvents() {
	return isChordHoldEvents() && (gestureType & (beginSlideAndTimeDownMask)) == beginSlideAndTimeDownMask;
    }
    public boolean isLiftSlideEvents() { 
	return (gestureType & chordFamilyMask) == liftSlideEventsMask;
    }
    public boolean isSyncTapEvents() { 
	return (gestureType & chordFamilyMask) == syncTapEventsMask;
    }
    public boolean isChordFamilyEvents() { 
	// True for any non-zero family value, including the zone, arrangement, key-switch and macro
	// values, not only the chord types.
	return (gestureType & chordFamilyMask) != 0;
    }
    
    // Replaces the hand bits of the gesture type with the side of the given hand, if any
    void setHandType(Hand hand) { 
        // The old side is cleared first so two side flags never coexist. A null hand, or a side
        // other than -1, 0, 1 or 2, leaves no side bit set.
        gestureType &= ~(handSideMask);
        if (hand == null) return;
	if (hand.side == -1) 
	    gestureType |= handSideMinusOne;
	else if (hand.side == 1) 
	    gestureType |= handSide1;
	else if (hand.side == 2) 
	    gestureType |= handSide2;
	else if (hand.side == 0) 
	    gestureType |= handSide0;
    }
    
    /**
     * Dropping the cached icon makes the next getIcon() load it from the resource URL again.
     */
    void clearIcon() {
	icon = null;
    }
    public void applyIcon(Icon ico) {
	// getIcon() tries the file-based icon first, so a supplied icon is used only when no resource
	// icon resolves.
	if (getIcon() == null)
	    icon = ico;
    }

    public String getIconFilename() { return iconFilename;  }

    /**
     * Class.getResource() resolves these relative paths against this class's package. The folder
     * under gesture_icons is tried before the general images folder. A null filename gives null.
     */
    public URL getIconURL() {
	URL url = null;
	if (iconFilename != null) {
            url = getClass().getResource("editor/gesture_icons/" + iconFilename);
            if (url == null) // fall back to the general images folder
                url = getClass().getResource("editor/images/" + iconFilename);
        }
        return url;
    }
    /**
     * Loads the icon lazily and caches it. Later calls return the same instance until clearIcon()
     * runs.
     */
    public Icon getIcon() { 
        if (icon == null) {
            URL url = getIconURL();
            if (url != null) icon = new ImageIcon(url);
        }
        return icon;
    }

    
    /**
     * Uses the warnings and the errorCount stored by the last checkForErrors(). It does not rescan
     * the events.
     */
    public boolean hasErrors() {
        return (warnings.size() > 0  || errorCount > 0);
    }
    
    /**
     * With clearLocals false, parse warnings collected during loading are kept and counted. For
     * example, two warnings plus one named MacroRefEvent give an errorCount of 3.
     */
    public int checkForErrors(boolean clearLocals) {
        if (clearLocals)
            warnings.clear();
        errorCount = warnings.size();
        errorCount += checkEventsForErrors(0);
        return errorCount;
    }
    
    /**
     * A MacroRefEvent that still carries a macroName counts as one error. One without a name is
     * followed into its resolved macro. The depth check stops after five nested levels, so a chain
     * of references that loops back on itself still terminates.
     */
    public int checkEventsForErrors(int depth) {
        Iterator it = events.iterator();
        int errors = 0;
        while (it.hasNext()) {
            FWEvent e = (FWEvent)it.next();
            if (e instanceof MacroRefEvent) {
                MacroRefEvent mre = (MacroRefEvent)e;
                if (mre.macroName != null)
                    errors++;
                else if (depth < 5) {
                    Gesture m = mre.getResolvedMacro();
                    if (m != null) {
                        errors += m.checkEventsForErrors(depth + 1);
                    }
                }
            }
        }
        return errors;
    }
    
    /**
     * Works like checkEventsForErrors(), but ORs flags instead of adding counts. A named reference
     * adds errorFlag. A resolved macro contributes its whole getHighlightMask(), so its user or
     * library flag also shows on this gesture.
     */
    public int checkEventsForHighlight(int depth) {
        Iterator it = events.iterator();
        int h = 0;
        while (it.hasNext()) {
            FWEvent e = (FWEvent)it.next();
            if (e instanceof MacroRefEvent) {
                MacroRefEvent mre = (MacroRefEvent)e;
                if (mre.macroName != null)
                    h |= errorFlag;
                else if (depth < 5) {
                    Gesture m = mre.getResolvedMacro();
                    if (m != null) 
                        h |= m.getHighlightMask();
                }
            }
        }
        return h;
    }
    
    /**
     * Determines which highlight flag to use, based on:
     * - Whether this item or any items in its macro references are bogus (that is, macro names which point to nothing);
     * - Whether this item is user-defined in the XML;
     * - Whether this item comes from one of the known libraries;
     */ 
    public int getHighlightMask() {
        // The dominant gesture supplies both the events and the library name, so the row of an
        // overridden original is colored by its override.
        Gesture g = getDominantGesture();
        int mask = g.checkEventsForHighlight(0);

        // With no library or the "user" library, the user flag is added only if this gesture was
        // user-created, has the "user" library, or its original has been overridden. Any other
        // library name gives the library flag.
        if (g.libraryName == null || "user".equals(g.libraryName)) {
            if (isUserCreated() || g.libraryName != null || getOriginalGesture().isOverridden()) 
                mask |= userFlag;
        }
        else 
            mask |= libraryFlag;
        // highlightFlags lets extra flags be forced on, whatever the events and library say.
        mask |= highlightFlags;
        return mask;
    }
    
    public static Color getColorFromMask(int hm) {
	// The error flag is tested first, so it takes precedence over the user and library flags.
	if ((hm & errorFlag) != 0)
	    return errorHighlight;
	else if ((hm & userFlag) != 0)
	    return userHighlight;
	else if ((hm & libraryFlag) != 0)
	    return libraryHighlight;
	else return null;
    }
    
    public Color getHighlightColor() {
        int hm = getHighlightMask();
        // getColorFromMask() also returns null when none of the three known flags is set, for
        // example for a mask of 0x0004.
        if (hm == 0)
            return null;
        else
            return getColorFromMask(hm);
    }
    
    /**
     * Return true if a String object has a null reference, a length==0, or "Empty" only.
     */
    final boolean isEmptyLabel(String s) {
        // The placeholder "Empty" counts as empty too, so a label defaulted by syncLabels() is
        // still treated as replaceable.
        if (s == null || s.equals("") || s.equals(Gesture.emptyText))
            return true;
        else
            return false;
    }

    /**
     * Copies the stored attribute values into the working label values.
     */
    void syncLabels() {
        // Resets the working values from the stored attributes. displayLabel defaults to the
        // "Empty" placeholder, and the superior and tree labels default to empty strings, so
        // isEmptyLabel() treats all three as unset and derivation can fill them.
        displayLabel = label;
        if (displayLabel == null) 
            displayLabel = Gesture.emptyText;
        superiorLabelValue = superiorLabel;
        if (superiorLabelValue == null)
            superiorLabelValue = new String("");
        treeLabelValue = treeLabel;
        if (treeLabelValue == null)
            treeLabelValue = new String("");
        macroName = macroNameAttribute;
        iconFilename = iconName;
        treeFolderValue = treeFolder;
    }
    
    /**
     * Working tree label and folder shown in the tree. They are reset from treeLabel and
     * treeFolder by syncLabels().
     */
    String treeLabelValue;
    String treeFolderValue;
    
    /**
     * Returns the modifier-and-key labels of the active events, separated by "<br>".
     */
    public String getEventListLabels() {
        // Requires a non-null mapper. Only events active in the mapper's current event and layout
        // contexts are listed, with "<br>" placed before every listed event after the first.
        StringBuffer result = new StringBuffer();
        OperatingSystem ec = mapper.getCurrentEventContext();
        Bindings kb = mapper.getCurrentLayoutContext();

        Iterator it = events.iterator();
        while (it.hasNext()) {
            FWEvent e = (FWEvent)it.next();
            if (! e.isEventActive(ec, kb))
                continue;

            if (result.length() > 0)
                result.append("<br>");
            
            // A resolved plain macro is expanded recursively. An internal-function macro
            // contributes its name, and a text macro its text.
            if (e instanceof MacroRefEvent) {
                Macro m = ((MacroRefEvent)e).getResolvedMacro();
                if (m == null)
                    continue;
                if (m.isPlainEvent()) {
                    result.append(m.getEventListLabels());
                } 
                else if (m.isInternalFunction()) 
                    result.append(m.getMacroName());
                else if (m.hasText()) 
                    result.append(m.getText());
            }
            else if (e instanceof USBMouseEvent) {
                USBMouseEvent me = (USBMouseEvent)e;
                String mnk = me.toModifierNKeyString(ec, kb);
                // The type string is built from the modifier-and-key string, so the same mnk value
                // is passed to it.
                result.append(mnk).append(" ").append(me.toTypeString(mnk));
            }
            else if (e instanceof USBKeyEvent) {
                USBKeyEvent ke = (USBKeyEvent)e;
                result.append(ke.toModifierNKeyString(ec, kb));
            }
        }
        return result.toString();
    }
    
    /**
     * Populates the displayLabel member of a Gesture, based on its first viable FWEvent or, as a secondary approach,
     * the first viable event contained by any MacroRefEvent it has. Also used by subclasses, for deriving labels
     * of dependent subgestures.
     * 
     * The Mapper supplies the EventContext and Keyboard layout context used to name the keys.
     */
    public void deriveLabels() { 
        // Requires a non-null mapper. A SurfaceKey names its keys under the mapper's filter
        // contexts instead of the current ones.
        OperatingSystem ec = mapper.getCurrentEventContext();
        Bindings kb = mapper.getCurrentLayoutContext();
        
        if (this instanceof SurfaceKey) {
            ec = mapper.contextFilter;
            kb = mapper.layoutFilter;
        }
        deriveLabels(ec, kb);
    }        
    
    public void deriveLabels(OperatingSystem ec, Bindings kb) {
        // syncLabels() runs first, so each call rebuilds the labels from the stored attributes and
        // earlier derived values do not accumulate. For ContextualGesture and ChordAction, a macro
        // name containing "{in " is not used as the tree label.
        syncLabels();
        if (isEmptyLabel(treeLabelValue) 
            && ! isEmptyLabel(macroNameAttribute)
            && ((!(this instanceof ContextualGesture) && !(this instanceof ChordAction)) 
                || macroNameAttribute.indexOf("{in ") == -1))
            treeLabelValue = macroNameAttribute;
        
        // With no events, only the macro-name fallback applies.
        if (events == null || events.size() <= 0) {
            if (treeLabelValue == null && ! isEmptyLabel(macroNameAttribute))
                treeLabelValue = macroNameAttribute;
            return;
        }

        Iterator it = events.iterator();
        
        while (it.hasNext()) {
            FWEvent e = (FWEvent)it.next();
            // Inactive events are skipped, so the label comes from the first event active under
            // the given contexts.
            if (! e.isEventActive(ec, kb))
                continue;
                
            if (e instanceof MacroRefEvent) {
                MacroRefEvent mre = (MacroRefEvent)e;
                if (mre.getResolvedMacro() == null)
                    continue;

                Macro m = mre.getResolvedMacro();
                // The referenced macro derives its own labels under the same contexts, and its
                // labels fill only the slots that are still empty here. Its macro name becomes the
                // display label only when kb has no LAYOUT_MASK bits or the macro is not a plain
                // event; otherwise the display label becomes an empty string.
                m.deriveLabels(ec, kb);
                if (isEmptyLabel(displayLabel)) {
                    if (! isEmptyLabel(m.displayLabel))
                        displayLabel = m.displayLabel;
                    else if (! isEmptyLabel(m.macroName) && (kb.andValue(Bindings.LAYOUT_MASK) == 0 || ! m.isPlainEvent()))
                        displayLabel = m.macroName;
                    else
                        displayLabel = "";
                }
                if (isEmptyLabel(superiorLabelValue)) {
                    if (! isEmptyLabel(m.superiorLabelValue))
                        superiorLabelValue = m.superiorLabelValue;
                }
                if (isEmptyLabel(treeLabelValue)) {
                    if (! isEmptyLabel(m.treeLabelValue))
                        treeLabelValue = m.treeLabelValue;
                }
                /*
                 * Stop at the first resolved MacroRefEvent.
                 */
                return;
            }
            /*
             * Derive label from first usable USBKeyEvent we find;
             */
            else if (e instanceof USBKeyEvent) {
                USBKeyEvent ke = (USBKeyEvent)e;
                // An unmodified key gives the short label. The alt label becomes the superior
                // label only when the key's usable layouts have no LAYOUT_MASK bits.
                if (ke.getModifiers() == 0) {
                    displayLabel = ke.keyCode.getShortLabel();
                    if (ke.getUsableLayouts().andValue(Bindings.LAYOUT_MASK) == 0)
                        superiorLabelValue = ke.keyCode.getAltLabel();
                    if (isEmptyLabel(treeLabelValue)) {
                        // The tree label starts from the superior and display labels and then
                        // takes every later active unmodified key. A letter or digit is appended
                        // as its plain character. Any other key adds a space followed by its alt
                        // and short labels. For example, later keys whose plain characters are 'b'
                        // and '1' append "b1".
                        StringBuffer sb = new StringBuffer();
                        sb.append(superiorLabelValue);
                        sb.append(displayLabel);
                        while (it.hasNext()) {
                            FWEvent ekt = (FWEvent)it.next();   
                            if (ekt.isEventActive(ec, kb) && ekt instanceof USBKeyEvent) {
                                USBKeyEvent ket = (USBKeyEvent)ekt;
                                if (ket.getModifiers() == 0) {
                                    char b = ket.keyCode.getPlainChar();
                                    if (Character.isLetterOrDigit(b))
                                        sb.append(b);
                                    else {
                                        sb.append(" ");
                                        sb.append(ket.keyCode.getAltLabel());
                                        sb.append(ket.keyCode.getShortLabel());
                                    }
                                }
                            }
                        }
                        treeLabelValue = sb.toString();
                    }
                }
                else if (ke.getModifiers() == (1 << 1) || ke.getModifiers() == (1 << 5)) {
                    // Derive label of keycode when Shift or ShiftR is down
                    displayLabel = ke.keyCode.getAltLabel();
                    // A one-character alt label is kept as it is. An empty or longer one is
                    // replaced by the upper-cased short label, and the upper-cased alt label goes
                    // above it.
                    if (isEmptyLabel(displayLabel) || displayLabel.length() > 1) {
                        displayLabel = ke.keyCode.getShortLabel().toUpperCase();
                        superiorLabelValue = ke.keyCode.getAltLabel().toUpperCase();
                    }
                } else if (isEmptyLabel(displayLabel)) {
                    // Other modifiers need no extra verbiage except the modifier-(and-key)-ness of the event
                    displayLabel = ke.toModifierNKeyString(ec, kb);
                }
                // Processing stops at the first active key event, even though the inner loop above
                // may already have used up the iterator.
                return;
            }
            /*
             * Extra modifier key info added to Hand, Mouse Button, and MouseMotion events
             */
            String mnk = e.toModifierNKeyString(ec, kb);
            displayLabel = mnk + " " + e.toTypeString(mnk);
        }

        if (treeLabelValue == null && ! isEmptyLabel(macroNameAttribute)) {
            treeLabelValue = macroNameAttribute; 
        }
    }
    
    public void updateLabels() { 
        // After the labels are rebuilt, nodeChanged() makes the tree model notify its listeners so
        // the node's text is redrawn.
        deriveLabels();
        if (mapper != null && treeNode != null) {
            DefaultTreeModel tm = mapper.getTreeModel();
            if (tm != null) 
                tm.nodeChanged(treeNode);
        }
    }
    
    
    /**
     * Claims this gesture for PackageID and returns true in three cases. It is user-created with
     * no library yet; it already belongs to "user" or to PackageID; or it is an override that
     * differs by equals() from its original and has no library, "user" or PackageID. Otherwise
     * nothing changes.
     */
    boolean assignLibrary(String PackageID) {
        if ((userCreated && libraryName == null)
            || (libraryName != null && (libraryName.equals("user") || libraryName.equals(PackageID)))
            || (getOriginalGesture().isOverridden()
                && ! equals(getOriginalGesture())
                && (libraryName == null || libraryName.equals("user") || libraryName.equals(PackageID)))) {
            libraryName = PackageID;
            return true;
        }
        else 
            return false;
    }
    
    public Gesture getEditableMacro() {
        // Applies only when the sole event is a macro reference. The referenced macro is returned
        // when this gesture cannot be overridden or the macro cannot be picked by the user;
        // otherwise the gesture itself is edited.
        if (events.size() == 1) {
            FWEvent e = (FWEvent)events.get(0);
            if (e instanceof MacroRefEvent) {
                Gesture m = ((MacroRefEvent)e).getMacro();
                if (m != null && (! isOverridable() || ! m.isUserSelectable()))
                    return m;
            }
        }
        return this;
    }
    
    /**
     * When false, createTreeNode() creates no node and saveAttributes() writes
     * user_selectable="false".
     */
    boolean userSelectable = true;
    boolean userCreated = false;
    
    /**
     * Holds message strings from addParseWarning() and addParseMissing(). checkForErrors() counts
     * its size.
     */
    protected LinkedList warnings = new LinkedList();
    protected int errorCount = 0;
    protected int highlightFlags = 0;
    protected Color highlightColor = null;
        
    /**
     * displayLabel and superiorLabelValue are working values recomputed by deriveLabels(). The
     * plain fields below are the stored attributes that saveAttributes() writes back.
     */
    String displayLabel;
    String superiorLabelValue;
    
    String label;
    String superiorLabel;
    String macroNameAttribute;
    String iconName;
    String description;
    /**
     * Working macro name. When non-null it makes the gesture a template and is its key in the
     * macro pool.
     */
    String macroName; 
    String libraryName;

    protected Gesture parent;
    /**
     * overridingGesture and originalGesture are set as a pair by setOverridingGesture(). A gesture
     * with an originalGesture is an override and cannot itself be overridden.
     */
    Gesture overridingGesture;
    Gesture originalGesture;
    Icon icon;
    String iconFilename;
    String treeLabel;
    String treeFolder;
    GestureTreeNode treeNode;
    Mapper mapper;

    /**
     * Clone handed out by checkoutOverride() and held until checkinOverride() installs it or
     * revertToDefault() drops it.
     */
    protected Gesture checkedOutOverride;
    
    public void resolveMacroReferences() {
        // An override is resolved along with its original, so both hold resolved references before
        // either is shown or sent.
        if (isOverridden())
            getDominantGesture().resolveMacroReferences();
        
        Iterator it = events.iterator();
        while (it.hasNext()) {
            FWEvent e = (FWEvent)it.next();
            if (e instanceof MacroRefEvent) {
                MacroRefEvent mre = (MacroRefEvent)e;
                // Each reference is resolved against this gesture.
                mre.resolveMacro(this);
            }
        }
    }
    
    void registerMacro(Map pool) {
        // Unnamed gestures are not pooled.
        if (macroName == null || macroName.equals("")) 
            return;
            
        // The first gesture with a name stays in the pool. A later one with the same name becomes
        // its override, replacing any earlier override. For example, when two loaded libraries
        // both define a macro, the second definition wins.
        Gesture m = (Gesture)pool.get(macroName);
        if (m != null) {
            if (m.overridingGesture != null)  
                Mapper.printParseChatter("Multiply OVERRIDING '" + macroName + "' macro with " + this);    
            else            
                Mapper.printParseChatter("OVERRIDING '" + macroName + "' macro with " + this);    
            m.setOverridingGesture(this);
        }
        else  
            pool.put(macroName, this);
    }
    
    // The macro map this gesture is registered in; none at this level
    HashMap getMacroMap() { return null; }
    
    public GestureTreeNode getTreeNode() { return treeNode;  }
    
    /**
     * Labels are derived before the node is built so the node text is ready. The node is shared
     * with the dominant and the original gesture, so either of them can later update or remove it.
     */
    protected GestureTreeNode createTreeNode(GestureTreeNode parent) {
        if (userSelectable) {
            getDominantGesture().deriveLabels();
            treeNode = new GestureTreeNode(this, parent, mapper.getTreeModel(), treeNode); 
            getDominantGesture().treeNode = treeNode;
            getOriginalGesture().treeNode = treeNode;
            return treeNode;
        }
        else {
            treeNode = null;
            return null;
        }
    }
    
    
    public void removeFromTree() {
        // removeNodeFromParent() makes the model notify listeners, so the tree drops the node.
        if (treeNode != null && mapper.getTreeModel() != null) {
            mapper.getTreeModel().removeNodeFromParent(treeNode);
            treeNode= null;
        }
    }
    
    public boolean removeFromLibrary() { 
        // The entry is removed only when getMacroMap() returns a map and this gesture is named. At
        // this level the map is null, so the result is false.
        HashMap mp = getMacroMap();
        if (mp != null && macroName  != null) {
            mp.remove(macroName);
            System.out.println("Removing " + macroName + "treenode " + treeNode);
            removeFromTree();
            return true;
        }
        return false;
    }
    
    public boolean isUserSelectable() { return userSelectable; }

    public boolean isOverride() {
        // True for a direct override, and also for a non-template gesture that sits under an
        // override. For example, a child of an override's subtree counts as overridden content
        // even without its own original link.
        return (originalGesture != null) || (! isTemplate() 
                && getParent() != null 
                && getParent().isOverride()); 
    }   
    
    public boolean isDirectOverride() { return (originalGesture != null); }
    /**
     * For the edit-in-place operations of the Editor, this method determines
     * if a Gesture is directly changeable: it was created by the user or
     * belongs to the user library.
     * @return True if the receiver Gesture can be altered in a  property by property basis.
     */
    public boolean isDirectlyChangeable() {
        // True when created by the user or when in the "user" library, which
        // markUserHasCustomized() assigns.
        return userCreated || "user".equals(libraryName);
    }
    
    public boolean isOverridden() { return (overridingGesture != null); }

    public boolean isOverridable() {
        // Templates are overridable, and so are gestures whose parent is both overridable and an
        // override.
        return isTemplate() || (getParent() != null && getParent().isOverridable() && getParent().isOverride());
    }   
    
    public boolean isTemplate() { return macroName != null; }
    
    public boolean setOverridingGesture(Gesture g) {
        // Refuses when this gesture is itself an override, or when g is already installed. Passing
        // null detaches the current override.
        if (originalGesture != null || overridingGesture == g)
            return false;
        else {
            overridingGesture = g;
            if (g != null) {
                // The override takes over the tree node, the back link and the parent, so it
                // appears in the original's place.
                g.treeNode = treeNode;
                g.originalGesture = this;
                g.setParent(parent);
            }
            return true;
        }
    }

    public Gesture getOverridingGesture() { return overridingGesture; }
    
    public Gesture getDominantGesture() { 
        return (overridingGesture != null ? overridingGesture :  this);
    }
 
    public Gesture getOriginalGesture() { 
        return (originalGesture != null ? originalGesture :  this);
    }
    
    /**
     * Each event is cloned, so the copy can be edited without changing this gesture's events.
     */
    LinkedList cloneEvents() {
        LinkedList cl = new LinkedList();
        Iterator it = events.iterator();
        while (it.hasNext()) 
            cl.add(((FWEvent)it.next()).clone());
        return cl;
    }
    
    public void revertEventsToDefault() {
        // Overrides hand the revert to their original when they are templates. A nested override
        // cannot revert on its own.
        if (isOverride()) {
            if (isTemplate() && originalGesture != null)
                originalGesture.revertEventsToDefault();
            else if (getParent() != null)
                System.out.println("Cannot revert events on this gesture.");
        }
        else if (isOverridden()) {
            // Copies fresh clones of the original events into the override. A Macro also detaches
            // that override and keeps it as the checked-out copy, so it can be checked in again.
            overridingGesture.events = cloneEvents();
            if (this instanceof Macro) {
                checkedOutOverride = overridingGesture;
                setOverridingGesture(null);
            }
        }
        else if (checkedOutOverride != null)
             checkedOutOverride.events = cloneEvents();
        else if (isDirectlyChangeable()) {
            // A user gesture has no default, so reverting empties its event list.
            events = new LinkedList();
        }
        // Both sides are relabeled because their events may now differ.
        getDominantGesture().updateLabels();
        getOriginalGesture().updateLabels();
    }
    
    /**
     * The revertToDefault method de-couples an override from its original, and releases the checked-out
     * edit copy, if any.  It then returns a checked-out copy of the receiver, which will either be 
     * the same object if it has been directly changeable or checked out prior to the revert; an
     * override of the original template gesture, in the case of an override; a clone, of this gesture
     * if needed; or null, if this gesture cannot be overridden hence is the original template. 
     *  @return a direct or indirect overriding Gesture, or the same, with no local checked-out-copy.
     */
    public Gesture revertToDefault() {
        // A template override returns whatever its original's revert returns. Any other override
        // reverts its parent first and then continues with its own state.
        if (isOverride()) {
            if (isTemplate() && originalGesture != null)
                return originalGesture.revertToDefault();
            else if (getParent() != null)
                getParent().revertToDefault();
            else System.out.println("Trying? to revertToDefault() on dangling override: " + this);
        }
        // Drops any pending edit copy and detaches the override before a fresh checkout, which for
        // an overridable template creates a new clone.
        checkedOutOverride = null;
        if (isOverridden())
            setOverridingGesture(null);
        else if (isDirectlyChangeable()) {

        }
        return checkoutOverride();
    }
    
    public void printDatabaseLocation (int indent) {
        StringBuffer sb = new StringBuffer(toString())
            .append(" (template '")
            .append(macroName).append("') original-> '").append(originalGesture)
            .append("' overriding-> '").append(overridingGesture)
            .append("' directchng: '").append(isDirectlyChangeable());
        // Each parent level printed adds one more leading space.
        for (int i=0; i < indent; i++)
            sb.insert(0, " ");
            
        System.out.println(sb);
        if (getParent() != null) 
            getParent().printDatabaseLocation(indent + 1);
    }
    
    /**
     * checkoutOverride() designates a copy of a Gesture that is ready to be edited, and returns the reference
     * to that item. The course of action depends upon what type of gesture this is:
     * 
     * 1) An override: the gesture itself is returned.
     * 
     * 2) An overridden gesture: its overriding gesture is returned.
     * 
     * 3) A directly changeable gesture: the gesture itself is returned.
     * 
     * 4) An overridable gesture: a clone is created once and kept as the checked-out copy;
     * it becomes the override when checked in.
     *   
     * @return the editable gesture, or null if this gesture cannot be edited.
     */
    public Gesture checkoutOverride() {
	// The order of the tests matters. An override is edited in place, an overridden gesture hands
	// out its override, and only a plain overridable gesture gets a clone.
	if (isOverride())
	    return this;
	else if (isOverridden())
	    return overridingGesture;
	else if (isDirectlyChangeable())
	    return this;
	else if (isOverridable()) {
            // The clone is made once. Repeated checkouts return the same copy until checkin or
            // revert clears it.
            if (checkedOutOverride == null)
		checkedOutOverride = (Gesture)clone();
	    return checkedOutOverride;
	}
	else return null;
    }

    public void checkinOverride() {
	// A pending clone becomes the override. Override gestures pass the checkin up to their
	// original or their parent.
	if (! isOverridden()) {
	    if (checkedOutOverride != null) {
		setOverridingGesture(checkedOutOverride);
		checkedOutOverride = null;
	    }
	    else if (isOverride()) {
		if (isTemplate() && originalGesture != null)
		    originalGesture.checkinOverride();
		else if (getParent() != null) 
		    getParent().checkinOverride();
	    }
	    else if (isDirectlyChangeable()) {
	    }
	}
        // Runs on every checkin, even when nothing was installed, so labels are refreshed and the
        // mapper is told.
        markUserHasCustomized();
    }
    
    public Object clone() {
        Gesture clone;
        try {
            // Object.clone() copies every field, so references such as warnings, treeNode, parent
            // and mapper stay shared with this gesture.
            clone = (Gesture)super.clone();
            clone.events = cloneEvents();
            // The clone starts with no override and names this gesture as its original, so
            // isOverride() is true for it.
            clone.overridingGesture = null;
            clone.originalGesture = this;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable.
            throw new InternalError();
        }
    }
    
    public void setDominantTreeLabel(String tl) {
        // Checkout, change, checkin. Nothing happens when checkoutOverride() returns null.
        Gesture x = checkoutOverride();
        if (x != null) {
            x.setTreeLabel(tl);
            checkinOverride();
        }
    }

    public void setTreeFolder(String folder) {
        treeFolder = folder;
        // The working value is set too, so the tree shows the change before the next derivation.
        treeFolderValue = folder;
        markUserHasCustomized();
    }

    public void setTreeLabel(String tl) {
        treeLabel = tl;
        treeLabelValue = tl;
        markUserHasCustomized();
    }
    
    public void setMacroName(String m) { 
        macroNameAttribute = m;
        macroName = m;
        // Clearing the label makes the next derivation rebuild the display label from the events.
        displayLabel = null;
        label = null;
        markUserHasCustomized();
    }
    
    /**
     * When a Gesture has been updated in any way by the user, this short method
     * marks the dominant gesture, and ultimately the whole list, as customized by
     * the user.
     */
    public void markUserHasCustomized() {
        // Setting the library to "user" makes the dominant gesture directly changeable and gives
        // it the user highlight.
        getDominantGesture().updateLabels();
        getDominantGesture().libraryName = "user";
        if (mapper != null) 
            mapper.markUserHasCustomized();
    }
    
    public void setUserCreated(boolean TF) { userCreated = TF; }
    public boolean isUserCreated() { return userCreated; }
    
    public void setDominantDescription(String desc) {
        Gesture x = checkoutOverride();
        if (x != null) {
            x.setDescription(desc);
            checkinOverride();
        }
    }

    public void setDescription(String desc) {
	description = desc;
    }
    
    public String getDescription() { 
        // A fixed placeholder is returned instead of null, so callers can display the value
        // directly.
        if (description != null) 
            return description; 
        else 
            return "No Description Available";
    }
    
    public String getDominantDescription() { 
        return getDominantGesture().getDescription();
    }
    
    public boolean dominantEquals(Gesture g) {
        // Compares the dominant gestures, so an original and its own override count as equal.
        if (g != null && g instanceof Gesture)
            return getDominantGesture().equals(g.getDominantGesture());
        else 
            return false;
    }
    
    public void reclaimChildren() {
        
    }
    
    public String getTreeFolder() {
        return treeFolderValue;
    }
    
    public boolean equals(Object o) {
        // Equality uses only the type, the macro name and the event lists, compared element by
        // element. Labels, description, icon and library are ignored.
        if (o != null && o instanceof Gesture) {
            Gesture g = (Gesture)o;
            if (gestureType != g.gestureType)  return false;

            if (macroName == null) {
                if (g.macroName != null)  
                    return false;
            }
            else if (! macroName.equals(g.macroName)) 
                return false;

            if (events != null && g.events != null) {
                if (events.equals(g.events))
                    return true;
            }
            else if (events == null && g.events == null)
                return true;
        }
        return false; 
    }
    
    public String getCommonClassName() { return "Gesture"; }
    
    public String toString() { 
        // Uses the dominant gesture's tree label, else its display label, which can be null.
        String s= getDominantGesture().treeLabelValue; 
        if (s == null || s.equals("")) 
            s = getDominantGesture().displayLabel;
        return s;
    }
    
    public String getToolTipText() { return toString();  }
        
    Gesture(Mapper w, int type, String labelText) {
        // syncLabels() fills the working labels from labelText, so a null text shows as "Empty".
        mapper = w;
        gestureType = type;
        label = labelText;
        syncLabels();
    }
                    
    static final String emptyText = "Empty";
    /**
     * Shared placeholder with type 0, no mapper and no events.
     */
    public static final Gesture emptyGesture = new Gesture(null, 0, null);
    public static final String userLibrary = "user";
    public static final String mainLibrary = "FW_main";
    
    /**
     * Reads a Gesture from its XML element: its label attributes and its event children.
     */
    @SuppressWarnings("unchecked")
    Gesture(Element e, Mapper w) {
        // Each attribute sets both the stored field and its working copy. A missing attribute
        // leaves the field null.
        mapper = w;
        label = displayLabel = e.getAttributeValue("label");
        superiorLabel = superiorLabelValue = e.getAttributeValue("superior_label");
        treeLabel = treeLabelValue = e.getAttributeValue("tree_label");
        macroNameAttribute = macroName = e.getAttributeValue("macro_name");
        iconName = iconFilename = e.getAttributeValue("icon_name");
        treeFolder = treeFolderValue = e.getAttributeValue("tree_folder");
        description = e.getAttributeValue("description");
        libraryName = e.getAttributeValue("lib");
        try {
            // The flag is cleared only when the attribute is present and parses as false. An
            // unparseable value records a parse warning and keeps the default of true.
            Attribute a = e.getAttribute("user_selectable");
            if (a != null && a.getBooleanValue() != true)
                userSelectable = false;
        }
        catch (DataConversionException ex) {
            addParseWarning("Chord 'suppress_modchord_taps' attribute not specified as boolean: " 
                + ex.getMessage(), 1, e);
            ex.printStackTrace();
        }
        
        List kids = e.getChildren();
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            Element f = (Element)it.next();
            // Children are mapped to event classes by tag name. Any other tag is skipped.
            if (f.getName().equals("MacroRefEvent"))
                events.add(new MacroRefEvent(f, mapper, this));
            else if (f.getName().equals("KeyEvent")) 
                events.add(new USBKeyEvent(f, mapper));
            else if (f.getName().equals("MouseEvent")) 
                events.add(new USBMouseEvent(f, mapper));
            else if (f.getName().equals("HandEvent")) 
                events.add(new HandEvent(f, mapper));
        }
	// Requires a non-null mapper, because deriveLabels() reads its current contexts.
	deriveLabels();
    }
    
    void addParseWarning(String msg, int type, Element e) {
        warnings.add("PARSE WARNING: " + msg);
        if (mapper != null) 
            mapper.printParseWarning(msg, type, e);
    }
    
    void addParseMissing(String what, String whatAttr, int type) {
        // The message names this gesture through toString(), so it reflects whatever labels are
        // set at that moment.
        warnings.add(Mapper.parseMissingToString(toString(), what, whatAttr));
        if (mapper != null) 
            mapper.printParseMissing(toString(), what, whatAttr, type);
    }
    
    /**Invoked by Gesture trees of various types during the serialization 
     * process (saving to XML).
     * 
     * @param parent  The element the new element of this Gesture is added to.
     * @param tagName  The tag this Gesture will be identified by; "Gesture" if null.
     */
    synchronized void appendToXML(Element parent, String tagName) {
	// An overridden gesture is saved as its override, under the same tag, at the same position.
	if (isOverridden()) 
	    getDominantGesture().appendToXML(parent, tagName);
	else {
	    if (tagName == null)
		tagName = "Gesture";
	    Element e = new Element(tagName);
	    parent.addContent(e);
	    saveAttributes(e);
	}
    }
    
    synchronized void saveAttributes(Element e) {
	// Only non-empty stored attributes are written, so they read back as null through the XML
	// constructor. Events follow as child elements.
	if (macroNameAttribute != null && ! macroNameAttribute.equals(""))
	    e.addAttribute("macro_name", macroNameAttribute);
	if (iconName != null && ! iconName.equals(""))
	    e.addAttribute("icon_name", iconName);
	if (label != null && ! label.equals("")) 
	    e.addAttribute("label", label);
	if (superiorLabel != null && ! superiorLabel.equals("")) 
	    e.addAttribute("superior_label", superiorLabel);
	if (treeLabel != null && ! treeLabel.equals("")) 
	    e.addAttribute("tree_label", treeLabel);
	if (treeFolder != null && ! treeFolder.equals("")) 
	    e.addAttribute("tree_folder", treeFolder);
	if (description != null && ! description.equals("")) 
	    e.addAttribute("description", description);
	if (libraryName != null && ! libraryName.equals("")) 
	    e.addAttribute("lib", libraryName);
	if (! userSelectable) 
	    e.addAttribute("user_selectable", "false");
	
	Iterator it = events.iterator();
	while (it.hasNext()) {
	    FWEvent ev = (FWEvent)it.next();
	    ev.save2XML(e);
	}
    }
    
    /**Writes the label, icon, highlight color and active events of this
     * gesture to the given menu element.
     * 
     * @param menuE the element receiving the display attributes.
     */
    synchronized void writeDisplayAttributes(Element menuE) {
        // Labels are derived first so toString() is current. The icon comes from this gesture,
        // while the color comes from the dominant one. For example, the library highlight
        // (255,255,175) is written as "#ffffaf".
        getDominantGesture().deriveLabels();
        menuE.addAttribute("label", toString());
        String icf = getIconFilename();
        if (icf != null)
            menuE.addAttribute("icon", icf);
        
        Color c = getDominantGesture().getHighlightColor();
        if (c != null)
            menuE.addAttribute("color", String.format("#%02x%02x%02x",
                    c.getRed(), c.getGreen(), c.getBlue()));
        
        saveEventsToXML(menuE);
    }
    
    /**
     * Writes the active events of this gesture to the given element.
     * @param menuE the element receiving the events.
     */
    synchronized void saveEventsToXML(Element menuE) {
        Iterator it = events.iterator();
    
        while (it.hasNext()) {
            FWEvent ev = (FWEvent)it.next();
            // Only events active in the mapper's current contexts are written.
            if (! ev.isEventActive(mapper.getCurrentEventContext(), mapper.getCurrentLayoutContext()))
                continue;
            
            Gesture custom = null;
            if (ev instanceof MacroRefEvent) {
                Macro m = ((MacroRefEvent)ev).getResolvedMacro();
                // A resolved plain macro is written inline as its own events instead of as a
                // reference.
                if (m != null && m.isPlainEvent())
                    custom = m;
            }
            
            if (custom == null) 
                ev.writeEventElement(menuE);
            else {
                /*
                 * Nested menus supported only recursively 
                 */
                custom.saveEventsToXML(menuE);
            }
        }
    }

    /**
     * Sends this gesture's label, when label sending is enabled and the gesture
     * has one, followed by its events to the Gesture processor.
     */
    public void send2GestureProcessor(PacketHandler handler) throws IOException {
        // Sent only when label sending is on, the label is non-empty, and the gesture is neither a
        // KeySwitch nor a SurfaceKey. The label packet goes out before the event packets.
        if (Mapper.sendGestureLabels && toString() != null && toString().length() > 0
                && ! (this instanceof KeySwitch) && ! (this instanceof SurfaceKey)) {
            mapper.printSendPacket("(sending '" + toString() + "' Label)",
                    5);

            Packet p = new Packet();
            p.setMsgType((byte)-125);
            p.setDataString(toString());
            handler.sendPacket(p);
        }
        sendEvents(handler);
    }

    /**
     * Sends the events of this gesture in packets of up to four events each;
     * resolved plain macros are sent recursively in their place.
     * 
     * @param handler
     * @throws IOException
     */
    void sendEvents(PacketHandler handler) throws IOException {
        // Each formatted event supplies eight shorts, which are appended to one growing array.
        // Events that format to null are skipped.
        Iterator it = events.iterator();
        short []  shorts = null;

        Packet p = new Packet();
        p.setMsgType((byte)-120);

        int evcount = 0;
        
        while (it.hasNext()) {
            FWEvent ev = (FWEvent)it.next();
            Gesture custom = null;
            if (ev instanceof MacroRefEvent) {
                Macro m = ((MacroRefEvent)ev).getResolvedMacro();
                if (m != null && m.isPlainUnpostponed())
                    custom = m;
            }
            short [] newshorts;
            if (custom == null) {
                if ((newshorts = ev.format4GestureProcessor()) != null) {
                    evcount++;
                    // Counts every event handed to the processor across all calls.
                    mapper.sentEventCount++;
                    if (shorts != null) {
                        short [] oldshorts = shorts;
                        // The array is rebuilt one event larger, keeping the earlier events'
                        // shorts. For example, the third event grows it from 16 to 24 shorts.
                        shorts = new short [evcount * 8];
                        for (int i=0; i < shorts.length - 8; i++)
                            shorts[i] = oldshorts[i];
                        for (int i=0; i < 8; i++)
                            shorts[shorts.length - 8 + i] = newshorts[i];
                    }
                    else {
                        shorts = newshorts;
                    }
                }
            }
            if (shorts != null) {
                // A packet is flushed at four events, or earlier when a macro is about to be sent
                // or the list ends. Pending events are therefore sent before the macro's own,
                // which keeps their order. For example, six plain events go out as one packet of
                // four (32 shorts) and one of two (16 shorts).
                if (evcount >= 4 || evcount > 0 && (custom != null || ! it.hasNext())) {
                    mapper.printSendPacket("(sending " + evcount + " events)",
                          5);
                    // The message flags carry the number of events in this packet. The same Packet
                    // object is reused for each send.
                    p.setMsgFlags((byte)evcount);
                    p.setDataShorts(shorts);
                    handler.sendPacket(p);
                    evcount = 0;
                    shorts = null;
                }
            }
            if (custom != null) {    
                /*
                 * Nested macros supported only recursively 
                 */
                custom.sendEvents(handler);
            }
        }
    }
    
    public boolean hasMouseMotionEvents() {
        Iterator it = events.iterator();
        boolean holdsMovement = false;
        // An empty event list counts as having motion.
        if (events.size() == 0)
            return true;
        while (it.hasNext()) {
            FWEvent ev = (FWEvent)it.next();
            if (ev instanceof MacroRefEvent) {
                Macro m = ((MacroRefEvent)ev).getResolvedMacro();
                // A resolved plain macro is searched recursively. Other macro references add
                // nothing.
                if (m != null && m.isPlainEvent()) {
                    holdsMovement |= m.hasMouseMotionEvents();
                }
            }
            else if (ev instanceof USBMouseEvent && 
                    (((USBMouseEvent)ev).isMovement() )) {  
                   holdsMovement = true;
            }
            else if (ev instanceof HandEvent && ((HandEvent)ev).isMotion())
                holdsMovement = true;
        }
        return holdsMovement;
    }
    
    public boolean hasKeyOrClickEvents() {
        Iterator it = events.iterator();
        boolean holdsButtons = false;
        // An empty event list counts as having keys or clicks.
        if (events.size() == 0)
            return true;
        while (it.hasNext()) {
            FWEvent ev = (FWEvent)it.next();
            if (ev instanceof MacroRefEvent) {
                Macro m = ((MacroRefEvent)ev).getResolvedMacro();
                // A plain resolved macro is searched recursively. Any other reference, resolved or
                // not, counts as a key or click.
                if (m != null && m.isPlainEvent()) {
                    holdsButtons |= m.hasKeyOrClickEvents();
                }
                else
                    holdsButtons = true;
            }
            else if (ev instanceof USBMouseEvent && 
                    (! ((USBMouseEvent)ev).isMovement() ||
                            ev.getID() == 71 || ev.getID() == 70)) {  
                   holdsButtons = true;
            }
            else if (ev instanceof HandEvent && ! ((HandEvent)ev).isMotion()) {
                holdsButtons = true;
            }
            else if (ev instanceof USBKeyEvent) {
                holdsButtons = true;
            }
        }
        return holdsButtons;
    }
    
    
}
