package quadevel.evmaps;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Attribute;
import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/** A key-like tap area on the surface, saved as a TapArea element */
public class SurfaceKey extends Gesture {
	
	/**
	 * Element name written by saveAttributes; the constructor reading an Element does not check
	 * it.
	 */
	static String xmlTagName = "TapArea";
	
	static final float defaultOffset = (float) 0;

	Bindings		lockKeys;
	
	Point2D.Float	center;
	int				fingerIndex = 0;
				// 0 == not assigned, 1..5 == thumb to pinky, negative on the left hand
	boolean			notTransformable = false;
				// true == will not be repositioned automatically
	Finger			fingerZone;

	float			xRadius = 0, yRadius = 0;	// half size of area
				// if zero, 1 is assumed
	int				keymatrixVersion = 0;
	int				surfaceVersion = 0;
	
	/**
	 * False when there is no mapper. Otherwise both the key matrix and the surface version must
	 * equal the mapper's.
	 */
	boolean matchesContext() {
		if (mapper != null && mapper.productKeyMatrix == keymatrixVersion
					&& surfaceVersion == mapper.imagerVersion.getSurfaceType())
			return true;
		
		return false;
	}

	/**
	 * A stored radius of 0 means 1. The raw field is still what gets saved and sent.
	 */
	float getXRadius() {
		if (xRadius == 0) {
			return 1f;
		}
		return xRadius;
	}
	
	float getYRadius() {
		if (yRadius == 0) {
			return 1f;
		}
		return yRadius;
	}
	
	/** Returns the bindings in effect for this behavior only */
	public Bindings getLockKeys() {
		return lockKeys;
	}

	/** Needed to perform deep clone of center */
	public Object clone() {
		SurfaceKey c = (SurfaceKey) super.clone();
		c.lockKeys = (Bindings) lockKeys.clone();
		c.center = (Point2D.Float) center.clone();
		// The copy keeps the name of the key it overrides, and is saved under it
		c.macroNameAttribute = macroName;
		return c;
	}
	/** Derives the labels, naming the macro after this tap area if it has no name */
	public void deriveLabels() {
		super.deriveLabels();
		
		if (macroNameAttribute == null) {
			macroName = this.toString();
		}
	}


	/** Overridden to force any internal nodes to not allow children. */
	protected GestureTreeNode createTreeNode(GestureTreeNode parentNode) {
		GestureTreeNode p = super.createTreeNode(parentNode);
		
		if (p != null) {
			p.setAllowsChildren(false);
		}
		return p;
	}

	public int assignFinger(Mapper mapper) {
		// Fixed areas belong to no finger and get a fresh Finger zone.
		if ((gestureType & 0x200000) == 0x200000) {
			fingerIndex = 0;
			fingerZone = new Finger();

		} else {
			Hand		hand;
			
			if (center.x > 0) {
				hand = mapper.rightHand;
			} else {
				hand = mapper.leftHand;
			}
			
			setHandType(hand);
			
			if (fingerIndex == 0) {
				float		xMinDist = Float.MAX_VALUE;
				float		yMinDist = Float.MAX_VALUE;;
				int			finger=0;
				float		xDist, yDist;
				
				// Pick the finger column horizontally closest to the center
				for (int i=2; i<=5; i++) {
					xDist = center.x - hand.fingers[i].position.x;
					yDist = center.y - hand.fingers[i].position.y;
					
					xDist = Math.abs(xDist);
					if (xDist < xMinDist) {
						xMinDist = xDist;
						finger = i;
						yMinDist = Math.abs(yDist);
					}
				}
				
				fingerIndex = finger;

				// Snaps only when the key lies within 1 unit vertically of the chosen finger.
				if (yMinDist < 1f) {
					// Snap an index or pinky finger's origin to this key
					if (fingerIndex == 2 || fingerIndex == 5) {
						hand.fingers[fingerIndex].setOrigin(center.x, center.y);
					}
				}
				
			} else if ((gestureType & 0x400000) == 0x400000) {
				hand.setFingerPosition(fingerIndex, center.x, center.y);
			}
			
			// Stores the finger in bits 16-19 before the left-hand sign flip, so the field is
			// always positive. For example, middle (3) becomes 0x30000.
			gestureType |= (fingerIndex << 16) & 0xF0000;
			fingerZone = hand.fingers[fingerIndex];

			// Negated only after the fingers[] lookup, because the array needs a non-negative
			// index.
			if (hand == mapper.leftHand)
				fingerIndex = -fingerIndex;
		}
		
		return fingerIndex;
	}


	synchronized void appendToXML(Element parent, String path) {
		saveAttributes(parent);
	}

	/**
	 * Saves attributes
	 */
	synchronized void saveAttributes(Element parent) {
		// An overridden area writes only the dominant area's element and none of its own
		// attributes.
		if (isOverridden()) {
			// Only save the dominant Tap Area
			getDominantTapArea().saveAttributes(parent);
			return;
		}
		
		Element	e = new Element(xmlTagName);
		
		parent.addContent(e);
		
		e.addAttribute("xcenter", Mapper.decimalFormat.format(center.x));
		e.addAttribute("ycenter", Mapper.decimalFormat.format(center.y));
				
		// An omitted xradius loads back as 0.
		if (xRadius != 0)
			e.addAttribute("xradius", Mapper.decimalFormat.format(xRadius));
		// An omitted yradius loads back equal to xRadius.
		if (yRadius != xRadius)
			e.addAttribute("yradius", Mapper.decimalFormat.format(yRadius));
			
		if ((gestureType & 0x200000) != 0)
			e.addAttribute("isFixed", "true");
		if ((gestureType & 0x800000) != 0)
			e.addAttribute("isRectangular", "true");
			
		if (notTransformable)
			e.addAttribute("isTransformable", "false");
		
		if ((gestureType & 0x400000) != 0)
			e.addAttribute("inHomeRow", "true");
			
		// fingerColumn is written only for thumb or home-row keys.
		if (((gestureType & 2) != 0
					|| (gestureType & 0x400000) != 0)
					&& fingerZone != null && fingerZone.name != null) {
			e.addAttribute("fingerColumn", fingerZone.name);
		}
	
		if (lockKeys != null && lockKeys.getValue() != 0) {
			lockKeys.saveToXML(e);
		}
		
		if (keymatrixVersion != 0) {
			e.addAttribute("keymatrix_version", Integer.toString(keymatrixVersion));
		}
		if (surfaceVersion != 0) {
			e.addAttribute("surface_version", Integer.toString(surfaceVersion));
		}
		
		// Base attributes go into this element, not into the parent.
		super.saveAttributes(e);
	}

	/** Scales a value by 400 into a short */
	public static short toShortUnits(double inches) {
		return (short) (inches * 400.0);
	}
	
	
	/** Implements the protocol packet send method */
	public void sendPacket(PacketHandler kp, int connectionIndex)
			throws IOException {
		// While the second sector is sent, keys bound to lock or layout flags are skipped unless
		// the current layout context shares one of them.
		if (mapper.sendingSecondSector && lockKeys.getValue() != 0
					&& (mapper.getCurrentLayoutContext().getValue() & lockKeys.getValue()) == 0)
			return;

		// Check that this value really sends keys
		if (getEditableMacro().getDominantGesture().getEventList().size() == 0)
			return;

		short			valueWord[];
		
		valueWord = new short[8];
		
		// The 32-bit type is split into low and high 16-bit words.
		valueWord[0] = (short)(gestureType & 0xFFFF);
		valueWord[1] = (short)((gestureType >> 16) & 0xFFFF);
		
		mapper.printSendPacket("(sending TapArea '" + toString() + "')", 3);
		
		valueWord[2] = (short)(lockKeys.getValue() & 0xFFFF);
		
		valueWord[3] = (short) (connectionIndex & 0xFFFF);

		valueWord[4] = toShortUnits(center.getX());
		valueWord[5] = toShortUnits(center.getY());
		// Raw radii are sent here, so 0 goes out as 0 rather than the 1 that getXRadius assumes.
		valueWord[6] = toShortUnits(xRadius);
		valueWord[7] = toShortUnits(yRadius);

		// Send the tap area to the device
		
		Packet	pk = new Packet();
		
		pk.setMsgType((byte) 0x81);
		pk.setMsgFlags((byte) 0x01);
		pk.setDataShorts(valueWord);
		kp.sendPacket(pk);
		
		// Sent after the tap area packet.
		super.send2GestureProcessor(kp);
	}
	
	public final Point2D.Float getFingerCenter() {
		return fingerZone.scratch;
	}
	
	
	public void transform(float x, float y, float theta, float xC, float yC,
						float xMag, float yMag) {
		if (notTransformable) {
			return;
		}
		
		// Pure translation skips the polar round trip and its rounding.
		if (theta == 0 && xMag == 1 && yMag == 1) {
			center.x += x;
			center.y += y;
			return;
		}
		
		double	thetaC = java.lang.Math.atan2(center.y - yC, center.x - xC);
		double	r = java.lang.Math.sqrt(
								(center.y - yC) * (center.y - yC)
								+ (center.x - xC) * (center.x - xC));
		
		// Magnification applies to the already-translated point, so it scales about (0,0).
		center.x = (float) (r * java.lang.Math.cos(thetaC + theta) + x + xC) * xMag;
		center.y = (float) (r * java.lang.Math.sin(thetaC + theta) + y + yC) * yMag;
	}
	
	
	/**
	 * Rotates a tap area about its finger position. Index and pinky keys rotate about the
	 * finger's origin instead when it is horizontally closer. Unassigned and thumb keys
	 * are not rotated.
	 */
	public void rotate(float delta) {
		// abs because left-hand fingers are stored negative.
		int		f = java.lang.Math.abs(fingerIndex);

		if (notTransformable
				|| delta == 0
				|| f == 0
				|| f == 1)
			return;
			
		java.awt.geom.Point2D.Float rotCenter;		// Center of rotation
		
		// Index and pinky keys rotate about whichever of origin or position is horizontally
		// nearer.
		if (f == 2 || f == 5) {
			if (java.lang.Math.abs(center.x - fingerZone.origin.x)
						< java.lang.Math.abs(center.x - fingerZone.position.x)) {
						
				rotCenter = fingerZone.origin;
			} else {
				rotCenter = fingerZone.position;
			}
		} else
			rotCenter = fingerZone.position;
	
		double	thetaC = java.lang.Math.atan2(center.y - rotCenter.y, center.x - rotCenter.x);
		double	r = java.lang.Math.sqrt(
								(center.y - rotCenter.y) * (center.y - rotCenter.y)
								+ (center.x - rotCenter.x) * (center.x - rotCenter.x));
		
		center.x = (float) (r * java.lang.Math.cos(thetaC + delta) + rotCenter.x);
		center.y = (float) (r * java.lang.Math.sin(thetaC + delta) + rotCenter.y);
	}
	
	


	/** Returns the behavior with the highest priority overlapping tap area */
	public SurfaceKey getDominantTapArea() {
		return (SurfaceKey) getDominantGesture();
	}
	
	/** Returns the icon to use for the dominant gesture in this macro */
	public Icon getIcon() {
		if (icon == null) {
			URL url = getIconURL();

			// Fallback resource resolved relative to this class's package.
			if (url == null) {
				// Note: dependent on known icon file name
				url = getClass().getResource("editor/gesture_icons/KKEY.gif");
			}
			if (url != null) {
				icon = new ImageIcon(url);
			}
		}
		
		return icon;
	}

	/** Returns the general class name of this gesture */
	public String getCommonClassName() {
		return "SurfaceKey";
	}

	/** Equivalence test needed to analyze overlapping behaviors in the editor multimacro
	 * editor */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof SurfaceKey) {
			SurfaceKey o = (SurfaceKey) obj;
	
			if (super.equals(o)) {
				// Exact float comparison.
				if (center.x == o.center.x && center.y == o.center.y
							&& xRadius == o.xRadius && yRadius == o.yRadius) {
					return true;
				}
			}
		}
		
		return false;
	}


	SurfaceKey (Mapper m, Point2D.Float c) {
		super(m, tapAreaMask, null);
		
		center = c;
		lockKeys = new Bindings();
		fingerZone = new Finger();
	}

	SurfaceKey (Element e, Mapper m) {
		super(e, m);
		
		// Replaces whatever type the base constructor set.
		gestureType = tapAreaMask;
		
		try {
			lockKeys = new Bindings(e);

			float x, y;
			
			x = (float) 0.0; y = (float) 0.0;
			
			Attribute a = e.getAttribute("xcenter");
			if (a != null) {
				x = a.getFloatValue();
			}
			a = e.getAttribute("ycenter");
			if (a != null) {
				y = a.getFloatValue();
			}
			center = new Point2D.Float(x, y);

			xRadius = (float) 0.0;
			// "radius" takes precedence over "xradius". A width gives half its value.
			a = e.getAttribute("radius");
			if (a == null) {
				a = e.getAttribute("xradius");
			}
			if (a != null) {
				xRadius = a.getFloatValue();
			
			} else {
				a = e.getAttribute("width");
				if (a != null) {
					xRadius = (float) 0.5 * a.getFloatValue();
				}
			}
			a = e.getAttribute("yradius");
			if (a != null) {
				yRadius = a.getFloatValue();
			} else {
				a = e.getAttribute("height");
				if (a != null) {
					yRadius = (float) 0.5 * a.getFloatValue();
				} else {
					// Mirrors saveAttributes, which omits yradius when it equals xRadius.
					yRadius = xRadius;
				}
			}
			
			a = e.getAttribute("isRectangular");
			if (a != null && a.getBooleanValue()) {
				gestureType |= 0x800000;

				float xMin, xMax, yMin, yMax;
				
				xMin = xMax = yMin = yMax = (float) 0;
				
				// The bounds replace center and radii only when all four are given
				a = e.getAttribute("xmin");
				if (a != null) {
					xMin = a.getFloatValue();
					a = e.getAttribute("ymin");
					if (a != null) {
						yMin = a.getFloatValue();
						a = e.getAttribute("xmax");
						if (a != null) {
							xMax = a.getFloatValue();
							a = e.getAttribute("ymax");
							if (a != null) {
								yMax = a.getFloatValue();
								
								// For example, xmin 1 and xmax 3 give an x center of 2 and an
								// xRadius of 1.
								center = new Point2D.Float((float) (0.5 * (xMin + xMax)),
													(float) (0.5 * (yMin + yMax)));
								xRadius = 0.5f * (xMax - xMin);
								yRadius = 0.5f * (yMax - yMin);
							}
						}
					}
				}
			}
						
			a = e.getAttribute("isFixed");
			if (a != null && a.getBooleanValue()) {
				gestureType |= 0x200000;
			}
			a = e.getAttribute("isTransformable");
			if (a != null && !a.getBooleanValue()) {
				notTransformable = true;
			}
			a = e.getAttribute("inHomeRow");
			if (a != null && a.getBooleanValue()) {
				gestureType |= 0x400000;
			}
			// An unrecognised column name leaves the key unassigned.
			fingerIndex = 0;	// "off the keyboard"
			a = e.getAttribute("fingerColumn");
			if (a != null) {
				String	finger = a.getValue();
				
				if (finger.equalsIgnoreCase("thumb")) {
					gestureType |= 0x2;
					fingerIndex = 1;
				} else if (finger.equalsIgnoreCase("index")) {
					gestureType |= 0x4;
					fingerIndex = 2;
				} else if (finger.equalsIgnoreCase("middle")) {
					gestureType |= 0x8;
					fingerIndex = 3;
				} else if (finger.equalsIgnoreCase("ring")
							|| finger.equalsIgnoreCase("fourth")) {
					gestureType |= 0x10;
					fingerIndex = 4;
				} else if (finger.equalsIgnoreCase("pinky")) {
					gestureType |= 0x20;
					fingerIndex = 5;
				}
			}
			
			// Without explicit versions, the area takes the mapper's current ones.
			surfaceVersion = mapper.getImagerVersion().getSurfaceType();
			a = e.getAttribute("surface_version");
			if (a != null) {
				surfaceVersion = a.getIntValue();
			}
			
			keymatrixVersion = mapper.keyMatrixVersion;
			a = e.getAttribute("keymatrix_version");
			if (a != null) {
				keymatrixVersion = a.getIntValue();
			}
			
		} catch (Exception ex) {
			// Fields parsed before the failure keep their values. center and lockKeys are made
			// non-null for assignFinger and sending.
			addParseWarning("Improperly formatted TapArea element", 3, e);
			center = new Point2D.Float((float) (0.0), (float) (0.0));
			
			if (lockKeys == null) {
				lockKeys = new Bindings();
			}
		}

		// Runs even after a parse failure, using the reset center.
		assignFinger(m);
	}
}
