package quadevel.evmaps;

import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/**
 * The AxisHandler class holds a set of speed parameters: sensitivity,
 * acceleration threshold and acceleration power. <p>
 * 
 * Instances may be loaded from named templates ("SpeedParamTemplate") and
 * referenced from other elements by the "speed_param_ref" attribute.
 */
public class AxisHandler extends Gesture {
	
	/**
	 * Element name used for named templates; instances parsed from an element of this name
	 * register themselves under their name.
	 */
	static String templateName = "SpeedParamTemplate";
	/**
	 * Attribute naming a template; loadParam looks its value up in the mapper's
	 * speedParamTemplates map.
	 */
	static String refAttrName  = "speed_param_ref";

	/** shared instance holding the default values. */
	public static AxisHandler defaultParam = new AxisHandler();

	/** sensitivity */
	float sensitivity   = 50f;
	/** acceleration threshold */
	float accelThreshold= 10f;
	/** acceleration power */
	float accelPower    = 0.4f;    

	// ----------  public accessor/modifier methods ------------
	public float getSensitivity() { return sensitivity; }
	/** views the accel power value. */
	public float getAccelPower() { return accelPower; }
	public float getAccelThreshold() { return accelThreshold; }

	/** sets the sensitivity, checking in an override if the value changes. */
	public void setSensitivity(float sens) {
		if (sens != sensitivity) {
			sensitivity = sens;
			checkinOverride();
		}
	}

	/** sets accelPower, checking in an override if the value changes. */
	public void setAccelPower(float accelZ) {
		if (accelZ != accelPower) {
			accelPower = accelZ;
			checkinOverride();
		}
	}


	// ---------  package gesture overrides and appending methods ----------------
	/** resolves the speed parameters for the given element: a referenced template,
	 *  the previous parameters, or a new instance if any attribute differs from them. */
	static AxisHandler loadParam(Element ele, Gesture parent, AxisHandler prevParam) {
		// Compare against the dominant parameters, since those are the values that actually apply.
		if (prevParam != null)
			prevParam = prevParam.getDominantParam();  // compare only to relevant head param
		String ref = ele.getAttributeValue(refAttrName);
		// A reference wins over inline attributes. If the name is not registered as an
		// AxisHandler, the miss is recorded and the inline attributes are compared instead.
		if (ref != null) {
			Object obj = parent.getMapper().speedParamTemplates.get(ref);
			if ( obj !=null && obj instanceof AxisHandler )
				return (AxisHandler) obj;
			parent.addParseMissing(templateName, ref, 5);
		} else if ( prevParam == null )
			return null;

		// A new instance is made only when some given attribute differs from prevParam or there is
		// no prevParam; otherwise prevParam itself is returned, so equal settings share one object.
		try {
			Attribute sens = ele.getAttribute("sensitivity");
			if ( sens !=null && (prevParam == null || sens.getFloatValue()!=prevParam.sensitivity) )
				return new AxisHandler(ele, parent.getMapper(), prevParam);

			sens = ele.getAttribute("accelThresh");
			if ( sens !=null && (prevParam == null || sens.getFloatValue()!=prevParam.accelThreshold) )
				return new AxisHandler(ele, parent.getMapper(), prevParam);

			sens = ele.getAttribute("accelPower");
			if ( sens !=null && (prevParam == null || sens.getFloatValue()!=prevParam.accelPower) )
				return new AxisHandler(ele, parent.getMapper(), prevParam);

		} catch ( Exception ex ) {
			// On a badly formatted number a warning is recorded and prevParam is returned
			// unchanged.
			parent.addParseWarning("Improperly formatted speed parameter attributes:  ",5,ele);
			ex.printStackTrace();
		}
		return prevParam;
	}

	/** writes the attributed data individually to the given "speed" element */
	synchronized void writeParamAttrs(Element speed, AxisHandler headParam) {
		// With a null headParam all three values are written; otherwise only those that differ
		// from it. Values are written as magnitudes, so a negative value loads back positive.
		if (headParam==null || headParam.sensitivity != this.sensitivity )
			speed.addAttribute("sensitivity", Mapper.decimalFormat.format( Math.abs(sensitivity)) );
		if (headParam==null || headParam.accelThreshold != this.accelThreshold )
			speed.addAttribute("accelThresh", Mapper.decimalFormat.format( Math.abs(accelThreshold)) );
		if (headParam==null || headParam.accelPower != this.accelPower )
			speed.addAttribute("accelPower", Mapper.decimalFormat.format( Math.abs(accelPower)) );
	}

	/** saves any unique data to the given "speed" element reference.*/
	synchronized void writeTo(Element gest, AxisHandler mainParam) {
		// Identity test: a distinct instance with equal values still reaches writeParamAttrs,
		// which then writes nothing.
		if ( this == mainParam )
			return;           // common value; no XML output
		// A registered template is saved as a reference by name rather than by its values.
		if (macroName != null)  // an exportable reference
			gest.addAttribute(refAttrName, macroName);
		else writeParamAttrs(gest, mainParam);
	}

	/** appends the specific speed settings to the given XML parent element,
	 *  with the given type name. */
	synchronized void appendToXML(Element parent, String typeName) {
		// An overridden set writes its dominant parameters in its place.
		if (isOverridden())
			getDominantParam().appendToXML(parent, typeName);
		else {
			if (typeName == null)
				typeName = templateName;
			Element pointingEle = new Element(typeName);
			writeParamAttrs(pointingEle, null);
			super.saveAttributes(pointingEle);
			parent.addContent(pointingEle);
		}
	}

	/** send required packets to HID driver.*/
	public void sendSpeedParams(PacketHandler handler, int slotId, int subSlot, boolean neg)
			throws IOException  {
		// Zero sensitivity sends no packet at all.
		if ( sensitivity != 0) {
			Packet accelPkt = new Packet();
			accelPkt.setMsgType((byte) -127);
			accelPkt.setMsgFlags((byte) 1);

			// packed 16-bit layout
			if ( Mapper.fixedPointPackets ) {
				// Example with slot 3, sub-slot 1, sensitivity 50, threshold 10, power 0.4: word 0
				// = 0x0103, word 2 = 500 (or -500 when neg), word 3 = 10 | 40<<8. Threshold and
				// power keep 8 bits each.
				short[] data = { (short) ( (short) (slotId&0xFF) | ((short)(subSlot&0xFF)<<8) ),
						(short) ( (gestureType>>16) & 0xFFFF ),
						(short) (int) (neg ? (-10.0*sensitivity) : (10.0*sensitivity)),
						(short) ( ((int) accelThreshold&0xFF) | ((int)(accelPower*100)&0xFF)<<8 ),
				};
				accelPkt.setDataShorts(data);
			} else {
				// Sensitivity goes as raw float bits; threshold and power are scaled by 100 into
				// 16 bits each. Example: threshold 10, power 0.4 gives 1000 | 40<<16.
				int[] data1 = { speedParamMask,
						(slotId&0xFF) | (subSlot&0xFF)<<8,
						Float.floatToIntBits(neg ? (-sensitivity) : sensitivity),
						(int) (accelThreshold*100)&0xFFFF | ((int)(accelPower*100)&0xFFFF)<<16,
				};
				accelPkt.setDataInts(data1);
			}
			handler.sendPacket(accelPkt);
		}
	}

	/** returns true if the original gesture's sensitivity is below 15. */
	public boolean isSlow() {
		// Reads the original gesture's sensitivity, not this instance's.
		return ((AxisHandler) getOriginalGesture()).sensitivity<15;
	}

	/** @return the dominant gesture of this parameter set. */
	public AxisHandler getDominantParam() {
		return (AxisHandler) getDominantGesture();
	}

	//      ---------- Identity compatibility methods -------------
	public boolean equals(Object obj) {
		// Equality covers only the three speed values.
		if ((obj != null) && (obj instanceof AxisHandler)) {
			AxisHandler pe = (AxisHandler) obj;
			return (pe.sensitivity == this.sensitivity) &&
			(pe.accelThreshold == this.accelThreshold)  &&
			(pe.accelPower == this.accelPower);
		} else return false;
	}

	/** returns the inherited toString() value, without the speed details. */
	public String baseToString() {
		return super.toString();
	}
	/** name/type of the event. */
	public String toString() {
		StringBuffer buff = new StringBuffer(super.toString()).append(": ");
		buff.append( getDominantParam().getSensitivity() );
		float acZ =getDominantParam().getAccelPower();
		// Labels follow the dominant power, for example 0.4 gives "High Accel" and 0.45 or more
		// "Very High Accel".
		if (acZ<0.05) buff.append("  (No Accel)");
		else if (acZ<0.17 ) buff.append("  (Low Accel)");
		else if (acZ < 0.33) buff.append("  (Medium Accel)");
		else if (acZ < 0.45) buff.append("  (High Accel)");
		else buff.append("  (Very High Accel)");
		return buff.toString();
	}

	// ------------- Constructors -------------------
	/** constructor used for the default reference, defaultParam */
	AxisHandler() {
		// Keeps the field defaults 50, 10 and 0.4.
		super(null, speedParamMask, null);
	}

	/** creates new AxisHandler from the given "speed" XML element. 
	 *  @param prevParam a parent parameter element to reference default values from. */
	AxisHandler(Element speed, Mapper mapper, AxisHandler prevParam) {
		super(speed, mapper);
		// Template registration makes this object findable through the ref attribute in loadParam.
		if (speed.getName().equals(templateName)) // templates are registered by name
			registerMacro(mapper.speedParamTemplates); 
		gestureType = speedParamMask;
		// Start from the dominant prevParam values so that omitted attributes inherit them.
		if (prevParam != null) {
			prevParam = prevParam.getDominantParam();
			this.sensitivity  = prevParam.sensitivity;
			this.accelThreshold=prevParam.accelThreshold;
			this.accelPower = prevParam.accelPower;
		}
		try {
			Attribute sens = speed.getAttribute("sensitivity");
			if ( sens !=null )
				sensitivity = sens.getFloatValue();
			sens = speed.getAttribute("accelThresh");
			if ( sens !=null )
				accelThreshold = sens.getFloatValue();
			sens = speed.getAttribute("accelPower");
			if ( sens !=null )
				accelPower = sens.getFloatValue();
		} catch ( Exception ex ) {
			// Attributes read before the bad one keep their new values; the rest stay inherited.
			addParseWarning("Improperly formatted speed parameter attributes:  ",5,speed);
			ex.printStackTrace();
		}
	}

}
