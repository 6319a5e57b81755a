/*
 * Holds one gesture-surface configuration in memory and moves it between MTS_config XML files, a
 * styled GestureMap report, S-record/DFU binaries and a live gesture processor. Loading goes
 * through loadXmlFile, which finds the file, checks its header against the selected product class
 * and key matrix, resets state for a main file (mode 0), then merges or parses the XML into hands,
 * macros, templates, tap areas and key switches, and for a main file replays every file in
 * loadedFiles on top. Saving, sending and tree building walk the same shared containers that
 * resetMapper recreates, so those must exist first. Parse problems collect in parseErrors and are
 * shown in one dialog, and while no tree model exists a parse problem ends the process. A
 * command-line entry point builds a mapper from options and can then write binaries, download to
 * the device and save to its flash, in that order.
 */
package quadevel.evmaps;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.ProcessingInstruction;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import quadevel.evmaps.options.UserOptions;
import quadevel.firmup.FirmwareHeader;
import quadevel.firmup.SRecordWriter;
import quadevel.firmup.SrecordMerger;
import quadevel.hid.FailureHandler;
import quadevel.hid.KonfigListener;
import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;
import quadevel.hid.SurfaceConfig;
import quadevel.imager.ImagerSerialManager;

/**
 * Acts as its own KonfigListener, FailureHandler and MapperChangeListener: device acks and errors
 * are only printed, failures only print a stack trace, and a pending-change notice marks the map
 * customized.
 */
public class Mapper extends JPanel
	implements KonfigListener, FailureHandler, MapperChangeListener {

	/**
	 * Gives two fraction digits and a leading minus, so -3.456 prints as "-3.46" until a Mapper is
	 * constructed.
	 */
	public static DecimalFormat decimalFormat =
		new DecimalFormat("###0.00;-###0.00");

	public static final int maxGestureSlots = 256;

	public static final int dialogHeight = 400;

	static boolean fixedPointPackets = true;
	static boolean sendGestureLabels = false;
	static boolean showDisabledGestures = false;
	public static boolean showHandCategories = false;
	public static boolean advancedSlideOptions = false;
	/**
	 * Default for mtsConfigVersion and minFirmwareVersion; 326 is also the literal first value of
	 * the start message and, as 0x146, the low bits of the delete message.
	 */
	public static final int firmwareBaseVersion = 326;
	
	/**
	 * Receives failures from createSrecordFileWdfuTrailer; each Mapper constructor sets it to the
	 * new instance, so the last one built wins unless setGUIExceptionHandler is called afterwards.
	 */
	static FailureHandler guiExceptionHandler;

	public static final String userConfigDir = "user_config/";
	public static final String appConfigDir = "app_config/";

	public static final String customProductClass = "custom";

	public static final int keyModeNone = 0;
	public static final int keyModeOne = 1;
	public static final int keyModeTwo = 2;
	public static final int keyModeThree = 3;
	public static final int keyModeFour = 4;

	/**
	 * Flag bytes of device error packets, named by getKonfigErrorName; they run consecutively from
	 * 0x10 to 0x23.
	 */
	static final byte konfigErrVersionMismatch = 0x10;
	static final byte konfigErrPacketOutOfSequence = 0x11;
	static final byte konfigErrConfigStartNotFound = 0x12;
	static final byte konfigErrConfigEndNotFound = 0x13;
	static final byte konfigErrUnknownMsgType = 0x14;
	static final byte konfigErrGestureTypeUnknown = 0x15;
	static final byte konfigErrFeatureUnsupported = 0x16;
	static final byte konfigErrPacketFormat = 0x17;
	static final byte konfigErrOutOfContext = 0x18;
	static final byte konfigErrArrayOverflow = 0x19;
	static final byte konfigErrHeapFull = 0x1A;
	static final byte konfigErrFlashAlreadyFull = 0x1B;
	static final byte konfigErrFlashReadFailed = 0x1C;
	static final byte konfigErrFlashWriteFailed = 0x1D;
	static final byte konfigErrFlashEraseFailed = 0x1E;
	static final byte konfigErrFlashOpenFailed = 0x1F;
	static final byte konfigErrSummary = 0x20;
	static final byte konfigErrAbortTransfer = 0x21;
	static final byte konfigErrSaveAborted = 0x22;
	static final byte konfigErrLoadAborted = 0x23;

	/**
	 * parseChatterEnabled gates printParseChatter; a parse status of level v prints only when v <=
	 * parseVerbosity, and a send message of indent n only when n <= sendVerbosity.
	 */
	static boolean parseChatterEnabled = false;
	static int parseVerbosity = 1;
	static int sendVerbosity = 1;

	/**
	 * Set only while send2SrecordFiles writes sector 2 of a product whose sector-2 buffer size is
	 * 0x406040, and cleared right after.
	 */
	boolean sendingSecondSector = false;
	boolean zonesRecognized = false;	// copied into every parsed zone
	/**
	 * Overwritten by checkXmlHeader from each accepted file's MTS_config_version and written back
	 * by save2XML; resetMapper leaves it unchanged.
	 */
	public int mtsConfigVersion = firmwareBaseVersion;
	              // XML/mts_config version for this mapping file
	int minSurfaceVersion = 7;
	              // minimum gesture surface version for this mapping file
	public int minFirmwareVersion = firmwareBaseVersion;
	              // minimum firmware version for this mapping file
	int keyMatrixVersion = 0;
	              // key-matrix version for this file
	public int inputLocale = 0;
	
	/**
	 * Messages from addParseMessage in arrival order; showParseErrors lists them, and only
	 * resetMapper or checkForErrors(true) empties the list.
	 */
	LinkedList parseErrors = new LinkedList();

	/**
	 * Zeroed at the start of send2GestureProcessor and printed as the total at its end.
	 */
	int sentEventCount;
	UserOptions userOptions;
	/**
	 * resetMapper builds these with side codes -1 (left), 1 (right), 2 (both) and 0 (either); all
	 * four are null until it runs.
	 */
	Hand rightHand, leftHand, bothHands, eitherHand;
	MacroLibrary eventMacros;
	SurfaceKeyMap tapAreas;
	MechanicalKeys mechanicalKeys;
	EventTreeModel treeModel;
	/**
	 * Recreated by resetMapper as LinkedHashMaps, so save2XML writes each map's entries in
	 * insertion order.
	 */
	HashMap macroMapR, directionTemplates, macroMapS;
    Map arrangementTemplates, zoneTemplates, speedParamTemplates, tapTemplates, slideAxesTemplates;
	
	/**
	 * Context given on the command line (-v, -V or -M) and merged into the loaded context by
	 * applyContextOverride after each main load; null means no override.
	 */
	OperatingSystem overrideEventContext;

	/**
	 * Describes the selected product; productNameFor, the save headers, the binary sizes and the
	 * device compatibility checks all call into it, so it must be set before any of them runs.
	 */
	SurfaceConfig imagerVersion;
	ImagerSerialManager gpManager;		// the device link opened for -p, or null
	/**
	 * Matched case-insensitively against each token of a file's product_class attribute; null
	 * turns that filter off in checkXmlHeader, while openFromXML and createSrecordFileWdfuTrailer
	 * refuse to work without it.
	 */
	String productClass = "stealth";
	int productKeyMatrix = 0;		// keyswitch matrix used by this product

	/**
	 * "user" means the user's own customization; exportLibrary2XML sets the library's name here
	 * only for the duration of its save.
	 */
	String libraryName = "user";

	public int getInputLocale() {
		return inputLocale;
	}
	public void setInputLocale(int locale) {
		inputLocale = locale;
	}
	public Hand getRightHand() {
		return rightHand;
	}
	public Hand getLeftHand() {
		return leftHand;
	}
	public MacroLibrary getEventMacros() {
		return eventMacros;
	}
	public SurfaceKeyMap getTapAreas() {
		return tapAreas;
	}
	public EventTreeModel getTreeModel() {
		return treeModel;
	}
	public Map getSpeedParamTemplates() {
		return speedParamTemplates;
	}
	public Map getSlideAxesTemplates() {
		return slideAxesTemplates;
	}
	public static void setGUIExceptionHandler(FailureHandler gui) {
		guiExceptionHandler = gui;
	}
	/**
	 * Gives the product class for the current surface type and gesture mode; e.g. type 8 with mode
	 * 20 gives "fivnumpad", type 8 or 9 with mode 4 gives "gestretro", and any type outside 7 to
	 * 13 gives "igesture".
	 */
	String productNameFor() {
		int surfaceType = imagerVersion.getSurfaceType();
		int gestureMode = imagerVersion.getGestureMode();

		switch (surfaceType) {
			case 7: {
				if (gestureMode == 5)
					return "gestpad";
				else if(gestureMode == 16) {
					return "fivpad";
				} else
					return "digitalpad";
			}
			case 8: {
				if (gestureMode == 4)
					return "gestretro";
				else if (gestureMode == 20) {
					return "fivnumpad";
				} else
					return "numpad";
			}
			case 9: {
				if (gestureMode == 4)
					return "gestretro";
				else
					return "retro";
			}
			case 10: {
				if (gestureMode == 20)
					return "fivmini";
				else
					return "mini";
			}
			case 11: {
				if (gestureMode == 20)
					return "fivlp";
				else
					return "stealth";
			}
			case 12: {
				return "ultrathin";
			}
			case 13:
				return "macntouch";
			default:
				return "igesture";
		}
	}
	/**
	 * Only surface type 7 lacks text macros.
	 */
	public boolean textMacrosSupported() {
		return imagerVersion.getSurfaceType() != 7;
	}
	public SurfaceConfig getImagerVersion() {
		return imagerVersion;
	}
	public UserOptions getUserOptions() {
		return userOptions;
	}
	/**
	 * Hands the left, right and both hands their enabled-gesture sets from the options, so the
	 * hands must already exist; eitherHand gets none, and a null argument only clears the options
	 * and leaves the hands as they are.
	 */
	public void setUserOptions(UserOptions opts) {
		userOptions = opts;
		if (userOptions != null) {
			userOptions.setMapper(this);
			leftHand.setEnabledGestures(userOptions.leftHandGestures);
			rightHand.setEnabledGestures(userOptions.rightHandGestures);
			bothHands.setEnabledGestures(userOptions.bimanualGestures);
		}
	}
	/**
	 * Resets first, discarding every loaded gesture and library, then takes the key matrix from
	 * the imager and derives productClass from it; nothing is reloaded here.
	 */
	public void setSelectedProduct(SurfaceConfig imagerV) {
		resetMapper();
		imagerVersion = imagerV;
		productKeyMatrix = imagerV.getKeySwitchVersion();
		productClass = productNameFor();
	}
	/**
	 * Only gesture mode 8 turns gesture labels off.
	 */
	public boolean productSupportsGestureLabels() {
		return imagerVersion.getGestureMode() != 8;
	}
	public static final void printblueln (String msg) {
		System.out.println(msg);
	}
	/**
	 * Judged from the left hand's gesture collection alone.
	 */
	public boolean productUsesBothHands() {
		return leftHand.gestures.size() > 0;
	}

	private GestureTreeNode userOptionsTreeNode;
	public GestureTreeNode getUserOptionsTreeNode() {
		return userOptionsTreeNode;
	}

	/**
	 * The options node is the root. Macros, tap areas, both hands, the left hand and the right hand
	 * are added under it in that order, each only when non-empty.
	 */
	public EventTreeModel createTreeModel () {
		// Kept in a field for getUserOptionsTreeNode, and replaced by a fresh node on each call.
		// Once treeModel is set, parse problems no longer end the process and save errors open
		// dialogs.
		userOptionsTreeNode = new GestureTreeNode(userOptions);
		GestureTreeNode rootNode = userOptionsTreeNode;
		// The model comes first: the nodes below insert themselves through it.
		treeModel = new EventTreeModel(rootNode);
		if (eventMacros.size() > 0) {
    		eventMacros.buildTree(rootNode);
        }
		if (tapAreas.size() > 0) {
            tapAreas.createTreeNode(rootNode);
        }
		if(bothHands.countGestures() > 0) {
			bothHands.createTreeNode(rootNode);
        }
		if(leftHand.countGestures() > 0) {
			leftHand.createTreeNode(rootNode);
        }
		if(rightHand.countGestures() > 0) {
			rightHand.createTreeNode(rootNode);
        }
		return treeModel;
	}
	public boolean save2SimpleXML(
			String filename,
			boolean showGesturesOnline,
			boolean ignoreSelectedBindings) {
		File file = new File(filename);
		return save2SimpleXML(
				file, showGesturesOnline, ignoreSelectedBindings);
		}
	/**
	 * Opens the URL through TypingPanel; an IOException goes to indicateFailure, which only prints
	 * it.
	 */
	public void showDocument(URL url) {
		try {
			TypingPanel.openDocument(url.toString());
		}
		catch (IOException exception) {
			indicateFailure(exception);
		}
		}
	// writes the gestures as a SimpleXML GestureMap file
	public synchronized boolean save2SimpleXML(
			File file,
			boolean showGesturesOnline,
			boolean ignoreSelectedBindings) {
				
		FileOutputStream fileo = null;
		try {
			Element root = new Element("GestureMap");
			Document doc = new Document(root);
			ProcessingInstruction procInstruction = new ProcessingInstruction(
					"xml-stylesheet", "");
			procInstruction.setValue("type", "text/xsl");
			procInstruction.setValue("href", "xsl/GestureMap2html.xsl");
			// Index 0 places the xml-stylesheet instruction ahead of the root element, where such
			// an instruction has to stand to be applied.
			doc.getMixedContent().add(0, procInstruction);
			doc.setDocType(new DocType("GestureMap"));
            // Generation records the product, firmware version, OS mode and file that produced the
            // report, plus the current time.
            Element generation = new Element("Generation");
            generation.addAttribute("product", imagerVersion.getSurfaceName());
            generation.addAttribute("version", SurfaceConfig.formatVersion(imagerVersion.getFirmwareVersion()));
            generation.addAttribute("osmode", getCurrentEventContext().toString());
            // The name comes from getOpenedCustomizationFile, so right after a save it names the
            // saved file; with no file at all a fixed default label is written.
            if (getOpenedCustomizationFile() != null) {
            	generation.addAttribute("filename", getOpenedCustomizationFile().getName());
            } else {
             	generation.addAttribute("filename", "ExampleCo Defaults");
            }
            generation.addAttribute("timestamp", new Date().toString());
            root.addContent(generation);
            // Without showGesturesOnline the report holds only the Generation element; otherwise
            // hands are written right, left, both, each only if it has gestures.
            if (showGesturesOnline) {
            	if (rightHand.countGestures() > 0) {
            		rightHand.writeDisplayAttributes(root);
            	}
            	if (leftHand.countGestures() > 0) {
            		leftHand.writeDisplayAttributes(root);
            	}
				if(bothHands.countGestures() > 0) {
					bothHands.writeDisplayAttributes(root);
				}
            }
			XMLOutputter outputter = new XMLOutputter("    ", true);
			printSaveStatus("Saving XML GestureMap to: " + file, 0);
			// The file is written before it is shown; any exception along the way goes to
			// indicateFailure and yields false.
			fileo = new FileOutputStream(file);
			outputter.output(doc, fileo);
			fileo.close();
			showDocument(file.toURL());
			return true;

		} catch (Exception e) {
			indicateFailure(e);
			e.printStackTrace();
			return false;
		}

		finally {
			// Closing an already closed FileOutputStream has no effect, so this close only matters
			// when an exception skipped the one above; its IOException is dropped.
			try {
				if (fileo != null) {
					fileo.close();
				}
			}
			catch (IOException ignored) {}
		}
	}

	/**
	 * Writes each gesture from the iterator as XML under element; with ignoreSelectedBindings set,
	 * a gesture is skipped unless its dominant gesture's assignLibrary(libraryName) returns true.
	 */
	void appendGestures (Element element, Iterator iterator,
			boolean ignoreSelectedBindings) {
		while (iterator.hasNext()) {
			Gesture g = (Gesture)iterator.next();
			if (ignoreSelectedBindings && !g.getDominantGesture().assignLibrary(libraryName))
				continue;			
			g.appendToXML(element, null);
		}
	}
	
	boolean isLibraryMode() {
		return !libraryName.equals("user");
	}

	/**
	 * The library name is the file name less a trailing ".xml", e.g. "chords.xml" gives "chords";
	 * any other name is used whole. The save runs with ignoreSelectedBindings on and key
	 * attributes off, then the library is registered as required by "user" under the file name
	 * before libraryName returns to "user".
	 */
	public boolean exportLibrary2XML(File file, boolean allClicks, boolean allTaps) {
		boolean result = false;
		if (file != null) {
			String lib = file.getName();
			if (lib.endsWith(".xml"))
				lib = lib.substring(0, lib.length() - 4);
			libraryName = lib;
			result = save2XML(file, true, allClicks, false, allTaps);
			LibraryRegistry.registerLibrary("RequireLib", "user", libraryName, file.getName(), true);
			libraryName = "user";		// revert to exporting user's customization
		}
        return result;
	}
	
	/**
	 * The file must already exist and be writable, since File.canWrite is false for a missing
	 * file; otherwise the problem goes to indicateFailure and nothing is written.
	 */
	public boolean save2XML(
			String filename,
			boolean ignoreSelectedBindings,
			boolean allClicks,
			boolean allKeys,
			boolean allTaps) {
		File file = new File(filename);
		if (file.canWrite())
			return save2XML(
					file, ignoreSelectedBindings,
					allClicks, allKeys, allTaps);
		else {
			indicateFailure(new IOException("Cannot access '"+filename+"' file to write"));
			return false;
		}
	}
	
	public synchronized boolean save2XML(
			File file,
			boolean ignoreSelectedBindings,
			boolean allClicks,
			boolean allKeys,
			boolean allTaps) {
				
		// Cleared first so that lastSavedFile names a file only after a successful save in user
		// mode.
		this.lastSavedFile = null;
		Element root = new Element("MTS_config");
		Document doc = new Document(root);
		doc.setDocType(new DocType("MTS_config"));
		// Versions are written in SurfaceConfig's text format; min_surface_version and
		// keymatrix_version appear only when positive and ignoreSelectedBindings is off, so a
		// library export leaves them out.
		root.addAttribute("MTS_config_version", SurfaceConfig.formatVersion(mtsConfigVersion));
		root.addAttribute("min_firmware_version", SurfaceConfig.formatVersion(minFirmwareVersion));
		if (minSurfaceVersion > 0 && !ignoreSelectedBindings)
			root.addAttribute("min_surface_version",
				Integer.toString(minSurfaceVersion));
		if (keyMatrixVersion > 0 && !ignoreSelectedBindings)
			root.addAttribute("keymatrix_version",
				Integer.toString(keyMatrixVersion));
		
		// copy any import/append requirements from the input to output file
		if (libraryName != null) {
			LibraryRegistry.attachLibraryEntries(root,  "RequireLib", libraryName, libraryName);
			LibraryRegistry.attachLibraryEntries(root,  "AppendLib", libraryName, libraryName);
			// In library mode the root also gets a lib attribute, and the user's own RequireLib
			// and AppendLib entries are attached as well.
			if (isLibraryMode()) {
    			root.addAttribute("lib", libraryName);
    			LibraryRegistry.attachLibraryEntries(root,  "RequireLib", "user", libraryName);
    			LibraryRegistry.attachLibraryEntries(root,  "AppendLib", "user", libraryName);
			}
		}
		
		// allClicks writes one MacroLibrary holding the event macros first and then every template
		// map, in this fixed order.
		if (allClicks) {
            Element macroLib = new Element("MacroLibrary");
            root.addContent(macroLib);
        	appendGestures(macroLib, eventMacros.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, speedParamTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, tapTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, slideAxesTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, arrangementTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, zoneTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, directionTemplates.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, macroMapR.values().iterator(), ignoreSelectedBindings);
        	appendGestures(macroLib, macroMapS.values().iterator(), ignoreSelectedBindings);
		}
		// User options are written on a full save (allKeys) or a filtered save
		// (ignoreSelectedBindings) but never in library mode, so exportLibrary2XML leaves them
		// out; writing them clears their changed flag.
		if ((allKeys || ignoreSelectedBindings) && !isLibraryMode()) {
			userOptions.saveToXML(root);
			userOptions.clearChanged();
		}

		// allKeys writes the attributes of all four hands in the order left, right, both, either.
		if (allKeys) {
			leftHand.saveAttributes(root);
			rightHand.saveAttributes(root);
			bothHands.saveAttributes(root);
			eitherHand.saveAttributes(root);
		}
		// allTaps writes placed tap areas, then pending ones, then the mechanical key switches.
		if (allTaps) {
        	appendGestures(root, tapAreas.areaIterator(), ignoreSelectedBindings);
        	appendGestures(root, tapAreas.pendingAreas.iterator(), ignoreSelectedBindings);
		    mechanicalKeys.saveSwitches(root, ignoreSelectedBindings);
		}

		FileOutputStream fileo = null;
		try {
			XMLOutputter outputter = new XMLOutputter("    ", true);
			printSaveStatus("Saving XML MTS_config to: " + file, 0);
			fileo = new FileOutputStream(file);
			outputter.output(doc, fileo);
			// Only a user-mode save becomes lastSavedFile, so a library export never replaces the
			// file that getOpenedCustomizationFile reports.
			if ("user".equals(libraryName)) {
				this.lastSavedFile = file;		// track opened user customization
			}
			// Success clears the customized flag and notifies the listener; a failure only prints
			// a stack trace and returns false with the flag as it was.
			clearCustomizedFlag();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		finally {
			try {
				if (fileo != null) {
                    fileo.close();
                }
			}
			catch (IOException ignored) {}
		}
	}

	public OperatingSystem getCurrentEventContext() {
		return userOptions.getModifiers();
	}
	public Bindings getCurrentLayoutContext() {
		return userOptions.getKeyMap();
	}
	/**
	 * Clears the override's group from the current context before adding it: an override holding
	 * any layout flag clears all layout flags, otherwise one holding any platform flag clears all
	 * platform flags. E.g. -V (LAYOUT_DVORAK) drops whatever layout the files chose, keeps their
	 * platform flags and adds DVORAK.
	 */
	private void applyContextOverride() {
		BitFlagSet context = getCurrentEventContext();
		if (overrideEventContext != null) {
			if (overrideEventContext.andValue(OperatingSystem.ALL_LAYOUTS) != 0)
				context.removeFlag(OperatingSystem.ALL_LAYOUTS);
			else if (overrideEventContext.andValue(OperatingSystem.OS_ALL_PLATFORMS) != 0)
				context.removeFlag(OperatingSystem.OS_ALL_PLATFORMS);
			context.addFlag(overrideEventContext);
			System.out.println("Overriding driver context to: " +
				overrideEventContext);
		}
	}
	/**
	 * Stores the filter, then rederives every tap area and key switch label and repaints;
	 * setLayoutFilter does the same for layouts.
	 */
	public void setContextFilter(OperatingSystem newContext) {
		contextFilter = newContext;
		repaintKeyLabels();
	}
	public void setLayoutFilter(Bindings bindings) {
		layoutFilter = bindings;
		repaintKeyLabels();
	}
	public void repaintKeyLabels() {
		refreshKeyLabelState();
		this.repaint();
	}
	/**
	 * Labels are rederived for tap areas first, then for mechanical keys.
	 */
	private void refreshKeyLabelState() {
		tapAreas.deriveAllLabels();
		mechanicalKeys.deriveAllLabels();
	}

	OperatingSystem contextFilter = new OperatingSystem();
	Bindings layoutFilter = new Bindings();

	public String toString() {
		return "*" + getImagerVersion() + "* Configuration";
	}

	public boolean userHasCustomized() {
		return userCustomized;
	}
	/**
	 * Only a true argument has an effect; false never clears the flag here.
	 */
	public void mapperChanged(boolean havePendingChanges) {
		if (havePendingChanges) markUserHasCustomized();
	}
	public void markUserHasCustomized() {
		userCustomized = true;
		if (changeListener != null) changeListener.mapperChanged(userCustomized);
	}
	/**
	 * Runs after a successful save and in resetMapper; the listener is told false.
	 */
	void clearCustomizedFlag() {
		userCustomized = false;
		if (changeListener != null) changeListener.mapperChanged(userCustomized);
	}
	public void setChangeListener(MapperChangeListener mcl) {
		changeListener = mcl;
	}
	protected boolean userCustomized = false;
	MapperChangeListener changeListener = null;

	/**
	 * Rebuilds every container from scratch and clears the library registry, the parse messages
	 * and the master XML tree, creating the hands last. mtsConfigVersion, the minimum versions and
	 * the product fields keep their values, and the fresh UserOptions does not pass through
	 * setUserOptions, so no hand gets an enabled-gesture set here.
	 */
	synchronized void resetMapper() {
		clearCustomizedFlag();
		parseErrors = new LinkedList();
		masterXmlRoot = null;
		LibraryRegistry.clearAll();
		userOptions = new UserOptions();
		keyMatrixVersion = 0;
		tapAreas = new SurfaceKeyMap(this);
		mechanicalKeys = new MechanicalKeys(this);
		eventMacros = new MacroLibrary(this);
		macroMapR = new LinkedHashMap();
		macroMapS = new LinkedHashMap();
		directionTemplates = new LinkedHashMap();
		arrangementTemplates = new LinkedHashMap();
		zoneTemplates = new LinkedHashMap();
		speedParamTemplates = new LinkedHashMap();
		tapTemplates = new LinkedHashMap();
		slideAxesTemplates = new LinkedHashMap();
		leftHand = new Hand(this, -1);
		rightHand = new Hand(this, 1);
		bothHands = new Hand(this, 2);
		eitherHand = new Hand(this, 0);
	}

	/**
	 * Moves each child of update into master: a MacroLibrary child is merged recursively into
	 * master's first MacroLibrary if master has one, and any other child is appended. E.g. a
	 * master holding MacroLibrary{A} and an update holding MacroLibrary{B} plus a Hand end as
	 * MacroLibrary{A, B} plus the Hand. A null master returns update unchanged.
	 */
	Element mergeMacroLibrary(Element master, Element update) {
		if (master == null)
			return update;		// merge not needed for 1st file
		Iterator iter = update.getChildren().iterator();
		// Children are detached from update before being added to master, because a JDOM element
		// may have only one parent.
		update.removeChildren();
		while (iter.hasNext()) {
			Element source = (Element)iter.next();
			Element target;
			if (	source.getName().equals("MacroLibrary") &&
							(target = master.getChild("MacroLibrary")) != null) {
				mergeMacroLibrary(target, source);
			} else {
				master.addContent(source);
			}
		}
		return master;
	}
	
	/**
	 * Reads one MacroLibrary element, grouped by tag in this fixed order rather than document
	 * order: macros, axis handlers, arc directions, arrangements, zones, slide axes, slide
	 * templates, chords, then slide and chord-action overrides. Each constructor is given this
	 * mapper and its result is discarded here, so all of its effect comes through the mapper.
	 */
	synchronized void parseTemplates(Element root) {
		for (Element element : (List<Element>)root.getChildren(Macro.EVENT_MACRO_TAG)) {
			new Macro(element, this);
		}
		for (Element element : (List<Element>)root.getChildren(Macro.TEXT_MACRO_TAG)) {
			new Macro(element, this);
		}
		for (Element element : (List<Element>)root.getChildren(AxisHandler.templateName)) {
			new AxisHandler(element, this, null);
		}
		for (Element element : (List<Element>)root.getChildren(ArcDirection.defaultElementName)) {
			new ArcDirection(element, this);
		}
		for (Element element : (List<Element>)root.getChildren("ArrangementTemplate")) {
			new ChordArrangement(element, this);
		}
		for (Element element : (List<Element>)root.getChildren("ZoneTemplate")) {
			new ZoneGesture(element, this);
		}
		for (Element element : (List<Element>)root.getChildren("AbsoluteZoneTemplate")) {
			new ZoneGesture(element, this);
		}
		for (Element element : (List<Element>)root.getChildren(SlideAxes.TEMPLATE_NAME)) {
			new SlideAxes(element, this);
		}
		for (Element element : (List<Element>)root.getChildren(ContextualGesture.SLIDE_TEMPLATE_TAG)) {
			new ContextualGesture(element, this, null);
		}	
		for (Element element : (List<Element>)root.getChildren(ChordSettings.templateElementName)) {
			new Chord(element, this, null);
		}
		for (Element element : (List<Element>)root.getChildren(ContextualGesture.SLIDE_OVERRIDE_TAG)) {
			new ContextualGesture(element, this, null);
		}
		for (Element element : (List<Element>)root.getChildren(ChordAction.chordActionOverride)) {
			new ChordAction(element, this, null);
		}
	}

	/**
	 * Sums the error counts of the four hands, the tap areas and the macros; the messages in
	 * parseErrors are not part of the count. With reset set, parseErrors is emptied first and
	 * reset is passed on to every part.
	 */
	public  int checkForErrors (boolean reset) {
		int count = 0;
		if (reset) {
			parseErrors.clear();
		}
		count += leftHand.checkForErrors(reset);
		count += rightHand.checkForErrors(reset);
		count += eitherHand.checkForErrors(reset);
		count += bothHands.checkForErrors(reset);
		count += tapAreas.countErrors(reset);
		count += eventMacros.countErrors(reset);
		printParseChatter("Found " + count + " total errors");
		return count;
	}

	/**
	 * All MacroLibrary children are parsed, and macro references resolved once, before any
	 * UserOptions or Hand element is handled; those then follow in document order, so a later
	 * UserOptions replaces an earlier one. Key switches and tap areas come next, and labels are
	 * derived last, once all of them exist.
	 */
	void parseRootElement (Element root) {
		for (Element element : (List<Element>)root.getChildren("MacroLibrary")) {
			parseTemplates(element);
		}
		eventMacros.resolveAllMacroReferences();
		for (Element element : (List<Element>)root.getChildren()) {
		    if (element.getName().equals("UserOptions")) {
		        setUserOptions(new UserOptions(element, this));
		    } else if (element.getName().equals("Hand")) {
		        new Hand(element, this);
			}
		}
        mechanicalKeys.loadSwitches(root, KeySwitch.KEY_SWITCH_ELEMENT);
        tapAreas.parseAreas(root, SurfaceKey.xmlTagName);
        refreshKeyLabelState();
	}

	File lastSavedFile = null;
	File openedFile = null;			// track last explicitly opened file

	public File getLastSavedCustomizationFile() {
		return lastSavedFile;
	}
	/**
	 * Preference order: the last user-mode save, then the file opened with openFromXML, then the
	 * newest entry of loadedFiles, else null.
	 */
	public File getOpenedCustomizationFile() {
		if (lastSavedFile != null)
			return lastSavedFile;
		else if (openedFile != null)
			return openedFile;
		else if (loadedFiles.size() > 0)
			return (File) loadedFiles.getLast();
		else
			return null;
	}
	/**
	 * The file is recorded in loadedFiles and applied as a mode-3 replay while FW_main.xml loads.
	 * On failure it is removed again and no file counts as opened: the default map stays loaded.
	 */
	public boolean openFromXML(File file) {
		if (file == null || !file.exists())
			return false;
		loadedFiles.clear();
		loadedFiles.add(file);

		if (productClass == null)
			return false;
		if (loadMainXML()) {
	        openedFile = file;
		    return true;
		} else {
			loadedFiles.remove(file);
			openedFile = null;
		}

		return false;
	}
	LinkedList loadedFiles = new LinkedList();
	/**
	 * The file joins loadedFiles before loading so that a later main load replays it, always in
	 * mode 3 whatever mode is given here; a failed load takes it back out. The listener hears the
	 * current flag and the parse dialog appears either way.
	 */
	public boolean appendFromXML(File file, int mode) {
		if (file == null || !file.exists())
			return false;
		loadedFiles.add(file);
		boolean result = loadXmlFile(file.getPath(), mode);
		if (!result) {
			loadedFiles.remove(file);	// remove if failed to load
		}
		if (changeListener != null) changeListener.mapperChanged(userCustomized);
		showParseErrors();
		return result;
	}

	/**
	 * Clearing loadedFiles first means the reload replays nothing; defaultXmlPath is the path of
	 * the last file that loaded in mode 0.
	 */
	public boolean revertToDefaultXML() {
		loadedFiles.clear();
		openedFile = null;
		return loadMainXML(defaultXmlPath);
	}

	/**
	 * The bare name goes through loadXmlFile's search order.
	 */
	public boolean loadMainXML() {
		return loadMainXML("FW_main.xml");
	}
	public boolean loadMainXML(File file) {
		if (file != null && file.exists())
			return loadMainXML(file.getPath());
		return false;
	}
	String defaultXmlPath;
	/**
	 * Loads path as a main file (mode 0), which, once its header passes, resets the mapper and
	 * replays loadedFiles; clearing lastSavedFile makes getOpenedCustomizationFile fall back to
	 * openedFile or loadedFiles.
	 */
	public boolean loadMainXML(String path) {
		this.lastSavedFile = null;
		boolean result = loadXmlFile(path, 0);
		if (changeListener != null) changeListener.mapperChanged(userCustomized);
		showParseErrors();
		return result;
	}

	/**
	 * Decides whether a file applies to the selected product, and false means skip it.
	 * product_class is a whitespace-separated list matched case-insensitively, so "stealth mini"
	 * accepts productClass "Mini". A keymatrix_version must equal productKeyMatrix and any value
	 * an earlier file fixed; e.g. with productKeyMatrix 32 a file saying 33 is skipped. The first
	 * accepted value is kept in keyMatrixVersion.
	 */
	boolean checkXmlHeader(Element root, String pathName) {
		try {
			String productName;
			if ((productName = root.getAttributeValue("product_class")) != null && productClass != null) {
				StringTokenizer tokenizer = new StringTokenizer(productName);
				boolean productSupported = false;
				while (tokenizer.hasMoreTokens()) {
					if (tokenizer.nextToken().equalsIgnoreCase(productClass)) {
						productSupported = true;
						break;
					}
				}
				if (!productSupported) {
					printParseChatter("\t Skipping XML File:  " + pathName + " (Unselected product group)");
					return false;
				}
			}
			Attribute kmAttr;
			if ((kmAttr = root.
					getAttribute("keymatrix_version")) != null) {
				int kmVersion = kmAttr.getIntValue();

				if (productKeyMatrix != kmVersion) {
					printParseChatter("\t Skipping XML File:  " + pathName + " (Unselected keymatrix)");
					return false;
				}
				if (keyMatrixVersion > 0 &&
						keyMatrixVersion != kmVersion) {
					printParseChatter("\t Skipping XML File:  " + pathName + " (has keyswitch matrix version conflict with previously included file)!");
					return false;
				}
				keyMatrixVersion = kmVersion;
			}
			Attribute ver;
			if ((ver = root.getAttribute("MTS_config_version")) != null) {
				String vString = ver.getValue();
				// Each accepted file overwrites mtsConfigVersion, so the last file read sets the
				// version save2XML writes.
				mtsConfigVersion = SurfaceConfig.parseVersion(vString);
			}
			printParseStatus("Reading XML MTS_config v" + SurfaceConfig.formatVersion(mtsConfigVersion) + ": " + pathName, 0);
			return true;
		} catch (DataConversionException e) {
			// A non-integer keymatrix_version lands here through getIntValue; it is recorded as a
			// warning and the file is skipped.
			printParseWarning("Root element: " + e.getMessage(), 0, root);
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Chosen by os.name prefix: Documents/MyGestures/ under the home folder on Mac, My
     * Documents\MyGestures\ on Windows, .mygestures/ elsewhere; the trailing separator lets
     * callers append a file name directly.
     */
    public static String getMyGesturesDirname () {
        String userHomeDir = System.getProperty("user.home");
        if (System.getProperty("os.name").startsWith("Mac")) {
            return userHomeDir + "/Documents/MyGestures/";
        } else if(System.getProperty("os.name").startsWith("Win")){
        	return userHomeDir + "\\My Documents\\MyGestures\\";
        } else { //Unix
        	return userHomeDir + "/.mygestures/";
        }
    }

	/**
	 * Named in every parse message; set once the input stream is open.
	 */
	String currentFileName = "";

	/**
	 * Loads one MTS_config file. Mode 0 is a main file, 1 an extension merged into the master tree
	 * without parsing, 3 a replayed customization and 4 a library import that must declare a lib
	 * other than "user"; any other mode registers like 1 and otherwise behaves like 3. The result
	 * is true only if the file, and in mode 0 every replayed file, loaded.
	 */
	protected synchronized boolean loadXmlFile (final String givenPathName, int mode) {
	  String pathName = givenPathName;
		InputStream is = null;
		boolean replayed = true;	// false once a mode-0 replay fails

		try { // Find the file and import it into the program.
			File file = new File(pathName);
			// Only a missing relative path is searched for: the MyGestures folder, the home
			// folder, then user_config/ and app_config/ under the working directory, and the first
			// that exists is used. E.g. FW_main.xml on Linux first tries .mygestures/FW_main.xml
			// in the home folder.
			if (!file.exists() && !file.isAbsolute()) {
				String[] altPaths = new String[4];
				altPaths[0] = getMyGesturesDirname() + pathName;
				altPaths[1] = System.getProperty("user.home") + "/" + pathName;
				altPaths[2] = userConfigDir + pathName;
				altPaths[3] = appConfigDir + pathName;
				for (String altpath : altPaths) {
					file = new File(altpath);
					if (file.exists()) {
						break;
					}
				}
            }
			is = new FileInputStream(file);
		    // From here on, disk files are known by absolute path, so the registry check and
		    // defaultXmlPath below use that name.
		    pathName = file.getAbsolutePath();
		} catch (FileNotFoundException ex) {
			is = getClass().getResourceAsStream(appConfigDir+pathName);		// app config resource
			if (is == null) {
				is = getClass().getResourceAsStream(userConfigDir+pathName); // user config resource
			}
			if (is == null) { // File was not found in the class path
				printParseError("Could not find MTS_config/XML file named:  "+pathName, 0, null);
				return false;
			}
		}

		currentFileName = pathName;
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// Validation is off and every external entity, including the DTD named by the doctype,
			// resolves to empty input, so parsing reads nothing outside this file.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.build(is); // Parse the XML file
			DocType docType;
			Element root = doc.getRootElement();

			// The doctype, not only the root name, must be MTS_config in any case; a file without
			// a doctype is rejected.
			if ((docType = doc.getDocType()) == null || !docType.getElementName().equalsIgnoreCase("MTS_config")) {
				printParseError("XML File:  "+pathName+" is not an MTS_config file! "+
					"(doctype:  " + (docType == null ? null : docType.getElementName()) + ")", 0, null);
				return false;
			}
    		if (root == null) {
				printParseError("XML File:  "+pathName+" has no root element!", 0, null);
    			return false;
    		}

			if (!checkXmlHeader(root, pathName)) {
				// this is not an error - it is okay to ignore a different product_class
				return false;
			}
			if (mode == 0)  {	// main file: always clear first
				printParseStatus("", 0);
				// The header check set keyMatrixVersion from this file; the reset keeps that value.
				int kmVersion = root.getAttribute("keymatrix_version") != null ? keyMatrixVersion : 0;
				resetMapper();
				keyMatrixVersion = kmVersion;
				defaultXmlPath = pathName;
			}
			// Each path loads at most once between registry resets; mode 4 explains this in a
			// dialog, other modes record a warning, and the load returns false. A main load has
			// just reset the registry above, so the main file itself passes.
			if (LibraryRegistry.isFileRegistered(pathName)) {
					if (mode == 4) {
						JOptionPane.showMessageDialog(null,
							"This library was previously imported...no need to import again:\n\n" + pathName);
					} else {
						printParseWarning( "This file has already been imported!  Ignoring...\n", 0, null);
					}
				return false;
			}
			// Modes 0, 3 and 4 register the file as required by "user", mode 4 after insisting on
			// a library other than "user"; every other mode registers it with no requiring parent.
			String lib = LibraryRegistry.getLibraryAttribute(root);
			if (mode == 3 || mode == 0 || mode == 4) {
				if (mode == 4 && (lib == null || "user".equals(lib))) {
					JOptionPane.showMessageDialog(null,
						"'"+pathName+"'  is NOT a library module.  \n\nTo turn it into a library module, open as a regular customization file, then do\n\n\t File->Export as Gesture Library...");
					return false;
				} else {
					LibraryRegistry.registerLibrary("RequireLib", "user", lib, pathName, false);
				}
			} else {
				if ("user".equals(lib)) {
                    LibraryRegistry.registerLibrary(null, null, null, pathName, true);
				} else {
					LibraryRegistry.registerLibrary(null, null, lib, pathName, true);
				}
			}
			// A main file may use only AppendLib, so its RequireLib elements are reported but the
			// load continues; extensions skip requirements here, and every other mode must import
			// its RequireLib libraries or the load aborts.
			if (mode == 0 || mode == 1) {		// main repository or extension
				if (mode == 0 && root.getChildren("RequireLib").size() > 0) {
					StringBuffer buff = new StringBuffer();
					buff.append("Main XML File:  "+pathName+" cannot use 'RequireLib' elements.\n");
					buff.append("     The main/default repository should use 'AppendLib' directives instead!\n");
					printParseError(buff.toString(), 0, null);
				}
			} else {
				if (!LibraryRegistry.importNodes(this, root, "RequireLib")) {
					StringBuffer buff = new StringBuffer();
					buff.append("Aborting XML File:  "+pathName+"\n");
					buff.append("     because 'RequireLib' import failed.\n");
					printParseError(buff.toString(), 0, null);
					return false;
				}
			}
			// Every mode except 1 makes this file the master tree; an extension keeps the current
			// master, and any library directives it holds are reported.
			if (mode != 1) {
				printParseChatter("  Resetting MASTER XML ROOT...");
				masterXmlRoot = root;
			} else {	// extension xml file
				if (root.getChildren("RequireLib").size() > 0 || root.getChildren("AppendLib").size() > 0) {
					StringBuffer buff = new StringBuffer();
					buff.append("Included XML File:  "+pathName+" must ignore 'Require/AppendLib' elements.\n");
					buff.append("     Put any 'Require/AppendLib' directives in the topmost/main file of your library!\n");
					printParseError(buff.toString(), 0, null);
				}
			}
			// Includes are imported before the master tree is walked below.
			LibraryRegistry.importIncludes(this, root);
			// An extension is only merged into masterXmlRoot and is not parsed in this call.
			if (mode == 1) {
                masterXmlRoot = mergeMacroLibrary(masterXmlRoot, root);
			} else {
				printParseChatter("   Walking the XML tree...");
            
				// Parsing adds to the existing state, which only the mode-0 reset clears, so a
				// mode-3 replay lays its content over the main file's.
				parseRootElement(masterXmlRoot);
				// AppendLib libraries are imported only after this file's own content has been
				// parsed.
				LibraryRegistry.importNodes(this, root, "AppendLib");
				if (mode == 0) {
					// Replays the customization files on top of the freshly parsed main file, in
					// the order they were added. openFromXML relies on this, since it loads
					// FW_main.xml rather than the chosen file, and fails when one of them fails.
					// The context override is applied only after all of them.
					for (Iterator iter = loadedFiles.iterator(); iter.hasNext(); ) {
						replayed &= loadXmlFile(((File)iter.next()).getPath(), 3);
					}
					applyContextOverride();
				}
			}
			printParseStatus("Finished XML MTS_config: " + pathName, 0);
			// In mode 0 this is false when any replayed file failed, even though the main file
			// itself loaded.
			return replayed;
		} catch (JDOMException ex) {
			printParseError(ex.getMessage(), 0, null);
			ex.printStackTrace();
			return false;
		} finally {
			// The stream is closed on every exit path, and a close failure is recorded as a parse
			// error.
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
				printParseError(ex.getMessage(), 0, null);
				ex.printStackTrace();
			}
		}
	}
	Element masterXmlRoot;

	/**
	 * Sends message type 0x8C with the flash sector number as flags (the ack table names 0x8C as a
	 * save), then waits three seconds. It returns true unless sending throws IOException, and an
	 * interrupted wait still returns true.
	 */
	public synchronized boolean save2eeprom(PacketHandler gp, int sector) {
		Packet packet = new Packet();
		packet.setMsgType((byte) 0x8C);
		packet.setMsgFlags((byte) sector);
		try {
			gp.sendPacket(packet);
			try{Thread.sleep(3000);}catch(InterruptedException e){e.printStackTrace();}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Renders the configuration into an S-record file instead of a device. The name is prefix, the
	 * sector's buffer size in lowercase hex, ending, then ".byt"; e.g. prefix "konfig", size
	 * 0x4000 and ending "stealth32" give "konfig4000stealth32.byt". The writer is closed after the
	 * whole send and the name is returned.
	 */
	public synchronized String send2SrecordFile(int sector,
			String prefix, String ending) throws IOException {
		int bufSize = getImagerVersion().getBufferSize(sector);
		int sectorSize = getImagerVersion().getMaskSize(sector);
		StringBuffer sec0name = new StringBuffer(prefix);
		sec0name.append(Integer.toHexString(bufSize));
		sec0name.append(ending);
		sec0name.append(".byt");
		printSendPacket("Writing MTS_config Binary to:  " + sec0name, 0);
    SRecordWriter recWriter = new SRecordWriter(sec0name.toString(), bufSize, sectorSize);
		send2GestureProcessor(recWriter);
		recWriter.close();
  	return sec0name.toString();
  }
  /**
   * Builds a DFU-ready file for one sector: the S-record file gets productClass plus the key
   * matrix when non-zero (e.g. "stealth32") as its ending, is merged into a name with ".U"
   * inserted before ".byt" (e.g. "konfig4000stealth32.U.byt"), gains a trailer and DFU suffix from
   * a FirmwareHeader, and is then deleted. Any failure, including a merge with no start address
   * above zero, goes to guiExceptionHandler and yields null.
   */
  public synchronized File createSrecordFileWdfuTrailer (int sector, String outFilePrefix) {
  	try {
  		if (productClass == null) {
  			throw new IOException("No product class selected? Could not generate custom binary file!");
  		}
  		StringBuffer nameBuff = new StringBuffer(productClass);
  		if (productKeyMatrix != 0) {
  			nameBuff.append(productKeyMatrix);
  		}
  		File result = null;
  		String sec0name = send2SrecordFile(sector, outFilePrefix, nameBuff.toString());
  		File inbinFile = new File(sec0name);
  		if (sec0name != null && sec0name.indexOf(".byt") != -1 && inbinFile.exists()) {
  			StringBuffer uName = new StringBuffer(sec0name);
  			uName.insert(sec0name.indexOf(".byt"), ".U");
  			String outFileName = uName.toString();
  			
			FirmwareHeader header = new FirmwareHeader(
					3735, imagerVersion.getCombinedSurfaceId(),
					imagerVersion.getFirmwareVersion(),
					getImagerVersion().getConfigName(sector),
					productKeyMatrix,
					0, 0);
			// output raw binary DFU format
			SrecordMerger srecs = new SrecordMerger(outFileName, false);
			srecs.addFile(inbinFile, false, null);
  			if (srecs.getStartAddress() <= 0) {
  				throw new IOException("Generated empty config binary: '" + sec0name);
  			}
  			srecs.writeTrailer(true, header);
  			SrecordMerger.appendDfuSuffix(outFileName, header);
  			inbinFile.delete();		// no longer needed after merge
  			File outbinFile = new File(outFileName);
  			if (outbinFile.exists()) {
  				printSendPacket("MTS_config Binary " + outFileName + " ready for transfer! ", 0);
    			result = outbinFile;
  			} else {
  				throw new IOException("Custom binary file generation failed: '"+outFileName+"' file missing");
  			}
  		} else {
  			throw new IOException("Could not access intermediate config binary:" + sec0name);
  		}
  		return result;
  	} catch (Exception ex) {
  		guiExceptionHandler.indicateFailure(ex);
  		ex.printStackTrace();
  		return null;
  	}
  }
  /**
   * Writes sector 1, then sector 2 unless the product class is gestretro, which gets a single
   * sector file; an IOException from either write yields false.
   */
  public synchronized boolean send2SrecordFiles(String basename, String ending) {
		try {

  		sendingSecondSector = false;
  		if (send2SrecordFile(1, basename, ending) == null)
			  return false;
        boolean result = true;
  		if (!"gestretro".equalsIgnoreCase(productClass)) {
  			if (getImagerVersion().getBufferSize(2) == 0x406040) {
  				sendingSecondSector = true;
  			}
  			result = (send2SrecordFile(2, basename, ending) != null);
  			sendingSecondSector = false;
  		}
        return result;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * data[1] packs three versions: minFirmwareVersion in the low bits, minSurfaceVersion from bit
	 * 16 and keyMatrixVersion from bit 26. E.g. 326, 7 and 0 give 326 + (7 << 16) = 459078.
	 * data[2] and data[3] stay zero.
	 */
	private boolean sendStartMsg (PacketHandler gp,
			int avail0, int avail1, int avail2, int avail3) throws IOException {
		Packet packet = new Packet();
		int[] data = new int[8];
		data[0] = 326;
		data[1] = minFirmwareVersion |
					minSurfaceVersion << 16 |
					keyMatrixVersion << 26;
		data[4] = avail0;
		data[5] = avail1;
		data[6] = avail2;
		data[7] = avail3;

		packet.setMsgType((byte) 0x82);
		packet.setDataInts(data);
		return gp.sendPacket(packet);
	}
	/**
	 * Uses message type 0x82 like the start message, with 0x146 (326) in the low bits of data[0]
	 * and keyMatrixVersion from bit 16, and the firmware and surface minimums in data[1]. E.g. key
	 * matrix 32 gives data[0] = 326 + 2097152 = 2097478.
	 */
	private boolean sendDeleteMsg (PacketHandler gp) throws IOException {
		Packet packet = new Packet();
		int[] data = new int[4];
		data[0] = 0x146 | (keyMatrixVersion << 16);
		data[1] = minFirmwareVersion | minSurfaceVersion<<16;
		printSendPacket("(Sending DeleteMsg w/ minfirmver " +
								minFirmwareVersion + ", minsurfver " +
								minSurfaceVersion + ", keymatrixver " +
								keyMatrixVersion, 1);
		packet.setMsgType((byte) 0x82);
		packet.setDataInts(data);
		return gp.sendPacket(packet);
	}
	/**
	 * Sends the whole configuration through any PacketHandler, either a device port or an
	 * SRecordWriter, in a fixed order that ends with message type 0x8F. The compatibility checks
	 * run only when imagerVersion reports itself initialized.
	 */
	public synchronized void send2GestureProcessor(PacketHandler gp) throws IOException {
		// check that the connected unit can accept this config
		if (getImagerVersion().initialized) {
			// Refuses before sending anything when firmware is below minFirmwareVersion, the
			// surface type is below minSurfaceVersion, or a non-zero key switch value differs from
			// keyMatrixVersion; only the first failing check is reported.
			if (getImagerVersion().firmwareVersion < minFirmwareVersion) {
				throw new IOException(
						"ABORTING: MultiTouch firmware version " +
						getImagerVersion().firmwareVersion +
						" too low for this config (expects >=" + minFirmwareVersion);
			} else if (getImagerVersion().getSurfaceType() < minSurfaceVersion) {
					throw new IOException(
							"ABORTING: MultiTouch surface " +
							getImagerVersion().getSurfaceName() +
							" too low for this config (expects >=" + minSurfaceVersion);
			} else if (getImagerVersion().getKeySwitchValue() > 0 &&
					getImagerVersion().getKeySwitchValue() != keyMatrixVersion) {
				throw new IOException(
						"ABORTING: This MultiTouch unit's keyswitch matrix " +
						getImagerVersion().getKeySwitchValue() +
						" does not match this config (expects " + keyMatrixVersion);
			}
		}

		printSendPacket("Sending configuration to Gesture Processor...", 0);


		sentEventCount = 0;

    // The delete message goes out before any content.
    sendDeleteMsg(gp);

		// Macro ids are assigned before anything else is sent; the value returned becomes the
		// options' page index and the tap area count their page offset, so the options carry both
		// when they go out.
		userOptions.setPageIndex(eventMacros.assignMacroIds());
		userOptions.setPageOffset(tapAreas.countAreas());
		printSendPacket("(Sending user options)", 1);
		userOptions.sendToDevice(gp);
		eventMacros.sendMacros(gp);
		tapAreas.sendPackets(gp);
		mechanicalKeys.sendSwitches(gp);
		// The hands go out last, in the order left, right, both, either.
		leftHand.send2GestureProcessor(gp);
		rightHand.send2GestureProcessor(gp);
		bothHands.send2GestureProcessor(gp);
		eitherHand.send2GestureProcessor(gp);
		// A bare 0x8F message closes the transfer; the ack table names 0x8F as the end of
		// configuration.
		Packet msg = new Packet();
		msg.setMsgType((byte)0x8F);
		gp.sendPacket(msg);
		printSendPacket("(Sent " + sentEventCount + " total events!)", 1);
  }
  /**
   * Any flag outside 0x10 to 0x23 falls to a generic name.
   */
  public static String getKonfigErrorName (byte msgFlags) {
  	String msgName;
  	switch (msgFlags) {
			case konfigErrVersionMismatch:
				msgName = "Configuration, Surface, Firmware, or KeyMatrix Version MisMatch";
				break;
			case konfigErrPacketOutOfSequence:
				msgName = "Configuration Packet out of Sequence";
				break;
			case konfigErrConfigStartNotFound:
				msgName = "Beginning of Configuration Not Found";
				break;
			case konfigErrConfigEndNotFound:
				msgName = "End of Configuration Not Found";
				break;
			case konfigErrUnknownMsgType:
				msgName = "Received Unknown Packet MsgType";
				break;
			case konfigErrGestureTypeUnknown:
				msgName = "Gesture/Event Type Not Recognized";
				break;
			case konfigErrFeatureUnsupported:
				msgName = "Configuration Feature not yet Supported";
				break;
			case konfigErrPacketFormat:
				msgName = "Configuration Packet Formatted Incorrectly";
				break;
			case konfigErrOutOfContext:
				msgName = "Gesture/Event Configuration out of Context";
				break;
			case konfigErrArrayOverflow:
				msgName = "Gesture/Event Array Overflow";
				break;
			case konfigErrHeapFull:
				msgName = "Gesture Processor Heap(Dynamic Memory) Full";
				break;
			case konfigErrFlashAlreadyFull:
				msgName = "Flash Memory Already Full";
				break;
			case konfigErrFlashReadFailed:
				msgName = "Flash Read Failed";
				break;
			case konfigErrFlashWriteFailed:
				msgName = "Flash Write Failed";
				break;
			case konfigErrFlashEraseFailed:
				msgName = "Flash Sector Erase Failed";
				break;
			case konfigErrFlashOpenFailed:
				msgName = "Flash Sector Open Failed";
				break;
			case konfigErrSummary:
				msgName = "Configuration Error Summary";
				break;
			case konfigErrAbortTransfer:
				msgName = "Gesture Processor wants to Abort Configuration Transfer";
				break;
			case konfigErrSaveAborted:
				msgName = "Configuration Save to Flash Aborted";
				break;
			case konfigErrLoadAborted:
				msgName = "Configuration Load into RAM Aborted";
				break;
			default:
				msgName = "Unrecognized Error Msg";
        }
        return msgName;
    }

  /**
   * Only prints; the flag is masked with 0xFF for printing, so a byte of 0x1C prints as "1c", and
   * no error changes the mapper's state.
   */
  public void handleKonfigError (Exception e, Packet packet) {
    byte msgFlags = (byte) packet.getMsgFlags();
    printSendPacket("Got Konfig Error Msg (0x" +
						Integer.toHexString(msgFlags & 0x0FF) +
						"): " + getKonfigErrorName(msgFlags), 0);
  	switch (msgFlags) {
			default:
				return;
  	}
  }
  /**
   * Ack flags are 0x80 and above, so each case is cast to byte to match the signed value that
   * arrives.
   */
  public static String getKonfigAckName (byte msgFlags) {
  	String msgName;
  	switch (msgFlags) {
			case (byte)0x80:
				msgName = "Gesture Request Received";
				break;
			case (byte)0x82:
				msgName = "Start of Configuration Processed Successfully";
				break;
			case (byte)0x8C:
				msgName = "Configuration Saved Successfully";
				break;
			case (byte)0x8D:
				msgName = "Configuration Loaded Successfully";
				break;
			case (byte)0x8F:
				msgName = "End of Configuration Processed Successfully";
				break;
			default:
				msgName = "Unrecognized Ack Msg";
        }
        return msgName;
    }

  /**
   * Masking matters here: 0x8C arrives as byte -116, and -116 & 0xFF is 140, printed as "8c".
   */
  public void handleKonfigAck (Exception e, Packet packet) {
    byte msgFlags = (byte) packet.getMsgFlags();
    printSendPacket("Got Konfig Ack Msg (0x" +
						Integer.toHexString(msgFlags & 0x0FF) +
						"): " + getKonfigAckName(msgFlags), 0);
  }

	// PARSE ROUTINES

  	// debugging conditional
  public static void printParseChatter (String chatter) {
		if (parseChatterEnabled)
			printblueln(chatter);
	}
  	// debugging conditional
  public static void printParseStatus(String status, int verbosity) {
		// With the default parseVerbosity of 1, levels 0 and 1 print and higher levels are
		// dropped.
		if (verbosity <= parseVerbosity)
			printblueln("PARSE: " + status);
	}
  /**
   * Builds a two-line message; e.g. owner "TapA", item "macro" and reference "Copy" give "'TapA'
   * could not find macro named: 'Copy' in the library!" followed by a hint line, and a null owner
   * starts with "Could not find".
   */
  public static String parseMissingToString(String referringEntityName, String itemName, String reference) {
		StringBuffer buff = new StringBuffer();
		if (referringEntityName != null) {
			buff.append("'" + referringEntityName + "'" +
					" could not find ");
		} else {
			buff.append("Could not find ");
		}
		buff.append(itemName);
		buff.append(" named: '");
		buff.append(reference);
		buff.append("' in the library!\n");
		buff.append("    Fix the XML file (typo?) or delete the (HIGHLIGHTED RED) offending reference(s).\n");
		return buff.toString();
	}
	/**
	 * The count checkForErrors returns is not used; only parseErrors is shown. The list is not
	 * cleared here, so the same messages reappear on each later call until a reset, and the dialog
	 * is non-modal and disposes itself on close.
	 */
	public void showParseErrors() {
        checkForErrors(false);
		if (parseErrors.size() > 0) {
			StringBuffer buff = new StringBuffer(Integer.toString(parseErrors.size()));
			buff.append(" problems while reading XML configuration for '");
			buff.append(imagerVersion.getSurfaceName());
			buff.append("':\n\n");
			for (int i = 0; i < parseErrors.size(); i++) {
				buff.append("  ");
				buff.append(parseErrors.get(i));
			}
			buff.append("\nIf you have no idea what caused these errors, report them to ExampleCo Support.\n\n");
			JTextArea textArea = new JTextArea(buff.toString());
			textArea.setForeground(Color.red);
			textArea.setEditable(false);
            JComponent scrollPane = new JScrollPane(textArea);
            scrollPane.setPreferredSize(new Dimension(800, dialogHeight));
            JDialog dialog = new JDialog();
			dialog.setTitle("XML PARSE ERRORS while loading configuration!");
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.getContentPane().add(scrollPane);
			dialog.pack();
			dialog.setVisible(true);
		}
	}
	/**
	 * Each message is stored for the dialog and printed at once.
	 */
	void addParseMessage(String message) {
		parseErrors.add(message);
		printblueln(message);		
	}
	  // these are ERROR TRAPS
	public void printParseMissing (String owner, String itemName,
			String refName, int verbosity) {
		String errorMsg = parseMissingToString(owner, itemName, refName);
		addParseMessage("PARSE ERROR in '"+currentFileName+"': \n\t" + errorMsg);
    	// Until createTreeModel has run, as in command-line use, any parse error, warning or
    	// missing reference ends the process with status -1 right after it is recorded.
    	if (treeModel == null) System.exit(-1);
	}
	public void printParseWarning (String msg, int verbosity, Element errNode) {
		addParseMessage("PARSE WARNING in '"+currentFileName+"': \n\t" + msg);
    	if (treeModel == null) System.exit(-1);
	}
	public void printParseError (String msg, int verbosity, Element errNode) {
		addParseMessage("PARSE ERROR in '"+currentFileName+"': \n\t" + msg);
    	if (treeModel == null) System.exit(-1);
	}

	// SEND ROUTINES

  	// debugging output
  public void printSendPacket (String msg, int indentLevel) {
		// Prints a tab, two spaces per indent level and the message, only when indentLevel <=
		// sendVerbosity; e.g. level 1 gives a tab, two spaces and the message, and level 2 is
		// silent at the default verbosity.
		if (indentLevel <= sendVerbosity) {
			StringBuffer buff = new StringBuffer("\t");
			while (indentLevel > 0) {
				indentLevel--;
				buff.append("  ");
				}
			buff.append(msg);
			printblueln(buff.toString());
			}
	}
	public void printSendError (String msg, int verbosity) {
		printblueln("ERROR: " + msg);
		printblueln(msg);
	}

	// SAVE ROUTINES

	public void printSaveError (String msg, int verbosity) {
		printblueln("SAVE ERROR: " + msg);
		// Dialogs appear only once a tree model exists; before that the message is only printed.
		if (treeModel != null) {
			JOptionPane.showMessageDialog(null,
				msg, "XML SAVE ERROR!", JOptionPane.WARNING_MESSAGE);
		}
	}
	public void printSaveWarning (String msg, int verbosity) {
		printblueln("SAVE WARNING: " + msg);
		if (treeModel != null) {
			JOptionPane.showMessageDialog(null,
				msg, "XML SAVE WARNING!", JOptionPane.WARNING_MESSAGE);
		}
	}
	public void printSaveStatus (String msg, int verbosity) {
		printblueln("SAVE STATUS: " + msg);
	}

  /**
   * Only prints the stack trace, with no dialog and no state change.
   */
  public void indicateFailure (Exception e) { // load/parse/fileIO errors
			e.printStackTrace();
	}
  /**
   * Answers false every time, after printing the exception.
   */
  public boolean queryKeepRetrying (Exception e, int totalPacketsWritten) {
  	e.printStackTrace();
  	return false;
	}

	//    MAIN METHOD

	public static void main (String[] args) {
		String portName = null;
		String mapFilename = null;
		String productClass = null;
		String keyMatrix = null;
		OperatingSystem overrideContext = null;

		boolean createSrecs = false;
		boolean download = false;
		boolean saveToConfig = false;
		boolean saveToConfig2 = false;
		boolean msgMonitor = false;
		boolean reportImagerVersion = false;

		// Usage goes to stdout when there are no arguments or a single one containing '?'; the
		// mapper below is still built, with every option unset.
		if (args.length == 0 ||
				(args.length == 1 && args[0].indexOf('?') != -1)) {
			System.out.println("Usage:  \n" +
			"\tjava [-classpath ?] quadevel.evmaps.Mapper [-options] [mainmapfile]");
			System.out.println("\tOptions:");
			System.out.println("\t\t-p PORTNAME\t (must resemble:  COM#, /dev/?, usb-?, or socket#)");
			System.out.println("\t\t-c PRODUCTCLASS\t (e.g. stealth, mini, igesture, gestpad, gestretro)");
			System.out.println("\t\t-k KEYMATRIX#\t (e.g. 32 for slanted stealth, 33 for straight)");
			System.out.println("\t\t-v\tActivate QWERAK key event context");
			System.out.println("\t\t-V\tActivate DVORAK key event context");
			System.out.println("\t\t-M\tActivate Mac OS mode");
			System.out.println("\t\t-d\tDownload mappings to gesture processor (GP) RAM");
			System.out.println("\t\t-e\tSave mappings from GP RAM to First GP FLASH sector");
			System.out.println("\t\t-E\tSave mappings from GP RAM to Second GP FLASH sector");
			System.out.println("\t\t-w\tWrite mapping packets to Motorola S-record file");
			System.out.println("\t\t-m\tMonitor print/error/warning messages from GP");
			System.out.println("\t\t-A\tANSI color code print/error/warning messages");
			System.out.println("\t\t-specs\tReport imager version info");
			System.out.println("\t\t-?\tPrint this usage info");
		}
		else
			for (int i = 0; i < args.length; i++) {
				// -p, -c and -k match by prefix and consume the following argument; when that
				// argument is missing only a message is printed.
				if (args[i].startsWith("-p")) {
					i++;
					if (i < args.length)
						portName = args[i];
					else
						System.out.println("Missing PORTNAME argument");
				} else if (args[i].startsWith("-c")) {
					i++;
					if (i < args.length)
						productClass = args[i];
					else
						System.out.println("Missing PRODUCTCLASS argument");
				} else if (args[i].startsWith("-k")) {
					i++;
					if (i < args.length)
						keyMatrix = args[i];
					else
						System.out.println("Missing KEYMATRIX argument");
				} else if (args[i].equals("-v")) {
					overrideContext = OperatingSystem.LAYOUT_QWERAK;
				} else if (args[i].equals("-V")) {
					overrideContext = OperatingSystem.LAYOUT_DVORAK;
				} else if (args[i].equals("-M")) {
					overrideContext = OperatingSystem.OS_MAC;
				} else if (args[i].startsWith("-specs")) {
					reportImagerVersion = true;
					mapFilename = null;
				} else if (args[i].startsWith("-")) {
					if (args[i].indexOf('e') != -1) {
						saveToConfig = true;
					}
					if (args[i].indexOf('E') != -1) {
						saveToConfig2 = true;
					}
					if (args[i].indexOf('d') != -1) {
						download = true;
					}
					if (args[i].indexOf('w') != -1) {
						createSrecs = true;
					}
					if (args[i].indexOf('m') != -1) {
						msgMonitor = true;
					}
					if (args[i].indexOf('A') != -1) {
						SurfaceConfig.ansiEnabled = true;
					}
				} else {
					// A bare argument names the main map file, and the last one given wins.
					mapFilename = new String(args[i]);
				}
			}
		Mapper gproc = new Mapper (portName, mapFilename, productClass, keyMatrix, overrideContext);
		if (reportImagerVersion) {
			gproc.getImagerVersion().printSummary();
		}
		// S-record names end with the product class and key matrix as typed, lowercased, e.g. -c
		// Stealth -k 32 gives "stealth32".
		if (createSrecs) {
			StringBuffer endingBuff = new StringBuffer();
			if (productClass != null)
				endingBuff.append(productClass);
			if (keyMatrix != null)
				endingBuff.append(keyMatrix);
			String ending = endingBuff.toString().toLowerCase();
			gproc.send2SrecordFiles("konfig", ending);
		}
		// -d downloads to RAM first, so that -e/-E then save what was just sent.
		if (gproc.gpManager != null) {
			try {
				if (download) gproc.send2GestureProcessor(gproc.gpManager.getPort());
				if (saveToConfig) gproc.save2eeprom(gproc.gpManager.getPort(), 1);
				if (saveToConfig2) gproc.save2eeprom(gproc.gpManager.getPort(), 2);
			} catch (IOException e) {
				gproc.indicateFailure(e);
			}
		}
  		// Only -m keeps main from forcing an exit with status 0.
  		if (!msgMonitor) System.exit(0);
  }

	/**
	 * Builds a mapper for command-line use: product settings start from surface type 11, are
	 * replaced by the device's settings when a port is named, and then by the product class
	 * argument. The load context is kept for applyContextOverride, and the map file, if any, is
	 * loaded as a main file.
	 */
	public Mapper(String portName, String mapFilename,
			String productClassArg, String keyMatrixArg, OperatingSystem loadContext) {

        // A US-locale format with exactly two fraction digits and no grouping replaces the static
        // decimalFormat for every user, so 1234.5 prints as "1234.50" whatever the default locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
    		nf.setGroupingUsed(false);
    		nf.setMaximumFractionDigits(2);
    		nf.setMinimumFractionDigits(2);
            decimalFormat = (DecimalFormat) nf;
        }
		overrideEventContext = loadContext;
    	
    	// Each new mapper becomes the shared failure handler.
    	guiExceptionHandler = this;

		imagerVersion =
	    	new SurfaceConfig(11);
		// A named port gives the device's settings instead, which a product class then overrides.
		if (portName != null) {
			try {
				gpManager = new ImagerSerialManager(portName, this);
				// If opening the port throws, the failure is printed and the default settings are
				// kept; gpManager stays null only when the manager itself could not be created.
				imagerVersion = gpManager.getSettings(20);
			} catch (IOException e) {
				indicateFailure(e);
			}
		}
	    if (productClassArg != null) {	// arg overrides imager
			// Each known class sets the surface type, and where needed the gesture mode, that
			// productNameFor maps back; e.g. "gestretro" builds type 9 with mode 4. An unknown
			// name leaves imagerVersion as it was.
			if (productClassArg.equalsIgnoreCase("numpad") ||
					productClassArg.equalsIgnoreCase("igesture")) {
				imagerVersion =
					new SurfaceConfig(8);
					imagerVersion.setGestureMode(5);
			} else if(productClassArg.equalsIgnoreCase("gestpad")) {
				imagerVersion =
					new SurfaceConfig(7);
				imagerVersion.setGestureMode(5);
			} else if(productClassArg.equalsIgnoreCase("digitalpad")) {
				imagerVersion =
					new SurfaceConfig(7);
				imagerVersion.setGestureMode(8);
			} else if(productClassArg.equalsIgnoreCase("gestretro")) {
				imagerVersion =
					new SurfaceConfig(9);
				imagerVersion.setGestureMode(4);
			} else if(productClassArg.equalsIgnoreCase("retro")) {
				imagerVersion =
					new SurfaceConfig(9);
				imagerVersion.setGestureMode(9);
			} else if(productClassArg.equalsIgnoreCase("mini")) {
				imagerVersion =
					new SurfaceConfig(10);
			} else if(productClassArg.equalsIgnoreCase("fivpad") ||
					productClassArg.equalsIgnoreCase("winpad")) {
				imagerVersion =
					new SurfaceConfig(7);
				imagerVersion.setGestureMode(16);
			} else if(productClassArg.equalsIgnoreCase("fivnumpad")) {
				imagerVersion =
					new SurfaceConfig(8);
				imagerVersion.setGestureMode(20);
			} else if(productClassArg.equalsIgnoreCase("fivmini")) {
				imagerVersion =
					new SurfaceConfig(10);
				imagerVersion.setGestureMode(20);
			} else if(productClassArg.equalsIgnoreCase("fivlp")) {
					// fivlp keeps the current settings and only sets gesture mode 20, which
					// productNameFor names "fivlp" on surface type 11, the default.
					imagerVersion.setGestureMode(20);
			} else if(productClassArg.equalsIgnoreCase("ultrathin")) {
				imagerVersion =
					new SurfaceConfig(12);
			} else if(productClassArg.equalsIgnoreCase("macntouch")) {
                imagerVersion =
					new SurfaceConfig(13);
            }
		}
		// productClass takes the argument as typed and is null when absent, which turns off
		// product_class filtering; it is not derived through productNameFor here.
		productClass = productClassArg;
			// A non-numeric -k value makes Integer.parseInt throw NumberFormatException.
			if (keyMatrixArg != null)
				productKeyMatrix = Integer.parseInt(keyMatrixArg);
			// loadMainXML resets the containers itself once the file's header passes; without a
			// file, resetMapper creates them directly.
			if (mapFilename != null) {
				loadMainXML(mapFilename);
			}
	    else resetMapper();
	}
	/**
	 * Leaves imagerVersion null and productClass at its default, so setSelectedProduct has to run
	 * before anything that reads the product settings.
	 */
	Mapper() {
		resetMapper();
	}
}
