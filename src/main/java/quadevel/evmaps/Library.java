/*
 * Keeps two static registries of map libraries, keyed by library name and by file path, which
 * every Library instance fills on construction and clearRegistry empties. A library element's
 * "lib" attribute names it, defaulting to "user", and the first file to register a name keeps it.
 * Include and AppendLib entries add file names to that library's two lists. When loading, each
 * newly added name is read through the mapper as "lib" + name + ".xml". When saving, the lists are
 * written back as child elements.
 */
package quadevel.evmaps;

import java.util.AbstractSequentialList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
	A <code>Library</code> registers a map library by name and by file, together with
	the libraries it includes or appends.
*/

class Library 
{
	//
	// Fields
	//

	static final Map librariesByName = new HashMap ();
	static final Map librariesByFile = new HashMap ();

	/**
	 * File names of included libraries; appendIncludes holds those from AppendLib entries.
	 */
	LinkedList includes = new LinkedList();
	LinkedList appendIncludes = new LinkedList();

	String libName;
	String fileName;

	//
	// Methods
	//

	static void clearRegistry() {
		librariesByName.clear();
		librariesByFile.clear();
	}

	static boolean isRegisteredFile(String path) {
		return (librariesByFile.get(path) != null);
	}

	static String getLibName(Element libElement) {
		String libName = null;
		if (libElement != null) libName = libElement.getAttributeValue("lib");
		if (libName == null) libName = "user";
		return libName;
	}

	/**
	 * Returns the name when this call registered it, or null when the name was already taken.
	 */
	static String registerLibrary(Element libElement, String pathName) {
		String libName = getLibName(libElement);

		if (librariesByName.get(libName) == null) {
			Mapper.printParseChatter("  Registering new library '"+libName+"' from file: "+pathName+"\n");
			new Library(libName, pathName);
			return libName;
		}
		else return null;
	}

	static boolean addLibEntry(String entryType, String libName, String fileName) {
		// Skips a file name that is itself already a registered library name, and returns false
		// when the owning library is not registered.
		if (librariesByName.get(fileName) == null && entryType != null) {
			Library library = (Library) librariesByName.get(libName);
			if (library != null) {
				if (entryType.equals("AppendLib")) {
					library.appendIncludes.add(fileName);
				}
				else {
					library.includes.add(fileName);
				}
				Mapper.printParseChatter("  Registering "+entryType+" by '"+libName+"' of "+fileName+"\n");
				return true;
			}
		}
		return false;
	}

	static boolean loadLibraryEntries(Mapper mapper, Element libraryElement, String childName) {
		List children = libraryElement.getChildren(childName);

		Iterator iterator = children.iterator();
		while(iterator.hasNext()) {
			Element child = (Element) iterator.next();

			String fileName = child.getAttributeValue("name");

			if (fileName != null && addLibEntry(childName, Library.getLibName(libraryElement), fileName)) {
				// A name "foo" is loaded as "libfoo.xml".
				StringBuffer sb = new StringBuffer(fileName);
				sb.insert(0,"lib");
				sb.append(".xml");
				// Stops at the first load that fails and returns false, leaving later entries
				// unread; entries that addLibEntry refused are skipped without loading.
				if (!mapper.loadXmlFile(sb.toString(),2)) {
					return false;
				}
			}
		}
		return true;
	}

	static void writeLibraryEntries(Element writeElement, String entryType, String libName, String docLibrary) {

		Library library = (Library) librariesByName.get(libName);
		// docLibrary is not null-checked and must be non-null whenever an entry exists.
		if (library == null || libName == null || entryType == null || writeElement == null) return;

		AbstractSequentialList fileNames = library.includes;
		// "AppendLib" writes the append list; any other entry type writes the include list.
		if (entryType.equals("AppendLib")) fileNames = library.appendIncludes;

		Iterator iterator = fileNames.iterator();
		while(iterator.hasNext()) {
			String fileName = (String) iterator.next();

					// Don't duplicate myself or docLibrary refs.
			if (!(libName.equals(fileName) || docLibrary.equals(fileName))) { 
				Element include = new Element(entryType);
				include.addAttribute("name",fileName);
				writeElement.addContent(include);
			}
		}
	}

	
	//
	// Constructors
	//

	Library(String libName, String fileName) {
		this.libName = libName;
		this.fileName = fileName;
		librariesByName.put(libName,this);
		librariesByFile.put(fileName,this);
	}
}
