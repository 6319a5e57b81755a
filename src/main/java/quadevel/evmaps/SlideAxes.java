/*
 * Turns a SlideAxes element into per-axis motion handlers and option flags, writes them back as
 * XML, sends them to the device and checks whether two slides compete for the same motion. Parsing
 * runs readFlags for the option bits, then parseAxis for each SlideDOF child; parseAxis adds the
 * axis-use bits 0 to 3 to the same flags word and fills the parallel per-axis arrays. Writing goes
 * the other way: writeFlags for the options, then one SlideDOF per non-null handler. Axis bits are
 * never written directly and are rebuilt from the SlideDOF children on reload. A slide with a
 * non-default directional template puts all its motion on the horizontal slot and sets both the
 * horizontal and vertical bits.
 */
package quadevel.evmaps;

import java.io.IOException;
import java.util.Iterator;

import quadevel.hid.PacketHandler;
import org.jdom.Attribute;
import org.jdom.Element;

public class SlideAxes extends Gesture {
	
	static String SLIDE_NAME = "SlideAxes";
	static String TEMPLATE_NAME = SLIDE_NAME + "Template";
	static String axesTemplateRef = "axes_template_ref";
	
	public static final int AXIS_HORIZONTAL = 0;
	public static final int AXIS_VERTICAL = 1;
	public static final int AXIS_SCALE = 2;
	public static final int AXIS_ROTATE = 3;
	public static final int AXIS_TILT = 4;
	public static final int AXIS_ROLL = 5;
	
	/**
	 * 0x3F << 6 is 0xFC0, bits 6 to 11. This is where getPackedFlags places motionCode, between
	 * the axis bits 0 to 3 and ONE_SHOT at bit 12.
	 */
	public static final int MOTION_CODE_MASK = 0x3F << 6;
		
	public static final int DOF_INDEX_2 = 2;
	public static final int DOF_INDEX_3 = 3;
	public static final int DOF_INDEX_4 = 4;
	public static final int DOF_INDEX_5 = 5;
	public static final int DOF_INDEX_6 = 6;
	public static final int DOF_INDEX_7 = 7;
	public static final int DOF_INDEX_8 = 8;
	
	public static final int SHIFT_ONE = 1;
	public static final int SHIFT_TWO = 2;
	public static final int SHIFT_THREE = 3;
	public static final int SHIFT_FOUR = 4;
	public static final int SHIFT_EIGHT = 8;
	
	public static final int NO_FLAGS = 0;
	/**
	 * Option bits run from bit 12 to bit 22, then bits 28 to 31. LEFT_HAND_MOTION_ONLY is 1 << 31,
	 * so it is the negative int MIN_VALUE, though it still tests and sets as an ordinary bit.
	 */
	public static final int ONE_SHOT = 4096;
	public static final int FAST_SHOT = 8192;
	public static final int LOCKING = 16384;
	public static final int AXIS_LOCKING = 32768;
	public static final int MOMENTUM_ENABLED = 65536;
	public static final int LOW_COMMIT_SENSITIVITY = 262144;
	public static final int ZERO_COMMIT_SENSITIVITY = 524288;
	public static final int REQUIRES_THUMB = 1048576;
	public static final int HIGH_COMMIT_SENSITIVITY = 2097152;
	public static final int FAST_INTO_TYPEMATIC = 4194304;
	public static final int BIMANUAL_OPPOSITE_MOTION = 1 << 28;
	public static final int BIMANUAL_SPEED_MATCH = 1 << 29;
	public static final int RIGHT_HAND_MOTION_ONLY = 1 << 30;
	public static final int LEFT_HAND_MOTION_ONLY = 1 << 31;

	/**
	 * Sizes every per-axis array, so only horizontal, vertical, scale and rotate get slots. Axis
	 * codes 4 and up (tilt, roll) are dropped by parseAxis.
	 */
	static int AXIS_COUNT = 4;
	
	/**
	 * Indexed by AXIS_ code. findAxis searches only the first AXIS_COUNT entries, while
	 * findAffectedAxis searches all seven.
	 */
	static String[] axisNames = { 	"horizontal", 
										"vertical",
										"scale",
										"rotate",
										"tilt",
										"roll",
										"pressure"};
	
	/**
	 * affectsAxis values index this array. sendAxes and writeAttributes use it to name the target
	 * axis.
	 */
	static String[] affectedAxisNames = { 	"Xtrans", 
										"Ytrans",
										"Ztrans",
										"Xrot",
										"Yrot",
										"Zrot",
										"Xscale",
										"Yscale",
										"Zscale"};
	
	static String[] legacyAxisNames = {	"xmouse",
										"ymouse",
										"horzwheel",
										"vertwheel",
										"tiltsurf",
										"rollsurf",
										"pressure"};
		
	
	boolean reverseMotion = false;
	/**
	 * Fallback handler for axes that give no handler of their own. Axes that use it share the same
	 * instance, so setDefaultHandler can find them by identity.
	 */
	AxisHandler defaultHandler = AxisHandler.defaultParam;
	
	AxisHandler[] axisHandlers = new AxisHandler[AXIS_COUNT];		//NULL means "ignore" !!!
	int[] affectsAxis = new int[AXIS_COUNT];						//index is AXIS_ code above
	boolean[] axisReverseMotion = new boolean[AXIS_COUNT];
	ArcDirection directionalTemplate = ArcDirection.DEFAULT;
	/**
	 * Bits 0 to 3 record which axes are in use (1 << AXIS_ code). Higher bits hold the option
	 * constants above.
	 */
	int flags = 0;
	int motionCode = 0;
	/**
	 * -1 is the value used when no guide_row or guide_column attribute is given. writeAttributes
	 * still writes it out.
	 */
	int guideRow = -1;
	int guideColumn = -1;

	static int readFlags(Element slideElt, Gesture slideObj) { 
		// Each attribute adds a different bit at most once, so += works as a bitwise OR. For
		// example, oneShot and locking both true give 4096 + 16384 = 20480.
		int flags = 0;
		try {
			Attribute attr;
			if ( (attr = slideElt.getAttribute("oneShot")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += ONE_SHOT;
				}
			}
			if ( (attr = slideElt.getAttribute("fastShot")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += FAST_SHOT;
				}
			}
			if ( (attr = slideElt.getAttribute("locking")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += LOCKING;
				}
			}
			if ( (attr = slideElt.getAttribute("axisLocking")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += AXIS_LOCKING;
				}
			}
			if ( (attr = slideElt.getAttribute("momentumEnabled")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += MOMENTUM_ENABLED;
				}
			}
			if ( (attr = slideElt.getAttribute("lowCommitSensitivity")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += LOW_COMMIT_SENSITIVITY;
				}
			}
			if ( (attr = slideElt.getAttribute("zeroCommitSensitivity")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += ZERO_COMMIT_SENSITIVITY;
				}
			}
			if ( (attr = slideElt.getAttribute("requiresThumb")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += REQUIRES_THUMB;
				}
			}
			if ( (attr = slideElt.getAttribute("highCommitSensitivity")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += HIGH_COMMIT_SENSITIVITY;
				}
			}
			if ( (attr = slideElt.getAttribute("fastIntoTypematic")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += FAST_INTO_TYPEMATIC;
				}
			}
			if ( (attr = slideElt.getAttribute("bimanualOppositeMotion")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += BIMANUAL_OPPOSITE_MOTION;
				}
			}
			if ( (attr = slideElt.getAttribute("bimanualSpeedMatch")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += BIMANUAL_SPEED_MATCH;
				}
			}
			if ( (attr = slideElt.getAttribute("righthandMotionOnly")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += RIGHT_HAND_MOTION_ONLY;
				}
			}
			if ( (attr = slideElt.getAttribute("lefthandMotionOnly")) != null ) {
				if ( attr.getBooleanValue() ) {
					flags += LEFT_HAND_MOTION_ONLY;
				}
			}
		}
		catch ( Exception e ) {
			// A non-boolean value makes getBooleanValue throw. Attributes checked later are
			// skipped, and the bits gathered so far are still returned.
			slideObj.addParseWarning("Improper XML attributes for Slide or SlideAxis: " + slideObj, 
										4,
										slideElt);
			e.printStackTrace();
		}
		
		return flags;
	}	//readFlags
	
	public int getMotionCode() {
		return motionCode;
	}
	
	public int getGuideRow() {
		return guideRow;
	}
	
	public int getGuideColumn() {
		return guideColumn;
	}
	
	void parseElement( Element slideElt ) {
		
		try {
			// Replaces the whole flags word. The axis bits 0 to 3 come back only as parseAxis
			// handles each SlideDOF below.
			flags = readFlags( slideElt, this );

			Attribute attr; String axisName;
			if ( (attr = slideElt.getAttribute("reverseMotion")) != null ) {
				if ( attr.getBooleanValue() ) {
					reverseMotion = true;
				}
			}

			if ( (attr = slideElt.getAttribute("motion_code")) != null ) {
				// A non-integer value throws here and jumps to the catch. The handler reset and
				// the SlideDOF parsing below are then skipped.
				motionCode = attr.getIntValue();
			}
			if ( (attr = slideElt.getAttribute("guide_row")) != null ) {
				guideRow = attr.getIntValue();
			}
			if ( (attr = slideElt.getAttribute("guide_column")) != null ) {
				guideColumn = attr.getIntValue();
			}

			//clear out non-default handlers:
			for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
				// Resets every slot to "ignored" with an identity mapping, so only axes named by a
				// SlideDOF child end up active.
				axisHandlers[ndx] = null;
				affectsAxis[ndx] = ndx;
			}
			
			for ( Iterator iter = slideElt.getChildren("SlideDOF").iterator(); iter.hasNext(); ) {
				Element axisElt = (Element) iter.next();
				
				// getAttributeValue gives null when there is no axis attribute. The
				// equalsIgnoreCase call then throws, and the outer catch skips any remaining
				// SlideDOF children.
				axisName = axisElt.getAttributeValue("axis");
				if ( axisName.equalsIgnoreCase("directionalTrans") ) {
					// This must be set before parseAxis runs, because parseAxis checks
					// isDirectional to decide which axis bits to set.
					directionalTemplate = ArcDirection.fromElement(axisElt, this);
					if ( directionalTemplate == null ) {
						// Falling back to DEFAULT makes isDirectional false. The horizontal axis
						// below is then handled as a plain axis.
						directionalTemplate = ArcDirection.DEFAULT;
						this.addParseWarning(" 'directionalTrans' slide '" + displayLabel + 
												"' must supply an 'arcCenter' and non-zero 'arcSize' \n" +
												"\t\t OR a 'direction_template_ref' attribute",
												4, 
												slideElt);
					} else {
						if ( ! directionalTemplate.isTemplate() ) {
							// Only non-template directions take this slide as parent. A template
							// is shared through its reference and keeps its own parent.
							directionalTemplate.setParent(this);
						}
					}
					
					//directional slides use AXIS_HORIZONTAL
					parseAxis( AXIS_HORIZONTAL, axisElt ); 
				}
				else {
					// An unknown name falls back to AXIS_HORIZONTAL in findAxis, so it overwrites
					// the horizontal slot.
					parseAxis( findAxis(axisName), axisElt );
				}
			}
		}
		catch ( Exception e ) {
				this.addParseWarning("Improper SlideAxes element:  " + this, 4, slideElt);
				e.printStackTrace();
		}
	}	//parseElement
	
	void parseAxis( int axisCode, Element axisElt ) {
		// Codes of AXIS_COUNT or above have no slot and are ignored without a warning.
		if ( axisCode < AXIS_COUNT ) {
			
			if ( isDirectional() ) {
				
				//direction DOFs use both horizontal and vertical
				flags |= (1 << AXIS_HORIZONTAL) | (1 << AXIS_VERTICAL);
						
			} else {	//nondirectional
			
				// For example, scale (code 2) ORs in 1 << 2 = 4. These are the bits
				// syncHandlersFromFlags later reads.
				flags |= 1 << axisCode;
			}
			try {
				String affectsAxisStr;
				Attribute attr;

				if ( (affectsAxisStr = axisElt.getAttributeValue("affectsAxis")) != null ) {
					// A name that is not recognised maps to 0 (Xtrans) after a warning. Any
					// returned index is at most 8, so it stays within affectedAxisNames.
					affectsAxis[axisCode] = findAffectedAxis(affectsAxisStr);
				}
				
				if ( (attr = axisElt.getAttribute("reverseMotion")) != null ) {
					if ( attr.getBooleanValue() ) {
						axisReverseMotion[axisCode] = true;
					}
				}
				
				// An axis element with no handler data of its own gets the fallback
				// defaultHandler. The returned object is then what marks the axis as active.
				axisHandlers[axisCode] = AxisHandler.loadParam(axisElt, this, defaultHandler);					
			}
			catch ( Exception e ) {
				this.addParseWarning("Improper SlideDOF element:  " + this, 5,axisElt);
				e.printStackTrace();
			}
		}
	}	//parseAxis
	
	int findAxis( String axisName ) {
		for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
			// Only the first four names are tried. For example, "tilt" is not found here and lands
			// on horizontal.
			if ( axisName.equalsIgnoreCase(axisNames[ndx]) )
				return ndx;
		}
		
		//can't find, send a warning:
		addParseWarning("Unrecognized SlideDOF axis name: " + axisName,
										5,
										null);
		return AXIS_HORIZONTAL;
	}
	
	int findAffectedAxis( String axisName ) {
		
		//try finding a prefix match in affectedAxisNames:
		for ( int ndx = 0; ndx < affectedAxisNames.length; ndx++ ) {
			// Case-sensitive prefix match, tried first. For example, "YrotFast" returns 4.
			if ( axisName.startsWith(affectedAxisNames[ndx]) )
				return ndx;
		}
		
		//try finding legacy names in affectsAxis
		for ( int ndx = 0; ndx< legacyAxisNames.length; ndx++ ) {
			// Legacy names are matched case-insensitively by position. For example, "vertwheel"
			// returns 3, which writeAttributes later writes back as "Xrot".
			if ( axisName.equalsIgnoreCase(legacyAxisNames[ndx]) )
				return ndx;
		}
		
		//try finding regular axisNames:
		for ( int ndx = 0; ndx < axisNames.length; ndx++ ) {
			// Last resort. For example, "scale" returns 2 (Ztrans). Any return from the last two
			// loops is at most 6.
			if ( axisName.equalsIgnoreCase(axisNames[ndx]) ) 
				return ndx;
		}
		
		//can't find, send a warning:
		addParseWarning("Unrecognized SlideDOF affectsAxis name: " + axisName,
										5,
										null);
		return AXIS_HORIZONTAL;		
	}
	
	/**
	 * Reverses readFlags and writes only the options that are set. Axis bits and the motion code
	 * are not written here.
	 */
	static void writeFlags( Element dst, int srcFlags ) {

		if ( (srcFlags & ONE_SHOT) != 0 ) {
			dst.addAttribute("oneShot","true");
		}
		if ( (srcFlags & FAST_SHOT) != 0 ) {
			dst.addAttribute("fastShot","true");
		}
		if ( (srcFlags & LOCKING) != 0 ) {
			dst.addAttribute("locking", "true");
		}
		if ( (srcFlags & AXIS_LOCKING) != 0 ) {
			dst.addAttribute("axisLocking", "true");
		}
		if ( (srcFlags & MOMENTUM_ENABLED) != 0 ) {
			dst.addAttribute("momentumEnabled", "true");
		}
		if ( (srcFlags & LOW_COMMIT_SENSITIVITY) != 0 ) {
			dst.addAttribute("lowCommitSensitivity", "true");
		}
		if ( (srcFlags & ZERO_COMMIT_SENSITIVITY) != 0 ) {
			dst.addAttribute("zeroCommitSensitivity", "true");
		}
		if ( (srcFlags & REQUIRES_THUMB) != 0 ) {
			dst.addAttribute("requiresThumb","true");
		}
		if ( (srcFlags & HIGH_COMMIT_SENSITIVITY) != 0 ) {
			dst.addAttribute("highCommitSensitivity", "true");
		}
		if ( (srcFlags & FAST_INTO_TYPEMATIC) != 0 ) {
			dst.addAttribute("fastIntoTypematic", "true");
		}
		if ( (srcFlags & BIMANUAL_OPPOSITE_MOTION) != 0 ) {
			dst.addAttribute("bimanualOppositeMotion","true");
		}
		if ( (srcFlags & BIMANUAL_SPEED_MATCH) != 0 ) {
			dst.addAttribute("bimanualSpeedMatch","true");
		}
		if ( (srcFlags & RIGHT_HAND_MOTION_ONLY) != 0 ) {
			dst.addAttribute("righthandMotionOnly","true");
		}
		if ( (srcFlags & LEFT_HAND_MOTION_ONLY) != 0 ) {
			dst.addAttribute("lefthandMotionOnly","true");
		}
	}	//writeFlags
								
	synchronized void appendToXML(Element xmlParent, String writeMode ) {
		
		// An overridden slide writes its dominant slide in its place, using the same element name.
		if ( isOverridden() ) {
			
			//if we're overridden, write out our replacement gesture:
			getDominantSlide().appendToXML( xmlParent, writeMode );
		}
		else {
		
			if ( writeMode == null )
				writeMode = TEMPLATE_NAME;
				
			Element slidesElt = new Element( writeMode );
			// The element is attached before it is filled, so it is already in the tree when
			// super.saveAttributes runs.
			xmlParent.addContent(slidesElt);
		
			//write out the default handler and our attributes:
			defaultHandler.writeTo(slidesElt, AxisHandler.defaultParam);
			// Axis handlers are written relative to defaultHandler, while the default itself is
			// written relative to AxisHandler.defaultParam.
			writeAttributes(slidesElt);
		
			super.saveAttributes(slidesElt);
		}
	}	//appendToXML
	
	synchronized void writeAttributes(Element slidesElt) {
		
		writeFlags(slidesElt, flags);
		if ( reverseMotion ) {
			slidesElt.addAttribute("reverseMotion", "true");
		}
		
		if ( motionCode != 0 ) {
			slidesElt.addAttribute("motion_code", Integer.toString(motionCode));
		}
		slidesElt.addAttribute("guide_row", Integer.toString(guideRow));
		slidesElt.addAttribute("guide_column", Integer.toString(guideColumn));

		//write out every axis that has a handler:
		for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
			if ( axisHandlers[ndx] != null ) {
				Element axisElt = new Element("SlideDOF");
					slidesElt.addContent(axisElt);
					
					// For a directional slide, every active slot is written as directionalTrans.
					// On reload, each of these goes back to the horizontal slot.
					if ( isDirectional() ) {
						axisElt.addAttribute("axis", "directionalTrans");
						if ( directionalTemplate != null )
							directionalTemplate.writeDirectionRef(axisElt);
						
					} else {
						axisElt.addAttribute("axis", axisNames[ndx]);
					}

					// affectsAxis is written only when it differs from the identity mapping that
					// parseElement sets up before reading.
					if ( ndx != affectsAxis[ndx] ) {
						axisElt.addAttribute("affectsAxis", affectedAxisNames[affectsAxis[ndx]]);
					}
					
					if ( axisReverseMotion[ndx] ) {
						axisElt.addAttribute("reverseMotion", "true");
					}
					
					axisHandlers[ndx].writeTo(axisElt,defaultHandler);
			}
		}	//for
	}	//writeAttributes
	
	void syncHandlersFromFlags() {
		//use flags to generate handler array:

		//set all handlers--if flags don't specify that
		//specific axes handlers are used, we set them accordingly
			
		for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
			// With flags 0, as in a newly built SlideAxes(Mapper), every slot becomes null and
			// every axis is ignored.
			if ( (flags & (1 << ndx)) != 0 )
				axisHandlers[ndx] = defaultHandler;
			else {
				axisHandlers[ndx] = null;
			}
		}
	}

	//default handler shared by all axes that don't specify their own
	public AxisHandler getDefaultHandler() {
		return defaultHandler;
	}
	public void setDefaultHandler( AxisHandler newDefault ) {
		for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
			// Only slots that hold the current default (the same object) move to the new one; axes
			// with their own handler keep it. The field is assigned afterwards because this test
			// needs the old value.
			if ( axisHandlers[ndx] == defaultHandler ) {
				axisHandlers[ndx] = newDefault;
			}
		}
		defaultHandler = newDefault;
	}
	
	
	public boolean isDirectional() {
		
		// Compares identity, not equality, with the shared DEFAULT instance.
		return ( directionalTemplate != ArcDirection.DEFAULT );
	}
	
	public boolean usesScaleOrRotate() {
		
		return (axisHandlers[AXIS_SCALE] != null ||
				axisHandlers[AXIS_ROTATE] != null ); 
	}
		
	public int getPackedFlags() {
		//this encodes motion_code from bit 6 upward in this flags value
		int result = flags;

		// Not masked. For example, flags 4099 (ONE_SHOT plus horizontal and vertical) with
		// motionCode 5 gives 4099 | 320 = 4419.
		result |= motionCode << 6;
		
		return result;
	}	//getPackedFlags
	
	AxisHandler resolveHandler(int axisNdx, AxisHandler emuHandler) {
		
		AxisHandler actualHandler = axisHandlers[axisNdx];
		// A null slot means the axis is ignored, and sendAxes skips it.
		if ( actualHandler == null )
			return null;				
					
		//check for "emulation" of this axis' handler:
		if ( actualHandler == defaultHandler &&
			 emuHandler != null &&
			 emuHandler != AxisHandler.defaultParam ) {
						
			//send the corresponding handler for the "parent"
			actualHandler = emuHandler;
		}
		// The emulation handler replaces only axes that use the shared default. Axes with their
		// own handler, and the defaultParam emulator, leave the result as it is.
		return actualHandler;
	}
		
	
	public void sendAxes( PacketHandler ph, AxisHandler emuHandler) 
												throws IOException {

		for ( int axisNdx = 0; axisNdx < AXIS_COUNT; axisNdx++ ) {
			AxisHandler aHandler = resolveHandler(axisNdx, emuHandler);
			
			if ( aHandler != null ) {
				mapper.printSendPacket(
					"(sending SlideAxis '" + axisNames[axisNdx] +
					"' affects '" + affectedAxisNames[affectsAxis[axisNdx]] +
					"')", 4 );
					
				// The slide-wide and per-axis reverse settings combine by XOR. If both are true,
				// the motion is not reversed.
				aHandler.sendSpeedParams(ph, axisNdx, affectsAxis[axisNdx],
												reverseMotion ^ axisReverseMotion[axisNdx]);
			}
		}
	}	//sendAxes
	
	
	public SlideAxes getDominantSlide() {
		
		return (SlideAxes) getDominantGesture();
	}
	
	
	public boolean conflictsWith( SlideAxes conslide ) {
		
		if ( conslide == null )
			return false;
		
		if ( isDirectional() && conslide.isDirectional() ) {
			
			//two directional slides conflict if their arc centers match:
			
			return (directionalTemplate.arcCenter == conslide.directionalTemplate.arcCenter);
		}
		else if ( isDirectional() ) {
			
			//directional slides get to use horz. or vert. motion -- so nothing can
			//use those axes elsewhere
				
			//horz:
			if ( conslide.axisHandlers[AXIS_HORIZONTAL] != null ) {
				// Math.sin takes radians. An arcCenter of 0 gives sin 0 = 0, below .8, so the
				// slide conflicts with any horizontal user. At pi/2, sin is 1 and there is no
				// conflict.
				if ( Math.abs(Math.sin(directionalTemplate.arcCenter)) < .8 ) {
					return true;
				}
			}
					
			//vert:
			if ( conslide.axisHandlers[AXIS_VERTICAL] != null ) {
				// An arcCenter of 0 gives cos 0 = 1, so there is no vertical conflict. At pi/4,
				// cos is about .707, so it conflicts with a vertical user.
				if ( Math.abs( Math.cos(directionalTemplate.arcCenter)) < .8 ) {
					return true;
				}
			}			
		}
		else if ( conslide.isDirectional() ) {
			
			//same check as above, with the other slide being directional
			
			//horz:
			if ( axisHandlers[AXIS_HORIZONTAL] != null ) {
				if ( Math.abs(Math.sin(conslide.directionalTemplate.arcCenter)) < .8 ) {
					return true;
				}
			}
					
			//vert:
			if ( axisHandlers[AXIS_VERTICAL] != null ) {
				if ( Math.abs( Math.cos(conslide.directionalTemplate.arcCenter)) < .8 ) {
					return true;
				}
			}
		}
		else {
			
			//neither are directional:
			//check if any axis is used by both
			
			for ( int axisNdx = 0; axisNdx < AXIS_COUNT; axisNdx++ ) {
			
				//both use this axis: they conflict if their overall reverseMotion
				//settings match, or if either redirects it via "affectsAxis":
				if ( axisHandlers[axisNdx] != null &&
					 conslide.axisHandlers[axisNdx] != null &&
					 ( reverseMotion == conslide.reverseMotion ||
					   affectsAxis[axisNdx] != axisNdx ||
					   conslide.affectsAxis[axisNdx] != axisNdx ) ) {
					// For example, both slides use horizontal with the same reverseMotion and no
					// redirection, so they conflict. With opposite reverseMotion and both identity
					// mappings, they do not.
					return true;	//we conflict!
				}
			}
		}
		return false;
	}	//conflictsWith
	
	
	public Object clone() {
		SlideAxes result = (SlideAxes) super.clone();		

		//copy the per-axis arrays:
		result.axisHandlers = new AxisHandler[this.axisHandlers.length];
		// Fresh arrays stop edits on the clone from changing this slide's per-axis settings.
		result.affectsAxis = new int[this.affectsAxis.length];
		result.axisReverseMotion = new boolean[this.axisReverseMotion.length];
		for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {

			//handlers are shared, not cloned
			result.affectsAxis[ndx] = this.affectsAxis[ndx];
			// Handler objects are shared by reference. This keeps the identity tests against
			// defaultHandler in setDefaultHandler and resolveHandler working when the clone's
			// default is the same object.
			result.axisHandlers[ndx] = this.axisHandlers[ndx];
			result.axisReverseMotion[ndx] = this.axisReverseMotion[ndx];
		}
		return result;
	}

	
	public boolean equals( Object o ) {

		if ( o != null && (o instanceof SlideAxes) ) {
			SlideAxes c = (SlideAxes) o;
			
			//check for equality to superclass:
			if ( super.equals(c) ) {

				//next check local data members:
				if ( (flags == c.flags)
					&&  reverseMotion == c.reverseMotion
					&& directionalTemplate.equals(c.directionalTemplate)
					&& defaultHandler.equals(c.defaultHandler)) {
						
                    // Per-axis mapping, reverse flag and handler must all match. A null handler
                    // matches only another null.
                    for ( int ndx = 0; ndx < AXIS_COUNT; ndx++ ) {
                        if ( affectsAxis[ndx] != c.affectsAxis[ndx] )
                            return false;
                        if ( axisReverseMotion[ndx] != c.axisReverseMotion[ndx] )
							return false;                            
                        if ( axisHandlers[ndx] != null ) {
                            if (  ! axisHandlers[ndx].equals(c.axisHandlers[ndx]) ) {
                                    return false;
                            }
                        } else if ( c.axisHandlers[ndx] != null ) {
                            return false;						
                        }
                    }	//for each axis
                    
                    return true;	//local equivalence
				}
			}
		}
		return false;
	}
	
	SlideAxes(Mapper mapper) {
		
		// A new default handler, then syncHandlersFromFlags with flags still 0, leaves every axis
		// null until flags are set and synced again.
		super(mapper, slideEventsMask, null);
		defaultHandler = new AxisHandler();
		syncHandlersFromFlags();
	}
	
	public SlideAxes(Element eventMapElt, Mapper mapper) {
		
		super(eventMapElt, mapper);
		// The handler slots are all still null here, so this only sets the field. It also gives
		// loadParam below defaultParam as its fallback.
		setDefaultHandler(AxisHandler.defaultParam);
		defaultHandler = AxisHandler.loadParam(eventMapElt, this, defaultHandler);

		// Runs after the default is loaded, so SlideDOF children without their own handler fall
		// back to it.
		parseElement(eventMapElt);
		
		getIcon();
		// Only slides built from a top-level element are registered as templates. The parent-tap
		// constructor below does not register.
		registerMacro(mapper.slideAxesTemplates);
	}

	public SlideAxes(Element eventTemplateElt, Mapper mapper, ContextualGesture parentChordTap) {
		
		super(mapper, slideEventsMask, null);
		this.setParent(parentChordTap);
		
		//use parent tap's overall handler for default slide handler:
		if ( parentChordTap != null &&
			 parentChordTap.transform != null ) {
			
			// Without a usable parent handler, the field initializer's AxisHandler.defaultParam stays
			// in place.
			defaultHandler = parentChordTap.transform;
		}
		
		// The element is parsed without loading a slide-level default, so the default stays the
		// parent's transform or the field initializer's value.
		parseElement(eventTemplateElt);
	}
}
