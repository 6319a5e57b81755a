package quadevel.evmaps;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The EventCategorySet is a bitflag wrapper containing the flags for
 * various constants that specify a set of categories for actions to display in the
 * GUI.
 *
 */

public class EventCategorySet extends BitFlagSet
{	
	/**
	 * Contains the Enumeration of BitFlagSets available in this class.
	 */
	private static LinkedList registry = new LinkedList(); 
	
	/**
	 * Gives the base class the full list of named constants for this type, in the order they are
	 * declared.
	 */
	protected LinkedList getConstants(){  return registry; }
	

	/**
	 * Each constant holds one distinct bit, so any mix of categories ORs into a single int. USER8
	 * uses 0x80000000, which is negative as an int, so code that compares flags numerically sees
	 * it below zero.
	 */
	public static final EventCategorySet
	SCROLL_MOUSE     = new EventCategorySet( 0x0000001, "SCROLL_MOUSE" ), 
	FIVEFINGER_MOUSE = new EventCategorySet( 0x0000002, "FIVEFINGER_MOUSE" ),
	OSMODE_SWITCH    = new EventCategorySet( 0x0000004, "OSMODE_SWITCH" ),
	ONEFINGER_MOUSE  = new EventCategorySet( 0x0000008, "ONEFINGER_MOUSE" ),
	THREE_BUTTONS    = new EventCategorySet( 0x0000010, "THREE_BUTTONS" ),
	MAYA_VIEWS       = new EventCategorySet( 0x0000020, "MAYA_VIEWS" ),
	CLIPBOARD_OP     = new EventCategorySet( 0x0000040, "CLIPBOARD_OP" ),
	EMACS_OP         = new EventCategorySet( 0x0000080, "EMACS_OP" ),
	TEXT_STYLES      = new EventCategorySet( 0x0000100, "TEXT_STYLES" ),
	FILE_OP          = new EventCategorySet( 0x0000200, "FILE_OP" ),
	WINDOW_OP        = new EventCategorySet( 0x0000400, "WINDOW_OP" ),
	DESKTOP_NAV      = new EventCategorySet( 0x0000800, "DESKTOP_NAV" ),
	TEXT_NAV         = new EventCategorySet( 0x0001000, "TEXT_NAV" ),
	HAND_NAV         = new EventCategorySet( 0x0002000, "HAND_NAV" ),
	GAME_NAV         = new EventCategorySet( 0x0004000, "GAME_NAV" ),
	PENGRIP_OP       = new EventCategorySet( 0x0008000, "PENGRIP_OP" ),
	TAP_RANGE_CHORD  = new EventCategorySet( 0x0010000, "TAP_RANGE_CHORD" ),
	MODIFIER_CHORD   = new EventCategorySet( 0x0020000, "MODIFIER_CHORD" ),
	SINGLEPOINT_DEMO = new EventCategorySet( 0x0040000, "SINGLEPOINT_DEMO" ),
	EDGE_SLIDE       = new EventCategorySet( 0x0080000, "EDGE_SLIDE" ),
	PHOTOSHOP_VIEWS  = new EventCategorySet( 0x0100000, "PHOTOSHOP_VIEWS" ),
	PROGRAMMER_OP    = new EventCategorySet( 0x0200000, "PROGRAMMER_OP" ),
	WEIRD_CHORDS     = new EventCategorySet( 0x0400000, "WEIRD_CHORDS" ),
	SEARCH_EDIT      = new EventCategorySet( 0x0800000, "SEARCH_EDIT" ),
	USER1            = new EventCategorySet( 0x01000000, "USER1" ),
	USER2            = new EventCategorySet( 0x02000000, "USER2" ),
	USER3            = new EventCategorySet( 0x04000000, "USER3" ),
	USER4            = new EventCategorySet( 0x08000000, "USER4" ),
	USER5            = new EventCategorySet( 0x10000000, "USER5" ),
	USER6            = new EventCategorySet( 0x20000000, "USER6" ),
	USER7            = new EventCategorySet( 0x40000000, "USER7" ),
	USER8            = new EventCategorySet(0x80000000, "USER8");

	// 0x01000000 - 0x80000000 are the user bits

    /**
     * Name of the xml attribute used for this set.
     */
    protected String getXmlAttributeName(){ return "gestureCategory"; }

    /**
     * Invoked to append this BitFlagSet to the Element passed in as an addendum.
     *  
     * @param parent the Element to append to
     * @param overrideName the name of the element to use, instead of the default.
     */
	public synchronized void appendTo( Element parent , String overrideName )
	{
		// The attribute is written onto a child named by overrideName, not onto parent, and the
		// child is added even when no flags are set.
		Element child = new Element( overrideName );
		parent.addContent( child );
		child.addAttribute( "list" , getLowerCaseName() );
	}
	
	/**
	 * Makes sure an EventCategorySet entry is added to the list when creating 
	 * the enumeration static constant.
	 */
	private EventCategorySet( int flags , String name )
	{
		// The constants are built while the class initializes, and registry is declared before
		// them, so it already exists when each constructor adds to it.
		this.flags = flags;
		this.name = name;
		// Only the named constants join the registry; the public constructors never add to it, so
		// the registry lists exactly the constants declared above.
		registry.add(this); 
	}
	
	public EventCategorySet()
	{
		this.flags = 0;
		this.name = "";
	}	
	
	public EventCategorySet( String str ){ super(str);	}
	
	/** 
	 * Embedded Element constructor
	 */	
	public EventCategorySet( Element element)
	{
	  // A null element gives the empty set, with flags 0 and an empty name, the same as the
	  // no-argument constructor.
	  if (element != null)
		setFlagsFromNames( element.getAttributeValue("list") );
	  else
	  {
		  //an empty list.
		this.flags = 0;
		this.name = "";
	  }
	}
}
