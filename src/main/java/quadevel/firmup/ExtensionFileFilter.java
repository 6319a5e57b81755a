/*
 * Decides which files a Swing file chooser shows: every directory, plus files whose lowercased
 * extension is a registered key, and, when an extra pattern is set, only those whose first three
 * name characters equal it. Setters and addExtension clear the cached description so
 * getDescription rebuilds it.
 */
package quadevel.firmup;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and files with one of the registered
 * extensions, optionally only when the name starts with a three-character pattern.
 */
public class ExtensionFileFilter extends FileFilter {
	private static String TYPE_UNKNOWN = "Type Unknown";
	private static String HIDDEN_FILE = "Hidden File";
	private Hashtable extensions = null;
	private String description = null;
	private String fullDescription = null;
	private boolean descriptionEnabled = true;
	private String extraPattern = null;

	/**
	 * With pattern 'fwA' and extension 'hex', 'fwA1.hex' passes but 'fwA.hex' fails, because
	 * getNamePrefix needs four or more characters before the last dot.
	 */
	public boolean accept(File f) {
 		if(f != null) {
			if(f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			if(extension != null && extensions.get(getExtension(f)) != null) {
				if (extraPattern == null)
					return true;
				String name = getNamePrefix(f);
				if (extraPattern.equals(name)) {
					return true;
				}
			};

			return false;
		}
		return false;
	}

	public String getExtension(File f) {
		if(f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// A last dot at the first or final position, e.g. '.hex' or 'fw.', gives null;
			// 'Fw.HEX' gives 'hex'.
			if(i>0 && i<filename.length()-1) {
				return filename.substring(i+1).toLowerCase();
			};
		}
		return null;
	}
	
	/**
	 * Returns null unless the last dot follows at least four characters, and null never equals a
	 * pattern in accept.
	 */
	public String getNamePrefix(File f) {
		if(f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			if(i>3 && i<filename.length()-1) {
				return filename.substring(0,3);
			};
		}
		return null;
	}
	public void addExtension(String extension) {
		if(extensions == null) {
			extensions = new Hashtable(5);
		}
		// Lowercased keys match getExtension's output, so 'HEX' and 'hex' are one entry; the value
		// stored is only a placeholder.
		extensions.put(extension.toLowerCase(), this);
		fullDescription = null;
	}

	/**
	 * Cached until a setter or addExtension clears it. With descriptionEnabled false a set
	 * description is returned as is; otherwise the extensions follow in parentheses, the first
	 * after a dot, in the Hashtable's unspecified key order.
	 */
	public String getDescription() {
		if(fullDescription == null) {
			if(description!= null && isDescriptionEnabled()== false ) {
				fullDescription = description;
			} else {
				if(extraPattern != null) {
					fullDescription += extraPattern + "*.";
				}
				fullDescription = description==null ?
				"(" : description + " (";
				// build the description from the extension list
				Enumeration extensionsEnum = extensions.keys();
				if(extensionsEnum != null) {
					fullDescription += "." + (String) extensionsEnum.nextElement();
					while (extensionsEnum.hasMoreElements()) {
						fullDescription += ", " + (String) extensionsEnum.nextElement();
					}
				};
				fullDescription += ")";
			};

		};
		return fullDescription;	
	}

	public void setDescription(String description) {
		this.description = description;
		fullDescription = null;
	}

	public void setExtraPattern(String extraPattern) {
		this.extraPattern = extraPattern;
		fullDescription = null;
	}

	public void setDescriptionEnabled(boolean b) {
		descriptionEnabled = b;
		fullDescription = null;
	}

	public boolean isDescriptionEnabled() {
		return descriptionEnabled;
	}
	
	public ExtensionFileFilter() {
		// Created here so accept can look up extensions before any are added.
		this.extensions = new Hashtable();
	}

	public ExtensionFileFilter(String extension) {
		this(extension, null);
	}

	public ExtensionFileFilter(String extension, String description) {
		this();
		if(extension != null) {
			addExtension(extension);
		}
		if(description != null) {
			setDescription(description);
		}
	}
	// Constructor - Very fine grained description of any extras that can
	// be placed onto the display.
	public ExtensionFileFilter(String extraPattern, String extension, String description) {
		this();
		if(extraPattern != null) {
			setExtraPattern(extraPattern);
		}
		if(extension != null) {
			addExtension(extension);
		}
		if(description != null) {
			setDescription(description);
		}
	}
	
	public ExtensionFileFilter(String[] filters) {
		this(filters, null);
	}

	public ExtensionFileFilter(String[] filters, String description) {
		this();
		for (int i = 0; i < filters.length; i++) {
			// add filters one by one
			addExtension(filters[i]);
		}
		if(description!=null){
			setDescription(description);
		}
	}
}
