package quadevel.evmaps;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import quadevel.hid.PacketHandler;

/**
 * The MacroLibrary is a map of the global macro definitions by name.
 * It assigns macro ids, sends the macro definitions, counts their errors and
 * builds the folder tree of the macro library.
 */
public class MacroLibrary extends LinkedHashMap {

	/**
	 * Keys are macro names and values are Macro objects; the iterators cast every value to Macro.
	 */
	Mapper mapper;
	/**
	 * Holds the value last returned by assignMacroIds; sendMacros only reports it.
	 */
	int macroIdCount = 0;
	int errorCount = 0,
	    pendingCount = 0;
	/**
	 * Null until buildTree runs; createFolder returns null while it is.
	 */
	GestureTreeNode rootFolder = null;
	int highlightMask = 0;    // combined highlight mask of the macros
	
	/** mapping from folder name to its tree node */
	public Map folders = new HashMap();
	String libraryName = "Macro Library";

	public GestureTreeNode getRootFolder() {
		return rootFolder;
	}
	
	/** gives the tree node name */
	public String toString() { return libraryName; }

	/**
	 * The node is re-added under rootFolder, so a folder created here for the first time sits at
	 * the top level.
	 */
	public void moveToFolder(Gesture obj, String newFolder) {
		// Reference comparison: an equal name held in a different String object still removes and
		// re-adds the node.
		if ( obj.getTreeFolder() != newFolder ) {
			obj.removeFromTree();
			obj.setTreeFolder(newFolder);
			addToFolder(rootFolder, obj);
		}
	}
	
	/** adds the gesture's tree node under its folder, creating the folder node if needed. */
	protected void addToFolder(GestureTreeNode parentNode, Gesture obj) {
		// A null folder places the node directly under parentNode. A folder node is created on
		// first use and reused afterwards.
		String name = obj.getTreeFolder();
		if ( name != null ) {
			if ( !folders.containsKey(name)) {
				// A folder node is built under the parentNode of its first use; later calls reuse
				// it whatever parentNode they pass.
				GestureTreeNode node = new GestureTreeNode(name, parentNode, mapper.getTreeModel());
				folders.put(name, node);
			}
			parentNode = (GestureTreeNode) folders.get(name);
		}
		obj.createTreeNode(parentNode);
	}

	/** creates a new blank and empty tree folder with the given name.  If a folder
	 *  of that name already exists, the method has no effect.  
	 * @return the path referencing the new folder, or null*/
	public TreePath createFolder(String name, EventTreeModel model) {
		// A null or empty name, an existing folder, or no root folder before buildTree all give
		// null.
		if ( name !=null && name.length() >0 && !folders.containsKey(name) && rootFolder !=null) {
			// Recording the folder here lets addToFolder reuse it instead of making a second node
			// of that name.
			DefaultMutableTreeNode node = new GestureTreeNode(name, rootFolder, model);
			folders.put(name, node);
			return new TreePath(node.getPath());
		} else return null;
	}
	
	/** Creates a new macro of the given name in the given folder. 
	 *  If a macro of that name already exists, the method has no effect. 
	 *  The macro type determines whether it is a command or text macro.
	 *  @return the path referencing the new macro, or null*/
	public TreePath createMacro(String name, GestureTreeNode folder, EventTreeModel model, int macroType) {
		// A name already used as a key gives null, so macro names stay unique in this map.
		if ( name !=null && name.length() >0 && !containsKey(name) && folder !=null && model !=null ) {
			Macro macro = Macro.createBlank(mapper, macroType);
			macro.setMacroName(name);
			// Macros of type 32 are created with postponed expansion.
			if ( macroType == 32 ) {
				macro.setPostponeExpansion(true);
			}
			
			// Only a folder whose user object is a String sets the tree folder; otherwise the
			// macro has none.
			if (folder.getUserObject() instanceof String)
				macro.setTreeFolder( (String) folder.getUserObject());
			macro.setUserCreated(true);
			// Registered in this map under its name before its tree node is made.
			macro.registerMacro(this);
			DefaultMutableTreeNode node = macro.createTreeNode(folder);
			return new TreePath(node.getPath());
		} else return null;

	}
	
	/** resolves all macro references. */
	public void resolveAllMacroReferences() {
		// Every macro in the map is resolved, including text macros that buildTree leaves out of
		// the tree.
		Iterator it = values().iterator();
		while ( it.hasNext() ) {
			Macro node = (Macro) it.next();
			node.resolveMacroReferences();
		}
	}
	
	/** builds a new root folder node under the given parent and adds all macros to it,
	 *  skipping text macros when the mapper does not support them. */
	protected GestureTreeNode buildTree(GestureTreeNode parent) {
		// Folder nodes from an earlier build are dropped and rebuilt from scratch.
		folders = new HashMap();
		// folders is replaced before the new root is made, so addToFolder builds every folder node
		// afresh under it.
		rootFolder = new GestureTreeNode(this, parent, mapper.getTreeModel(), rootFolder);
		Iterator it = macroIterator();
		Gesture macro;
		boolean textMacrosSupported = mapper.textMacrosSupported();
		while ( it.hasNext() ) {
			macro = (Gesture) it.next();
			// Skipped text macros stay in the map; they just get no tree node.
			if ( !textMacrosSupported && macro instanceof Macro && ((Macro)macro).hasText() )
				continue;
			addToFolder(rootFolder, macro);
		}
		return rootFolder;
	}
	
	/** counts the errors of the user-selectable macros and collects their highlight mask.
	 *  The error count is only reset when highlighting. */
	public int countErrors(boolean highlight) {
		// Without highlight the count adds onto the previous total, while the mask is always
		// reset.
		if ( highlight) errorCount = 0;
		highlightMask = 0;
		Iterator it = macroIterator();
		Gesture gesture;
		while ( it.hasNext() ) {
			// Each map value is checked through its master macro, so values sharing one master are
			// checked once per value.
			gesture = ((Macro) it.next()).getMasterMacro();
			if (!gesture.isUserSelectable())
				continue;
			errorCount += gesture.checkForErrors( highlight );
			highlightMask |= gesture.getHighlightMask();
		}

		return errorCount;
	}
	
	/** gets the color for the collected highlight mask, or null if there is none.*/
	public Color getHighlightColor() {
		if ( highlightMask != 0 )
			return Gesture.getColorFromMask( highlightMask );
		return null;
	}
	
	/** gets the color for the highlight mask of the user-selectable macros in the given folder,
	 *  or null if there is none.  The folder's mask is also added to the overall mask. */
	public Color getFolderColor(String folderName) {
		if ( folderName == null)
			return null;
		int mask = 0;
		Iterator it = macroIterator();
		Gesture gesture;
		while ( it.hasNext() ) {
			gesture = ((Macro) it.next()).getMasterMacro();
			if ( gesture.isUserSelectable() && folderName.equals(gesture.getTreeFolder()))
				mask |= gesture.getHighlightMask();
		}
		if ( mask != 0 ) {
			// Adds the folder mask to the overall mask, so getHighlightColor reflects folders
			// queried since the last countErrors.
			highlightMask |= mask;
			return Gesture.getColorFromMask( mask );
		} else return null;
	}
	/** assigns ids to the macros that should be sent, removing macros with circular references.
	 * @return the number of macro ids, at least 16.*/
	int assignMacroIds() {
		Iterator it = macroIterator();
		Macro gest;
		macroIdCount = 0;
		while ( it.hasNext() ) {
			// The recursion test and the id go to the master, but it.remove drops the map entry
			// being iterated.
			gest = ((Macro) it.next()).getMasterMacro();
			if (gest.isRecursive(0)) {
				// Removing through the iterator keeps the iteration valid; a removed macro gets no
				// id.
				it.remove();
				mapper.printSaveError("Circular references found for macro: "+gest+"  REMOVING MACRO!",3);
				continue;
			}
			// Ids run from 0 in insertion order, over sendable macros only.
			if ( gest.shouldSend() ) 
				gest.setInternalFunctionId(macroIdCount++);
		}
		// Example: 5 sendable macros get ids 0 to 4, but 16 is returned.
		if ( macroIdCount < 16 )
			macroIdCount = 16;
		return macroIdCount;
	}

	/** sends the required MACRO definitions to the gesture processor. use assignMacroIds()*/
	public void sendMacros(PacketHandler handler) throws IOException  {
		// macroIdCount comes from the last assignMacroIds call, and is 0 if none was made.
		mapper.printSendPacket("(Sending "+macroIdCount+" macro definitions)", 1);

		Iterator it = macroIterator();
		Macro macro;
		while ( it.hasNext() ) {
			// Visits macros in the same map order that assignMacroIds used to number them.
			macro = ((Macro) it.next()).getMasterMacro();
			macro.send2GestureProcessor(handler);
		}
	}

	/** gives an iterator over all available macro definitions*/
	public Iterator macroIterator() {
		// Values come in insertion order because this is a LinkedHashMap; id assignment and send
		// order depend on that.
		return values().iterator();
	}

	/** constructs a new empty MacroLibrary.*/
	public MacroLibrary(Mapper mapper) {
		super();
		this.mapper = mapper;
	}

}
