/*
 * Models a chord gesture with three fixed action slots (main, alt, hold) and a list of slide
 * gestures, all loaded from an XML element. It gathers highlight masks, error counts, XML, display
 * attributes and tree nodes across those children, and sends them to the gesture processor. When
 * the chord is overridden, XML and display output come from the dominant template instead of this
 * chord. Each constructor, clone or reparent ends with setChildParents, so every child points back
 * at the chord that now owns it.
 */
package quadevel.evmaps;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

public class Chord extends ChordSettings
{
	public static int SLOT_MAIN = 0;
	public static int	SLOT_ALT = 1;
	public static int SLOT_HOLD = 2;
	
	/**
	 * Indexed by the SLOT_ constants; a null entry is an empty slot.
	 */
	ChordAction slots[] = new ChordAction [3];

	/**
	 * Axis parameters read from the chord element and written back first in appendToXML.
	 */
	AxisHandler chordInfo;
	LinkedList slides = new LinkedList ();
	
	public void setChildParents() {
		 for (int i = 0; i < slots.length; ++i) {
		  if (slots[i] != null)
		    slots[i].setParent(this);
		 } 
		 if (slides != null) {
		  for (Iterator it = slides.iterator(); it.hasNext();) {
		    ContextualGesture slide = (ContextualGesture) it.next();
		    slide.setParent(this);
		  }
		 }
	}
	
	/**
	 * Non-ChordSettings parents are ignored and leave the parent unchanged.
	 */
	public void setParent(Gesture parent) {
	  if (parent instanceof ChordSettings) {
	    super.setParent(parent);
	    setChildParents();
	  }
	}
	
	/**
	 * highlightFlags keeps only the children's bits, while the returned mask also includes this
	 * chord's own mask.
	 */
	public int computeHighlightMask() {
	 int mask = 0;
	    for (int i = 0; i < slots.length; ++i) {
	      if (slots[i] != null) {
	        mask |= slots[i].getHighlightMask();
	      }
	    }
	    for (Iterator it = slides.iterator(); it.hasNext(); ) {
	      ContextualGesture slide = (ContextualGesture) it.next();
	      mask |= slide.getHighlightMask();
	    }
	    highlightFlags = mask;
	    return highlightFlags | getHighlightMask();
	  }
	
	/**
	 * The chord's own count from super is added to the counts of every non-null slot and every
	 * slide.
	 */
	public int checkForErrors(boolean presentMode) {
	    errorCount = super.checkForErrors(presentMode);
	    for (int i = 0; i < slots.length; ++i) {
	      if (slots[i] != null) {
	        errorCount += slots[i].checkForErrors(presentMode);
	      }
	    }
	    for (Iterator it = slides.iterator(); it.hasNext(); ) {
	      ContextualGesture slide = (ContextualGesture) it.next();
	      errorCount += slide.checkForErrors(presentMode);
	    }
	    return errorCount;
	  }
	
	
	// ---- NECESSITIES 
	
	public int countGestures ()
	 {
	   int count = 0;
	   for (int slotNum = 0; slotNum < slots.length; ++slotNum) 
	   {
	   	ChordAction chordElt = slots[slotNum];
	   
	   	if (chordElt != null && chordElt.getNumEvents () > 0) 
	   	{
	   		++count;
	   	}
	   
	   } // for
	   if (slides != null)
	     count += slides.size();
	   return count;
	 } 

	 /**
	  * Indices of 3 or more give null; callers iterate up to countGestures, which can exceed the
	  * slot count.
	  */
	 public Gesture getGesture (int index) {
	   if (index < slots.length)
	     return slots[index];
	   else
	     return null;
	 }
	 public boolean setGesture (int index, ChordAction elt) {
	   if (index < slots.length) {
	     slots[index] = elt;
	     return true;
	   }
	   else
	     return false;
	 }
	 
	 /**
	  * Returns null when the index is not a slot or there is no tree model or parent node; the new
	  * action is still stored in the first case only if the index fits.
	  */
	 public TreePath addGestureToTree (GestureTreeNode parent, int index, int context) {
     ChordAction ca = new ChordAction (mapper, context, null, this);
   	 ca.setUserCreated (true);
   	 if (setGesture (index, ca)) {
   		  checkinOverride();
        if (mapper.getTreeModel() != null && parent != null) {
          // The first check-in may rebuild this chord's tree nodes, the new action's included.
          DefaultMutableTreeNode tn = (ca.getTreeNode() != null && ca.getTreeNode().getParent() == parent)
            ? ca.getTreeNode() : ca.createTreeNode(parent);
          return new TreePath(tn.getPath());
        }
   	 }
   	 return null;
	 }
	 
	 public boolean allowsSlides() {
	   return true;
	 }
	 
	 public List getSlides() {
	   return slides;
	 }
	 
	 public TreePath addEmptySlide(GestureTreeNode parent) {
	   return addSlideToTree(parent, null);
	 }
	 
	 /**
	  * slideEventsMask gives the new slide its event mask, and a non-null template is applied
	  * before the slide is stored.
	  */
	 public TreePath addSlideToTree(GestureTreeNode parent, SlideAxes sa) {
	     ContextualGesture sl = new ContextualGesture (mapper, 
	     slideEventsMask, null, this);
	     sl.setUserCreated (true);
	     if (sa != null)
	       sl.setTemplate(sa);
	     slides.add(sl);
	     this.checkinOverride(); 
	       if (mapper.getTreeModel() != null && parent != null) {
	         DefaultMutableTreeNode tn = (sl.getTreeNode() != null && sl.getTreeNode().getParent() == parent)
	           ? sl.getTreeNode() : sl.createTreeNode(parent);
	         return new TreePath(tn.getPath());
	       }
	   	 return null;
	   }

	 
	 
	 // VISITOR FUNCTIONS
	
	synchronized void appendToXML(Element section, String name) {
		// An overridden chord writes its dominant template's content under the same name, not its
		// own.
		if (isOverridden()) {
		  getBaseChordTemplate().appendToXML(section, name);
		  return;
		}
		if(name == null)
		  name = templateElementName;
	
		Element overEle = new Element (name);
		section.addContent (overEle);

	 super.saveAttributes (overEle);
	
	 if (chordInfo != null)
	   chordInfo.writeTo (overEle, null);
	
	 
	 	for (int i = 0; i < slots.length; ++i)
	 	{
			// Slots with no events are left out of the file, while every slide is written under
			// SLIDE_TAG.
			if (slots[i] != null && slots[i].getNumEvents() > 0)
			{
				slots[i].appendToXML (overEle, slots[i].gestureName);
			}
	 	}
	 	
	 	if (slides != null) {
		  for (Iterator iter = slides.iterator (); iter.hasNext(); ) 
		  {
		   ContextualGesture ca = (ContextualGesture) iter.next ();
		   ca.appendToXML(overEle, ContextualGesture.SLIDE_TAG);
		  }
		 }
		 

	} // AppendToXML(Element, String) 

	/**
	 * write shared display attributes
	 * @param ele
	 */
	synchronized void writeDisplayAttributes (Element ele) {
    if (this.isOverridden()) {
      getBaseChordTemplate().writeDisplayAttributes(ele);
    }
    else {
    	// Main and alt go first, then slides, with hold last; createTreeNode uses the same order.
    	for (int i = 0; i < SLOT_HOLD; ++i)
    	{
    		if (slots[i] != null && slots[i].getNumEvents() > 0)
    		{
    			slots[i].addMotionXml (ele, i);
    		}
    	}
    	if (slides != null) {
  		  for (Iterator iter = slides.iterator (); iter.hasNext(); ) 
  		  {
  		   ContextualGesture ca = (ContextualGesture) iter.next ();
  		   ca.writeDisplayAttributes (ele);
  		  }
  		 }
    	
  		if (slots[SLOT_HOLD]!= null)
	    	{
	    		slots[SLOT_HOLD].addMotionXml (ele, SLOT_HOLD);
	    	}	
    }
    
	}
  /**
   * The chord makes no node of its own: children attach directly under parent, and treeNode
   * becomes that parent.
   */
  protected GestureTreeNode createTreeNode (GestureTreeNode parent) {
    for (int i = 0; i < SLOT_HOLD; ++i) {
          if (slots[i] != null)
                slots[i].createTreeNode(parent);
    }
    if ( slides != null) {
      for (Iterator it = slides.iterator(); it.hasNext();) {
            ContextualGesture tn = (ContextualGesture) it.next();
            tn.createTreeNode(parent);
      }
    }
    if (slots[SLOT_HOLD] != null) {
  				slots[SLOT_HOLD].createTreeNode(parent);
  	}
  	
    treeNode = parent;
    return parent;
  }

	
 public boolean setOverridingGesture (Gesture override) {
 
   // The override's current node is captured before super.setOverridingGesture can change it.
   GestureTreeNode oldParent = null;
   
   if (override != null)
     oldParent = override.getTreeNode();
   
   if (super.setOverridingGesture (override))
   {
     // clear away things .. and then add overrides back.
     ChordSettings parentChord = getParentChord();
     if (parentChord != null) {
      GestureTreeNode parent = parentChord.getTreeNode();
      // If the parent chord has no node, or already shows the override's node, the tree is left as
      // it is.
      if (parent == null || oldParent == parent)
        return true;
      int cc = parent.getChildCount();
      // Walks backwards so each removal leaves the lower indices valid.
      for (int i = cc - 1 ; i >= 0; --i) {
        GestureTreeNode child = (GestureTreeNode)  parent.getChildAt (i);
          mapper.getTreeModel().removeNodeFromParent(child);
      }
      
      // The parent's node is refilled from the overridden template, then the model is told its
      // structure changed.
      Chord overriddenTemplate = parentChord.getOverriddenChordTemplate();
      if (overriddenTemplate != null) {
      overriddenTemplate.createTreeNode(parent);
      }    
      mapper.getTreeModel().nodeStructureChanged(parent);
    }
    return true;
   }
   return false;
 }
 
	
	 public boolean removeGesture (Gesture action) {
		  boolean found = false;
	
	    // Only an override or a directly changeable chord may lose children.
	    if (isOverride () || isDirectlyChangeable()) {
	      if (action instanceof ChordAction) {
	        for (int i = 0; i < slots.length; ++i) {
	          // A slot matches by either the dominant or the original gesture, and only the first
	          // match is cleared.
	          if (slots[i] == action.getDominantGesture()
	              || slots[i] == action.getOriginalGesture()) {
	            slots[i] = null;
	            found = true;
	            break;
	          }
	        }
	      }
	      else if (action instanceof ContextualGesture) {
	        found =  slides.remove(action.getDominantGesture()) ||
	        slides.remove(action.getOriginalGesture());
	      }
	    }
	    else {
	      System.out.println("Cannot remove actions from original/default chord content!");
	      return false;
	    }
		
		  if (found) {
		    action.removeFromTree();
		    // A removed override is detached, while other actions are pointed back at this chord's
		    // original gesture.
		    if (action.getParent() == this) {
		      if (action.isOverride()) {
	          action.setParent(null);      
		      }
	        else {
	          Gesture parent = this.getOriginalGesture();
	          action.setParent(parent);
	        }
		    }
		      
		    checkinOverride();
		    }
	    return found;
		
		} //removeGesture()
	
	// accessors 
	
	 boolean isEmpty() 
	 {
	 	boolean clean = true;
	 	for (int i = 0; i < slots.length; ++i)
	 	{
	 		ChordAction ca = slots  [i];
			// Events are counted on each slot's dominant action, and any slide at all makes the
			// chord non-empty.
			if (ca != null && ca.getDominantAction().getNumEvents() > 0)
			{
				clean = false;
			}
	   
	 	}
	 	if (slides != null && slides.size () > 0) {
	 	  clean = false;
	 	}
	 	
	 	return clean; 
	 }
	 
	
	public void send2GestureProcessor(PacketHandler conn)  throws IOException 
	 {
	 	for (int i = 0; i < slots.length; ++i)
	 	{
	 		ChordAction ca = slots[i];
	 		// Every non-null slot is sent, including one with no events, after its dominant action
	 		// is reparented to this chord.
	 		if (ca != null) {
	 		  ca.getDominantAction().setParent(this);
	 		  ca.getDominantAction().send2GestureProcessor(conn);
	 		}
	 	}

		if (slides != null) {
		  for (Iterator it = slides.iterator(); it.hasNext(); ){
		    ContextualGesture sl = (ContextualGesture ) it.next();
		    sl.getDominantSlide().setParent(this);
		    sl.getDominantSlide().send2GestureProcessor(conn);
		    }
		}
	 }
	 
	public Chord getBaseChordTemplate () {
		return (Chord) getDominantGesture();
	}
	 public Hand getParentHand() {
	   ChordSettings parent = getParentChord();
	   if (parent != null) {
	     return parent.getParentHand();
	   }
	   else return null;        
	 }

	 public ChordSettings getParentChord () {
	   return (ChordSettings) parent;
	 }
	 
	 
		/**
		 * Slots that are templates are shared with the copy, while other slots and slides are
		 * cloned; setChildParents then points the cloned children at the copy.
		 */
		public Object clone()  {
			Chord ca = (Chord) super.clone ();
			
			// deep copy of the slots; templates are shared
			ca.slots = new ChordAction [ slots.length];
			
			for (int i = 0; i < slots.length; ++i)
			{
		 		if (slots[i] == null || slots[i].isTemplate()) 
	 			{
	 			  ca.slots[i] = slots[i];
	 			}
	 			else
	 			{
	 				ca.slots[i] = (ChordAction) slots[i].clone();
	 			}
			}

        if (slides != null) {
          ca.slides = new LinkedList ();
          for (Iterator it = slides.iterator(); it.hasNext(); ) {
            ContextualGesture sl = (ContextualGesture) it.next();
            if (sl.isTemplate()) 
              ca.slides.add(sl);
            else
              ca.slides.add((ContextualGesture) sl.clone());
          }
        }
        
        ca.setChildParents ();
        
		return ca;
		}//clone()


	public boolean equals(Object o1)
	{
		if (o1 != null)
		{
			if (o1 instanceof Chord)
			{
        Chord other = (Chord) o1;
        
       if (! super.equals (other))
					return false;

	  		for (int i = 0; i < slots.length; ++i)
				{
					if (slots[i] != null)
					{
						if ( ! slots[i].equals(other.slots[i]))
							return false;
						 
					}
					else
					{
						if (other.slots[i] != null)
							return false;
					}
				}
				
				if (chordInfo != null) {
				  if (!chordInfo.equals(other.chordInfo))
  					return false;
				} else if (other.chordInfo != null)
					return false;
					
				// List equality compares slides pairwise and in order.
				if (slides != null) {
				  if (! slides.equals(other.slides))
                    return false; 
				} else if (other.slides != null)
				  return false;
						
				return true;
		
			}
			
		}
		return false;
	}//equals()

	
	
  Chord(Element chordElt, Mapper mapper_, Hand hand)
{ 
   super(chordElt, mapper_, hand);
  setHandType(hand);
  
  chordInfo = AxisHandler.loadParam(chordElt, this, null);
  
   Element chordActionML, chordTapML;
   
   // main action first
   chordActionML = chordElt.getChild (ChordAction.synctapEvents);
   chordTapML = chordElt.getChild (ChordAction.chordTapEvents);
   if (chordActionML != null) {
   	slots[SLOT_MAIN] = ChordAction.fromElement (chordActionML, mapper_, this);
   }
   else {
   	// fall back to the older element
   	slots[SLOT_MAIN] = ChordAction.fromElement (chordTapML, mapper_, this);
   }
      			
   // alt action, with older fallbacks
   chordActionML = chordElt.getChild (ChordAction.chordHoldEvents);
   Element chordActionOldML = chordElt.getChild (ChordAction.beginSlideEvents);
   Element chordActionOldML2 = chordElt.getChild (ChordAction.timedownEvents);
   
   // The hold element wins for alt; otherwise the begin-slide element is used, and the timedown
   // element is used only if that left the slot empty.
   if (chordActionML != null) {
  	slots[SLOT_ALT] = ChordAction.fromElement (chordActionML, mapper_, this);
   }
   else
   {
  	// The timedown flag is set only when both the fallback and the legacy alt elements are present.
  	if (chordActionOldML != null)
  		slots[SLOT_ALT] = ChordAction.fromElement (chordActionOldML, mapper_, this);
  	// oldest kind, used only if nothing newer was found
  	if (slots[SLOT_ALT] == null)
  		slots[SLOT_ALT] = ChordAction.fromElement (chordActionOldML2, mapper_, this);
  	else if (chordActionOldML2  != null)
  		slots[SLOT_ALT].setTimedownFlag (true);
   }

   
   // hold action, with a fallback
   chordActionML = chordElt.getChild (ChordAction.chordLiftEvents);
   Element chordActionNohold = chordElt.getChild (ChordAction.liftSlideEvents);
   // The lift element wins for hold, with the lift-slide element as fallback.
   if (chordActionML != null) {
  	slots[SLOT_HOLD] = ChordAction.fromElement (chordActionML, mapper_, this);
   }
   else  {
       slots[SLOT_HOLD] = ChordAction.fromElement (chordActionNohold, mapper_, this);
   }
   
   // Slides are added in document order, which is the order they are later written and sent.
   for (Iterator<Element> iter = chordElt.getChildren ("Slide").iterator(); iter.hasNext(); ) {
     Element se = iter.next();
     ContextualGesture cg = ContextualGesture.fromElement (se, mapper_, this);
     slides.add(cg);
   }
   setChildParents();
   // Registration comes last, once all slots, slides and parent links are set up.
   registerMacro(mapper_.tapTemplates);
   
};  // end Chord(Element)


}
