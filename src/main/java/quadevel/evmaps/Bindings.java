/*
 * Defines named flag constants for lock keys, pad states and keyboard layouts, keeps the named
 * ones in a shared registry, saves them under the layoutContext attribute, and adjusts the layout
 * flags from context evidence.
 */
package quadevel.evmaps;

import java.util.LinkedList;

import org.jdom.Element;

public class Bindings extends BitFlagSet {

	/**
	 * Only the named constructor adds to this list, so the PAD_LOCKS and LAYOUT_MASK masks are
	 * left out of it.
	 */
	private static LinkedList registry = new LinkedList();
	
	/**
	 * PAD_LOCKS is 0x19 = 1+8+16, NUM_LOCK, SYMBOL_PAD_ON and PUNCT_PAD_ON; LAYOUT_MASK is 0xe0,
	 * the three layout flags 0x20, 0x40 and 0x80.
	 */
	public static final Bindings		NUM_LOCK = new Bindings (1, "NUMLOCK"),
												  CAPS_LOCK = new Bindings (2, "CAPSLOCK"),
												  SCROLL_LOCK = new Bindings (4, "SCROLLLOCK"),
												  SYMBOL_PAD_ON = new Bindings (8, "SYMBOLPADON"),
												  PUNCT_PAD_ON = new Bindings (16, "PUNCTPADON"),
												
												  PAD_LOCKS = new Bindings (0x19),
												  
												  INTERNATIONAL_102 = new Bindings (0x20, "INTERNATIONAL102"),
												  US101_ALTGR_ZONES = new Bindings (0x40, "US101ALTGRZONES"),
												  US101 = new Bindings (0x80, "US101"),									
													
												  LAYOUT_MASK = new Bindings(0xe0);									
	
	/** On a transition from a mapping with no layout to a layout mapping, explicitly set
	  * all layout flags.
	  */ 
	 	public void updateLayout(Bindings contextEvidence) {
			// For example, evidence 0x40 qualifies, but 0x48 does not because 8 is a pad-lock bit.
			if (getValue() == 0							// no explicit layout
						&& contextEvidence.andValue(LAYOUT_MASK) != 0
						&& contextEvidence.andValue(PAD_LOCKS) == 0) {
				addFlag(INTERNATIONAL_102);
				addFlag(US101_ALTGR_ZONES);
				addFlag(US101);
			}
			// Runs whether or not flags were added, after any additions.
			removeFlag(contextEvidence);
		}
			
		protected LinkedList getConstants() {	 return registry;	 }

		  protected String getXmlAttributeName() {
				return "layoutContext";
			}
								
		  private Bindings (int value, String newName) {
		    	flags = value;
		    	name = newName;
					registry.add(this);
		    }
		
		/**
		 * Masks go through setFlags, get no name and are not registered.
		 */
		private Bindings (int value) {
			setFlags(value);
		}
	
		public Bindings() {
			flags = 0;
			name = "";
		}
	
		public Bindings(Element macroElement) {
		    super (macroElement);
		    }
}
