package quadevel.evmaps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Gesture that sends a macro packet. A macro is an internal function, a text string or a plain
 * event list.
 */
public class Macro extends Gesture {
	
	static String EVENT_MACRO_TAG = "EventMacro";
	static String TEXT_MACRO_TAG = "TextMacro";
	
	public static final int MAX_TEXT_CHARS = 512;
		
	/**
	 * True only for the instances made by the blank-creating constructor. Renaming or cloning
	 * clears it.
	 */
	boolean blankDefault = false;		//"init me" version
	boolean postponeExpansion = false;
	boolean textExpanded = false;		//text Macros use this, event Macros don't
	
	boolean internalFunction = false;	//is this an internal function macro?
	String text = null;					//direct text (if present)

	int internalFunctionId;				//numeric type of internal function
	
	Bindings macroFlags;				//e.g. which app types included/excluded

	/**
	 * Type 33 gives a blank internal-function macro, type 36 gives a blank text macro, and any
	 * other type gives a blank event macro.
	 */
	public static Macro createBlank( Mapper mapper, int macroGT ) {

		if (macroGT == 33 ) {
			return new Macro(mapper, "Blank Internal Function", true, null);
		}
		else if (macroGT == 36 ) {
			return new Macro(mapper, "Blank Text String", false, "Blankety Blank!");
		}
		else {
			return new Macro(mapper, "Blank Event Macro", false, null);
		}
	}
	
	HashMap getMacroMap() {
		
		if ( this.isDirectlyChangeable() )
			return mapper.getEventMacros();
		else
			return null;
	}
	
	public void setMacroName( String newName ) {
		
		super.setMacroName( newName );
		
		//if we're changing name, we're no longer the blank version:
		blankDefault = false;
	}
	
	public boolean isBlankDefault() {
		
		return this.blankDefault;
	}
	
	public boolean hasText() {
		return (text != null);
	}
	
	public String getText() {
		return text;
	}
	public void setText( String strVal ) {
		text = strVal;
	}
	
	public void setTextExpanded( boolean expandVal ) {
		this.textExpanded = expandVal;
	}

	public void setPostponeExpansion( boolean postponeVal ) {
		this.postponeExpansion = postponeVal;
	}
		
	/**
	 * Blank defaults never send. Of the rest, only postponed plain-event macros and expanded text
	 * macros do, and a text macro counts as expanded if the gesture it derives from is.
	 */
	public boolean shouldSend() {
		
		//leave out "blank default" instances

		return ( ! blankDefault ) &&
			(	
				//postponed plain event macros send
				(postponeExpansion && isPlainEvent()) ||
				
				//text macros send if:
				// -they're text, and
				// -they're instructed to be fully expanded,
				//    or the original gesture they derive from is
				(	hasText() &&
					( textExpanded ||
					  ( ((Macro) getOriginalGesture()).textExpanded )
					  )
				 ) 
			);
	}
	
	public boolean isInternalFunction() {
		return this.internalFunction;
	}
	
	public int getInternalFunctionId() {
		return this.internalFunctionId;
	}
	
	public boolean isPlainEvent() {
		
		return (! this.isInternalFunction()) && (! this.hasText() );
	}
	
	public boolean isPlainUnpostponed() {

		return this.isPlainEvent() && ! postponeExpansion;
	}
	
	public int getFunctionId() {
		
		return internalFunctionId;
	}

	
	/**
	 * This only has an effect while the macro is not an internal function, so a parsed id is never
	 * overwritten.
	 */
	public void setInternalFunctionId( int newVal ) {
		if ( ! internalFunction ) {
			internalFunctionId = newVal;
		}
	}
	
	/**
	 * Any chain deeper than 100 counts as recursive.
	 */
	public boolean isRecursive( int recursionCount ) {
		
		if ( recursionCount > 100 )
			return true;
		
		for ( Iterator eventIter = events.iterator(); eventIter.hasNext(); ) {
			FWEvent firstEvt = (FWEvent) eventIter.next();
			
			if ( firstEvt instanceof MacroRefEvent ) {
				MacroRefEvent macroRef = (MacroRefEvent) firstEvt;
				if ( macroRef.getID() == 32 &&
					 macroRef.getResolvedMacro() != null &&
					 macroRef.getResolvedMacro().isRecursive( recursionCount + 1 ) ) {
						return true;	//we're recursive!
				}
			}
		}
		return false;
	}
	
	public void appendToXML(Element macroElt, String tagName) {
		
		if ( isOverridden() ) {
			//ask our dominant gesture to write itself:
			getMasterMacro().appendToXML(macroElt, tagName);
			return;
		}
		
		if ( tagName == null ) { 
			
			if ( this.hasText() )
				tagName = TEXT_MACRO_TAG;
			else
				tagName = EVENT_MACRO_TAG;
		}
		Element eventElt = new Element(tagName);
		
		if ( postponeExpansion )
			eventElt.addAttribute("postpone_expansion","true");
		
		if ( internalFunction )
			eventElt.addAttribute("internal_function_id", Integer.toString(internalFunctionId));
		
		if ( this.text != null ) {
			
			//if text contains any control chars, send CDATA, otherwise
			// <text_string=xxx> attribute
			boolean hasControlChars = false;
			// The whole string is scanned, with no early exit.
			for ( int ndx = 0; ndx < text.length(); ndx++ ) {
				if ( Character.isISOControl(text.charAt(ndx)) ) {
					hasControlChars = true;
				}
			}
			if ( ! hasControlChars ) {
				// Text with control characters goes into CDATA, because an attribute would not
				// keep characters like newlines.
				eventElt.addAttribute("text_string", this.text);
			}
			else {
				eventElt.addContent(new CDATA(this.text));
			}			
		}
		
		if ( macroFlags != null &&
			 macroFlags.getValue() != 0 )
			macroFlags.saveToXML(eventElt);
		
		macroElt.addContent(eventElt);
				
		super.saveAttributes(eventElt);
	}	//appendToXML
	
		
	
	/**
	 * Sends a header packet first. Plain macros then send their events through the base class, and
	 * text macros send a text packet if the device supports labels.
	 */
	public void send2GestureProcessor(PacketHandler ph) throws IOException {

		if ( ! shouldSend() )
			return;

		//bail out--non-matching app type:
		if ( mapper.sendingSecondSector &&
			 macroFlags.getValue() != 0 &&
			 (mapper.getCurrentLayoutContext().getValue() & macroFlags.getValue()) == 0 )
		{
			return;
		}
		
		short[] macroValues = new short[4];
		// The 32-bit gesture type is split into low and high 16-bit halves. For example, 0xF000000
		// gives 0x0000 and 0x0F00.
		macroValues[0] = (short) (gestureType & 0xFFFF);
		macroValues[1] = (short) ((gestureType >> 16) & 0xFFFF);
		
		//binding flags:
		macroValues[2] = (short) (macroFlags.getValue() & 0xFFFF);
		
		//function id (if appropriate) or 0:
		macroValues[3] = (short) (internalFunctionId & 0xFFFF);
		
		mapper.printSendPacket("(sending Macro #" + internalFunctionId +
								" type 0x" + Integer.toHexString(gestureType) +
								")", 3);

		Packet macroPacket = new Packet();
		macroPacket.setMsgType( (byte) -127 );
		macroPacket.setMsgFlags( (byte) 1 );
		macroPacket.setDataShorts(macroValues);
		
		ph.sendPacket(macroPacket);
		
		if ( ! this.hasText() ) {
			super.send2GestureProcessor( ph );
		}
		else {
			//TEXT Macros:
			if ( mapper.productSupportsGestureLabels() && text.length() > 0 ) {
				String textToSend = new String(text);
				if ( text.length() < MAX_TEXT_CHARS ) {
					mapper.printSendPacket("(sending '" + textToSend + "' Text Macro)", 
												3);			
				} else {
					mapper.printSendPacket("(sending FIRST 512 CHARS of '" + text + "' Text Macro)", 
												3);
					// This keeps MAX_TEXT_CHARS-1, or 511, characters. A text of exactly 512
					// characters also takes this branch.
					textToSend = textToSend.substring(0,MAX_TEXT_CHARS-1);
				}
				
				Packet textPacket = new Packet();							
				textPacket.setMsgType( (byte) -125 );
				textPacket.setDataString(textToSend);
				ph.sendPacket(textPacket);	
				
			} else {
				mapper.printSendPacket("(Could NOT send '" + text + "' Text Macro--device does not support)", 
						1);				
			}
		}
	}	//send2GestureProcessor
	
	
	public Macro getMasterMacro() {
		return (Macro) getDominantGesture();
	}
	
	public Object clone() {
		
		Macro result = (Macro) super.clone();	
 
		//clone our binding flags:
		result.macroFlags = new Bindings();
		result.macroFlags.setFlags( this.macroFlags.getValue() );

		//new clones are no longer the blank default:
		result.blankDefault = false;
		return result;
	}
	
	public boolean equals( Object o ) {
	
		if ( o != null && (o instanceof Macro) ) {
			Macro c = (Macro) o;
			
			//check for equality to superclass:
			if ( super.equals(c) ) {

				//next check local data members:
				if ( 
					( internalFunction == c.internalFunction ) &&
					( !internalFunction || (internalFunctionId == c.internalFunctionId) ) &&
					( (text == c.text) || 
					  (text != null && text.equals(c.text)  )) &&
					( postponeExpansion == c.postponeExpansion) &&
					( macroFlags.getValue() == c.macroFlags.getValue())
				)
					return true;
			}
		}
		
		return false;
	}
	
	public String getCommonClassName() {
		return "Macro";
	}
	
	public String getDescription() {
		
		//text macros are described by their text
		if ( hasText() ) {
			// Shows the master macro's text, which can differ from this instance's text.
			return getMasterMacro().getText();
		}
		return super.getDescription();
	}
	

	Macro(Mapper mapper, String name, boolean isFunctionMacro, String macroText) {

		super(mapper,macroMask,name);
		
		macroNameAttribute = name;
		macroName = name;
		this.internalFunction = isFunctionMacro;
		this.text = macroText;
				
		macroFlags = new Bindings();
		
		blankDefault = true;
	}
	
	public Macro(Element eventMapElt, Mapper mapper) {
		
		super(eventMapElt, mapper);
		
		// This assigns the library's macroIdCount as the id. An internal_function_id attribute below
		// replaces it.
		this.setInternalFunctionId(mapper.getEventMacros().macroIdCount);
	
		gestureType = macroMask;
		
		try {
			Attribute attr;
			
			if ( (attr = eventMapElt.getAttribute("postpone_expansion")) != null ) {
				if ( attr.getBooleanValue() ) {
					postponeExpansion = true;
				}
			}
			if ( (attr = eventMapElt.getAttribute("internal_function_id")) != null ) {
				
				//hexadecimal value:
				if ( attr.getValue().indexOf("0x") >= 0 ) {
					internalFunctionId = Integer.parseInt(attr.getValue().substring(attr.getValue().indexOf("0x")+2),
															16);
					internalFunction = true;
				}
				else {
					//try to parse directly as an integer:
					try {
						internalFunctionId = attr.getIntValue();
						internalFunction = true;
					}
					catch ( DataConversionException e ) {
						mapper.printParseError(
							"internal_function_id attribute not specified as integer: " + 
								eventMapElt.getAttributeValue("internal_function_id"),
							3, eventMapElt );
							
						e.printStackTrace();
					}
				}
			}
			
			//this supports BOTH the text_string attribute and <![CDATA[ ]]> text entry methods:
			text = eventMapElt.getAttributeValue("text_string");
			StringBuffer cdata = new StringBuffer();
			for (Iterator iter = eventMapElt.getMixedContent().iterator(); iter.hasNext(); ) {
				Object elem = iter.next();
				if ( elem instanceof CDATA ) {
					CDATA cdataChunk = (CDATA) elem;
					cdata.append( cdataChunk.getText() );
				}
			}
						
			//allow CDATA to override ( supports embedded \n \t etc.)
			if ( cdata.length() > 0 )
				text = cdata.toString();
							
			// If parsing fails before this line, the catch below gives empty flags.
			macroFlags = new Bindings( eventMapElt );
		}
		catch ( Exception e ) {
			this.addParseWarning("Improperly formatted MacroDefinition element:  " + this,
									3,
									eventMapElt);
			e.printStackTrace();
			if ( macroFlags == null )
				macroFlags = new Bindings();
		}
		registerMacro(mapper.getEventMacros());
	}
}
