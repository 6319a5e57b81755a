package quadevel.evmaps;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

/**
 * The MechanicalKeys class holds a fixed-size array of KeySwitch objects
 * loaded for the key switches.<p>
 */
public class MechanicalKeys {

	static final int MAX_SWITCHES = 128;
	int switchCount = 0;
	/**
	 * Only the first switchCount slots are filled.
	 */
	KeySwitch[] switches = new KeySwitch[MAX_SWITCHES];
	int maxMatrixCode = 0;
	Mapper mapper;   // for printing

	String treeLabel = "Mechanical Keys";

	/** displays the tree name/label. */
	public String toString() { return treeLabel; }

	/** Adds a sub-branch displaying the sub-list of base key switch definitions. */
	protected GestureTreeNode addToTree(GestureTreeNode flagsTab) {
		GestureTreeNode ret = new GestureTreeNode(this);
		flagsTab.add(ret);
		ret.setParent(flagsTab);
		for ( int i=0; i<switchCount; i++ )
			switches[i].createTreeNode(ret);
		return ret;
	}

	/**  finds the largest matrixCode among the switches and saves it to the maxMatrixCode field.
	 * @return the value found.
	 */
	private int computeMaxMatrixCode() {
		// Stays 0 when there are no switches or no positive matrixCode.
		maxMatrixCode = 0;
		for (int i = 0; i < switchCount; i++)
			if ( this.switches[i].matrixCode > this.maxMatrixCode ) 
				this.maxMatrixCode = this.switches[i].matrixCode;
		return maxMatrixCode;
	}


	/** send required packets to HID driver */
	public void sendSwitches(PacketHandler handler)   throws IOException {
		mapper.printSendPacket( "(Sending "+switchCount+" switches)", 1);
		// Recomputed on every send so all packets carry the current maximum.
		computeMaxMatrixCode();
		for (int i = 0; i < switchCount; i++)
			switches[i].getDominantKeySwitch().sendSwitchPacket(handler, maxMatrixCode);
	}

	/** Loads a key switch from each child of the given element with the given name,
	 *  up to MAX_SWITCHES.
	 *  @param gestureEle a reference to the parent "gestures" element.
	 *  @param subTypeName the name of the child elements to load.*/
	void loadSwitches( Element gestureEle, String subTypeName) {
		List kids = gestureEle.getChildren(subTypeName);
		Element keyEle;
		for( int i = 0; i < kids.size(); i++ ) {
			keyEle = (Element)kids.get(i);
			// Children past the 128th are reported and dropped; repeated calls append after
			// earlier switches.
			if ( switchCount < MAX_SWITCHES )
				switches[ switchCount ++ ] = new KeySwitch(keyEle, mapper);
			else mapper.printParseError("KeySwitch array overflow!", 0, keyEle);
		}
	}

	/** saves each of the keyswitches into the given XML element tree.*/
	void saveSwitches(Element gestureEle, boolean wholeTree) {
		for ( int i=0; i<switchCount; i++) 
				switches[i].saveAttributes(gestureEle);
	}

	/** generates any known derived text labels for each switch.*/
	void deriveAllLabels() {
		for ( int i=0; i<switchCount; i++)
			switches[i].getDominantKeySwitch().deriveLabels();	
	}
	

	/** creates an empty MechanicalKeys object for the given Mapper.*/
	public MechanicalKeys(Mapper mapper) {
		this.mapper = mapper;
	}

}
