/*
 * Defines a fixed catalogue of keyboard and consumer keys as shared constants, each holding a
 * usage code, a page, its plain and shifted chars, and display labels. Each constructor registers
 * its new instance in one of two static tables while the class initializes. Keyboard keys are
 * stored by usage code, and consumer keys are stored in declaration order. fromName searches those
 * tables by name, getCharCode packs the two chars into one int, and remap swaps a key for another
 * under a layout code. Every key is a single instance and clone returns it, so keys are matched
 * with == identity tests.
 */
package quadevel.evmaps;

public class UsbKey implements Cloneable {
	/**
	 * Bounds keysByCode. Any usage code given to the six-argument constructor must fall in 0 to
	 * 255, or the store into the table throws while the class is still initializing.
	 */
	private static final int keyTableSize = 256;
	
	/**
	 * Filled by the six-argument constructor: slot usageCode holds the key built with that code.
	 * This field must stay above the key constants. Java runs static initializers in text order,
	 * so if this line came later the array would still be null when the first constructor stores
	 * into it, and the class would fail to initialize.
	 */
	private static UsbKey[] keysByCode = new UsbKey[keyTableSize];
	
	/**
	 * Capacity of the consumer-key table. The five-argument constructor appends at mediaKeyCount,
	 * so declaring more consumer constants than this would throw at class load. The constants
	 * shown use 26 of the 256 slots.
	 */
	private static final int mediaTableSize = 256;
	/**
	 * Unlike keysByCode, this table is indexed by declaration order rather than by usage code.
	 * Consumer codes reach past 0xFF (0x22A) and repeat across pages; 0x1 is used on pages 0x84,
	 * 0x85 and 0x87.
	 */
	private static UsbKey[] mediaKeysByIndex = new UsbKey[mediaTableSize];
	/**
	 * Next free slot in mediaKeysByIndex, advanced by each consumer constructor. It must stay
	 * above the constants, because an initializer placed after them would reset it to 0 once the
	 * table was already filled.
	 */
	private static int mediaKeyCount = 0;
	
    /**
     * Code 0 lands in keysByCode[0]. Zero in both char fields means no char, the same marking the
     * non-printing keys below use. fromName compares names case-insensitively, so "null" finds
     * this key.
     */
    public static final UsbKey nullEvent = new UsbKey(0, (char)0x000, (char)0x000, "NULL", "Null Event", null);
	/**
	 * errorUndefined is also the instance fromName returns when no name matches. A lookup miss and
	 * a real ErrorUndefined key are therefore the same object to callers.
	 */
	public static final UsbKey errorRollOver = new UsbKey(0x01, (char)0x000, (char)0x000, "ErrorRollOver", "ErrorRollOver", null);
	public static final UsbKey postFail = new UsbKey(0x02, (char)0x000, (char)0x000, "POSTFail", "POSTFail", null);
	public static final UsbKey errorUndefined = new UsbKey(0x03, (char)0x000, (char)0x000, "ErrorUndefined", "ErrorUndefined", null);
	
	public static final UsbKey keyA = new UsbKey(0x04,
			'a', 'A', "A", "A", null); // lowercase, uppercase, name, short label, alt label
	// letters B - Z follow at 0x05-0x1D
	public static final UsbKey keyB = new UsbKey(0x05, 'b', 'B', "B", "B", null);
	/**
	 * Letters store lowercase as the plain char and uppercase as the shifted char, so getCharCode
	 * for keyA gives ('A' << 8) | 'a' = 0x4161.
	 */
	public static final UsbKey keyC = new UsbKey(0x06, 'c', 'C', "C", "C", null);
    public static final UsbKey keyD = new UsbKey(0x07, 'd', 'D', "D", "D", null);
    public static final UsbKey keyE = new UsbKey(0x08, 'e', 'E', "E", "E", null);
    public static final UsbKey keyF = new UsbKey(0x09, 'f', 'F', "F", "F", null);
    public static final UsbKey keyG = new UsbKey(0x0A, 'g', 'G', "G", "G", null);
    public static final UsbKey keyH = new UsbKey(0x0B, 'h', 'H', "H", "H", null);
    public static final UsbKey keyI = new UsbKey(0x0C, 'i', 'I', "I", "I", null);
    public static final UsbKey keyJ = new UsbKey(0x0D, 'j', 'J', "J", "J", null);
    public static final UsbKey keyK = new UsbKey(0x0E, 'k', 'K', "K", "K", null);
    public static final UsbKey keyL = new UsbKey(0x0F, 'l', 'L', "L", "L", null);
    public static final UsbKey keyM = new UsbKey(0x10, 'm', 'M', "M", "M", null);
    public static final UsbKey keyN = new UsbKey(0x11, 'n', 'N', "N", "N", null);
    public static final UsbKey keyO = new UsbKey(0x12, 'o', 'O', "O", "O", null);
    public static final UsbKey keyP = new UsbKey(0x13, 'p', 'P', "P", "P", null);
    public static final UsbKey keyQ = new UsbKey(0x14, 'q', 'Q', "Q", "Q", null);
    public static final UsbKey keyR = new UsbKey(0x15, 'r', 'R', "R", "R", null);
    public static final UsbKey keyS = new UsbKey(0x16, 's', 'S', "S", "S", null);
    public static final UsbKey keyT = new UsbKey(0x17, 't', 'T', "T", "T", null);
    public static final UsbKey keyU = new UsbKey(0x18, 'u', 'U', "U", "U", null);
    public static final UsbKey keyV = new UsbKey(0x19, 'v', 'V', "V", "V", null);
    public static final UsbKey keyW = new UsbKey(0x1A, 'w', 'W', "W", "W", null);
    public static final UsbKey keyX = new UsbKey(0x1B, 'x', 'X', "X", "X", null);
    public static final UsbKey keyY = new UsbKey(0x1C, 'y', 'Y', "Y", "Y", null);
    public static final UsbKey keyZ = new UsbKey(0x1D, 'z', 'Z', "Z", "Z", null);
    
    // numbers and their punctuation
    public static final UsbKey digit1 = new UsbKey(0x1E, '1', '!', "1", "1", "!");
    /**
     * Digit keys keep their shifted symbol both as shiftedChar and as altLabel. For digit2,
     * getCharCode is ('@' << 8) | '2' = 0x4032.
     */
    public static final UsbKey digit2 = new UsbKey(0x1F, '2', '@', "2", "2", "@");
    public static final UsbKey digit3 = new UsbKey(0x20, '3', '#', "3", "3", "#");
    public static final UsbKey digit4 = new UsbKey(0x21, '4', '$', "4", "4", "$");
    public static final UsbKey digit5 = new UsbKey(0x22, '5', '%', "5", "5", "%");
    public static final UsbKey digit6 = new UsbKey(0x23, '6', '^', "6", "6", "^");
    public static final UsbKey digit7 = new UsbKey(0x24, '7', '&', "7", "7", "&");
    public static final UsbKey digit8 = new UsbKey(0x25, '8', '*', "8", "8", "*");
    public static final UsbKey digit9 = new UsbKey(0x26, '9', '(', "9", "9", "(");
    public static final UsbKey digit0 = new UsbKey(0x27, '0', ')', "0", "0", ")");
	
    // misc keys
    public static final UsbKey keyEnter = new UsbKey(0x28, '\n', (char)0x000, "Enter", "Enter", null);
    /**
     * Keys whose plainChar is a control char leave shiftedChar at 0. getCharCode then puts the
     * plain char in the low byte and zero in the high byte.
     */
    public static final UsbKey keyEscape = new UsbKey(0x29, (char)0x1B, (char)0x000, "Escape", "Esc", null);
    public static final UsbKey keyBackspace = new UsbKey(0x2A, (char)0x08, (char)0x000, "BackSpace", "Space", "Back");
    public static final UsbKey keyTab = new UsbKey(0x2B, (char)0x09, (char)0x000, "Tab", "Tab", null);
    public static final UsbKey keySpace = new UsbKey(0x2C, ' ', (char)0x000, "Space", "Space", null);
    
    // punctuation
    public static final UsbKey keyMinus = new UsbKey(0x2D, '-', '_', "-", "-", "_"); // -_
    public static final UsbKey keyEquals = new UsbKey(0x2E, '=', '+', "=", "=", "+"); // =+
    public static final UsbKey keyLeftBracket = new UsbKey(0x2F, '[', '{', "[", "[", "{"); // [{
    public static final UsbKey keyRightBracket = new UsbKey(0x30, ']', '}', "]", "]", "}"); // ]}
    public static final UsbKey keyBackslash = new UsbKey(0x31, '\\', '|', "\\", "\\", "|"); // \|  note that this key is "backslash" not ASCII 0x7C
    public static final UsbKey keyNonUsHash = new UsbKey(0x32, '#', '#', "#", "#", "~"); // Non-US #~
    public static final UsbKey keySemicolon = new UsbKey(0x33, ';', ':', ";", ";", ":"); // ;:
    public static final UsbKey keyQuote = new UsbKey(0x34, '\'', '"', "'", "'", "\""); // '"
    public static final UsbKey keyBacktick = new UsbKey(0x35, '`', '~', "`", "`", "~"); // `~
    public static final UsbKey keyComma = new UsbKey(0x36, ',', '<', ",", ",", "<"); // ,<
    public static final UsbKey keyPeriod = new UsbKey(0x37, '.', '>', ".", ".", ">"); // .>
    public static final UsbKey keySlash = new UsbKey(0x38, '/', '?', "/", "/", "?"); // /?
    
    // lock keys
    public static final UsbKey keyCapsLock = new UsbKey(0x39, (char)0x000, (char)0x000, "CapsLock", "Lock", "Caps");
    
    // function keys
    public static final UsbKey keyF1 = new UsbKey(0x3A, (char)0x000, (char)0x000, "F1", "F1", null);
    /**
     * Function keys produce no chars. A zero plainChar is how this table marks a key with no text
     * output.
     */
    public static final UsbKey keyF2 = new UsbKey(0x3B, (char)0x000, (char)0x000, "F2", "F2", null);
    public static final UsbKey keyF3 = new UsbKey(0x3C, (char)0x000, (char)0x000, "F3", "F3", null);
    public static final UsbKey keyF4 = new UsbKey(0x3D, (char)0x000, (char)0x000, "F4", "F4", null);
    public static final UsbKey keyF5 = new UsbKey(0x3E, (char)0x000, (char)0x000, "F5", "F5", null);
    public static final UsbKey keyF6 = new UsbKey(0x3F, (char)0x000, (char)0x000, "F6", "F6", null);
    public static final UsbKey keyF7 = new UsbKey(0x40, (char)0x000, (char)0x000, "F7", "F7", null);
    public static final UsbKey keyF8 = new UsbKey(0x41, (char)0x000, (char)0x000, "F8", "F8", null);
    public static final UsbKey keyF9 = new UsbKey(0x42, (char)0x000, (char)0x000, "F9", "F9", null);
    public static final UsbKey keyF10 = new UsbKey(0x43, (char)0x000, (char)0x000, "F10", "F10", null);
    public static final UsbKey keyF11 = new UsbKey(0x44, (char)0x000, (char)0x000, "F11", "F11", null);
    public static final UsbKey keyF12 = new UsbKey(0x45, (char)0x000, (char)0x000, "F12", "F12", null);
    
    // screen and scroll
    public static final UsbKey keyPrintScreen = new UsbKey(0x46, (char)0x000, (char)0x000,
    		"PrintScreen", "SysReq", "PrtScrn");
    public static final UsbKey keyScrollLock = new UsbKey(0x47, (char)0x000, (char)0x000, "ScrollLock", "Lock", "Scroll");
    public static final UsbKey keyPause = new UsbKey(0x48, (char)0x000, (char)0x000, "Pause", "Break", "Pause"); // Pause or BREAK
    
    // navigation
    public static final UsbKey keyInsert = new UsbKey(0x49, (char)0x000, (char)0x000, "Insert", "Insert", null);
    public static final UsbKey keyHome = new UsbKey(0x4A, (char)0x000, (char)0x000, "Home", "Home", null);
    public static final UsbKey keyPageUp = new UsbKey(0x4B, (char)0x000, (char)0x000, "PageUp", "PgUp", null);
    /**
     * Delete is the only key in the navigation group with a non-zero plain char, and its shifted
     * char stays 0.
     */
    public static final UsbKey keyDelete = new UsbKey(0x4C, (char)0x7F, (char)0x000, "Delete", "Delete", null);
    public static final UsbKey keyEnd = new UsbKey(0x4D, (char)0x000, (char)0x000, "End", "End", null);
    public static final UsbKey keyPageDown = new UsbKey(0x4E, (char)0x000, (char)0x000, "PageDown", "PgDn", null);
    
    // arrows
    public static final UsbKey keyRight = new UsbKey(0x4F, (char)0x000, (char)0x000, "Right", "Right", null);
    public static final UsbKey keyLeft = new UsbKey(0x50, (char)0x000, (char)0x000, "Left", "Left", null);
    public static final UsbKey keyDown = new UsbKey(0x51, (char)0x000, (char)0x000, "Down", "Down", null);
    public static final UsbKey keyUp = new UsbKey(0x52, (char)0x000, (char)0x000, "Up", "Up", null);
    
    // additional lock key
    public static final UsbKey keyNumLock = new UsbKey(0x53, (char)0x000, (char)0x000, "NumLock", "Lock", "Num");
    
    // numeric keypad
    public static final UsbKey keypadSlash = new UsbKey(0x54, '/', '/', "Numpad/", "/", null);
    /**
     * Keypad keys repeat the same char as plain and shifted, so Shift does not change what
     * getCharCode reports. keypadStar packs to ('*' << 8) | '*' = 0x2A2A.
     */
    public static final UsbKey keypadStar = new UsbKey(0x55, '*', '*', "Numpad*", "*", null);
    public static final UsbKey keypadMinus = new UsbKey(0x56, '-', '-', "Numpad-", "-", null);
    public static final UsbKey keypadPlus = new UsbKey(0x57, '+', '+', "Numpad+", "+", null);
    public static final UsbKey keypadEnter = new UsbKey(0x58, '\n', '\n', "NumpadEnter", "Enter", null);
    /**
     * Keypad digits carry a navigation name in altLabel and a Numpad prefix in name. fromName("1")
     * therefore finds digit1, since keypad1 is named "Numpad1" and fromName only compares names.
     */
    public static final UsbKey keypad1 = new UsbKey(0x59, '1', '1', "Numpad1", "1", "End");
    public static final UsbKey keypad2 = new UsbKey(0x5A, '2', '2', "Numpad2", "2", "Down");
    public static final UsbKey keypad3 = new UsbKey(0x5B, '3', '3', "Numpad3", "3", "PgDn");
    public static final UsbKey keypad4 = new UsbKey(0x5C, '4', '4', "Numpad4", "4", "Left");
    public static final UsbKey keypad5 = new UsbKey(0x5D, '5', '5', "Numpad5", "5", null);
    public static final UsbKey keypad6 = new UsbKey(0x5E, '6', '6', "Numpad6", "6", "Right");
    public static final UsbKey keypad7 = new UsbKey(0x5F, '7', '7', "Numpad7", "7", "Home");
    public static final UsbKey keypad8 = new UsbKey(0x60, '8', '8', "Numpad8", "8", "Up");
    public static final UsbKey keypad9 = new UsbKey(0x61, '9', '9', "Numpad9", "9", "PageUp");
    public static final UsbKey keypad0 = new UsbKey(0x62, '0', '0', "Numpad0", "0", "Insert");
    public static final UsbKey keypadDot = new UsbKey(0x63, '.', '.', "Numpad.", ".", "Delete");
    
    // non-US \|
    public static final UsbKey keyNonUsBackslash = new UsbKey(0x64, '\\', '|', "NonUS\\|", "\\", "|");
    
	/**
	 * The six-argument constructor indexes by usage code, so for keyboard keys only the code
	 * decides the table slot, not the position in this list. fromName scans in code order, so the
	 * lowest code wins if two names ever match.
	 */
	public static final UsbKey keyPopupMenu = new UsbKey(0x65, (char)0x000, (char)0x000, "PopupMenu", "Menu", "Popup");
	
	//Keyboard Power
	public static final UsbKey keyMacPowerDown = new UsbKey(0x66, (char)0x000, (char)0x000, "MacPowerDown", "Power", null);
	
	// keypad =
	public static final UsbKey keypadEquals = new UsbKey(0x67, '=', '=', "Keypad=", "=", null);
	
	public static final UsbKey keyF13 = new UsbKey(0x68, (char)0x000, (char)0x000, "F13", "F13", null);
	public static final UsbKey keyF14 = new UsbKey(0x69, (char)0x000, (char)0x000, "F14", "F14", null);
	public static final UsbKey keyF15 = new UsbKey(0x6A, (char)0x000, (char)0x000, "F15", "F15", null);
	public static final UsbKey keyF16 = new UsbKey(0x6B, (char)0x000, (char)0x000, "F16", "F16", null);
	public static final UsbKey keyF17 = new UsbKey(0x6C, (char)0x000, (char)0x000, "F17", "F17", null);
	public static final UsbKey keyF18 = new UsbKey(0x6D, (char)0x000, (char)0x000, "F18", "F18", null);
	public static final UsbKey keyF19 = new UsbKey(0x6E, (char)0x000, (char)0x000, "F19", "F19", null);
	public static final UsbKey keyF20 = new UsbKey(0x6F, (char)0x000, (char)0x000, "F20", "F20", null);
	public static final UsbKey keyF21 = new UsbKey(0x70, (char)0x000, (char)0x000, "F21", "F21", null);
	public static final UsbKey keyF22 = new UsbKey(0x71, (char)0x000, (char)0x000, "F22", "F22", null);
	public static final UsbKey keyF23 = new UsbKey(0x72, (char)0x000, (char)0x000, "F23", "F23", null);
	public static final UsbKey keyF24 = new UsbKey(0x73, (char)0x000, (char)0x000, "F24", "F24", null);
	
	/**
	 * These names contain a space, and fromName compares the whole string, so a lookup must pass
	 * "Sun Help" with the space.
	 */
	public static final UsbKey keySunExecute = new UsbKey(0x74, (char)0x000, (char)0x000, "Sun Execute", "Execute", null);
	public static final UsbKey keySunHelp = new UsbKey(0x75, (char)0x000, (char)0x000, "Sun Help", "Help", null);
	public static final UsbKey keySunMenu = new UsbKey(0x76, (char)0x000, (char)0x000, "Sun Menu", "Menu", null);
	public static final UsbKey keySunSelect = new UsbKey(0x77, (char)0x000, (char)0x000, "Sun Select", "Select", null);
	public static final UsbKey keySunStop = new UsbKey(0x78, (char)0x000, (char)0x000, "Sun Stop", "Stop", null);
	public static final UsbKey keySunAgain = new UsbKey(0x79, (char)0x000, (char)0x000, "Sun Again", "Again", null);
	public static final UsbKey keySunUndo = new UsbKey(0x7A, (char)0x000, (char)0x000, "Sun Undo", "Undo", null);
	public static final UsbKey keySunCut = new UsbKey(0x7B, (char)0x000, (char)0x000, "Sun Cut", "Cut", null);
	public static final UsbKey keySunCopy = new UsbKey(0x7C, (char)0x000, (char)0x000, "Sun Copy", "Copy", null);
	public static final UsbKey keySunPaste = new UsbKey(0x7D, (char)0x000, (char)0x000, "Sun Paste", "Paste", null);
	public static final UsbKey keySunFind = new UsbKey(0x7E, (char)0x000, (char)0x000, "Sun Find", "Find", null);
    
	// Keyboard Mute, VolumeUp, VolumeDown
	public static final UsbKey keyMacMute = new UsbKey(0x7F, (char)0x000, (char)0x000, "Mac Mute", "Mute", null);
	/**
	 * These keyboard-page volume keys are named with a "Mac " prefix. fromName("VolumeUp") misses
	 * them and falls through to consumerVolumeUp in the consumer table.
	 */
	public static final UsbKey keyMacVolumeUp = new UsbKey(0x80, (char)0x000, (char)0x000, "Mac VolumeUp", "VolumeUp", null);
	public static final UsbKey keyMacVolumeDown = new UsbKey(0x81, (char)0x000, (char)0x000, "Mac VolumeDown", "VolumeDown", null);
	
	/**
	 * The short labels here equal the long names of keyCapsLock, keyNumLock and keyScrollLock.
	 * fromName matches only the name field, so "CapsLock" resolves to keyCapsLock at 0x39, not to
	 * this entry.
	 */
	public static final UsbKey keyLockingCapsLock = new UsbKey(0x82, (char)0x000, (char)0x000, "LockingCapsLock", "CapsLock", null);
	public static final UsbKey keyLockingNumLock = new UsbKey(0x83, (char)0x000, (char)0x000, "LockingNumLock", "NumLock", null);
    public static final UsbKey keyLockingScrollLock = new UsbKey(0x84, (char)0x000, (char)0x000, "LockingScrollLock", "ScrollLock", null);
    
    // more keypad codes
    public static final UsbKey keypadComma = new UsbKey(0x85, ',', ',', "KeypadComma", ",", null);
    /**
     * keypadEquals at 0x67 and this entry both produce '=' and differ only by usage code and name.
     */
    public static final UsbKey keypadEqualSign = new UsbKey(0x86, '=', '=', "KeypadEqualSign", "=", null);
    
    public static final UsbKey keyNonUsSlash = new UsbKey(0x87, '/', '?', "NonUS/?", "/", "?");
    public static final UsbKey keyInternational2 = new UsbKey(0x88, (char)0x000, (char)0x000, "International2", "International2", null);
    public static final UsbKey keyInternational3 = new UsbKey(0x89, (char)0x000, (char)0x000, "International3", "International3", null);
    public static final UsbKey keyInternational4 = new UsbKey(0x8A, (char)0x000, (char)0x000, "International4", "International4", null);
    public static final UsbKey keyInternational5 = new UsbKey(0x8B, (char)0x000, (char)0x000, "International5", "International5", null);
    public static final UsbKey keyInternational6 = new UsbKey(0x8C, (char)0x000, (char)0x000, "International6", "International6", null);
    public static final UsbKey keyInternational7 = new UsbKey(0x8D, (char)0x000, (char)0x000, "International7", "International7", null);
    public static final UsbKey keyInternational8 = new UsbKey(0x8E, (char)0x000, (char)0x000, "International8", "International8", null);
    public static final UsbKey keyInternational9 = new UsbKey(0x8F, (char)0x000, (char)0x000, "International9", "International9", null);
    
    public static final UsbKey keyLang1 = new UsbKey(0x90, (char)0x000, (char)0x000, "LANG1", "LANG1", null);
    public static final UsbKey keyLang2 = new UsbKey(0x91, (char)0x000, (char)0x000, "LANG2", "LANG2", null);
    public static final UsbKey keyLang3 = new UsbKey(0x92, (char)0x000, (char)0x000, "LANG3", "LANG3", null);
    public static final UsbKey keyLang4 = new UsbKey(0x93, (char)0x000, (char)0x000, "LANG4", "LANG4", null);
    public static final UsbKey keyLang5 = new UsbKey(0x94, (char)0x000, (char)0x000, "LANG5", "LANG5", null);
    public static final UsbKey keyLang6 = new UsbKey(0x95, (char)0x000, (char)0x000, "LANG6", "LANG6", null);
    public static final UsbKey keyLang7 = new UsbKey(0x96, (char)0x000, (char)0x000, "LANG7", "LANG7", null);
    public static final UsbKey keyLang8 = new UsbKey(0x97, (char)0x000, (char)0x000, "LANG8", "LANG8", null);
    public static final UsbKey keyLang9 = new UsbKey(0x98, (char)0x000, (char)0x000, "LANG9", "LANG9", null);
    public static final UsbKey keyAlternateErase = new UsbKey(0x99, (char)0x000, (char)0x000, "AlternateErase", "Erase", "Alternate");
    public static final UsbKey keySysReqAttention = new UsbKey(0x9A, (char)0x000, (char)0x000, "SysReq/Attention", "Attention", "SysReq");
    public static final UsbKey keyCancel = new UsbKey(0x9B, (char)0x000, (char)0x000, "Cancel", "Cancel", null);
    public static final UsbKey keyClear = new UsbKey(0x9C, (char)0x000, (char)0x000, "Clear", "Clear", null);
    public static final UsbKey keyPrior = new UsbKey(0x9D, (char)0x000, (char)0x000, "Prior", "Prior", null);
    /**
     * keyReturn reports '\n' as both plain and shifted char, while keyEnter has 0 as its shifted
     * char. keyEnter gives a getCharCode of 0x000A and keyReturn gives 0x0A0A.
     */
    public static final UsbKey keyReturn = new UsbKey(0x9E, '\n', '\n', "Return", "Return", null);
    public static final UsbKey keySeparator = new UsbKey(0x9F, ',', ',', "Separator", "Separator", null);
    public static final UsbKey keyOut = new UsbKey(0xA0, (char)0x000, (char)0x000, "Out", "Out", null);
    public static final UsbKey keyOper = new UsbKey(0xA1, (char)0x000, (char)0x000, "Oper", "Oper", null);
    public static final UsbKey keyClearAgain = new UsbKey(0xA2, (char)0x000, (char)0x000, "Clear/Again", "Again", "Clear");
    public static final UsbKey keyCrSelProps = new UsbKey(0xA3, (char)0x000, (char)0x000, "CrSel/Props", "Props", "CrSel");
    public static final UsbKey keyExSel = new UsbKey(0xA4, (char)0x000, (char)0x000, "ExSel", "ExSel", null);
    /**
     * Reserved codes still get instances so this stretch of codes has table entries. They share
     * the short label "Reserved" and differ only in name and code.
     */
    public static final UsbKey keyReserved165 = new UsbKey(0xA5, (char)0x000, (char)0x000, "Reserved165", "Reserved", null);
	public static final UsbKey keyReserved166 = new UsbKey(0xA6, (char)0x000, (char)0x000, "Reserved166", "Reserved", null);
	public static final UsbKey keyReserved167 = new UsbKey(0xA7, (char)0x000, (char)0x000, "Reserved167", "Reserved", null);
	public static final UsbKey keyReserved168 = new UsbKey(0xA8, (char)0x000, (char)0x000, "Reserved168", "Reserved", null);
	public static final UsbKey keyReserved169 = new UsbKey(0xA9, (char)0x000, (char)0x000, "Reserved169", "Reserved", null);
	public static final UsbKey keyReserved170 = new UsbKey(0xAA, (char)0x000, (char)0x000, "Reserved170", "Reserved", null);
	public static final UsbKey keyReserved171 = new UsbKey(0xAB, (char)0x000, (char)0x000, "Reserved171", "Reserved", null);
	public static final UsbKey keyReserved172 = new UsbKey(0xAC, (char)0x000, (char)0x000, "Reserved172", "Reserved", null);
    public static final UsbKey keyReserved173 = new UsbKey(0xAD, (char)0x000, (char)0x000, "Reserved173", "Reserved", null);
	public static final UsbKey keyReserved174 = new UsbKey(0xAE, (char)0x000, (char)0x000, "Reserved174", "Reserved", null);
	public static final UsbKey keyReserved175 = new UsbKey(0xAF, (char)0x000, (char)0x000, "Reserved175", "Reserved", null);
    public static final UsbKey keypad00 = new UsbKey(0xB0, (char)0x000, (char)0x000, "Keypad_00", "00", null);
    public static final UsbKey keypad000 = new UsbKey(0xB1, (char)0x000, (char)0x000, "Keypad_000", "000", null);
    public static final UsbKey keyThousandsSeparator = new UsbKey(0xB2, (char)0x000, (char)0x000, "Thousands_Separator", "Thousands_Separator", null);
    public static final UsbKey keyDecimalSeparator = new UsbKey(0xB3, (char)0x000, (char)0x000, "Decimal_Separator", "Decimal_Separator", null);
    public static final UsbKey keyCurrencyUnit = new UsbKey(0xB4, (char)0x000, (char)0x000, "CurrencyUnit", "CurrencyUnit", null);
    public static final UsbKey keyCurrencySubunit = new UsbKey(0xB5, (char)0x000, (char)0x000, "Currency_Subunit", "Currency_Subunit", null);
    public static final UsbKey keypadLeftParen = new UsbKey(0xB6, '(', '(', "Keypad_(", "(", null);
    public static final UsbKey keypadRightParen = new UsbKey(0xB7, ')', ')', "Keypad_)", ")", null);
    public static final UsbKey keypadLeftBrace = new UsbKey(0xB8, '{', '{', "Keypad_{", "{", null);
    public static final UsbKey keypadRightBrace = new UsbKey(0xB9, '}', '}', "Keypad_}", "}", null);
    public static final UsbKey keypadTab = new UsbKey(0xBA, '\t', '\t', "Keypad_Tab", "Tab", null);
    /**
     * The plain and shifted chars here are the backspace char 0x08, as in keyBackspace.
     */
    public static final UsbKey keypadBackspace = new UsbKey(0xBB, (char)0x08, (char)0x08, "Keypad_Backspace", "Backspace", null);
    /**
     * Keypad hex letters carry uppercase in both char fields, unlike keyA whose plain char is
     * lowercase. Their names carry the Keypad_ prefix, so fromName("A") still finds keyA.
     */
    public static final UsbKey keypadA = new UsbKey(0xBC, 'A', 'A', "Keypad_A", "A", null);
    public static final UsbKey keypadB = new UsbKey(0xBD, 'B', 'B', "Keypad_B", "B", null);
    public static final UsbKey keypadC = new UsbKey(0xBE, 'C', 'C', "Keypad_C", "C", null);
    public static final UsbKey keypadD = new UsbKey(0xBF, 'D', 'D', "Keypad_D", "D", null);
    public static final UsbKey keypadE = new UsbKey(0xC0, 'E', 'E', "Keypad_E", "E", null);
    public static final UsbKey keypadF = new UsbKey(0xC1, 'F', 'F', "Keypad_F", "F", null);
    /**
     * Entries whose text is several symbols, such as XOR or &&, cannot fit one char. Both char
     * fields stay zero, and only the labels carry their text.
     */
    public static final UsbKey keypadXor = new UsbKey(0xC2, (char)0x000, (char)0x000, "Keypad_XOR", "XOR", null);
    public static final UsbKey keypadCaret = new UsbKey(0xC3, '^', '^', "Keypad_^", "^", null);
    public static final UsbKey keypadPercent = new UsbKey(0xC4, '%', '%', "Keypad_%", "%", null);
    public static final UsbKey keypadLess = new UsbKey(0xC5, '<', '<', "Keypad_<", "<", null);
    public static final UsbKey keypadGreater = new UsbKey(0xC6, '>', '>', "Keypad_>", ">", null);
    public static final UsbKey keypadAmp = new UsbKey(0xC7, '&', '&', "Keypad_&", "&", null);
    public static final UsbKey keypadDoubleAmp = new UsbKey(0xC8, (char)0x000, (char)0x000, "Keypad_&&", "&&", null);
    public static final UsbKey keypadPipe = new UsbKey(0xC9, '|', '|', "Keypad_|", "|", null);
    public static final UsbKey keypadDoublePipe = new UsbKey(0xCA, (char)0x000, (char)0x000, "Keypad_||", "||", null);
    public static final UsbKey keypadColon = new UsbKey(0xCB, ':', ':', "Keypad_:", ":", null);
    public static final UsbKey keypadHash = new UsbKey(0xCC, '#', '#', "Keypad_#", "#", null);
    public static final UsbKey keypadSpace = new UsbKey(0xCD, ' ', ' ', "Keypad_Space", "Space", null);
    public static final UsbKey keypadAt = new UsbKey(0xCE, '@', '@', "Keypad_@", "@", null);
    public static final UsbKey keypadBang = new UsbKey(0xCF, '!', '!', "Keypad_!", "!", null);
    public static final UsbKey keypadMemoryStore = new UsbKey(0xD0, (char)0x000, (char)0x000, "Keypad_MemoryStore", "MemoryStore", null);
    public static final UsbKey keypadMemoryRecall = new UsbKey(0xD1, (char)0x000, (char)0x000, "Keypad_MemoryRecall", "MemoryRecall", null);
    public static final UsbKey keypadMemoryClear = new UsbKey(0xD2, (char)0x000, (char)0x000, "Keypad_MemoryClear", "MemoryClear", null);
    public static final UsbKey keypadMemoryAdd = new UsbKey(0xD3, (char)0x000, (char)0x000, "Keypad_MemoryAdd", "MemoryAdd", null);
    public static final UsbKey keypadMemorySubtract = new UsbKey(0xD4, (char)0x000, (char)0x000, "Keypad_MemorySubtract", "MemorySubtract", null);
    public static final UsbKey keypadMemoryMultiply = new UsbKey(0xD5, (char)0x000, (char)0x000, "Keypad_MemoryMultiply", "MemoryMultiply", null);
    public static final UsbKey keypadMemoryDivide = new UsbKey(0xD6, (char)0x000, (char)0x000, "Keypad_MemoryDivide", "MemoryDivide", null);
    public static final UsbKey keypadPlusMinus = new UsbKey(0xD7, (char)0x000, (char)0x000, "Keypad_+/-", "+/-", null);
    public static final UsbKey keypadClear = new UsbKey(0xD8, (char)0x000, (char)0x000, "Keypad_Clear", "Clear", null);
    public static final UsbKey keypadClearEntry = new UsbKey(0xD9, (char)0x000, (char)0x000, "Keypad_ClearEntry", "ClearEntry", null);
    public static final UsbKey keypadBinary = new UsbKey(0xDA, (char)0x000, (char)0x000, "Keypad_Binary", "Binary", null);
    public static final UsbKey keypadOctal = new UsbKey(0xDB, (char)0x000, (char)0x000, "Keypad_Octal", "Octal", null);
    public static final UsbKey keypadDecimal = new UsbKey(0xDC, (char)0x000, (char)0x000, "Keypad_Decimal", "Decimal", null);
    public static final UsbKey keypadHexadecimal = new UsbKey(0xDD, (char)0x000, (char)0x000, "Keypad_Hexadecimal", "Hexadecimal", null);
    public static final UsbKey keyReserved222 = new UsbKey(0xDE, (char)0x000, (char)0x000, "Reserved222", "Reserved", null);
    public static final UsbKey keyReserved223 = new UsbKey(0xDF, (char)0x000, (char)0x000, "Reserved223", "Reserved", null);
    
    // modifiers
    public static final UsbKey keyLeftCtrl = new UsbKey(0xE0, (char)0x000, (char)0x000, "LeftCtrl", "Ctrl", null);
    /**
     * Modifier keys occupy 0xE0 to 0xE7, left side first. They produce no chars, and the Ctrl and
     * Shift pairs share short labels, so only name and code tell the left and right entries apart.
     */
    public static final UsbKey keyLeftShift = new UsbKey(0xE1, (char)0x000, (char)0x000, "LeftShift", "Shift", null);
    public static final UsbKey keyLeftAlt = new UsbKey(0xE2, (char)0x000, (char)0x000, "LeftAlt", "Alt", null);
    public static final UsbKey keyLeftGui= new UsbKey(0xE3, (char)0x000, (char)0x000, "LeftGUI", "Cmd", null);
    public static final UsbKey keyRightCtrl = new UsbKey(0xE4, (char)0x000, (char)0x000, "RightCtrl", "Ctrl", null);
    public static final UsbKey keyRightShift = new UsbKey(0xE5, (char)0x000, (char)0x000, "RightShift", "Shift", null);
    public static final UsbKey keyRightAlt = new UsbKey(0xE6, (char)0x000, (char)0x000, "RightAlt", "AltGr", null);
    public static final UsbKey keyRightGui = new UsbKey(0xE7, (char)0x000, (char)0x000, "RightGUI", "Win/Cmd", null);
    
    public static final UsbKey keyReserved232 = new UsbKey(0xE8, (char)0x000, (char)0x000, "Reserved232", "Reserved", null);
    public static final UsbKey keyReserved233 = new UsbKey(0xE9, (char)0x000, (char)0x000, "Reserved233", "Reserved", null);
    public static final UsbKey keyReserved234 = new UsbKey(0xEA, (char)0x000, (char)0x000, "Reserved234", "Reserved", null);
    public static final UsbKey keyReserved235 = new UsbKey(0xEB, (char)0x000, (char)0x000, "Reserved235", "Reserved", null);
    public static final UsbKey keyReserved236 = new UsbKey(0xEC, (char)0x000, (char)0x000, "Reserved236", "Reserved", null);
    public static final UsbKey keyReserved237 = new UsbKey(0xED, (char)0x000, (char)0x000, "Reserved237", "Reserved", null);
    public static final UsbKey keyReserved238 = new UsbKey(0xEE, (char)0x000, (char)0x000, "Reserved238", "Reserved", null);
    public static final UsbKey keyReserved239 = new UsbKey(0xEF, (char)0x000, (char)0x000, "Reserved239", "Reserved", null);
    public static final UsbKey keyReserved240 = new UsbKey(0xF0, (char)0x000, (char)0x000, "Reserved240", "Reserved", null);
    public static final UsbKey keyReserved241 = new UsbKey(0xF1, (char)0x000, (char)0x000, "Reserved241", "Reserved", null);
    public static final UsbKey keyReserved242 = new UsbKey(0xF2, (char)0x000, (char)0x000, "Reserved242", "Reserved", null);
    public static final UsbKey keyReserved243 = new UsbKey(0xF3, (char)0x000, (char)0x000, "Reserved243", "Reserved", null);
    public static final UsbKey keyReserved244 = new UsbKey(0xF4, (char)0x000, (char)0x000, "Reserved244", "Reserved", null);
    public static final UsbKey keyReserved245 = new UsbKey(0xF5, (char)0x000, (char)0x000, "Reserved245", "Reserved", null);
    public static final UsbKey keyReserved246 = new UsbKey(0xF6, (char)0x000, (char)0x000, "Reserved246", "Reserved", null);
    public static final UsbKey keyReserved247 = new UsbKey(0xF7, (char)0x000, (char)0x000, "Reserved247", "Reserved", null);
    public static final UsbKey keyReserved248 = new UsbKey(0xF8, (char)0x000, (char)0x000, "Reserved248", "Reserved", null);
    public static final UsbKey keyReserved249 = new UsbKey(0xF9, (char)0x000, (char)0x000, "Reserved249", "Reserved", null);
    public static final UsbKey keyReserved250 = new UsbKey(0xFA, (char)0x000, (char)0x000, "Reserved250", "Reserved", null);
    public static final UsbKey keyReserved251 = new UsbKey(0xFB, (char)0x000, (char)0x000, "Reserved251", "Reserved", null);
    public static final UsbKey keyReserved252 = new UsbKey(0xFC, (char)0x000, (char)0x000, "Reserved252", "Reserved", null);
    public static final UsbKey keyReserved253 = new UsbKey(0xFD, (char)0x000, (char)0x000, "Reserved253", "Reserved", null);
    public static final UsbKey keyReserved254 = new UsbKey(0xFE, (char)0x000, (char)0x000, "Reserved254", "Reserved", null);
    /**
     * Code 0xFF uses the last index of keysByCode. A keyboard constant with a higher code could
     * not be added without raising keyTableSize.
     */
    public static final UsbKey keyReserved255 = new UsbKey(0xFF, (char)0x000, (char)0x000, "Reserved255", "Reserved", null);
    // end normal keys
    
    // audio keys (page 0x84)
    public static final UsbKey consumerMute = new UsbKey(0x1, 0x84, "Mute", "Mute", null);
    /**
     * Consumer keys use the five-argument constructor, which sets both chars to 0 and stores the
     * page. Their code is only distinct within a page: consumerMute and consumerRewind both have
     * code 0x1.
     */
    public static final UsbKey consumerBaseBoost = new UsbKey(0x2, 0x84, "BaseBoost", "Boost", "Bass");
    public static final UsbKey consumerVolumeUp = new UsbKey(0x8, 0x84, "VolumeUp", "Up", "Volume");
    /**
     * Declaration order is not code order here: VolumeUp is 0x8 and VolumeDown is 0x4. The
     * consumer table follows declaration order, so fromName meets consumerVolumeUp first.
     */
    public static final UsbKey consumerVolumeDown = new UsbKey(0x4, 0x84, "VolumeDown", "Down", "Volume");
    public static final UsbKey consumerBassUp = new UsbKey(0x10, 0x84, "BassUp", "Up", "Bass");
    /**
     * BassDown's 0x30 contains BassUp's 0x10 bit, and TrebleDown's 0xC0 contains TrebleUp's 0x40
     * bit. Only comparing whole codes, not single bits, separates each pair.
     */
    public static final UsbKey consumerBassDown = new UsbKey(0x30, 0x84, "BassDown", "Down", "Bass");
    public static final UsbKey consumerTrebleUp = new UsbKey(0x40, 0x84, "TrebleUp", "Up", "Treble");
    public static final UsbKey consumerTrebleDown = new UsbKey(0xC0, 0x84, "TrebleDown", "Down", "Treble");
    
    // transport keys (page 0x85)
    public static final UsbKey consumerRewind = new UsbKey(0x1, 0x85, "Rewind", "Rewind", null);
    /**
     * Transport codes on page 0x85 are the eight single bits 0x1 through 0x80, one per key.
     */
    public static final UsbKey consumerFastForward = new UsbKey(0x2, 0x85, "FastForward", "Forward", "Fast");
    public static final UsbKey consumerPreviousTrack = new UsbKey(0x4, 0x85, "PreviousTrack", "Track", "Previous");
    public static final UsbKey consumerNextTrack = new UsbKey(0x8, 0x85, "NextTrack", "Track", "Next");
    public static final UsbKey consumerStopMedia = new UsbKey(0x10, 0x85, "StopMedia", "Stop", null);
    public static final UsbKey consumerEject = new UsbKey(0x20, 0x85, "Eject", "Eject", null);
    public static final UsbKey consumerRecord = new UsbKey(0x40, 0x85, "Record", "Record", null);
    public static final UsbKey consumerPlayPause = new UsbKey(0x80, 0x85, "Play/Pause", "Pause", "Play");
    
    
    // application keys (page 0x86)
    public static final UsbKey webEmailReader = new UsbKey(0x18A, 0x86, "EmailReader", "Email", null);
    /**
     * Application keys on page 0x86 use codes above 0xFF, which keysByCode could not index. This
     * is one reason consumer keys go in a separate table.
     */
    public static final UsbKey webSearch = new UsbKey(0x221, 0x86, "Web Search", "Search", null);
	public static final UsbKey webHome = new UsbKey(0x223, 0x86, "Web Home", "Home", null);
	public static final UsbKey webBack = new UsbKey(0x224, 0x86, "Web Back", "Back", null);
	public static final UsbKey webForward = new UsbKey(0x225, 0x86, "Web Forward", "Forward", null);
	public static final UsbKey webStop = new UsbKey(0x226, 0x86, "Web Stop", "Stop", null);
	public static final UsbKey webRefresh = new UsbKey(0x227, 0x86, "Web Refresh", "Refresh", null);
    public static final UsbKey webBookmarks = new UsbKey(0x22A, 0x86, "Web Bookmarks", "Bookmarks", null);
    
    // power keys (page 0x87)
    public static final UsbKey consumerPowerDown = new UsbKey(0x1, 0x87, "PowerDown", "Down", "Power");
    public static final UsbKey consumerWakeUp = new UsbKey(0x2, 0x87, "WakeUp", "WakeUp", null);
    // End Consumer page keys
    
    
    // slot numbers
	public static final int slot0 = 0;
	/**
	 * Each slot constant is slot0 plus an offset, so changing slot0 would shift slot1 to slot35
	 * with it. slot255 is a literal and would not move.
	 */
	public static final int slot1 = slot0 + 1;
	public static final int slot2 = slot0 + 2;
	public static final int slot3 = slot0 + 3;
	public static final int slot4 = slot0 + 4;
	public static final int slot5 = slot0 + 5;
	public static final int slot6 = slot0 + 6;
	public static final int slot7 = slot0 + 7;
	public static final int slot8 = slot0 + 8;
	public static final int slot9 = slot0 + 9;
	public static final int slot10 = slot0 + 10;
	public static final int slot11 = slot0 + 11;
	public static final int slot12 = slot0 + 12;
	public static final int slot13 = slot0 + 13;
	public static final int slot14 = slot0 + 14;
	public static final int slot15 = slot0 + 15;
	public static final int slot16 = slot0 + 16;
	public static final int slot17 = slot0 + 17;
	public static final int slot18 = slot0 + 18;
	public static final int slot19 = slot0 + 19;
	public static final int slot20 = slot0 + 20;
	public static final int slot21 = slot0 + 21;
	public static final int slot22 = slot0 + 22;
	public static final int slot23 = slot0 + 23;
	public static final int slot24 = slot0 + 24;
	public static final int slot25 = slot0 + 25;
	public static final int slot26 = slot0 + 26;
	public static final int slot27 = slot0 + 27;
	public static final int slot28 = slot0 + 28;
	public static final int slot29 = slot0 + 29;
	public static final int slot30 = slot0 + 30;
	public static final int slot31 = slot0 + 31;
	public static final int slot32 = slot0 + 32;
	public static final int slot33 = slot0 + 33;
	public static final int slot34 = slot0 + 34;
	public static final int slot35 = slot0 + 35;
	
	public static final int slot255 = 255;
	
	
	/**
	 * For keyboard keys this is also the index into keysByCode. For consumer keys it may exceed
	 * 0xFF and repeat across pages, so it identifies a key only together with usagePage.
	 */
	private int usageCode; // the USB usage code of this key
	private String name; // the long name of this key
	private String shortLabel; // the short, human-readable label for this key
	/**
	 * May be null when a constructor receives null; getAltLabel turns that into an empty string.
	 */
	private String altLabel; // a second short, human-readable label for this key, if necessary
	private char shiftedChar; // the char this key gives with shift
	/**
	 * Zero here means the key produces no char, and many keys set both char fields to 0.
	 */
	private char plainChar; // the char this key gives without shift
	/**
	 * The six-argument constructor always writes 0 here, while the five-argument one stores its
	 * page argument. A non-zero page therefore marks a consumer key.
	 */
	private int usagePage; // 0 for keyboard keys, else the page of the consumer key
	
	/**
	 * For consumer keys, read this code together with getUsagePage. For example, 0x1 is Mute on
	 * page 0x84 and Rewind on page 0x85.
	 */
	public int getUsageCode() {
		return usageCode;
	}

	/**
	 * Zero for every key made by the six-argument constructor; the consumer constants shown use
	 * 0x84 to 0x87.
	 */
	public int getUsagePage() {
		return usagePage;
	}

	/**
	 * The name is also the string fromName matches and what toString returns.
	 */
	public String getName() {
		return name;
	}

	public char getPlainChar() {
		return plainChar;
	}

	public char getShiftedChar() {
		return shiftedChar;
	}

	public String getShortLabel() {
		return shortLabel;
	}
	
	/**
	 * Never returns null: keys built with a null alt label report "", so callers can concatenate
	 * or test isEmpty without a null check.
	 */
	public String getAltLabel() {
		return altLabel != null ? altLabel : "";
	}

	/**
	 * Looks a key up by its name field, case-insensitively. It scans the keyboard table in code
	 * order first, then the consumer table in declaration order, so keyboard keys win any name
	 * clash. A null name matches nothing, since equalsIgnoreCase(null) is false, and ends at
	 * errorUndefined like any miss.
	 */
	public static UsbKey fromName(String name) {
		// search the keyboard keys
		for (int i=0; i<keyTableSize; i++) {
    		// The null test skips table slots no constructor filled. Only names are compared,
    		// never labels, so fromName("Esc") misses keyEscape, whose name is "Escape".
    		if (keysByCode[i] != null && keysByCode[i].getName().equalsIgnoreCase(name)) {
    			return keysByCode[i];
    		}
    	}
		
		// if that didn't work, search for media (consumer) keys
		for (int i=0; i<mediaTableSize; i++) {
    		// Slots at or beyond mediaKeyCount are null and are skipped here, so the loop walks
    		// all 256 slots though only the first mediaKeyCount are filled.
    		if (mediaKeysByIndex[i] != null && mediaKeysByIndex[i].getName().equalsIgnoreCase(name)) {
    			return mediaKeysByIndex[i];
    		}
    	}
		
    	// We couldn't find a key that matched this name
		System.out.println("Couldn't find USB scancode for specified key: "+name);
    	return errorUndefined;
	}
	
	/**
	 * Returns the shifted char in the high byte and the plain char in the low byte.
	 */
	public int getCharCode() {
		// Shift binds tighter than |, so the shifted char moves up eight bits before the plain
		// char is OR-ed in. For digit1 this gives ('!' << 8) | '1' = 0x2131, and a key with no
		// chars gives 0. Because char is 16-bit, the two stay apart only while both are below
		// 0x100, which holds for every char set in this class.
		return (int)shiftedChar << 8 | plainChar;
	}
	
	public boolean equals(Object o) {
		// instanceof is already false for null, so the explicit null test only returns early.
		if (o == null || !(o instanceof UsbKey)) return false;
		UsbKey rhs = (UsbKey)o;
		// UsbKey extends Object directly, so super.equals is reference identity, and the code and
		// page tests run only once identity already holds. As a result equals agrees with ==,
		// matching the identity tests used in remap.
		if (super.equals(rhs) && rhs.usageCode == this.usageCode &&
				rhs.usagePage == this.usagePage) {
			return true;
		} else {
			return false;
		}
	}
	
	// keys are shared instances, so a clone is the key itself
	public Object clone() {
		// Because a clone is the same object, == tests such as those in remap still recognise it.
		return this;
	}
	
	public String toString() {
		// Returns the long name, the same string fromName accepts. fromName(key.toString())
		// therefore yields the same key whenever no earlier table entry shares that name.
		return name;
	}

	/**
	 * Returns the key to send for this key under the given layout code:
	 * 255 maps Dvorak keys onto QWERTY positions, 8 swaps A/Q and W/Z,
	 * 9 swaps Y/Z. Any other code leaves the key unchanged.
	 */
	public UsbKey remap(int permutation) {

		// Each branch is a chain of identity tests on this, and no key is tested twice within a
		// branch. The first match is the only match, so the order of the tests does not change the
		// result. Keys not listed, such as digits, modifiers and consumer keys, fall through to
		// return this.
		if (permutation == 0xFF) {
			// For example, remap(0xFF) on keyQuote gives keyQ, and on keyP gives keyR.
			if (this == keyQuote) return keyQ;
			if (this == keyComma) return keyW;
			if (this == keyPeriod) return keyE;
			if (this == keyP) return keyR;
			if (this == keyY) return keyT;
			if (this == keyF) return keyY;
			if (this == keyG) return keyU;
			if (this == keyC) return keyI;
			if (this == keyR) return keyO;
			if (this == keyL) return keyP;
			// Home row
			if (this == keyA) return keyA;
			if (this == keyO) return keyS;
			if (this == keyE) return keyD;
			if (this == keyU) return keyF;
			if (this == keyI) return keyG;
			if (this == keyD) return keyH;
			if (this == keyH) return keyJ;
			if (this == keyT) return keyK;
			if (this == keyN) return keyL;
			// keyS maps to keySemicolon, while keySemicolon itself maps to keyZ just below. Each
			// call remaps once, so remapping a result again moves it a second time.
			if (this == keyS) return keySemicolon;
			// Bottom row
			if (this == keySemicolon) return keyZ;
			if (this == keyQ) return keyX;
			if (this == keyJ) return keyC;
			if (this == keyK) return keyV;
			if (this == keyX) return keyB;
			if (this == keyB) return keyN;
			if (this == keyM) return keyM;
			if (this == keyW) return keyComma;
			if (this == keyV) return keyPeriod;
			if (this == keyZ) return keySlash;

			// Punctuation keys
			if (this == keyLeftBracket) return keyMinus;
			if (this == keyRightBracket) return keyEquals;
			// keySlash is the output for keyZ above and an input here, so remap(0xFF) applied
			// twice to keyZ gives keyLeftBracket, not keyZ.
			if (this == keySlash) return keyLeftBracket;
			if (this == keyEquals) return keyRightBracket;
			if (this == keyMinus) return keyQuote;
			if (this == keyBackslash) return keyBackslash;
		} else if (permutation == 0x08) {
			// Code 8 swaps pairs both ways, so applying remap(0x08) twice returns the original
			// key: keyQ goes to keyA and back to keyQ.
			if (this == keyQ) return keyA;
			if (this == keyA) return keyQ;
			if (this == keyW) return keyZ;
			if (this == keyZ) return keyW;
		} else if (permutation == 0x09) {
			// Code 9 swaps only Y and Z, and every other key, including keyA and keyQ, comes back
			// as is.
			if (this == keyY) return keyZ;
			if (this == keyZ) return keyY;
		}
		
		// Any other permutation value, such as 0, reaches here directly and leaves every key
		// unchanged.
		return this;
	}

	/**
	 * Keyboard constructor: stores the fields and registers the key in keysByCode at its usage
	 * code. A second constant with the same code would replace the first in the table, and
	 * fromName could no longer find the earlier one.
	 */
	private UsbKey(int usageCode, char plainChar, char shiftedChar, String name, String shortLabel, String altLabel) {
	    this.plainChar = plainChar;
	    this.shiftedChar = shiftedChar;
		// Page 0 marks every key built here as a keyboard key.
		this.usagePage = 0;
		this.usageCode = usageCode;
		this.name = name;
		this.shortLabel = shortLabel;
		this.altLabel = altLabel;
		// Runs during static initialization, so keysByCode must already be assigned. The index
		// must be 0 to 255, or class loading fails with the array exception wrapped in an
		// ExceptionInInitializerError.
		keysByCode[usageCode] = this;
	}

    /**
     * Consumer constructor: the chars are fixed at 0, and the key is appended to mediaKeysByIndex
     * rather than indexed by code, because these codes can exceed the table size and repeat across
     * pages.
     */
    private UsbKey(int usageCode, int usagePage, String name, String shortLabel, String altLabel) {
    	this.usageCode = usageCode;
    	this.plainChar = 0;
    	this.shiftedChar = 0;
    	this.usagePage = usagePage;
    	this.name = name;
    	this.shortLabel = shortLabel;
    	this.altLabel = altLabel;
		// The post-increment stores at the current count and then advances it. The first consumer
		// key goes to slot 0 and the twenty-sixth to slot 25, leaving mediaKeyCount at 26.
		mediaKeysByIndex[mediaKeyCount++] = this;
	}

	
}
