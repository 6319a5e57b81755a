package quadevel.evmaps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

/*
 * Name mingling within XML node name space.
 *
 * Each mapfile "belongs" to a library node. Files without a "lib"
 * attribute belong to the 'user' library.
 * 
 * Nodes can be imported from other .xml files by specifying the name
 * of the file (without the .xml trailer).  A node is only loaded the
 * *first* time it is imported; its library then becomes a child of
 * the library that it was imported from.
 */
class LibraryRegistry {
	//Map of name: library
	final static Map libraries = new HashMap();
	
	//Map of filename: library
	final static Map librariesByFile = new HashMap();
	
	//Library includes & appendLibs
	LinkedList includes = new LinkedList();
	/**
	 * Both lists hold child library names, not objects. Nothing here checks for repeats, so
	 * re-registering an existing name with overwriteFileAttr set adds it again.
	 */
	LinkedList appendLibs = new LinkedList();
	
	/**
	 * name is the key in libraries and file the key in librariesByFile; change file only through
	 * setFile so that map stays in step.
	 */
	String name;
	String file;
	
	/**
	 * changes the Library's file attribute and updates 
	 * the librariesByFile map.
	 */
	void setFile(String filename){
		// The old file key is removed first so that a renamed library is not found under both
		// filenames.
		if(file != null)
			librariesByFile.remove(this.file);
		file = filename;
		// A null filename leaves the library out of librariesByFile, so isFileRegistered cannot
		// find it.
		if(filename != null)
			librariesByFile.put(filename,this);
	}
	
	/**
	 * This looks up a library by node name, if not found,
	 * it will create a library with the indicated file name
	 */
	protected static LibraryRegistry getOrCreateLibrary(String nodeName, String file){
		if(libraries.get(nodeName) == null)
		{
			Mapper.printParseChatter("  Registering new library '"+nodeName+"' from file: " + file + "\n");
			// The constructor registers the new library in libraries itself, so the next lookup
			// returns this instance.
			return new LibraryRegistry(nodeName, file);
		}
		return (LibraryRegistry)libraries.get(nodeName);
	}
	/**
	 * This registers a new library, and registers it as a child (import or append)
	 * of the indicated parent.  If the library has already been registered, this
	 * overwrites the filename attribute when overwriteFileAttr is set, and otherwise
	 * returns false without re-registering.  
	 */
	protected static boolean registerLibrary(String libraryType, String parentName, 
			                                 String nodeName, String file, boolean overwriteFileAttr ){
		LibraryRegistry lib = (LibraryRegistry)libraries.get(nodeName);
		if(lib != null){
			// With overwriteFileAttr set, an existing library keeps its object and falls through
			// to the parent linking below.
			if(overwriteFileAttr){
				Mapper.printParseChatter("  Refreshing export library node '"+nodeName+"' to file: " + file + "\n");
				lib.setFile(file);
			} else {
				Mapper.printParseChatter("  Already registered '"+nodeName+"' (on file): " + file + " Ignoring!");
			    // With overwriteFileAttr off, a repeated name is refused before any parent link is
			    // added, so includes never gains a duplicate through this path.
			    return false;
			}
		}
		else {
			Mapper.printParseChatter("  Registering new library '"+nodeName+"' from file: " + file + "\n");
			lib = new LibraryRegistry(nodeName, file);
		}
		
		//don't bother if its the same as default library name!
        if(libraryType != null && !"user".equals(nodeName))
    	{
	        LibraryRegistry parentLib = (LibraryRegistry)libraries.get(parentName);
	        // The default library is the only parent created on demand; any other missing parent
	        // makes the call return false.
	        if(parentLib == null && "user".equals(parentName)){
	        	parentLib = getOrCreateLibrary("user","");
	        }
	
			if(parentLib != null){
				// Only the exact type "AppendLib" goes to appendLibs; every other non-null type is
				// recorded as an include.
				if(libraryType.equals("AppendLib"))
				   parentLib.appendLibs.add(nodeName);
				else
				   parentLib.includes.add(nodeName);
				Mapper.printParseChatter("  Registering "+ libraryType + " by '" + parentName + "' of "+nodeName+"\n");

				return true;
			}
			else{
				Mapper.printParseChatter("  Couldn't find parent lib node to attach "+ libraryType + " for "+nodeName);
			}
    	}
        // False here covers a null type, the node named "user", and a missing parent, even after
        // the library was created or its file refreshed.
        return false;
	}

	/**
	 * Remove all registered libraries
	 */
	static void clearAll(){
		// Both maps are static, so this drops every library at once; objects still referenced
		// elsewhere keep their own includes and appendLibs lists.
		libraries.clear();
		librariesByFile.clear();
	}
	
	/**
	 * Check if this file has already been registered
	 */
	static boolean isFileRegistered(String filename){
		return (librariesByFile.get(filename) != null);
	}

	/**
	 * Check if a particular library exists
	 */
	static boolean isLibraryRegistered(String libraryNode){
		return (libraries.get(libraryNode) != null);
	}

	/**
	 * Get library name from attribute (and if null, return default library name)
	 */
	static String getLibraryAttribute(Element docNode){
		// A null docNode and a missing lib attribute both yield "user", the default library.
		String lib = null;
		if(docNode != null)
			lib = docNode.getAttributeValue("lib");
		if(lib == null)
			lib = "user";
		return lib;
	}

	/**
	 * Loads the files named by the Include elements of the document root.
	 * Always returns true.
	 */
	static boolean importIncludes(Mapper parser, Element docNode){
		//iterate over all include directives
		for ( Iterator ii = docNode.getChildren( "Include" ).iterator(); ii.hasNext(); ){
			// Include elements without a filename attribute are skipped silently.
			Element importNode = (Element)ii.next();
			String file = importNode.getAttributeValue("filename");
			if(file != null){
				// The 1 and 2 passed to loadXmlFile separate Include loads from node imports; Mapper
				// interprets them.
				parser.loadXmlFile(file,1);
			}
		}
		// Load results are ignored, so a failed Include never stops the parse.
		return true;
	}
	
	/**
	 * Import nodes & stacks from within the document root
	 * Returns false if a fatal error occurs.
	 */
	static boolean importNodes(Mapper parser, Element docNode, String nodeElementName){
		//iterate over and parse in all import directives
		for ( Iterator ii = docNode.getChildren( nodeElementName ).iterator(); ii.hasNext(); ){
			Element importNode = (Element)ii.next();
			String nodeName = importNode.getAttributeValue("name");
			// The element name is passed as the library type, so only elements named "AppendLib"
			// land in appendLibs. The file is null, so the library stays out of librariesByFile.
			if(nodeName != null && 
			   registerLibrary(nodeElementName,getLibraryAttribute(docNode), nodeName, null, false)){
			    // Example: a name of "keys" loads "keys.xml".
			    StringBuffer fileNameBuf = new StringBuffer(nodeName);
			    fileNameBuf.append(".xml");
			    // The first failed load stops the loop, and the remaining import elements are not
			    // processed.
			    if(parser.loadXmlFile(fileNameBuf.toString(), 2) == false)
			    	return false;
			}
			else {
				// A missing name attribute also lands here, and the message then shows "null".
				StringBuffer messageBuf = new StringBuffer(nodeElementName);
				messageBuf.append(":  '").append(nodeName);
				messageBuf.append("'  has already been imported!  Ignoring...\n");
	    		Mapper.printParseChatter(messageBuf.toString());
			}
		}
		return true;
	}
	
	/**
	 * Copy in node entries for every library in the library tree,
	 * but not the library being parsed or the document's library.
	 */
	static void attachLibraryEntries(Element parentNode, String entryType, 
									  String parseLibrary, String docLibrary){
		LibraryRegistry lib = (LibraryRegistry)libraries.get(parseLibrary);
		// lib comes from a map lookup, so a null parseLibrary just gives a null lib and the method
		// returns before using it.
		if(lib == null || parseLibrary == null || entryType == null || parentNode == null)
			return;
		
		//caveat: contains things that match the parse library or the doc library
		LinkedList entriesList = lib.includes;
		// Any entryType other than "AppendLib" reads includes, matching how registerLibrary filed
		// the names.
		if(entryType.equals("AppendLib"))
			entriesList = lib.appendLibs;
		//iterate over the entries and attach them.
		for(Iterator i = entriesList.iterator(); i.hasNext(); ){
			String entry = (String)i.next();
			// docLibrary must not be null, because equals is called on it for every entry.
			if(parseLibrary.equals(entry) || docLibrary.equals(entry))
				continue;
			// Each entry becomes a new child element carrying only a name attribute.
			Element libEntry = new Element(entryType);
			libEntry.addAttribute("name",entry); 
			parentNode.addContent(libEntry);
		}
	}
	
	/**
	 * LibraryRegistry constructor - called when new libraries are being added
	 */
	LibraryRegistry(String libName, String file){
		// A second library with an existing name replaces the first in libraries; the lookups
		// above construct only after finding none.
		this.name = libName;
		// A null name is never put into the map, but the file is still registered.
		if(libName != null)
			libraries.put(libName,this);
		setFile(file);
	}
}
