/*
 * Describes a key event that carries a USB key code, with typeId 128, 129 and 130 meaning type,
 * press and release. It is read from and saved as a "KeyEvent" element with subType and keyCode
 * attributes. format4GestureProcessor packs it into eight shorts, remapping the key for the
 * mapper's input locale when one is set.
 */
package quadevel.evmaps;

import org.jdom.Element;

public class USBKeyEvent extends FWEvent {
  UsbKey keyCode;
  
  public UsbKey getKeyCode ()  {  return keyCode; }

  public void setKeyCode (UsbKey code)  {  keyCode = code; }
  
  public void save2XML (Element parent) {
    Element ele = new Element ("KeyEvent");
    
    // A type event (128) writes no subType, and the loader reads a missing subType back as 128.
    if (getID() == 129) {
      ele.addAttribute("subType","press");
    }
    else if (getID() == 130) { 
      ele.addAttribute("subType","release");
    }
    if (keyCode != null)
      ele.addAttribute("keyCode",keyCode.getName ());

    super.saveToXML (ele, parent);
  }
  
  /**
   * Returns null when the event is inactive under the sendingSecondSector setting or has no key code, so
   * callers must handle null. The packet always has eight shorts.
   */
  public short[] format4GestureProcessor () {
    if (mapper.sendingSecondSector && ! isEventActive (usableContexts, usableLayouts))
      return null;
    
    short data[] =  new short[8];
    if (keyCode == null) {
      System.out.println ("USB scancode missing in send2GestureProcessor()");
      return null;
    }
    // A zero usage page falls back to the event ID.
    if (keyCode.getUsagePage() == 0)
      data[0] =  (short) getID();
    else
      data[0] = (short) keyCode.getUsagePage();
      
    UsbKey locKeyCode = keyCode;
    if (mapper.getInputLocale() != 0) {
      // remap the key for the selected input locale
      locKeyCode = keyCode.remap(mapper.getInputLocale());
    }
    
    data[1] = (short) usableContexts.getValue();
    // The delay is cut to its low 16 bits and the duration cast to short.
    data[2] = (short) (getDelay()  & 0xffff);
    data[3] = (short) duration;
    
    data[4] = (short) (modifiers & 0xffff);
    // The low byte holds modifier bits 24 to 31 and the high byte the low byte of the layouts
    // value. Modifiers 0x05000003 with layouts 2 give data[4]=0x0003 and data[5]=0x0205.
    data[5] = (short) (((modifiers >> 24) & 0xff) | (usableLayouts.getValue() << 8 & 0xff00));
    
    data[6] = 0;
    data[7] = 0;
    if (keyCode != null && locKeyCode != null) {
      data[6] = (short) locKeyCode.getCharCode();
      // When the contexts share a bit with LAYOUT_QWERTY, the unremapped usage code is sent; the
      // character code always comes from the remapped key.
      if (usableContexts.andValue(OperatingSystem.LAYOUT_QWERTY) != 0) {
        data[7] = (short) keyCode.getUsageCode();
      }
      else {
        data[7] = (short) locKeyCode.getUsageCode();
      }
    }
    else
      System.out.println ("USB scancode missing in send2GestureProcessor()");
      
    return data;
  }
  
  public boolean equals(Object o1) {
    if (o1 != null) {
      if (o1 instanceof USBKeyEvent) {
        USBKeyEvent other = (USBKeyEvent) o1;
        if (! super.equals (other))
          return false;
        // A null key code on the other event never compares equal.
        if (other.keyCode == null || ! other.keyCode.equals (keyCode))
          return false;
        return true;
      }
    }
    return false;
  }
  
  public Object clone () {
    USBKeyEvent fwe = (USBKeyEvent) super.clone ();
    
    if (keyCode != null) {
      fwe.keyCode = (UsbKey) keyCode.clone ();
    }
    return fwe;
  }

  public String toModifierNKeyString (OperatingSystem os, Bindings layout) {
    StringBuffer buf = new StringBuffer (super.toModifierNKeyString (os, layout));
    // The "+" is added only after existing modifier text, giving for example "Ctrl+A" followed by
    // seven spaces.
    if (! blank) {
      if (buf.length() > 0)
        buf.append("+");
      buf.append (keyCode.getName());
      buf.append("       ");
    }
    return buf.toString();
  }
  
  public String toTypeString (String indent) {
   StringBuffer sb = new StringBuffer ();
   
   switch (typeId) {
   case 129 : sb.append("Key Hold");  break;
   case 130  : sb.append("Key Release");  break;
   default:
         sb.append("Key Stroke");  break;
   }
   return sb.toString();
  }
 
  protected USBKeyEvent (Mapper mapper_, int typeId) {
    super (mapper_, typeId);   
    // Starts as errorUndefined rather than null.
    keyCode = UsbKey.errorUndefined;
  }
   
  public USBKeyEvent (Mapper mapper_, int typeId_, long delay_,  int duration_, int modifiers_,
      OperatingSystem os, Bindings layouts,     UsbKey keyCode_)
  {
    super (mapper_, typeId_, delay_, duration_, modifiers_, os, layouts);
    keyCode = keyCode_;
  }

  USBKeyEvent (Element ele, Mapper mapper_) {
    super (ele, mapper_);
    typeId = 128;
    String st = ele.getAttributeValue ("subType");
    if (st != null) {
       // Matched by prefix after lower-casing, so "Pressed" gives 129; an unknown subtype is
       // reported and leaves 128.
       st = st.toLowerCase();  // allow any case
       if (st.startsWith("type")) 
         typeId = 128;
       else if (st.startsWith("press")) 
         typeId = 129;
       else if (st.startsWith("release")) 
         typeId = 130;
       else 
         mapper_.printParseWarning ("Unknown key event subtype:  " + st, 5, ele);
    }

    String scode = ele.getAttributeValue ("keyCode");
    if (scode != null) {
      keyCode = UsbKey.fromName (scode);
      // An unrecognised name leaves keyCode as errorUndefined and is reported to the mapper.
      if (keyCode == UsbKey.errorUndefined) {
        mapper_.printParseMissing ("USB Key Parser", "keyCode", scode, 5);
      }
      
    }
  }
}
