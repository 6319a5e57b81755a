/*
 * Gesture limited to a rectangle, read from and written to an XML element whose tag name picks
 * relative ("Zone…") or absolute ("AbsoluteZone…") bounds. The constructor fills bounds as min x,
 * min y, max x, max y, sets gestureType by zone kind and registers the zone in the mapper's zone
 * templates. appendToXML writes a template reference, the dominant zone, or the zone's own tag.
 * send2GestureProcessor sends the type and each bound plus its base offset as one packet. clone
 * and equals treat bounds and baseOffsets element by element.
 */
package quadevel.evmaps;

import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

public class ZoneGesture
extends Gesture
{
	public void setRecognized(boolean b)
	{
		recognized = b;
	}

	public boolean isRecognized()
	{
		return recognized;
	}

	float[] bounds;
	float[] baseOffsets;

	String zoneName;
	boolean recognized;

	synchronized void appendToXML(Element root, String lexicalContext)
	{
		// A template is written only as a zone_ref to its macroName when the context lacks
		// "Template"; a null context falls through to a full write.
		if(isTemplate()  && lexicalContext != null && lexicalContext.indexOf("Template") == -1)
		{
			root.addAttribute("zone_ref", macroName);
			return;
		}
		// An overridden zone writes its dominant zone in its place, under the same context.
		if(isOverridden())
		{
			getDominantZone().appendToXML(root, lexicalContext);
			return;
		}

		Element zoneTag = new Element(zoneName);
		root.addContent(zoneTag);

		// Tags matching neither prefix get no bound attributes, only what saveAttributes writes.
		if(zoneName.startsWith("Zone"))
		{
			zoneTag.addAttribute("min_offset_from_home_x", Mapper.decimalFormat.format(bounds[0]));
			zoneTag.addAttribute("min_offset_from_home_y", Mapper.decimalFormat.format(bounds[1]));
			zoneTag.addAttribute("max_offset_from_home_x", Mapper.decimalFormat.format(bounds[2]));
			zoneTag.addAttribute("max_offset_from_home_y", Mapper.decimalFormat.format(bounds[3]));
		}
		else if(zoneName.startsWith("AbsoluteZone"))
		{
			zoneTag.addAttribute("min_x", Mapper.decimalFormat.format(bounds[0]));
			zoneTag.addAttribute("min_y", Mapper.decimalFormat.format(bounds[1]));
			zoneTag.addAttribute("max_x", Mapper.decimalFormat.format(bounds[2]));
			zoneTag.addAttribute("max_y", Mapper.decimalFormat.format(bounds[3]));
		}

		super.saveAttributes(zoneTag);
	}

	/**
	 * send2GestureProcessor
	 *
	 * Download zone info to the driver
	 *
	 * @param conn PacketHandler
	 */
	public void send2GestureProcessor(PacketHandler conn)
	throws IOException
	{
		Packet p = new Packet();
        p.setMsgType((byte)0x81);
        p.setMsgFlags((byte)0x01);
		mapper.printSendPacket("\t(Sending "+zoneName+": '"+ this+"')", 2);

		int intData[] = null;
		short shortData[] = null;
		// Fixed-point mode sends the 32-bit type as two shorts, low half first, and each bound
		// plus its base offset; float mode sends the same sums as float bits.
		if(Mapper.fixedPointPackets)
		{
			shortData = new short[6];
			// gestureType 0x00010002 is sent as shortData[0] = 0x0002 and shortData[1] = 0x0001.
			shortData[0] = (short)(gestureType & 0xFFFF);
			shortData[1] = (short)((gestureType >> 16) & 0xFFFF);
			for(int i=0; i<4; i++)
			{
			    // A bound of 5.0 with base offset 1.5 sends 6.5, converted by
			    // SurfaceKey.toShortUnits.
			    shortData[2+i] = SurfaceKey.toShortUnits((double)(bounds[i] + baseOffsets[i]));
			}
			p.setDataShorts(shortData);
		}
		else
		{
			intData = new int[5];

			intData[0] = gestureType;
			for(int i=0; i< 4; i++)
			{
				// The raw IEEE-754 bits are sent, so a sum of 1.0f goes out as 0x3F800000.
				intData[1+i] = Float.floatToIntBits(bounds[i] + baseOffsets[i]);
			}

			p.setDataInts( intData );
		}

		conn.sendPacket( p);
	}

	public ZoneGesture getDominantZone()
	{
		return (ZoneGesture)getDominantGesture();
	}

	public Object clone()
	{
		ZoneGesture o  = (ZoneGesture)super.clone();

		// The clone gets its own arrays, so later edits to one zone's bounds do not reach the
		// other.
		o.bounds = new float[bounds.length];
		o.baseOffsets = new float[bounds.length];
		for(int i=0; i< bounds.length; i++)
		{
			o.bounds[i] = bounds[i];
			o.baseOffsets[i] = baseOffsets[i];
		}
		return o;
	}

	public boolean equals(Object cmp)
	{
		if(cmp != null && cmp instanceof ZoneGesture)
		{
			ZoneGesture cmpObj = (ZoneGesture)cmp;
			// Floats are compared exactly, element by element.
			if(super.equals(cmp) &&  bounds.length == cmpObj.bounds.length)
			{
				for(int i=0; i< bounds.length; i++)
				{
					if(bounds[i] != cmpObj.bounds[i]  ||  baseOffsets[i] != cmpObj.baseOffsets[i])
						return false;
				}
				return true;
			}
		}
		return false;
	}

	ZoneGesture(Element zoneElement, Mapper parsingMap)
	{
		super(zoneElement, parsingMap);
		// The recognized flag is copied from the mapper at parse time.
		this.setRecognized(parsingMap.zonesRecognized);
		zoneName = zoneElement.getName();

		bounds = new float[4];
		baseOffsets = new float[4];

		// For other tag names, bounds stay all zero and gestureType is not set here.
		boolean absolute = zoneName.startsWith("AbsoluteZone");
		if(zoneName.startsWith("Zone")  ||  absolute)
		{
			// Missing attributes keep these wide defaults.
			bounds[0] = -10000;
			bounds[1] = -10000;
			bounds[2] = 10000;
			bounds[3] = 10000;
			// Read the bounds from the element's attributes
			try
			{
				String prefix;
				if(absolute)
				{
					prefix = "";
					gestureType = absoluteZoneMask;
				}
				else
				{
					prefix = "offset_from_home_";
					gestureType = zoneMask;
				}

				// A relative zone reads min_offset_from_home_x and an absolute zone reads min_x,
				// the same names appendToXML writes.
				Attribute a = zoneElement.getAttribute("min_"+prefix+"x");
				if(a != null)
					bounds[0] = a.getFloatValue();
				a = zoneElement.getAttribute("min_"+prefix+"y");
				if(a != null)
					bounds[1] = a.getFloatValue();
				a = zoneElement.getAttribute("max_"+prefix+"x");
				if(a != null)
					bounds[2] = a.getFloatValue();
				a = zoneElement.getAttribute("max_"+prefix+"y");
				if(a != null)
					bounds[3] = a.getFloatValue();
			}
			catch (DataConversionException e)
			{
				// A malformed value stops the reads that follow it; bounds read before it keep
				// their values and the rest keep the defaults.
				this.addParseWarning("ChordZone: "+e.getMessage(), 2, zoneElement);
				e.printStackTrace();
			}

		}
		// Registration happens for every tag name, bounded or not.
		registerMacro(parsingMap.zoneTemplates);
	}
}
