/*
 * Holds SurfaceKey entries in a LinkedHashMap keyed by macro name, so iteration follows insertion
 * order. parseAreas loads keys from XML, storing those that match the current context and parking
 * the rest in pendingAreas. It also collects highlight masks, error counts, labels and tree nodes,
 * and sends at most MAX_AREAS keys, each with its position as an index.
 */
package quadevel.evmaps;

import java.awt.Color;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

/**
 *  A map of surface keys.
 */
public class SurfaceKeyMap extends LinkedHashMap 
{
 	static final int MAX_AREAS = 256;
 	boolean slideRight = false;
 	/**
 	 * With presentMode false, countErrors adds to this total instead of resetting it.
 	 */
 	int errorCount = 0;
 	/**
 	 * Set by computeHighlightMask and returned by getDisplayColor when there are no errors.
 	 */
 	Color highlightColor = null;
 	LinkedList pendingAreas = new LinkedList ();
 	Mapper mapper = null;
 	String name = "Surface Keys";
 	GestureTreeNode treeNode = null;
 	
 	public GestureTreeNode getTreeNode() {
 	  return treeNode;
 	}
 	
 	public String toString() {
 	  return name;
 	}
 	protected GestureTreeNode createTreeNode (GestureTreeNode parent) {
 	  treeNode = new GestureTreeNode (this, parent, mapper.getTreeModel(), treeNode);
 	  for (Iterator it = areaIterator (); it.hasNext(); ) {
 		  SurfaceKey tpa = (SurfaceKey) it.next ();
 		  
 		  tpa.createTreeNode(treeNode);
 		 }
 	  return treeNode; 
 	}
 	
 	/**
 	 * Stops at MAX_AREAS, so 300 stored keys report 256, matching how many sendPackets sends.
 	 */
 	int countAreas () {
 		int count = 0;
 		for (Iterator it = areaIterator (); it.hasNext()  && count < MAX_AREAS; ++count) {
 		  SurfaceKey tpa = (SurfaceKey) it.next ();
 		}
 		return count;
 	}
 	
 	public void sendPackets (PacketHandler conn)  throws IOException {
 			mapper.printSendPacket ("(Sending " + countAreas ()+ " tapareas)", 1);
 			
 	  int count = 0;
 	  // count is the zero-based index passed with each packet, and keys past the 256th are not
 	  // sent.
 	  for (Iterator it = areaIterator (); it.hasNext()  && count < MAX_AREAS; ++count) {
 	    SurfaceKey tpa = (SurfaceKey) it.next ();
			tpa.getDominantTapArea().sendPacket(conn, count);
 		}
 	}
 	
 // ---- AND FINALLY, ADD / REMOVE / TAKE OUT THE TRASH .... 

public void addPendingArea (SurfaceKey pta) {
	pendingAreas.add (pta);
}

/**
 * The key is stored under its macro name, which the saved file carries, so a key loaded again
 * under the same name replaces the earlier entry.
 */
public void addArea (SurfaceKey pta) {
	// put on an existing macro name replaces the value but keeps its original position in
	// iteration order.
	put(pta.getMacroName(), pta);
	// The warning does not reject the key; it stays in the map.
	if (size()> MAX_AREAS) {
		mapper.printParseWarning ("Too many (" + size() + " > " + MAX_AREAS + ") Surface Keys when adding: " 
			+ pta, 0, null);
	}
			
}

public void removeArea (SurfaceKey pta) {
	remove (pta.getMacroName());
}

void parseAreas (Element section, String childName) {
    for (Iterator<Element> it = section.getChildren (childName).iterator(); it.hasNext(); ) {
    Element ele = it.next ();
    SurfaceKey pta = new SurfaceKey (ele, mapper);
    if (pta.matchesContext()) {
    	addArea (pta);
    }
    else {
    	addPendingArea (pta);
    }
  }
  for (Iterator it = section.getChildren ("TransformLayout").iterator(); it.hasNext(); ) {
    Element tif = (Element) it.next ();
    String section2 = tif.getAttributeValue("section");
    // A section of "left" loads only into the left hand and "right" only into the right; with no
    // section, or any other value, both hands get the layout.
    if (section2 == null || ! section2.equalsIgnoreCase("left"))
      mapper.rightHand.loadTransformLayout (tif, mapper);
    if (section2 == null || ! section2.equalsIgnoreCase("right"))
      mapper.leftHand.loadTransformLayout (tif, mapper);
  }
}


	
  public int computeHighlightMask() {
    int mask = 0;
    Iterator it = areaIterator();
    while (it.hasNext()) {
        SurfaceKey gesture = (SurfaceKey) it.next();        
        mask |= gesture.getHighlightMask();
    }
    highlightColor = Gesture.getColorFromMask(mask);
    return mask;
  }
  

  public int countErrors(boolean presentMode) {

          // Refreshes highlightColor first, so getDisplayColor is current after counting.
          computeHighlightMask();
          if (presentMode)
                errorCount = 0;
          Iterator it = areaIterator();
          while (it.hasNext()) {
                SurfaceKey key = (SurfaceKey) it.next();
                Gesture gesture = key.getDominantTapArea();
                errorCount += gesture.checkForErrors(presentMode);
          }
          return errorCount;
  }
  
  public Color getDisplayColor() {
    if (errorCount > 0)
      return Gesture.errorHighlight;
    else 
      return highlightColor;
  }
  
  void deriveAllLabels() {
    Iterator it = areaIterator();
    while (it.hasNext()) {
        SurfaceKey gesture = (SurfaceKey) it.next();        
        gesture.getDominantTapArea().deriveLabels();
    }
  }
  
  public Iterator areaIterator () {
	  return super.values().iterator ();
	}
  
  
  public SurfaceKeyMap (Mapper mapper_)  {
  	// MAX_AREAS is only the initial capacity; the map can grow past it.
  	super (MAX_AREAS);
  	mapper = mapper_;
  }// SurfaceKeyMap() 

}
