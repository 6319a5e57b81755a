package quadevel.evmaps;

import java.io.IOException;
import java.util.StringTokenizer;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/** A *complete* event that includes timing information, type(actions, keystrokes, mouse movements, etc..)
    and info to be able to determine whether the event is usable under a given condition or not.*/
public abstract class FWEvent implements Cloneable
{
  public static final int 
    //Internal Event Types
    CHORD_MODIFIER_TYPE                    = 0x80,  LEFT_MODIFIER_TYPE         = 0x81, 
    PRESERVE_DELAY_TYPE                    = 0x82,  NUMBER_PAD_TYPE            = 0x83, 
    SYMBOL_PAD_TYPE                        = 0x84,  PUNCT_PAD_TYPE             = 0x85,
    SPECIAL_TYPE                           = 0x86,  RESERVED_TYPE              = 0x87,
    //Output Event Types
    FUNCTION_KEY_TYPE                      = 0x43,  KEY_TYPE                   = 0x41,
    MOUSE_TYPE                             = 0x42,  BUTTON_TYPE                = 0x44,
    BYTE_KEY_TYPE                          = 0x45,  CONSUMER_TYPE              = 0x46,
    EXTRA_TYPE                             = 0x47,
    //Chord Event Types
    ACTION_TYPE                            = 0x20,  ONE_SHOT_ACTION_TYPE       = 0x21,
    LOCKING_ACTION_TYPE                    = 0x22,  FAST_SHOT_ACTION_TYPE      = 0x24,
    NUMBER_PAD_INTERNAL_TYPE               = 0x14,  BOTH_HANDS_TYPE            = 0x13,
    LEFT_HAND_TYPE                         = 0x11,  RIGHT_HAND_TYPE            = 0x12,
    MODCHORD_TYPE                          = 0x10;
 
  /**
   * This instance is built with a null Mapper, so it must not be used where a Mapper is needed.
   */
  public static final USBKeyEvent BLANK_CHORD_MODIFIER = new USBKeyEvent (null,CHORD_MODIFIER_TYPE);
  
  public static USBKeyEvent chordModifierBlank;
  public static USBKeyEvent numberPadBlank;
  public static USBKeyEvent leftModifierBlank;
  public static USBKeyEvent preserveDelayBlank;
  
  public static USBMouseEvent functionKeyBlank;
  public static USBMouseEvent keyBlank;
  public static USBMouseEvent mouseBlank;
  public static USBMouseEvent buttonBlank;
  public static USBMouseEvent byteKeyBlank;
  public static USBMouseEvent consumerBlank;
  public static USBMouseEvent extraBlank;
  
  public static MacroRefEvent actionBlank;
  public static MacroRefEvent oneShotBlank;
  public static MacroRefEvent fastShotBlank;
  public static MacroRefEvent defaultBlank;
  
  public static HandEvent internalNumberBlank;
  public static HandEvent bothHandsBlank;
  public static HandEvent leftHandBlank;
  public static HandEvent rightHandBlank;
  public static HandEvent modchordBlank;
  
  public static boolean blankEventsCreated = false;
  
  /**
   * Each call replaces every shared blank with a new one bound to the given Mapper.
   */
  public static void createBlankEvents(Mapper mapper)
  {
    chordModifierBlank  = new USBKeyEvent (mapper,FWEvent.CHORD_MODIFIER_TYPE);
    numberPadBlank      = new USBKeyEvent (mapper,FWEvent.NUMBER_PAD_TYPE);
    leftModifierBlank   = new USBKeyEvent (mapper,FWEvent.LEFT_MODIFIER_TYPE);
    preserveDelayBlank  = new USBKeyEvent (mapper,FWEvent.PRESERVE_DELAY_TYPE);
    
    functionKeyBlank = new USBMouseEvent (mapper,FWEvent.FUNCTION_KEY_TYPE);
    keyBlank         = new USBMouseEvent (mapper,FWEvent.KEY_TYPE);
    mouseBlank       = new USBMouseEvent (mapper,FWEvent.MOUSE_TYPE);
    buttonBlank      = new USBMouseEvent (mapper,FWEvent.BUTTON_TYPE);
    byteKeyBlank     = new USBMouseEvent (mapper,FWEvent.BYTE_KEY_TYPE);
    consumerBlank    = new USBMouseEvent (mapper,FWEvent.CONSUMER_TYPE);
    extraBlank       = new USBMouseEvent (mapper,FWEvent.EXTRA_TYPE);
    
    actionBlank      = new MacroRefEvent (mapper,FWEvent.ACTION_TYPE);
    oneShotBlank     = new MacroRefEvent (mapper,FWEvent.ONE_SHOT_ACTION_TYPE);
    fastShotBlank    = new MacroRefEvent(mapper,FWEvent.FAST_SHOT_ACTION_TYPE);
    defaultBlank     = new MacroRefEvent(mapper,FWEvent.LOCKING_ACTION_TYPE);
    
    internalNumberBlank = new HandEvent(mapper,FWEvent.NUMBER_PAD_INTERNAL_TYPE);
    bothHandsBlank      = new HandEvent(mapper,FWEvent.BOTH_HANDS_TYPE);
    leftHandBlank       = new HandEvent(mapper,FWEvent.LEFT_HAND_TYPE);
    rightHandBlank      = new HandEvent(mapper,FWEvent.RIGHT_HAND_TYPE);
    modchordBlank       = new HandEvent(mapper,FWEvent.MODCHORD_TYPE);
    
    blankEventsCreated  = true;
  }
  
  public static FWEvent getBlankEvent(Mapper mapper, int typeId)
  {
    // Blanks are made lazily on first use with the first caller's Mapper; later calls with another
    // Mapper still get those blanks.
    if (!blankEventsCreated)
      createBlankEvents(mapper);
    
    switch (typeId)
    {
    //Internal Event Types
      case NUMBER_PAD_TYPE:  
        return (numberPadBlank); 
      case PRESERVE_DELAY_TYPE:  
        return (preserveDelayBlank); 
      case LEFT_MODIFIER_TYPE:  
        return (leftModifierBlank); 
      case CHORD_MODIFIER_TYPE:  
        return (chordModifierBlank); 
    //Output Event Types
      case KEY_TYPE:  
        return (keyBlank); 
      case MOUSE_TYPE: 
        return (mouseBlank); 
      case BUTTON_TYPE: 
        return (buttonBlank); 
      case BYTE_KEY_TYPE: 
        return (byteKeyBlank); 
      case CONSUMER_TYPE: 
        return (consumerBlank);
      case EXTRA_TYPE: 
        return (extraBlank);
      case FUNCTION_KEY_TYPE: 
        return (functionKeyBlank);
    //Chord Event Types
      case ACTION_TYPE: 
        return (actionBlank);
      case ONE_SHOT_ACTION_TYPE: 
        return (oneShotBlank);
      case FAST_SHOT_ACTION_TYPE: 
        return (fastShotBlank);
      case  NUMBER_PAD_INTERNAL_TYPE: 
        return (internalNumberBlank);
      case BOTH_HANDS_TYPE: 
        return (bothHandsBlank);
      case LEFT_HAND_TYPE: 
        return (leftHandBlank);
      case RIGHT_HAND_TYPE: 
        return (rightHandBlank);
      case MODCHORD_TYPE: 
        return (modchordBlank);
      // LOCKING_ACTION_TYPE and any unknown type both get the locking blank; the SYMBOL, PUNCT,
      // SPECIAL and RESERVED types fall to it too.
      default:
        return (defaultBlank);
    } 
  }

  public final static int LEFT_CTRL       = 0x00000001, //Masks for general purpose event modifiers/flags
  LEFT_SHIFT          = 0x00000002,
  LEFT_ALT            = 0x00000004,
  LEFT_GUI            = 0x00000008,
  RIGHT_CTRL          = 0x00000010,
  RIGHT_SHIFT         = 0x00000020,
  RIGHT_ALT           = 0x00000040,
  RIGHT_GUI           = 0x00000080,
  BUTTON1             = 0x00000100,
  BUTTON2             = 0x00000200,
  BUTTON3             = 0x00000400, 
  BUTTON4             = 0x00000800, 
  BUTTON5             = 0x00001000, 
  BUTTON6             = 0x00002000, 
  BUTTON7             = 0x00004000, 
  BUTTON8             = 0x00008000, 
  ONE_SHOT_FLAG       = 0x80000000,
  LOCKING_FLAG        = 0x40000000; //also to go in "modifiers"
  /**
   * Has the same value as RIGHT_SHIFT.
   */
  final static int HIDDEN_FLAG = 0x20;
  /**
   * 0xC00000FF keeps the one-shot and locking flags plus bits 0..7.
   */
  public final static int MODIFIER_CLEAR_MASK = 0xC00000FF, //one-shot and locking flags plus the keyboard modifier bits
  DELAY_FLAG_MASK     = 0x3F000000,
  MOUSE_BUTTON_MASK   = 0x0000FF00;
  
  public final static String[] MODIFIER_NAMES =  // names of the modifier bits, used for parsing and saving to XML
  {
    "LeftCtrl",
    "LeftShift",
    "LeftAlt",
    "LeftGUI/LeftWin/LeftMeta/LeftCmd",
    "RightCtrl",
    "RightShift", 
    "RightAlt",
    "RightGUI/RightWin/RightMeta/RightCmd",
    "Button1",
    "Button2",
    "Button3", 
    "Button4", 
    "Button5", 
    "Button6", 
    "Button7", 
    "Button8",
    "ModchordWThumb (Internal)",
    "LeftHand (Internal)",
    "RightHand (Internal)",
    "BothHands (Internal)",
    "NumberPad (Internal)",
    "SymbolPad (Internal)",
    "PunctPad (Internal)",
    "PreserveDelay (Internal)",
    "oneShot", 
    "fastShot",
    "locking",
    "axisLocking",
    "momentumEnabled", 
    "ReservedX29", 
    "AutoAlt", 
    "AutoCmd",
  };
  
  Mapper mapper; //our access to the other portions of the mapping editor subsystem
  int typeId; // one of the FWEvent.*_TYPE constants, example: chord, action/event, mouse-move
  long delay; //in milliseconds
  int modifiers; //a combination of the above modifier bits
  int duration; //in milliseconds
  OperatingSystem usableContexts;
  Bindings usableLayouts;
  boolean blank = false;

    
  /*------------------------------- Parsing Methods -------------------------------*/
  /** Parses the "delay" attribute in milliseconds and returns it*/
  public int parseDelay (Element eltEvent)
  { int tmpDelay = 0;
    // A non-integer value is reported and the delay falls back to 0; parsing goes on.
    try
    { 
      Attribute attrDelay = eltEvent.getAttribute ("delay");
      
      if (attrDelay!=null)
        tmpDelay= attrDelay.getIntValue();
         
    } catch (DataConversionException ex)
    {
      mapper.printParseError ( "delay attribute not specified as integer:  "+eltEvent.getAttributeValue("delay"), 5,eltEvent);
      ex.printStackTrace();
    }
    return tmpDelay;
  }
  
  /** Parses the "duration" attribute in milliseconds and returns it*/
  public int parseDuration (Element eltEvent)
  { int tmpDuration = 0;
    // A non-integer value is reported and the duration falls back to 0.
    try
    { 
      Attribute attrDuration= eltEvent.getAttribute ("duration");
      
      if (attrDuration!=null)
        tmpDuration=  attrDuration.getIntValue();
      
    } catch (DataConversionException ex)
    {
      mapper.printParseError ( "duration attribute not specified as integer:  "+eltEvent.getAttributeValue("duration"), 5,eltEvent);
      ex.printStackTrace();
    }
    return tmpDuration;
  }
  

/** Returns the shorts that correspond to the FWEvent in a data
   format that can be sent down to the GestureProcessor (GP) to be added to a macro. 
We return a null to indicate that the event doesn't require a GestureProcessor
event, and that it can be handled locally.
   */   
public abstract short[] format4GestureProcessor();
  
  /* Saves event to XML*/
public abstract void save2XML(Element parentElt); 

/**Adds the delay, duration, modifier and context attributes to eltEvent
and appends it to parentElt */
void saveToXML (Element eltEvent, Element parentElt)
{
  // Zero delay and duration are left out of the XML, and the parse methods read a missing
  // attribute back as 0.
  if ((this.getDelay()!=0))
    eltEvent.addAttribute ("delay", Long.toString(this.getDelay()));
  if ((this.getDuration()!=0))
    eltEvent.addAttribute ("duration",  Integer.toString (duration));
  saveModifiers2XML (eltEvent,this.modifiers);
  if (usableContexts!=null && usableContexts.getValue()!=0)
    usableContexts.saveToXML (eltEvent);
  if (usableLayouts!=null && usableLayouts.getValue()!=0)
    usableLayouts.saveToXML (eltEvent);
  
  parentElt.addContent (eltEvent);
}
  
  //---Start Method To Send A Single Event to the GestureProcessor (GP)---
  
  /**Sends this event to the Gesture Processor (GP). */
  public void send2GestureProcessor (PacketHandler handler) throws IOException
  {
    short[] destination = this.format4GestureProcessor();
    
    /* If the event returned by the format4GestureProcessor method should be handled
     by the local host, then we ignore it here.  Otherwise the event needs to be sent down
     to the Gesture Processor */
    if (destination!=null)
    {
      Packet packet = new Packet();
      // Message type 0x88 with flag 1 carries one event's shorts to the Gesture Processor.
      packet.setMsgType ((byte)0x88);
      packet.setMsgFlags ((byte)1);
      packet.setDataShorts (destination);
      
      handler.sendPacket (packet);
    }   
  }
  //---End Method To Send A Single Event to the GestureProcessor (GP)---
  
  public boolean isEventActive (OperatingSystem currentOS,Bindings currentLayout)
  {
    boolean eventIsActiveOS = true;
    boolean eventIsActiveLayout = true;
    
    // Both context sets are compared by ANDing their getValue() values; a nonzero result means they
    // share an OS. An event with no usable contexts is active on every OS.
    if (currentOS!=null && this.usableContexts!=null && this.usableContexts.getValue()!=0)
      eventIsActiveOS= ((currentOS.getValue()&this.usableContexts.getValue())!=0);
   
    if (currentLayout!=null)
    { 
      if (this.usableLayouts!=null && this.usableLayouts.getValue()!=0)
        eventIsActiveLayout= ((currentLayout.getValue()&this.usableLayouts.getValue())!=0);
      else 
        if (currentLayout.andValue (Bindings.PAD_LOCKS)!=0 && currentLayout.andValue (Bindings.PAD_LOCKS)==currentLayout.getValue())
          eventIsActiveLayout=false;
    }
    return (eventIsActiveOS && eventIsActiveLayout);
  }

  /* Determines whether this event can be combined with the other event; returns the modifiers if so, else -1*/ 
  public int isCombinable (FWEvent otherEvent)
  {
    /* Events of the same type, delay, layouts and modifiers whose usable contexts
     do not overlap can be combined*/
    if ((otherEvent!=null && otherEvent.typeId ==  this.typeId && otherEvent.delay == this.delay &&
         otherEvent.usableLayouts.matchesExactly (this.usableLayouts)&& otherEvent.usableLayouts.getValue()==0 &&
         otherEvent.usableContexts.andValue (this.usableContexts)==0 && otherEvent.usableContexts.getValue()!=0 &&
         this.usableContexts.getValue()!=0 && otherEvent.modifiers==this.modifiers))
    { 
      // The returned modifiers are a combine signal; -1 means "not combinable".
      return this.modifiers;
    }
    return -1; //don't actually combine with other event
  }  
  
 /**compares type, delay, duration, modifiers and the usable contexts and layouts of both events*/
 public boolean equals (Object other)
 {
   if ((other!=null && other instanceof FWEvent))
   {   
      FWEvent otherEvent = (FWEvent) other;
      // usableContexts and usableLayouts must be non-null on both events or this throws.
      if (otherEvent.typeId ==  (this.typeId) && otherEvent.delay == (this.delay) &&
          otherEvent.duration == (this.duration) && otherEvent.modifiers == (this.modifiers) &&
          otherEvent.usableContexts.matchesExactly (this.usableContexts) &&
          otherEvent.usableLayouts.matchesExactly (this.usableLayouts))
          return true;
      else
        return false;
   }
   else
     return false;
  
 } 
 
       
  public Object clone()
  {
    try
    {
      // super.clone copies fields shallowly; the OS and layout sets are cloned so the copy can
      // change them without touching the original.
      FWEvent result= (FWEvent)super.clone(); //will shallow copy all of the fields - we reinstantiate & copy the OSes/Layout ones here
      // A clone is a real event even when it is made from a shared blank template.
      result.blank=false;
      result.usableContexts= (OperatingSystem)usableContexts.clone();
      result.usableLayouts = (Bindings)usableLayouts.clone();
      return result;
    }
    catch (CloneNotSupportedException e)
    {
        throw new InternalError();
    }
  }  
  
  /** Parses the set of modifiers from the element and returns them.*/
  public int parseModifiers (Element eltEvent)
  {
   
    int tmpModifiers=0;
    
    String modifiersString = eltEvent.getAttributeValue ("modifiers");
    // A missing attribute means no modifiers at all.
    if (modifiersString==null)
      return 0;
    
    StringTokenizer tokens = new StringTokenizer (modifiersString);
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      if (token!=null)
      {
        int i=0;
        for (; i<32; i++)
         if (MODIFIER_NAMES[i].indexOf (token)!=-1)
         { 
           // Bit i goes with MODIFIER_NAMES[i]; the array must keep exactly 32 entries in bit
           // order or parsing and saving go out of step. A repeated token adds its bit again and
           // carries into the next bit.
           tmpModifiers+=1<<i;
           break;
         }
        // The loop reaches 32 only when no name matched; the bad token is reported and skipped.
        if (i==32)
          mapper.printParseError("Unrecognized modifier attribute:  "+token, 5,eltEvent);
      }
    } 
    return tmpModifiers;
  }
  
  /* Returns the name of the modifier bit set in modifiers, i being the index of that bit.*/
  public static String getActiveModifierName (int modifiers, int i,boolean shortForm,OperatingSystem currentOS,
                                         Bindings currentLayout)
    {
      StringBuffer sb= new StringBuffer();
      // Whenever a GUI bit is set, the name is built from the OS context instead of
      // MODIFIER_NAMES; with no OS the name is "LeftGUI" or "RightGUI".
      if ((modifiers & (LEFT_GUI + RIGHT_GUI)) !=0) 
      {
        if (currentOS!=null)
        {
         if (currentOS.andValue (OperatingSystem.OS_WIN)!=0)
           sb.append ("Win");
          else if (currentOS.andValue (OperatingSystem.OS_EMACS)!=0 ||
                   currentOS.andValue (OperatingSystem.OS_LINUX)!=0)
           sb.append ("Meta");
          else
           sb.append ("Cmd");
        }
        else
         sb.append ("GUI");
        
        // Left is checked first, so a value with both GUI bits set is named as the left one.
        if ((modifiers &  LEFT_GUI)!=0)
          sb.insert (0,"Left");
        else
          sb.insert (0,"Right");    
      }
      else
      {
        sb.append (MODIFIER_NAMES[i]);
      }
      
      if (!shortForm)
      {
        // Bits 0..3 are the left keyboard modifiers; names built for them start with "Left", so
        // the first four characters are dropped in long form, e.g. "LeftShift" becomes "Shift".
        if ((modifiers & 0x0000000F)!=0)  // remove the Left prefix for left mods
          sb.delete (0,4);
        
        else if  ((modifiers & 0x000000F0)!=0 && ((modifiers & FWEvent.RIGHT_ALT)!=0) &&
                  currentLayout!=null && currentLayout.andValue (Bindings.US101_ALTGR_ZONES)!=0)
        {
          sb.delete (0,5);
          sb.append ("Gr");
        } 
      }
      
      return sb.toString();
    }

/** For each bit set in both modifiers and mask, this appends the name of that modifier,
    delimited by tokenSeparator, and ends the result with endingToken if any name was added.*/
 public static String modifiers2string (int modifiers, 
 String tokenSeparator, String endingToken,boolean shortForm,OperatingSystem currentOS,Bindings currentLayout, int mask)
 {
   StringBuffer sb= new StringBuffer();
   int bit;
   int count=0;
   
   for (int i=0;i<32;i++)
    {
      bit = (1<<i);
      if ((((bit) & modifiers) & mask)==bit)
      {
        if (count++>0)
          sb.append(tokenSeparator);
        sb.append (getActiveModifierName (bit,i,shortForm,currentOS,currentLayout));
      }
    }
   if (count>0 && endingToken!=null)
     sb.append (endingToken);
   
   return sb.toString();
 }
 
public static void saveModifiers2XML (Element eltParent, int modifiers)
{
  // Mask 0xFF00FFFF drops bits 16..23, the "(Internal)" names, so they are never written to the
  // modifiers attribute; the flag bits 24..31 and the key and button bits are kept.
  String modifierTokens= modifiers2string (modifiers, " ",null,true,null,null, 0xFF00FFFF);
  
  if (modifierTokens!=null && !modifierTokens.equals (""))
    eltParent.addAttribute ("modifiers", modifierTokens);
}


/** Returns modifiers such that schemes such as OneShot, LockWDefaultModChord, etc.. 
    are translated into actual modifiers, this will never translate to 
    "one shot", "locking", or "default" modifiers*/
public int getResolvedModifiers (OperatingSystem currentOS)
{
  int _modifiers = this.modifiers;
    
  
  // The one-shot flag is replaced by the platform's primary modifier: LeftGUI on Mac, LeftAlt on
  // Unix, LeftCtrl otherwise. currentOS must not be null here.
  if ((_modifiers & ONE_SHOT_FLAG)==ONE_SHOT_FLAG)
  {
    _modifiers &= ~ONE_SHOT_FLAG; //kill the one shot flag
    if (currentOS.andValue (OperatingSystem.OS_MAC)!=0)
      _modifiers |= FWEvent.LEFT_GUI; 
    else if (currentOS.andValue (OperatingSystem.OS_UNIX)!=0)
      _modifiers |= FWEvent.LEFT_ALT; 
    else
      _modifiers |= FWEvent.LEFT_CTRL; 
  }
  // The locking flag is replaced by LeftGUI on Mac and LeftAlt elsewhere, so the result never
  // keeps either flag bit.
  if ((_modifiers & LOCKING_FLAG)==LOCKING_FLAG)
  {
    _modifiers &= ~LOCKING_FLAG; //kill the locking flag
    if (currentOS.andValue (OperatingSystem.OS_MAC)!=0)
      _modifiers |= FWEvent.LEFT_GUI; 
    else
      _modifiers |= FWEvent.LEFT_ALT; 
  }
  return _modifiers;
}

public void addModifier (int modifierCode)
{
  this.modifiers|=modifierCode;
}

public void removeModifier (int modifierCode)
{
  this.modifiers&=~modifierCode;
}

/**Adds (or removes) modifierCode from the list of this event's
     resolved modifiers.*/
public boolean changeModifier (int modifierCode, boolean addModifier, OperatingSystem currentOS)
{
 boolean changedSomething=true;
 // The change is applied to the resolved value, so any one-shot or locking flag is replaced by
 // real modifiers once something changes; if nothing changes the stored value is left as it was.
 int tmpModifiers = this.getResolvedModifiers (currentOS);
 
 if (addModifier)
 {
   if ((tmpModifiers & modifierCode)==modifierCode)
     return false; //already contained, didn't need to add so didn't change anything
   tmpModifiers|= modifierCode;
 }
 else //remove flag
    
 {
   if ((tmpModifiers & modifierCode)==0)
     return false; //modifier wasn't present, didn't need to remove so didn't change anything
   tmpModifiers&=~modifierCode;
 }
 
 this.modifiers=tmpModifiers;
 return changedSomething;
} 


   /**Appends an "Event" element describing this event to parentElt */
synchronized void writeEventElement(Element parentElt)
{
  Element eltEvent = new Element ("Event");
  parentElt.addContent (eltEvent);
  eltEvent.addAttribute ("keynames", toModifierNKeyString(mapper.getCurrentEventContext(),mapper.getCurrentLayoutContext()));
  eltEvent.addAttribute ("type",toTypeString (""));
  eltEvent.addAttribute ("parameters",toParameterString ());
}

/** Creates a String representation of the event modifiers
    set, this depends on the current OS*/
public String toModifierNKeyString (OperatingSystem currentOS,
                                    Bindings currentLayout)
{
  int resolvedModifiers;
  // For "all platforms" no single OS applies, so flags are shown unresolved.
  if (currentOS!=null && !currentOS.matchesExactly (OperatingSystem.OS_ALL_PLATFORMS))
    resolvedModifiers=this.getResolvedModifiers (currentOS);
  else
    resolvedModifiers=this.modifiers;
  
  // Mask 0xC000FFFF keeps the key and button bits plus the one-shot and locking flags, so
  // delay-scheme bits never show in key names.
  return modifiers2string ( resolvedModifiers, "+","",false,currentOS,currentLayout, 0xC000FFFF);
}

public String toTypeString (String modifiersString)
{
  StringBuffer sb = new StringBuffer();
  sb.append (new StringBuffer ("FWEvent Type 0x").append (Integer.toHexString (this.typeId)).toString());
 
  return sb.toString();
}

public String toParameterString()
{
  StringBuffer sb = new StringBuffer();
  // DELAY_FLAG_MASK selects bits 24..29, so only scheme names such as "oneShot" or "fastShot" are
  // listed here, each followed by ", ".
  sb.append (modifiers2string (this.modifiers, ", ", ", ",false,null,null,DELAY_FLAG_MASK));
  if (this.getDelay()>0)
  {
    sb.append ( "delay=");
    sb.append (Long.toString (this.getDelay()));
    sb.append ("ms, ");
  }
  if (this.getDuration()>0)
  {
    sb.append ( "duration=");
    sb.append (Long.toString (this.getDuration()));
    sb.append ("ms, ");
  }
  
  // Every part ends with ", ", so the last separator is trimmed before the brackets are added,
  // e.g. "(delay=20ms)".
  if (sb.toString().endsWith (", "))
    sb.delete (sb.length()-2, sb.length());
  
  // With no delay, duration or scheme bits the result is the empty string, not "()".
  if (sb.length()>0)
   {
    sb.insert (0,"(");
    sb.append (")");
  }
  return sb.toString();
}

public String toString()
{
  String keycodes =this.toModifierNKeyString (usableContexts,usableLayouts);
  StringBuffer sb = new StringBuffer(keycodes);
  sb.append (  "  ");
  sb.append (toTypeString (keycodes));
  sb.append (  "     ");
  sb.append (toParameterString());
  return sb.toString();
}

  // ----------------------------- START GETTERS
  /**Returns the id number determining the type of this event*/
  public int getID()
  {
    return (this.typeId);
  }
  
  /**Assigns the type ID internal field to be the id passed in.*/
  public void setID(int id)
  {
    this.typeId=id;
  }
  
  /**Returns the delay of this event, in milliseconds */
  public long getDelay()
  {
    return (this.delay);
  }
  
  /**Assigns the delay of this event, in milliseconds */
  public void setDelay(long delay)
  {
    this.delay=delay;
  }
  
  /**Returns the duration of this event, in milliseconds */
  public int getDuration()
  {
    return (this.duration);
  }
  
  /**Assigns the duration of this event, in milliseconds */
  public void setDuration(int duration)
  {
    this.duration=duration;
  }
  
  /**Returns the internal field holding the modifiers*/
  public int getModifiers()
  {
    return (this.modifiers);
  }
  
  /**Returns the Mapper to which this FWEvent
     (subclass) instance belongs*/
  public Mapper getMapper()
  {
    return (this.mapper);
  }
  
  public OperatingSystem getUsableContexts()
  {
    return (this.usableContexts);
  }
  
  public Bindings getUsableLayouts()
  {
    return (this.usableLayouts);
  }
  
  public void setUsableContexts(OperatingSystem currentOS)
  {
    this.usableContexts=currentOS;
  }
  
  public void  setUsableLayouts (Bindings currentLayout)
  {
    this.usableLayouts=currentLayout;
  }
  
  // ----------------------------------------END GETTERS
  
  
  protected FWEvent (Mapper mapper, int typeId)
  {
    this.mapper=mapper;
    this.typeId = typeId;
    // Only this constructor marks an event as a blank template.
    this.blank=true;
    this.usableContexts= new OperatingSystem();
    this.usableLayouts= new Bindings();
  }
  
  /** Use to create a new instance spontaneously*/
  public FWEvent (Mapper mapper,int typeId, long delay, int duration,int modifiers,
                  OperatingSystem currentOS,Bindings currentLayout)
  {
    this.mapper=mapper;
    this.typeId = typeId;
    this.delay=delay;
    // The given sets are stored, not copied, so the caller still shares them.
    this.usableContexts= currentOS;
    this.usableLayouts=currentLayout;
    this.duration=duration;
    this.modifiers=modifiers;
  }
  
  /** Use to create an FWEvent from the JDOM tree */
  public FWEvent (Element eltModifier,Mapper mapper)
  {
    this.mapper = mapper;
    this.usableContexts= new OperatingSystem(eltModifier);
    this.usableLayouts = new Bindings(eltModifier);
    this.delay=parseDelay (eltModifier);
    this.duration=parseDuration (eltModifier);   
    this.modifiers=parseModifiers (eltModifier);
  }
}
