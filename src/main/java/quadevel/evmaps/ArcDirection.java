package quadevel.evmaps;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Representation of gesture direction.
 */
class ArcDirection extends Gesture {
  static String defaultElementName = "DirectionParamTemplate";
  static String paramRefAttrName = "direction_param_ref";
  
  public static ArcDirection DEFAULT = new ArcDirection();
    
  float arcCenter = 0.0f;	// arc center in radians
  float arcSize = 0.0f;	// arc size in radians
  

  // converts an angle in radians to a 16-bit fraction of a full turn
  public static short toShortAngle(float theta)
  {
    // Example: PI/2 gives 0.25*65536 = 16384. A full turn gives 65536, which wraps to 0 as a
    // short; PI gives 32768, which wraps to -32768.
    return (short)(((int)( (theta/(Math.PI*2)) * 65536.0)));	
  }
  
  // element name used for error handling
  static ArcDirection fromElement(Element e, Gesture owner)
  {		
    // see if there's a reference to a preinitialized direction argument
    String dirArgRef = e.getAttributeValue(paramRefAttrName);
    Mapper mapper = owner.getMapper();
    // A named reference is tried first; an unresolved one is reported, and the explicit attributes
    // are then tried as a fallback.
    if (dirArgRef != null)
    {
      Object dirArg = mapper.directionTemplates.get(dirArgRef);
      if ((dirArg != null) && (dirArg instanceof ArcDirection))
        return (ArcDirection)dirArg;			
      owner.addParseMissing(defaultElementName,dirArgRef,
                            5);		
    }
    
    // else see if there are explicitly defined arc coordinates
    try
      {
        // null is returned when neither arcCenter nor arcSize is present.
        if (e.getAttribute("arcCenter") != null)
          return new ArcDirection(e, mapper);				
        else if (e.getAttribute("arcSize") != null)
          return new ArcDirection(e, mapper);
      }		
    catch (Exception exc)
      {
        owner.addParseWarning("Improperly formatted arc direction attributes:  ",
                              5, e);
        exc.printStackTrace();
      }
    return null;
  }
  
  synchronized  void writeArcAttributes(Element defElement)
  {
    // Angles are stored as radians and written as degrees.
    defElement.addAttribute("arcCenter", 
                            Mapper.decimalFormat.format(arcCenter*180.0/Math.PI));
    defElement.addAttribute("arcSize", 
                            Mapper.decimalFormat.format(arcSize*180.0/Math.PI));
  }
  
  // This is an existing tuple
  synchronized  void writeDirectionRef(Element subjectElement)
  {
    if (isTemplate())
      subjectElement.addAttribute(paramRefAttrName, macroName);		    
    else
      writeArcAttributes(subjectElement); 		    
  }
  
  // in this case we dynamically prepend the ParamTemplate
  synchronized void appendToXML(Element parentElement, String contextLabel) 
  {
    // An overridden direction is written as its dominant direction.
    if (isOverridden())
      {
        getDominantDirection().appendToXML(parentElement, contextLabel);
        return;
      }
    if (contextLabel == null)
      contextLabel = defaultElementName;
    
    Element defElement = new Element(contextLabel);
    writeArcAttributes(defElement);
    super.saveAttributes(defElement);	// write macro name if one has been assigned				
    parentElement.addContent(defElement);  // insert into the model
  }	
  
  public ArcDirection getDominantDirection()
  {
    return (ArcDirection)getDominantGesture();
  }
  
  public boolean equals(Object obj)
  {
    return ((obj != null) && (obj instanceof ArcDirection) &&
            (((ArcDirection)obj).arcCenter == arcCenter) &&
            (((ArcDirection)obj).arcSize == arcSize));
  }
  
  // packs center (low 16 bits) and size (high 16 bits) into one int
  public int getPackedArc()
  {
    // The center is masked to 16 bits so sign extension cannot spill into the size half. Example:
    // center 16384 and size 8192 pack to 0x20004000.
    return (toShortAngle(arcCenter) & 0xffff) |
      (toShortAngle(arcSize) << 16);
  }
  
  // default constructor
  ArcDirection()
  {
    super(null,0,null);
  }
  
  ArcDirection(Element e, Mapper mapper)
  {
    super(e,mapper);
    // The macro is registered before the attributes are parsed, so a failed parse still leaves it
    // in the table with zero angles.
    registerMacro(mapper.directionTemplates);		
    try
      {
        Attribute attr = e.getAttribute("arcCenter");
        if (attr != null)
          this.arcCenter = (float) (Math.PI * attr.getDoubleValue()/180);
        attr = e.getAttribute("arcSize");
        if (attr != null)
          this.arcSize = (float) (Math.PI * attr.getDoubleValue()/180);
      }
    catch (Exception exc)
      {
        addParseWarning("Improperly formatted arc direction attributes:  ",
                                  5, e);
        exc.printStackTrace();
      }
  }
}
