/*
 * Models a slide gesture that belongs to a Chord. It combines its own flag bits and event
 * categories with a SlideAxes template, which is either built from its own element or cloned from
 * a named shared template. It also holds an AxisHandler transform that defaults to the parent
 * chord's chordInfo. fromElement either reuses a slide registered in macroMapS or builds a new
 * one, and appendToXML and writeDisplayAttributes write it back out. send2GestureProcessor sends a
 * header packet, then the template's axes, then the inherited events. Mutators work through
 * checkoutOverride/checkinOverride, so edits land on the override copy.
 */
package quadevel.evmaps;

import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

public class ContextualGesture extends Gesture {
    static String SLIDE_TAG = "Slide";
    /**
     * Resolves to "SlideTemplate", and SLIDE_OVERRIDE_TAG to "SlideOverride"; appendToXML picks
     * between them.
     */
    static String SLIDE_TEMPLATE_TAG = ContextualGesture.SLIDE_TAG+"Template";
    static String SLIDE_OVERRIDE_TAG = ContextualGesture.SLIDE_TAG+"Override";
    static String SLIDE_TEMPLATE_REF_ATTR = "slide_template_ref";
    
    EventCategorySet categories;
    SlideAxes template;
    /**
     * Own flag bits; bit 31 marks a left-hand slide and bit 30 a right-hand slide in descriptions,
     * and getFlags ORs in the template's packed flags.
     */
    int flags = 0;
    
    
    /**
     * Stays null until setParent inherits the chord's handler or the XML constructor loads one;
     * when set, it is pushed into every template copy as its default handler.
     */
    AxisHandler transform = null;
    
    
    SlideAxes parseTemplate(Element slide) {
        String templateName = slide.getAttributeValue(SlideAxes.axesTemplateRef);
        // Without a template reference, the axes are read from the slide element itself.
        if (templateName == null || templateName.equals("") ) {
             return new SlideAxes( slide, mapper, this );
                  
        }
        Object o = mapper.slideAxesTemplates.get( templateName);
        if (o instanceof SlideAxes) {
            // The shared template is cloned so that setting this slide's handler does not alter
            // other slides that use it.
            SlideAxes temp = (SlideAxes) ((SlideAxes)o).clone();
            if (transform != null) temp.setDefaultHandler(transform);
            return temp;
        } else {
            // An unknown template name is reported as missing, and the current template is kept;
            // during construction that is the blank SlideAxes.
            addParseMissing(SlideAxes.TEMPLATE_NAME, templateName, 3);
        }
        return template;
    }
    
    String readTemplateName(Element slide) {
    	return (buildDescription(slide.getAttributeValue(SlideAxes.axesTemplateRef)));
    }

    String buildDescription(String templateName) {
    	StringBuffer workLine = new StringBuffer();

    	String axesName;
        // The slide's own toString is used when there is no template name or no parent chord.
        if ( ( templateName == null ) || getParentChord() == null ) {
            axesName = toString();
        } else {
            axesName = templateName;
        }
        workLine.append(axesName);
        // Bit 31 is checked first, so a slide with both hand bits set is labelled " (LH)".
        if ( (flags&0x80000000) != 0 ) {
        	workLine.append(" (LH)");
        } else if ( (flags&0x40000000) != 0 ) {
        	workLine.append(" (RH)");
        }

        workLine.append("  {in ");
        if (getParentHand() != null) workLine.append(getParentHand().toString());
        if (getParentChord() != null) workLine.append(getParentChord().toString());

        ChordSettings settings = getTapAreaSettings();
        // Arrangement takes precedence over fingerCombo; the zone is appended independently of
        // both.
        if (settings != null) {
	        if (settings.arrangement != null) {
		        workLine.append(" - ");
		        workLine.append(settings.arrangement.toString());
	        } else if (settings.fingerCombo != null ) {
		        workLine.append(" - ");
		        workLine.append(settings.fingerCombo);
	        }
	        if (settings.zone != null ) {
	        	workLine.append(" - ");
	        	workLine.append(settings.zone.toString());
	        }
        }
        workLine.append("}");

        String result = workLine.toString();
        // Building a description also sets macroName and macroNameAttribute. For example, template
        // "Scroll" with bit 31 set under a chord yields "Scroll (LH)  {in " followed by hand,
        // chord and settings text and "}".
        macroName = macroNameAttribute = result;
        return result;
    }
    
    /*
     * Slides use chord transform as default
     */
    public void setParent(Gesture parentGesture) {
    	super.setParent(parentGesture);
    	if (parentGesture instanceof Chord) {
    		Chord chord = (Chord) parentGesture;
    		// The chord's handler is inherited only when this slide has none yet, so a transform
    		// loaded from its own XML is not replaced. template must already be non-null here,
    		// which is why both constructors create a SlideAxes before calling setParent.
    		if (chord.chordInfo!=null && transform==null) {
    			transform = chord.chordInfo;
    			template.setDefaultHandler(transform);
    		}

    	}
    }
    
    
    public int countGestures() {
        return 1;
    }
    
    public Hand getParentHand() {
        if (parent != null) {
            // The parent is always cast to Chord, so these accessors require a Chord parent or
            // null.
            return ((Chord)parent).getParentHand();
        }
        return null;
    }

    public ChordSettings getTapAreaSettings() {
        if (parent != null) {
            // The chord's parent is its ChordSettings, which supplies the tap-area arrangement,
            // finger combo and zone.
            return ((Chord) parent).getParentChord();
        }
        return null;
    }
    public Chord getParentChord() {
        return (Chord) parent;
    }
    
    static ContextualGesture fromElement( Element xmlTree, Mapper map, Chord parentChord ) {
        ContextualGesture slide;
        String slideTemplateRef = xmlTree.getAttributeValue(SLIDE_TEMPLATE_REF_ATTR);
        // With a template reference, the registered slide instance itself is returned rather than
        // a copy. If the name is not registered as a slide, a missing reference is printed and
        // null is returned to the caller.
        if ( slideTemplateRef != null && !slideTemplateRef.equals("") ) {
            Object o = map.macroMapS.get( slideTemplateRef);
            if (o instanceof ContextualGesture) {
                slide = (ContextualGesture)o;
            } else {
                slide = null;
                map.printParseMissing(parentChord.toString(), SLIDE_TEMPLATE_TAG, slideTemplateRef, 3);
            }
        } else {
            slide = new ContextualGesture( xmlTree, map, parentChord );
        }
        return slide;
    }
    
    boolean isParentOverridden() {
        // The parent chord's original gesture is checked, so overriding the chord suppresses
        // writing its slides separately.
        return getParentChord()!=null ? getParentChord().getOriginalGesture().isOverridden() : false;
    }
    
    synchronized void appendToXML(Element parent,  String tag) {
        if (isOverridden()) {
            getDominantSlide().appendToXML(parent, tag);
            return;
            
        }
    	// A null tag means the slide is written at top level. It is skipped under an overridden
    	// chord, and otherwise the tag is chosen from its description.
    	if (tag == null  ) {
    		if (isParentOverridden() ) return;
    		
    		if(macroNameAttribute == null) buildDescription( template.macroName );
        	// A description made by buildDescription always contains "  {in ", so only a name set
        	// some other way selects the template tag.
        	tag = ( macroNameAttribute.indexOf("  {in ") != -1) ?
    	        	ContextualGesture.SLIDE_OVERRIDE_TAG : ContextualGesture.SLIDE_TEMPLATE_TAG ;
        }
        
        Element subtree = new Element( tag );
        parent.addContent( subtree );
        if (categories.getValue() != 0) categories.appendTo(subtree, "GestureCategories");
        super.saveAttributes( subtree );
        
        // A named template is saved as a reference plus this slide's flags; an inline template
        // writes all its attributes.
        if( template.isTemplate() ) {
            subtree.addAttribute( SlideAxes.axesTemplateRef, template.macroName );
            SlideAxes.writeFlags(subtree, flags);
        } else {
            template.writeAttributes( subtree );
        }
        
       
        if (transform != null) {
        	AxisHandler parentHandler = null;
        	// The transform is written relative to the chord's handler when this slide is not an
        	// override or its chord is overridden; otherwise it is written against
        	// AxisHandler.defaultParam.
        	if (getParentChord() != null && getParentChord().chordInfo != null && (!isOverride() || isParentOverridden()))
        		parentHandler = getParentChord().chordInfo;
        	else parentHandler = AxisHandler.defaultParam;
        	transform.writeTo(subtree, parentHandler);
        }
    }
    
    
    
    public boolean startsWithModifierEvent() {
        // True only when flag bits 0 and 1 are both set, events exist, and the first event is a
        // key event or a mouse event with ID 70 or 71.
        if ( (getFlags() & 1) != 0 && (getFlags() & 2) != 0 && !events.isEmpty() ) {
            FWEvent ev = (FWEvent) events.getFirst();
            if ( ev instanceof USBKeyEvent ) {
                return true;
            } else if ( ev instanceof USBMouseEvent ) {
                int evID = ((USBMouseEvent)ev).getID();
                if ( evID == 70 || evID == 71 ) {
                    return true;
                } 
            }
        }

        return false;
    }
    
    public boolean isDirectional() {
        return template.getDominantSlide().isDirectional();
    }
    
    public int getFlags() {
        // Combines this slide's bits with the packed flags of the template's dominant slide;
        // hasFlags, by contrast, tests only the slide's own bits.
        return flags | template.getDominantSlide().getPackedFlags();
    }
    
    public int getDominantFlags() {
    	return getDominantSlide().getFlags();
    }
    
    public void addFlags(int newFlags) {
    	ContextualGesture ca = (ContextualGesture) checkoutOverride();
    	// Flags are added only when at least one requested bit is missing, so an edit that changes
    	// nothing does not check in an override.
    	if (ca != null && (ca.flags & newFlags)!= newFlags ) {
    		ca.flags |= newFlags;
    		checkinOverride();
    	}
    }
    
    public void removeFlags(int newFlags) {
    	ContextualGesture ca = (ContextualGesture) checkoutOverride();
    	// Bits are cleared only when every requested bit is set; if only some are set, nothing is
    	// removed.
    	if (ca != null && (ca.flags & newFlags) == newFlags ) {
    		ca.flags &= ~newFlags;
    		checkinOverride();
    	}
    }
   
    public boolean hasFlags(int flagsToCheck) {
    	return (flags & flagsToCheck)==flagsToCheck;
    }
    
    public SlideAxes getSlideAxesTemplate() {
    	// Returns the shared template by name only for a template reference; inline axes give
    	// null.
    	return template.isTemplate() ? (SlideAxes) mapper.getSlideAxesTemplates().get(template.macroName) : null;
    }
    
    public SlideAxes getTemplate() {
    	return template;
    }
    
    public void setTemplate(SlideAxes newTemplate) {
    	ContextualGesture c = (ContextualGesture)checkoutOverride();
    	if (c != null && newTemplate != null && !newTemplate.equals(template) ) {
    		// Only a handler set for this slide (or taken from its chord) carries over to the new
    		// template copy, as in parseTemplate; otherwise the template keeps its own handler.
    		template = (SlideAxes) newTemplate.clone();
    		if (transform != null) template.setDefaultHandler(transform);
    		checkinOverride();
    	}
    }
    
    public void setTransform(AxisHandler axesTransform) {
    	ContextualGesture c = (ContextualGesture)checkoutOverride();
    	// The template is cloned before its handler is replaced, so a template shared with other
    	// slides is not changed. A handler equal to the current default is ignored.
    	if (c != null && axesTransform != null && !(axesTransform.equals(template.getDefaultHandler()))) {
    		template = (SlideAxes) template.clone();
    		template.setDefaultHandler(axesTransform);
    		this.transform = axesTransform;
    		checkinOverride();
    	}
    }
    
    public boolean isSendable ( ) {
    	ChordSettings parentChord = getTapAreaSettings();
		if (parentChord != null) {
			// Three conditions must all hold: the tap-area settings are enabled for the hand, and
			// a parent hand exists. In addition, either the categories are 0 (no restriction) or
			// they overlap the hand's enabled gestures, or game mode is on and they include
			// GAME_NAV.
			if (!parentChord.isEnabledForHand()) return false;
			Hand h = getParentHand();
			if ( h != null) {
				boolean fingerSendable = categories.getValue() == 0 || (0 != categories.andValue(h.getEnabledGestures()));
				if (fingerSendable || (mapper.getUserOptions().isGameMode() && (0 != categories.andValue(EventCategorySet.GAME_NAV) ) ) ) {
					return true ;
				}
			}
		}
    	return false;
    }
    
    public Icon getIcon() {
        Icon my_Icon = super.getIcon();
        if ( my_Icon == null ) {
            // Without its own icon, the slide shows the template's icon; getIconFilename falls
            // back the same way through the template's dominant slide.
            return template.getIcon();
        } else 
            return my_Icon;
    }
    
    public String getIconFilename() {
        String slideIconFn = super.getIconFilename();
        if (slideIconFn!=null) return slideIconFn;
        return template.getDominantSlide().getIconFilename();
    }
    
    
    synchronized void writeDisplayAttributes(Element parent) {
    	if (isOverridden()) {
            getDominantSlide().writeDisplayAttributes(parent);
            return;
        } else {
            // Only slides with events that are currently sendable produce a Gesture display
            // element.
            if (getNumEvents() > 0) {
            	if (!isSendable()) return;
                Element subtree = new Element( "Gesture" );
                parent.addContent( subtree );
                subtree.addAttribute( "motion", template.getDominantSlide().toString() );
                subtree.addAttribute( "motion_code", Integer.toString(template.getDominantSlide().getMotionCode()) );
                super.writeDisplayAttributes( subtree );
            }
        }
    }
    
    protected GestureTreeNode createTreeNode(GestureTreeNode parent) {
        // Unsendable slides get no tree node unless showDisabledGestures is set.
        if (!isSendable() && !Mapper.showDisabledGestures) return null;
        GestureTreeNode newChildNode = super.createTreeNode(parent);
        // Slides are leaf nodes in the gesture tree.
        if (newChildNode!=null) newChildNode.setAllowsChildren(false);
        return newChildNode;
    }

    
    /** send message to device */
    public void send2GestureProcessor( PacketHandler handler )
        throws IOException {
    	// On the second sector pass, slides whose categories miss the hand's enabled gestures are
    	// skipped. getTapAreaSettings() must be non-null here.
    	if ( mapper.sendingSecondSector && (categories.getValue()!=0) &&  
    	        (getTapAreaSettings().getParentHand().enabledGestures.getValue() & categories.getValue()) == 0 )
    	    return;
    	
        int[] packetData;
        packetData = new int[4];
        // Header layout: type ORed with the motion code, combined flags, category bits, and the
        // packed arc for directional slides or 0 otherwise.
        packetData[0] = gestureType | template.getDominantSlide().getMotionCode();
        packetData[1] = getFlags();
        packetData[2] = categories.getValue();
        packetData[3] = 0;
        if (isDirectional()) {
            packetData[3] = this.template.directionalTemplate.getDominantDirection().getPackedArc();
        }

        mapper.printSendPacket("(sending '"+this+"' Slide)", 3);

        quadevel.hid.Packet startSlideDef = new quadevel.hid.Packet();
        startSlideDef.setMsgType((byte) 0x81 );
        startSlideDef.setMsgFlags((byte) 1);
        startSlideDef.setDataInts( packetData );
        handler.sendPacket(startSlideDef);
        
        // Axes go out after the header and before the inherited events, using this slide's
        // transform rather than the template's own handler.
        template.getDominantSlide().sendAxes( handler , transform);
        
        super.send2GestureProcessor( handler );
    }
    
    public ContextualGesture getDominantSlide() {
        return (ContextualGesture) getDominantGesture();
    }
    
    public int checkForErrors(boolean isOverriddenConfig) {
        errorCount = super.checkForErrors(isOverriddenConfig);
    	// errorCount is reset to the inherited error count before the template's errors are added,
    	// so repeated calls do not accumulate.
    	errorCount += template.checkForErrors(isOverriddenConfig);
    	return errorCount;
    }
    
    HashMap getMacroMap() {
        return mapper.macroMapS;
    }
    
    public String getCommonClassName() { return "Slide";}
    
    public Object clone() {
        ContextualGesture g = (ContextualGesture) super.clone();
        // categories and template are deep-copied, while transform is shared with the original.
        g.categories = (EventCategorySet) categories.clone();
        g.template = (SlideAxes) template.clone();
        return g;
    }
    
    public boolean equals(Object o) {
        if ( o != null && o instanceof ContextualGesture ) {
            ContextualGesture oo = (ContextualGesture) o;
            // Templates are compared by identity, so two slides with equal but separate template
            // copies are not equal.
            if ( super.equals(oo) && (this.flags == oo.flags) && (this.template == oo.template) ) {
                return true;
            }
        }
        return false;
    }
    
    ContextualGesture( Mapper map, int type, String name, Chord parent) {
        super( map, type, name );
        categories = new EventCategorySet();
        template = new SlideAxes(map);
        setParent(parent);
    }
    
    ContextualGesture( Element xmlTree, Mapper map, Chord parent ) {
        super ( xmlTree, map );
       
        categories = new EventCategorySet();
        template = new SlideAxes(map);

        gestureType = slideEventsMask;
        flags = SlideAxes.readFlags(xmlTree, this);
        setParent(parent);
        // Slides under an override chord are not registered; others first get a description-based
        // macroName if none was set, so registration has a name.
        if (parent ==null || !parent.isOverride() ) {
        	if (macroName == null) {
        		readTemplateName(xmlTree);
        	}
            registerMacro(map.macroMapS);
        } 
        
        try {
            Element cat = xmlTree.getChild( "GestureCategories" );
            if ( cat != null )
                categories = new EventCategorySet(cat);
            
            
            AxisHandler parentTransform = null;
            if (parent != null && parent.chordInfo!=null)  parentTransform = parent.chordInfo;
            // The transform is loaded before parseTemplate so that a cloned shared template
            // receives it as its default handler.
            transform = AxisHandler.loadParam(xmlTree, this, parentTransform);
            
            template = parseTemplate(xmlTree);
            if ( startsWithModifierEvent() && ! isDirectional() ) {
                addParseWarning("Slide '" +displayLabel+
                        "' integrates over two axes but generates Key/MouseWheel commands\n\t\t"+
                		"Consider making giving it a 'directionalTrans' axis type and 'direction_template_ref'", 3, xmlTree);
            }
        } catch ( Exception e ) {
            // Any failure after flags and registration leaves the slide with whatever categories,
            // transform and template were set so far.
            addParseWarning("Improperly formatted slide element:  " + this, 3, xmlTree);
            e.printStackTrace();
        }
    }

	public String getToolTipText() {
		if (template != null) return template.getToolTipText();
		else return super.getToolTipText();
	}
    
    
    
}
