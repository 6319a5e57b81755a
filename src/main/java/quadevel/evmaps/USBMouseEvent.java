package quadevel.evmaps;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The USBMouseEvent class represents a mouse event (move, drag, wheel up/down,
 * press, release or click) with x/y motion and wheel amounts. <p>
 * 
 */
public class USBMouseEvent extends FWEvent {

	/**
	 * Motion and wheel amounts are full ints here, but format4GestureProcessor sends only the low
	 * byte of each.
	 */
	int mouseX;
	int mouseY;
	int wheelX;
	int wheelY;
	
	public int getMouseX() {
		return mouseX;
	}

	public int getMouseY() {
		return mouseY;
	}

	public int getWheelX() {
		return wheelX;
	}

	public int getWheelY() {
		return wheelY;
	}
	
	public void setMouseX(int x) {
		mouseX = x;
	}
	
	public void setMouseY(int y) {
		mouseY = y;
	}
	
	public void setWheelX(int x) {
		wheelX = x;
	}
	
	public void setWheelY(int y) {
		wheelY = y;
	}
	
	/** saves the state of this into the given XML tree as a new sub-element of the selected parent.*/
	public void save2XML(Element macroElement) {
		Element mouseEvent = new Element("MouseEvent");
		// Ids 65 to 71 map to subtypes. Any other id writes no subType, which the constructor
		// reads back as a move.
		if (getID() == 68)
			mouseEvent.addAttribute("subType", "move");
		else if(getID() == 70)
			mouseEvent.addAttribute("subType", "wheel_up");
		else if(getID() == 71)
			mouseEvent.addAttribute("subType", "wheel_down");
		else if(getID() == 69)
			mouseEvent.addAttribute("subType", "drag");
		else if(getID() == 65)
			mouseEvent.addAttribute("subType", "press");
		else if(getID() == 67)
			mouseEvent.addAttribute("subType", "click");
		else if(getID() == 66)
			mouseEvent.addAttribute("subType", "release");
		
		// Zero values are omitted; the constructor defaults missing attributes to 0.
		if ( getMouseX() != 0 )
			mouseEvent.addAttribute("x", Integer.toString(getMouseX()) );
		if ( getMouseY() != 0 )
			mouseEvent.addAttribute("y", Integer.toString(getMouseY()) );
		if ( getWheelX() != 0)
			mouseEvent.addAttribute("xwheel", Integer.toString(getWheelX()) );
		if ( getWheelY() != 0)
			mouseEvent.addAttribute("ywheel", Integer.toString(getWheelY()) );
			
		super.saveToXML(mouseEvent, macroElement);
	}
	
	/** converts the state of the given code, possibly containing multiple modifiers, into a simple integer flags for storage.*/
	public static int flagsFromString( String codes) {
		// C=1, S=2, A=4, M or W=8, digits 1 to 5 set 0x100 to 0x1000. Repeats count once and
		// letters are case-sensitive. Example: "CS2" gives 515.
		int ret = 0;
		// codes must not be null. Unknown characters are ignored, so "X" gives 0.
		if ( codes.indexOf('C') != -1)
			ret ++;
		if ( codes.indexOf('S') != -1)
			ret+=2;
		if ( codes.indexOf('M') != -1 || codes.indexOf('W') != -1)
			ret+=8;
		if ( codes.indexOf('A') != -1)
			ret+=4;
		if ( codes.indexOf('1') != -1)
			ret+= 256;
		if ( codes.indexOf('2') != -1)
			ret+= 512;
		if ( codes.indexOf('3') != -1)
			ret+= 1024;
		if ( codes.indexOf('4') != -1)
			ret+= 2048;
		if ( codes.indexOf('5') != -1)
			ret+= 4096;
		return ret;
   }

	/** builds a string for the given flags */
	public static String stringFromFlags( int code) {
		// Zero gives an empty string. W is written back as M, so "W" does not round-trip, and bits
		// above 0x1000 are dropped.
		String ret = new String();
		// Letters are emitted in the order S, C, A, M, then digits; 515 gives "SC2".
		if ((code & 2) !=0)
			ret = new String (ret+"S");
		if ((code & 1) !=0)
			ret = new String (ret+"C");
		if ((code & 4) !=0)
			ret = new String (ret+"A");
		if ((code & 8) !=0)
			ret = new String (ret+"M");
		if ((code & 0x100) !=0)
			ret = new String (ret+"1");
		if ((code & 0x200) !=0)
			ret = new String (ret+"2");
		if ((code & 0x400) !=0)
			ret = new String (ret+"3");
		if ((code & 0x800) !=0)
			ret = new String (ret+"4");
		if ((code & 0x1000) !=0)
			ret = new String (ret+"5");
		return ret;
	}
	
	/** Formats this mouse event in a short array for transmission to 
	 *  the gesture processor.  Returns null if the event is inactive
	 *  while the mapper's flag for it is set.*/
	public short[] format4GestureProcessor() {
		// Inactive events are dropped only while the mapper's sendingSecondSector flag is set.
		if ( mapper.sendingSecondSector && !isEventActive(usableContexts, usableLayouts))
			return null;
		short[] data = new short[8];
		// The id and the contexts value are cut to 16 bits.
		data[0] = (short)this.getID();
		data[1] = (short)usableContexts.getValue();
		// Delay is cut to its low 16 bits.
		data[2] = (short) ((int) getDelay()&0xFFFF);
		// Duration is also cut to 16 bits; larger values wrap.
		data[3] = (short)(duration);
		data[4] = (short)modifiers;     // upper 16 bits ignored
		
		// Low byte: bits 24 to 31 of modifiers; high byte: low byte of the layouts value. Example:
		// modifiers 0x05000000, layouts 3 give 0x0305.
		data[5] = (short) ((modifiers>>24)&0xFF | (usableLayouts.getValue()<<8 & 0xFF00) );
		
		// Each motion is cast to a byte, so values outside -128..127 wrap. Example: x=-2, y=3 give
		// 0x03FE.
		data[6] = (short)  ( ((byte)getMouseX()&0xFF) | ((((byte)getMouseY()&0xFF)) <<8 ) );
		// Wheel amounts are packed like the motion: x in the low byte, y in the high byte.
		data[7] = (short)( ((byte) wheelX & 0xFF) | ((((byte) wheelY)&0xFF)<<8) );
		return data;
	}
	
	/** tests if this event shares the same features and string representation as the given event*/
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof USBMouseEvent)) {
			USBMouseEvent me = (USBMouseEvent) obj;
			// Motion and wheel amounts must all match on top of the inherited comparison.
			return super.equals(obj) && (me.mouseX == mouseX) && (me.mouseY ==mouseY) && (me.wheelX == wheelX)
			&& (me.wheelY == wheelY);
		} else return false;
	}
	
	/** returns a new copy of this USBMouseEvent */
	public Object clone() {
		// All four fields are primitives, so plain assignment copies them.
		USBMouseEvent copy = (USBMouseEvent) super.clone();
		copy.mouseX = mouseX;
		copy.mouseY = mouseY;
		copy.wheelX = wheelX;
		copy.wheelY = wheelY;
		return copy;
	}
	
	/** returns true if this is a movement event (move, drag or wheel) */
	public boolean isMovement() {
		// Ids 68 to 71 are movements; 65 to 67 and unknown ids are not.
		switch (typeId) {
		case 65: case 66: case 67: 
			return false;
		case 68: case 69: case 70: case 71:
			return true;
		default: return false;
		}
	}
	
	/** builds a string which indicates the non-default values of this event type.  If there 
	 *  are none, outputs an empty string. */
	public String toParameterString() {
		StringBuffer buff = new StringBuffer();
		// Both x and y are printed when either is nonzero, e.g. "x=0 y=5".
		if (getMouseX() !=0 || getMouseY() !=0) {
			buff.append("x=").append(getMouseX()).append(" y=").append(getMouseY());
		}
		// With no motion text this leaves a leading space, e.g. "( xwheel=0 ywheel=2) ".
		if ( getWheelY() != 0 || getWheelX() !=0 )
			buff.append(" xwheel=").append(getWheelX()).append(" ywheel=").append(getWheelY());
			if ( buff.toString().endsWith(", ") ) buff.delete(buff.length() -2, buff.length());
			// Parentheses are added only when motion or wheel text was appended; the inherited
			// parameters always follow.
			if ( buff.length() > 0) { buff.insert(0,"("); buff.append(") "); }
			buff.append(super.toParameterString());
			return buff.toString();
	}
	
	/** derives a string for the event type */
	public String toTypeString(String dominantLab) {
		// dominantLab must not be null, since its length is read here.
		StringBuffer buff = new StringBuffer();
		// "Mouse " is prefixed only for blank events or an empty label, and "Button" is left out
		// when the label already contains it.
		if (blank || dominantLab.length()==0) buff.append("Mouse ");
		switch (typeId) {
		case 68:
			buff.append("Point"); break;
		case 69:
			buff.append("Drag");  break;
		case 70:
			buff.append("WheelUp"); break;
		case 71:
			buff.append("WheelDown"); break;
		case 65:
			if ( dominantLab.indexOf("Button") == -1) buff.append("Button");
			buff.append("Press");  break;
		case 66:
			if ( dominantLab.indexOf("Button") == -1) buff.append("Button");
			buff.append("Release");  break;
		case 67:
			buff.append("Click");  break;
		// Unknown ids print as Point, the same as a move.
		default: buff.append("Point");
		}
		return buff.toString();
	}
	
	/**
	 * This constructor leaves the motion and wheel amounts at 0.
	 */
	protected USBMouseEvent(Mapper mapper, int id) {
		super(mapper, id);
	}

	/**
	 * Unlike the XML constructor, this one applies no modifier mask for a move.
	 */
	public USBMouseEvent(Mapper mapper, int id, long delay, int duration, 
			           int modifiers, OperatingSystem sys, Bindings bindings,
			           int x, int y, int xwheel, int ywheel) {
		super(mapper, id, delay, duration, modifiers, sys, bindings);
		mouseX = x;
		mouseY = y;
		wheelX = xwheel;
		wheelY = ywheel;
	}
	
	/** constructs a USBMouseEvent from the given element in the XML input tree.*/
	USBMouseEvent(Element macroElement, Mapper mapper) {
		super(macroElement, mapper);
		
		// determine/set event type
		int type = 68;
		// Subtypes match by lower-case prefix. A missing subType gives a move; an unknown one
		// warns and also gives a move.
		String typeStr = macroElement.getAttributeValue("subType");
		if ( typeStr !=null ) {
			typeStr = typeStr.toLowerCase();
			if ( typeStr.startsWith("move") )
				type = 68;
			else if ( typeStr.startsWith("wheel_up") )
				type = 70;
			else if ( typeStr.startsWith("wheel_down") )
				type = 71;
			else if ( typeStr.startsWith("drag") )
				type = 69;
			else if ( typeStr.startsWith("press") )
				type = 65;
			else if ( typeStr.startsWith("release") )
				type = 66;
			else if ( typeStr.startsWith("click") )
				type = 67;
			else mapper.printParseWarning("Unknown mouse event subtype:  "+typeStr, 5, macroElement);
		}
		// typeId must be set before the mask below, which tests it.
		typeId = type;
		
		// plain moves keep only the low byte and the top two bits of the modifiers
		if (typeId ==68 ) {
			// Example: 0x05000003 becomes 0x00000003, and 0xC1000000 becomes 0xC0000000.
			modifiers = (modifiers ) & 0xc00000ff;
		}
		
		// Values are read into locals and copied to the fields after the try, so the fields are
		// set even when conversion fails.
		int xMotion = 0, yMotion = 0, xWheel = 0, yWheel = 0;
		try {
			// getIntValue throws on a non-integer value; a missing attribute is just skipped.
			Attribute xMot = macroElement.getAttribute("x");
			if ( xMot !=null )
				xMotion = xMot.getIntValue(); 
			xMot = macroElement.getAttribute("y");
			if ( xMot !=null )
				yMotion = xMot.getIntValue(); 
			xMot = macroElement.getAttribute("xwheel");
			if ( xMot !=null )
				xWheel = xMot.getIntValue(); 
			xMot = macroElement.getAttribute("ywheel");
			// "wheel" is read only when "ywheel" is absent.
			if ( xMot == null)
				xMot = macroElement.getAttribute("wheel");
			if ( xMot !=null )
				yWheel = xMot.getIntValue();
		} catch ( DataConversionException ex ) {
			// Values read before the bad attribute are kept; the rest stay 0.
			mapper.printParseError("x or y motion attribute not specified as integer!",5,macroElement);
			ex.printStackTrace();
		}
		mouseX = xMotion;
		mouseY = yMotion;
		wheelX = xWheel;
		wheelY = yWheel;
	}
}
