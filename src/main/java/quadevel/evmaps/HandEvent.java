/*
 * Hand event whose typeId 16 to 20 selects motion, pressure, release, select or command. The XML
 * constructor reads the subType and an optional actionCode, and packs that code into the top byte
 * of extraBits. save2XML writes the same two attributes back. format4GestureProcessor packs the
 * event into eight shorts for the gesture processor. equals and clone add the two flag words to
 * the inherited state.
 */
package quadevel.evmaps;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/** Hand event (motion, pressure, release, select or command), stored as a HandEvent element. */
public class HandEvent extends FWEvent
{
	public int eventFlagsA;
	public int eventFlagsB;

	public int touchX;
	public int touchY;
	public int touchWidth;
	public int touchHeight;
	public int velocityX;
	public int velocityY;
	public int pressureLevel;
	public int extraBits = 0;
	public int actionCode;

	public void save2XML(Element parent)
	{
		Element e = new Element("HandEvent");
		// Only IDs 16 to 20 get a subType; any other ID writes none, and the XML constructor then
		// reads the element back as motion.
		if(getID() == 16)
			e.addAttribute("subType", "motion");
		else if(getID() == 17)
			e.addAttribute("subType", "pressure");
		else if(getID() == 19)
			e.addAttribute("subType", "select");
		else if(getID() == 18)
			e.addAttribute("subType", "release");
		else if(getID() == 20)
			e.addAttribute("subType", "command");
		// A zero actionCode is left out; on reading, a missing attribute leaves the field at 0.
		if(actionCode != 0)
			e.addAttribute("actionCode", Integer.toString(actionCode));

		super.saveToXML(e, parent);
	}

	public short[] format4GestureProcessor()
	{
		// With sendingSecondSector set, events inactive for the usable contexts and layouts produce no
		// record; callers must handle null.
		if(mapper.sendingSecondSector &&  ! isEventActive(usableContexts, usableLayouts))
			return null;
		short[] build = new short[8];
		// Event type
		build[0] = (short)  (getID() & 0xFFFF);
		// Context, layout flag
		build[1] = (short) (usableContexts.getValue() & 0xFFFF);
		// Only the low 16 bits of the delay fit.
		build[2] = (short) (getDelay() & 0xFFFF);
		// Duration
		build[3] = (short) (duration);
		// Modifiers
		build[4] = (short) (modifiers);

		// Top modifier byte in the low half, layout flags in the high half
		build[5] = (short) ((modifiers  >> 24) &0xFF
				| (usableLayouts.getValue() << 8) & 0xFF00 );

		// extraBits is split low half first, so extraBits 0x05000123 gives build[6] = 0x0123 and
		// build[7] = 0x0500, putting actionCode 5 in the top byte of build[7].
		build[6] = (short) (extraBits & 0xFFFF);
		build[7] = (short) (extraBits >> 16 & 0xFFFF);

		return build;
	}

	public boolean equals(Object cmp)
	{
		// Only the two flag words are added to the inherited comparison; touch, velocity, pressure
		// and actionCode fields do not affect equality.
		if (cmp != null && cmp instanceof HandEvent)
		{
			HandEvent cmpHand = (HandEvent)cmp;
			if(super.equals(cmp) &&
					cmpHand.eventFlagsA == eventFlagsA  &&
					cmpHand.eventFlagsB == eventFlagsB )
				return true;
		}
		return false;
	}

	public Object clone()
	{
		HandEvent o = (HandEvent)super.clone();
		o.eventFlagsA = eventFlagsA;
		o.eventFlagsB = eventFlagsB;
		return o;
	}

	public boolean isMotion()
	{
		// Only ID 16 counts as motion; every other value, known or not, returns false.
		switch(typeId)
		{
		case 16:
			return true;
		case 17:
		case 18:
		case 19:
		case 20:
			return false;
		}
		return false;
	}

	public String toParameterString()
	{
		StringBuffer b = new StringBuffer();
		// With actionCode 7 the result is "(actionCode=7) " followed by the inherited parameter
		// text; with 0 it is the inherited text alone.
		if(actionCode!= 0)
		{
			b.append("actionCode=");
			b.append(actionCode);
		}
		if(b.length() > 0)
		{
			b.insert(0,"(");
			b.append(") ");
		}
		b.append(super.toParameterString());
		return b.toString();
	}

	public String toTypeString(String lexicalContext)
	{
		StringBuffer b = new StringBuffer();

		// The "Hand " prefix appears only when blank is set or the context string is empty; any ID
		// outside 17 to 20 is named Motion.
		if(blank || lexicalContext.length() == 0)
			b.append("Hand ");
		switch(typeId)
		{
		case 17:
			b.append("Pressure");
			break;
		case 18:
			b.append("Release");
			break;
		case 19:
			b.append("Select");
			break;
		case 20:
			b.append("Command");
			break;
		default:
			b.append("Motion");
			break;
		}
		return b.toString();
	}

	/**
	 * Leaves extraBits at 0 and actionCode at 0.
	 */
	protected HandEvent(Mapper mapper, int t)
	{
		super(mapper, t);
	}

	/**
	 * extraBits is stored as given and actionCode stays 0, so the two are not kept in step on this
	 * path.
	 */
	public HandEvent(Mapper mapper, int t, long delay, int duration, int modifiers, OperatingSystem os, Bindings layouts, int extraBits)
	{
		super(mapper, t, delay, duration, modifiers, os, layouts);
		this.extraBits = extraBits;
	}


	HandEvent(Element el, Mapper mapper)
	{
		super(el, mapper);
		// Motion is the default, so a missing subType gives motion silently and an unknown one
		// gives motion plus a warning.
		typeId = 16;

		String t = el.getAttributeValue("subType");
		if(t != null)
		{
			// Matching is case-insensitive and by prefix, so "MotionFast" is read as motion.
			t = t.toLowerCase();
			if(t.startsWith("motion"))
				typeId =  16;
			else if(t.startsWith("pressure"))
				typeId =  17;
			else if(t.startsWith("release"))
				typeId =  18;
			else if(t.startsWith("select"))
				typeId =  19;
			else if(t.startsWith("command"))
				typeId =  20;
			else
				mapper.printParseWarning("Unknown hand event subtype:  "+t, 5, el);
		}
		Attribute a = el.getAttribute("actionCode");

		if(a != null)
		{
			try
			{
				// Only the low 8 bits are kept, e.g. 300 becomes 44; the top byte of extraBits is
				// then cleared and replaced, so code 5 yields 0x05 in bits 24 to 31.
				actionCode = a.getIntValue() & 0xFF;
				 extraBits = extraBits & 0xFFFFFF;
				 extraBits |= actionCode << 24;
			}
			catch (DataConversionException e)
			{
				// On a malformed value, actionCode and extraBits keep what they held before.
				mapper.printParseWarning("Mis-formatted Hand Event actionCode:  "+el.getAttributeValue("actionCode"), 5, el);
			}
		}
	}



}
