package quadevel.evmaps;

import java.io.IOException;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

/** 
	An event that refers to a <code>Macro</code> definition by name.<p>

	The reference is resolved lazily; a placeholder macro stands in while the
	definition is missing.
*/
public class MacroRefEvent extends FWEvent implements Cloneable {
	//
	// Fields
	//

	Macro macro;
	String macroName;

	//
	// Methods
	//

	public Macro getMacro() {
		// While macroName is set, the reference is still unresolved, and each call retries the
		// lookup. A successful lookup clears macroName.
		if (macroName != null) {
			resolveMacroName(macroName, null);
		}
		return macro;
	}

	/** Returns result after resolving master definition overrides. */

	public Macro getResolvedMacro() {
		getMacro();
		if (macro != null) {
			return macro.getMasterMacro();
		}
		else return null;
	}

	public void setMacro(Macro macro) {
		this.macro = macro;
		macroName = null;
		if (this.macro != null) {
			this.macro.setTextExpanded(true);
		}
		updateMacroType();
	}

	/**
	 * The type follows the resolved macro: 33 for an internal function, 36 when it has text, 32
	 * otherwise. With no macro the previous typeId is kept.
	 */
	private int updateMacroType() {
		Macro dominantMacro = getResolvedMacro();
		if (dominantMacro != null) {
			if (dominantMacro.isInternalFunction()) {
				typeId = 33;
			}
			else if (dominantMacro.hasText()) {
				typeId = 36;
			}
			else {
				typeId = 32;
			}
		}
		return typeId;
	}

	public static Macro createMissingMacro(Mapper mapper, String label) {
		return  (new Macro(mapper, label, false, null));
	}

	public boolean resolveMacro(Gesture gesture) {
		return resolveMacroName(macroName, gesture);
	}

	boolean resolveMacroName(String macroName, Gesture gesture) {
		if (macroName != null) {
			Object obj = mapper.getEventMacros().get(macroName);
			if (obj != null && obj instanceof Macro) {
				setMacro((Macro)obj);
				this.macroName = null;
				return true;
			}
			else {
				// On failure the name is kept for a later retry, and a placeholder macro is
				// installed directly, bypassing setMacro.
				this.macroName = macroName;
				if (gesture != null) {
					gesture.addParseMissing("MacroDefinition",this.macroName,3);
				}
				macro = createMissingMacro(mapper, "Missing '"+this.macroName+"' Macro!");
			}
		}
		return false;
	}

	/** 
		Saves this event as a MacroRefEvent element.
	*/

	public void save2XML(Element saveElement) {
		Element writeElement = new Element("MacroRefEvent");
		// An unresolved reference keeps its name in macroName; the placeholder's label is not a name.
		if (macroName != null) {
			writeElement.addAttribute("macro_ref",macroName);
		}
		else if (macro != null && macro.macroName != null) {
			writeElement.addAttribute("macro_ref",macro.macroName);
		}
		super.saveToXML(writeElement,saveElement);
	}

	/** 
		Returns the <code>Event</code> Function as a short array in the format recognized by the gesture processor. 
	*/
	public short[] format4GestureProcessor() {
		if (mapper.sendingSecondSector && !isEventActive(usableContexts, usableLayouts)) {
			return null;
		}
		Macro resolvedMacro = getResolvedMacro();
		// A plain unpostponed macro is not sent as a reference packet; send2GestureProcessor sends
		// its events inline instead.
		if (resolvedMacro != null && !resolvedMacro.isPlainUnpostponed()) {
			short[] packet = new short[8];
			packet[0] = (short)updateMacroType();	//  0	macro type
			packet[1] = (short)usableContexts.getValue();		//  1 	EventContext usability
			packet[2] = (short)((int)getDelay()&0xffff);		//  2	delay
			packet[3] = (short)duration;		//  3	hold duration
			packet[4] = (short)modifiers;		//  4	modifier flags
			// The low byte holds modifier bits 24..31, and the high byte holds the low 8 layout
			// bits.
			packet[5] = (short)((modifiers >> 24) & 0xff |((usableLayouts.getValue() << 8)&0xff00));		//  5	high 8 modifier bits and layouts
			packet[6] = (short)resolvedMacro.getFunctionId();		//  6	macro reference ID
			packet[7] = (short)0;		//  7	always 0
			mapper.printSendPacket("(Formatted '"+resolvedMacro+"' macroref type: "+packet[0]+" number: "+packet[6]+" context: "+packet[1],3);
			return packet;
		}
		else return null;
	}

	/** 
		Sends the event, or the macro's own events, to the gesture processor.
	*/
	public void send2GestureProcessor(PacketHandler handler) throws IOException {
		if (getResolvedMacro() == null) {
			return;
		}
		else if (!getResolvedMacro().isPlainUnpostponed()) {
			super.send2GestureProcessor(handler);
		}
		else {
			getResolvedMacro().sendEvents(handler);
		}
	}

	public boolean isEventActive(OperatingSystem context, Bindings targetLayout) {
		if (getResolvedMacro() == null || !getResolvedMacro().isPlainUnpostponed()) {
			return super.isEventActive(context,targetLayout);
		}
		else return true;
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof MacroRefEvent) {
			MacroRefEvent other = (MacroRefEvent)obj;
			if (super.equals(obj) &&
			(macro != null &&  macro.equals(other.macro))) {
				return true;
			}
		}
		return false;
	}

	public String toModifierNKeyString(OperatingSystem context, Bindings layout) {
		StringBuffer sb = new StringBuffer(super.toModifierNKeyString(context,layout));
		if (!blank) {
			if (sb.length() > 0) sb.append("+");
			sb.append("'");
			sb.append(macro.macroName);
			sb.append("'   ");
		}
		return sb.toString();
	}

	public String toTypeString(String styleTag) {
		StringBuffer sb = new StringBuffer();
		switch(updateMacroType()) {
			case 33:
				sb.append("Internal Function Ref");
				break;
			case 36:
				sb.append("Text Macro Ref");
				break;
			default:
				sb.append("Event Macro Ref");
				break;
		}
		return sb.toString();
	}

	//
	// Constructors
	//

	protected MacroRefEvent(Mapper aMapper, int aTypeId) {
		super(aMapper, aTypeId);
		setMacro(Macro.createBlank(aMapper, aTypeId));
		blank = true;
	}

	public MacroRefEvent(Mapper mapper, int typeId, long delay, int hold, int modFlags,
		OperatingSystem context, Bindings targetLayout, Macro mac) {

		super(mapper, typeId, delay, hold, modFlags, context, targetLayout);
		setMacro(mac);
	}

	/** 
		Builds the event from a MacroRefEvent element.<p>
	*/

	MacroRefEvent(Element br, Mapper aMapper, Gesture parent) {

		super(br, aMapper);
		setMacro(createMissingMacro(aMapper, "Missing Macro Definition!"));

		try {
			String macroName = br.getAttributeValue("macro_ref");
			// When the parent is a Macro, a missing macro is not reported to it; a parse failure
			// still is, below.
			Gesture reportTo = parent;
			if (parent instanceof Macro) {
				reportTo = null;
			}
			resolveMacroName(macroName, reportTo);
		}
		catch(Exception e){
			e.printStackTrace();
			parent.addParseWarning("Improperly formatted EventMacro element",3,br);
		}
	}
}
