/*
 * Keeps an int bitmask together with a space-separated name built from it, using a subclass's
 * constant list, where each constant is itself a BitFlagSet with one name and value. Names are
 * parsed in through setFlagsFromNames, and the lower-cased name is written out through saveToXML
 * under the subclass's attribute name. Registered FlagSetListener objects are notified after the
 * flags change, so every change should go through setFlags, setFlagsFromNames, addFlag or
 * removeFlag rather than the field.
 */
package quadevel.evmaps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

// a set of flags stored as the bits of an int

public abstract class BitFlagSet implements Cloneable {
  protected String name;
  /**
   * Kept in step with name by rebuildName: a new value stored here without rebuilding leaves
   * getName describing old bits.
   */
  protected int flags = 0;
  /**
   * Holds FlagSetListener objects; a listener added twice is notified twice.
   */
  protected LinkedList observers = new LinkedList ();
  
  protected abstract LinkedList getConstants ();
  
  protected abstract String getXmlAttributeName();
  
  public void addObserver (FlagSetListener obs) {
    observers.add (obs);
  }
  
  public void removeObserver (FlagSetListener obs) {
    observers.remove (obs);
  }
  
  protected void notifyObservers () {
    Iterator iter = observers.iterator();
    while (iter.hasNext()) 
      ( (FlagSetListener) iter.next()).flagsChanged(this);
  }
   
  /**
   * Matching upper-cases the input and compares it with each constant's name as stored, so "shift"
   * finds a constant named "SHIFT". Null or unknown names return 0, which leaves an OR unchanged.
   */
  public int valueForName (String name) {
    if (name == null) {
      System.out.println ("Unknown " + getXmlAttributeName() + " name: " + name);
      return 0;
    }
    String upperName = name.toUpperCase ();
    Iterator iter = getConstants().iterator();
    while (iter.hasNext()) {
      BitFlagSet bfs = (BitFlagSet) iter.next ();
      if (upperName.equals (bfs.getName ())) 
        return bfs.getValue ();
    }
    System.out.println ("Unknown " + getXmlAttributeName() + " name: " + name);
    return 0;
  }
  
  /**
   * Tokens are split on whitespace and ORed, so "A B" gives A|B. Listeners are notified even when
   * the value did not change.
   */
  public void setFlagsFromNames (String names) {
    flags = 0;
    if (names != null) {
      for (StringTokenizer st = new StringTokenizer (names); st.hasMoreTokens();) {
        String flgName = st.nextToken();
        flags |= valueForName (flgName);
      }
    }
    rebuildName ();
    notifyObservers ();
  }
  
  
  /**
   * Appends each constant that shares any bit with flags, in list order and with a leading space.
   * With A=1 and B=2, flags 3 gives " A B". Bits that no constant covers do not appear in the
   * name.
   */
  private String rebuildName () {
    StringBuffer sb = new StringBuffer ();
    
    Iterator iter = getConstants().iterator();
    while (iter.hasNext()) {
      BitFlagSet cf = (BitFlagSet) iter.next ();
      if (andValue (cf) != 0) {
        sb.append (" " + cf.getName());
      }
    }
    name = sb.toString();
    return name;
  }
    
  public Iterator constantIterator () {
    return getConstants().iterator();
  }
  
  /**
   * Unlike setFlagsFromNames, listeners are notified only when the value actually changes.
   */
  public void setFlags (int val) {
    int oldFlg = flags;
    flags = val;
    rebuildName ();
    if (oldFlg != flags)
      notifyObservers ();
  }

  public synchronized void saveToXML (Element ele) {
    ele.addAttribute   (getXmlAttributeName(), getLowerCaseName());
  }

  public  String getName () {
    return name;
  }
    
  public  String getLowerCaseName () {
    return name.toLowerCase();
  }
  
  public  int getValue () {
    return flags;
  }
  
  public String getRawName () {
    return name;
  }
    
  // for display
  public String toString () {
    return getLowerCaseName();
  }

  // set operations:
  // and,  or, not (use andNot)
  public int andValue (BitFlagSet other) {
    return flags & other.getValue ();
  }
    
  public int andNotValue (BitFlagSet other) {
    // Clears the other set's bits: flags 7 and other 2 give 5.
    return flags & ~other.getValue ();
  }
    
  public int orValue (BitFlagSet other) {
    return flags | other.getValue ();
  }

  public void addFlag (BitFlagSet other) {
    setFlags(orValue(other));
  }
    
  public void removeFlag (BitFlagSet other) {
    setFlags(andNotValue(other));
  }
    

  public boolean matchesExactly (BitFlagSet other) {
    return flags == other.getValue();
  }
  
  /**
   * The clone starts with no observers, so changing it notifies no observer of the original.
   */
  public Object clone () {
    BitFlagSet obj;
    try {
      obj = (BitFlagSet) super.clone ();
      obj.observers = new LinkedList ();
      // Rebuilds the clone's name through the constants; the fresh list means no listener is
      // notified here.
      obj.setFlags (flags);
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
    return obj;
  }
  
  public BitFlagSet () {
    flags = 0;
    name = "";
  }
  
  public BitFlagSet (int val) {
    setFlags(val);
  }

  public BitFlagSet (String names) {
    setFlagsFromNames (names);
  }
  

  /**
   * With no attribute the set stays at 0 with an empty name, and no listener is notified.
   */
  public BitFlagSet (Element ele) {
    flags = 0;
    name = "";
    String attrValue = ele.getAttributeValue (getXmlAttributeName());
    if (attrValue != null)
      setFlagsFromNames (attrValue);
    
    
  }
}
