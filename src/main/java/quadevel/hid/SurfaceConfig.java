/*
 * Holds one touch surface's sensor geometry, firmware identity and buffer sizing, and converts
 * between surface positions in centimetres and sensor, grid or pixel indices. An instance comes
 * from one of three constructors: plain field defaults, a built-in profile chosen by surface type,
 * or fields parsed from a device report packet. Each of them calls recalculateLayout, which
 * derives the physical width, height and edge offsets that every conversion method reads.
 * updateBuffers picks buffer sizes and masks from surfaceType and gestureMode, and getBufferSize,
 * getMaskSize and setGestureMode rerun it so their results follow the current mode. Static helpers
 * map product names, format and parse versions, and write tagged console log lines.
 */
package quadevel.hid;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
   * Aggregate state for a multitouch Imaging Surface

*/
public class SurfaceConfig
  implements Serializable
    {
    /**
     * Fixed serialization identifier; changing it makes previously serialized instances fail to
     * deserialize.
     */
    static final long serialVersionUID = -8535535948051610805L;

    // Constants
    public static final String COPYRIGHT =
        "(C) Copyright Example Corp, Inc. 2000.  All rights reserved.";

    /**
     * NO_VALUE matches the -1 that firmwareVersion and the reserved fields hold until a report
     * fills them in.
     */
    public static final int NO_VALUE = -1;
    public static final int FLAG_CLEAR = 0;
    public static final int FLAG_SET = 1;

    public static final int GESTURE_OFF = 0;
    public static final int GESTURE_HYBRID = 2;
    public static final int BUFFER_A = 0;
    public static final int BUFFER_B = 1;

    /**
     * Several constants below share a value, such as FIELD_8 and FIELD_8_ALT, so code comparing
     * against them cannot tell those aliases apart.
     */
    public static final int KEY_2 = 2;
    public static final int SENSOR_MODE_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;
    public static final int KEY_6 = 6;
    public static final int KEY_7 = 7;
    public static final int FIELD_8 = 8;
    public static final int FIELD_8_ALT = 8;
    public static final int FIELD_9 = 9;
    public static final int FIELD_10 = 10;
    public static final int FIELD_11 = 11;
    public static final int FIELD_12 = 12;
    public static final int FIELD_12_ALT = 12;
    public static final int FIELD_13 = 13;
    public static final int FIELD_13_ALT = 13;
    public static final int FIELD_13_ALT2 = 13;
    public static final int FIELD_14 = 14;
    public static final int FIELD_15 = 15;

    // builtin gesture processors
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    /**
     * MODE_8 is the cutoff used by the packet constructor: modes below it, on firmware older than
     * 0x0117, report pitch as floats.
     */
    public static final int MODE_8 = 8;
    public static final int MODE_9 = 9;
    public static final int MODE_16 = 16;
    public static final int MODE_20 = 20;

    // product types
    public static final int TYPE_0 = 0;
    /**
     * Surface type values double as indexes into PRODUCT_NAMES, which has 18 entries, so TYPE_17
     * names its last entry.
     */
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int TYPE_13 = 13;
    public static final int TYPE_17 = 17;

    /**
     * Key switch levels; configureSurfaceK, L and M store LEVEL_32, LEVEL_40 and LEVEL_41 in
     * keySwitchVersion.
     */
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_16 = 16;
    public static final int LEVEL_32 = 32;
    public static final int LEVEL_32_ALT = 32;
    public static final int LEVEL_33 = 33;
    public static final int LEVEL_34 = 34;
    public static final int LEVEL_40 = 40;
    public static final int LEVEL_41 = 41;
    public static final int LEVEL_63 = 63;

    // product names, indexed by surface type
    static final String[] PRODUCT_NAMES = {"Latin Board",
                                           "FingerBoard",
                                           "NoteBoard",
                                           "MouseDeck",
                                           "FingerBoardII",
                                           "MousePad",
                                           "MouseDeckII",
                                           "iGesture Pad",
                                           "iGesture NumPad",
                                           "iGesture Retro",
                                           "iGesture Mini",
                                           "Touchstream ST/LP",
                                           "Touchstream Ultrathin",
                                           "Touchstream MacNTouch",
                                           "TouchStream Reserved14",
                                           "TouchStream Reserved15",
                                           "TouchStream Reserved16",
                                           "TouchStream Tablet"};

    public static final int PRODUCT_ID_3 = 0x003;
    public static final int PRODUCT_ID_1 = 0x001;
    public static final int PRODUCT_ID_2 = 0x002;
    /**
     * getActiveDimension multiplies centimetres by this factor and then by 72 to get a size at 72
     * units per inch.
     */
    public static final float INCH_PER_CM = 0.393701f;

    // useful for making terminal log output easier to read
    public static boolean ansiEnabled = false;
    /**
     * ESC followed by '[' starts an ANSI control sequence; the log helpers append an SGR code and
     * 'm' to colour output when ansiEnabled is set.
     */
    public static final String ANSI_ESCAPE = "\033[";

    //
    // Operations
    //

    public int getKeySwitchVersion()
        {
        return keySwitchVersion;
        }

    public void setKeySwitchVersion(int keySwitchVersion)
        {
        this.keySwitchVersion = keySwitchVersion;
        }

    /**
     * Case-insensitive linear search whose result is also the surface type; no match, including a
     * null name, returns -1 because equalsIgnoreCase is false for null.
     */
    public static int indexOfProductName(String name)
        {
        for (int i = 0; i < PRODUCT_NAMES.length; i++)
            {
            if (PRODUCT_NAMES[i].equalsIgnoreCase(name))
                return i;
            }
        return -1;
        }

    /**
     * Builds a fresh packet, sets only its message type to 0xFA and sends it; nothing here waits
     * for or reads a reply, and send failures surface as IOException.
     */
    public static void requestSettings(PacketHandler device)
            throws IOException
        {
        Packet packet = new Packet();
            
        // set the message type
        packet.setMsgType((byte) 0xFA);            
            
        device.sendPacket(packet);
        }

    //
    // Data
    //

    private int rowCount = 16;
    private int columnCount = 96;
    /**
     * Direction signs are +1 or -1; the packet constructor takes them from the sign of the
     * reported row and column counts, and recalculateLayout uses them to choose which side of the
     * origin each edge lies on.
     */
    private int verticalDirection = -1;
    private int horizontalDirection = 1;
    /**
     * originX is measured in rows and pairs with pitchY and rowCount, while originY is measured in
     * columns and pairs with pitchX and columnCount.
     */
    private float originX = 11;
    /**
     * Evaluated during field initialization after columnCount, so it uses the default of 96: 0.5 *
     * 95 = 47.5.
     */
    private float originY = 0.5f * (columnCount - 1);
    /**
     * Pitches are centimetres per row and per column, since recalculateLayout multiplies them by
     * counts to get widthCm and heightCm.
     */
    private float pitchY = 1.15f;
    private float pitchX = 0.4f;
    /**
     * Edge offsets from the origin, spans and physical size are written only by recalculateLayout.
     */
    private float leftEdge;
    private float rightEdge;
    private float bottomEdge;
    private float topEdge;
    private float spanX;
    private float spanY;
    private float widthCm;
    private float heightCm;

    /**
     * Initial buffer values equal profile A; updateBuffers overwrites them from surfaceType and
     * gestureMode.
     */
    private int bufferSizeA = 5177408;
    private int bufferSizeB = 5111872;
    private int maskA = 0x00FFC0;
    private int maskB = 0x00FFC0;

    /**
     * In recalculateLayout padX pads the rows (height) and padY pads the columns (width), and both
     * are halved with integer division, so padX 3 contributes 1, not 1.5.
     */
    int padX = 3;
    int padY = 2;

    //
    // Data initialized from a device report via constructor
    //

    public int gestureMode = MODE_1;
    public int surfaceType = TYPE_1;
    /**
     * Stays -1 until a report is parsed, and for -1 both isGoldenMasterFirmware and
     * isCustomRevision return false.
     */
    public int firmwareVersion = -1;
    public int keySwitchVersion = 0;  // may be overridden based on surface type

    /**
     * Set only from current-format reports, from the word at offset 6.
     */
    public int extraVersion = 0;
    public int hostProtocolVersion = 0;
    public int configVersion = 0;
    public int configRevision = 0;
    /**
     * Stay -1 unless the report carries at least 32 bytes of data.
     */
    public int reservedA = -1;
    public int reservedB = -1;

    /**
     * Set only from old-format reports, from the top four bits of a header word; current-format
     * reports leave it 0.
     */
    public int protocolRevision = 0;

    /**
     * Becomes true only in the packet constructor; the other constructors leave it false.
     */
    public boolean initialized = false;

    //
    // Operations
    //

        // buffer size profiles, chosen from the surface type and gesture mode

    void useBuffersProfileA()
        {
        // Same values as the field initializers, so profile A also describes the state before
        // updateBuffers first runs.
        bufferSizeA = 5177408;
        maskA = 0x00FFC0;
        bufferSizeB = 5111872;
        maskB = 0x00FFC0;
        }

    void useBuffersProfileB()
        {
        bufferSizeA = 4227136;
        maskA = 0x007FC0;
        bufferSizeB = 4218944;
        maskB = 0x001FC0;
        }

    void useBuffersProfileC()
        {
        bufferSizeA = 116800;
        maskA = 0x0037C0;
        bufferSizeB = 225344;
        maskB = 0x008FC0;
        }

    void useBuffersProfileD()
        {
        bufferSizeA = 225344;
        maskA = 0x008FC0;
        bufferSizeB = 196672;
        maskB = 0x006FC0;
        }

    void useBuffersProfileE()
        {
        bufferSizeA = 983104;
        maskA = 0x00FFC0;
        bufferSizeB = 917568;
        maskB = 0x00FFC0;
        }

    /**
     * Types without a case, including TYPE_0 to TYPE_4 and 14 to 16, get the fixed default sizes,
     * e.g. 10223616 for buffer A. Example: TYPE_8 with MODE_20 selects profile E (983104 and
     * 917568), while TYPE_8 with MODE_2 ends in profile A.
     */
    void updateBuffers()
        {
        switch (surfaceType)
            {
            case TYPE_5 :
            case TYPE_6 :
                bufferSizeA = 4390912;
                maskA = 0x008000;
                bufferSizeB = 4423680;
                maskB = 0x008000;
                break;

            // MODE_16 selects C, MODE_5 selects A, and any other mode falls back to B.
            case TYPE_7 :
                if (gestureMode == MODE_16)
                    useBuffersProfileC();
                else if (gestureMode == MODE_5)
                    useBuffersProfileA();
                else
                    useBuffersProfileB();
                break;

            case TYPE_8 :
            case TYPE_9 :
                // The inner else binds to the MODE_4 test: MODE_16 gives C, MODE_20 gives E,
                // MODE_4 gives B, and every other mode gives A.
                if (gestureMode == MODE_16)
                    useBuffersProfileC();
                else if (gestureMode == MODE_20)
                    useBuffersProfileE();
                else
                    if (gestureMode == MODE_4)
                    useBuffersProfileB();
                else
                    useBuffersProfileA();
                break;

            case TYPE_10 :
            case TYPE_11 :
            case TYPE_12 :
            case TYPE_13 :
            case TYPE_17 :
                if (gestureMode == MODE_20)
                    useBuffersProfileE();
                else
                    useBuffersProfileA();
                break;

            default :
                bufferSizeA = 10223616;
                maskA = 0x010000;
                bufferSizeB = 10289152;
                maskB = 0x010000;
                break;
            }
        }

    /**
     * Buffers are rechosen at once; the layout is left alone because gestureMode does not enter
     * recalculateLayout.
     */
    public void setGestureMode(int mode)
        {
        gestureMode = mode;
        updateBuffers();
        }

    /**
     * Buffers are recomputed first, so direct writes to the public surfaceType or gestureMode
     * fields are still reflected; which is 1 for buffer A and 2 for B, and any other value yields
     * 0.
     */
    public int getBufferSize(int which)
        {
        updateBuffers();
        switch (which)
            {
            case 1 :
                return bufferSizeA;
            case 2 :
                return bufferSizeB;
            default :
                return 0;
            }
        }

    /**
     * Returns a fixed name per buffer index; index 2 has variants for TYPE_8 and TYPE_7, and any
     * index other than 1 or 2 gets the generic name.
     */
    public String getConfigName(int which)
        {
        switch (which)
            {
            case 1 :
                return "KONFIGA";
            case 2 :
                if (getSurfaceType() == TYPE_8)
                    return "KONFIGBN";
                else
                    if (getSurfaceType() == TYPE_7)
                    return "KONFIGBP";
                else
                    return "KONFIGB";
            default :
                return "KONFIG";
            }
        }

    /**
     * Index 1 gives fifteen sixteenths of maskA in integer arithmetic, multiplying before
     * dividing: profile A's 0x00FFC0 (65472) gives 15 * 65472 / 16 = 61380. Index 2 returns maskB
     * unchanged.
     */
    public int getMaskSize(int which)
        {
        updateBuffers();
        switch (which)
            {
            case 1 :
                return 15 * maskA / 16;
            case 2 :
                return maskB;
            default :
                return 0;
            }
        }

    /**
     * Only the pad fields change and recalculateLayout is not called, so widthCm, heightCm and the
     * edges keep their earlier values. scaleToPixels reads padX directly and follows the new value
     * at once.
     */
    public void updatePadding()
        {
        switch (surfaceType)
            {
            case TYPE_2 :
            case TYPE_17 :
                padX = 6;
                padY = 10;
                break;

            case TYPE_3 :
            case TYPE_5 :
            case TYPE_6 :
            case TYPE_7 :
            case TYPE_8 :
            case TYPE_9 :
            case TYPE_10 :
                padX = 4;
                padY = 10;
                break;

            default :
                padX = 3;
                padY = 2;
                break;
            }
        }

    /**
     * Restores the field defaults of 3 and 2; as with updatePadding, derived sizes and edges are
     * untouched.
     */
    public void resetPadding()
        {
        padX = 3;
        padY = 2;
        }

    /**
     * Built-in profiles used by the surfaceType constructor each set gesture mode, grid size,
     * origin and pitch. A and B leave padding at its defaults, K, L and M also set
     * keySwitchVersion, and the others set padding explicitly.
     */
    private void configureSurfaceA()
        {
        gestureMode = MODE_1;
        rowCount = 16;
        columnCount = 96;
        originX = 11;
        originY = 51.5f;
        pitchY = 1.150f;
        pitchX = 0.400f;
        }

    private void configureSurfaceB()
        {
        gestureMode = MODE_2;
        rowCount = 16;
        columnCount = 88;
        originX = 10.3f;
        originY = 43.5f;
        pitchY = 1.107f;
        pitchX = 0.400f;
        }

    private void configureSurfaceC()
        {
        gestureMode = MODE_1;
        rowCount = 16;
        columnCount = 68;
        originX = 11;
        // Centres the origin across the columns: 68 / 2 = 34.
        originY = (float) columnCount / 2.0f;
        pitchY = 1.000f;
        pitchX = 0.400f;
        padX = 6;
        padY = 10;
        }

    private void configureSurfaceD()
        {
        gestureMode = MODE_2;
        rowCount = 16;
        columnCount = 64;
        originX = 8;
        originY = 36;
        pitchY = 0.753f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceE()
        {
        gestureMode = MODE_3;
        rowCount = 12;
        columnCount = 64;
        originX = 8;
        originY = 36;
        pitchY = 0.753f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceF()
        {
        gestureMode = MODE_3;
        rowCount = 16;
        columnCount = 32;
        originX = 12;
        originY = 0;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceG()
        {
        gestureMode = MODE_8;
        rowCount = 16;
        columnCount = 40;
        originX = 12;
        originY = 0;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceH()
        {
        gestureMode = MODE_4;
        rowCount = 16;
        columnCount = 40;
        originX = 12;
        originY = 0;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceI()
        {
        gestureMode = MODE_4;
        rowCount = 16;
        columnCount = 32;
        originX = 12;
        originY = 0;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceJ()
        {
        gestureMode = MODE_4;
        rowCount = 14;
        columnCount = 32;
        originX = 12;
        originY = 0;
        pitchY = 0.600f;
        pitchX = 0.400f;
        padX = 4;
        padY = 10;
        }

    private void configureSurfaceK()
        {
        gestureMode = MODE_5;
        keySwitchVersion = LEVEL_32;
        rowCount = 16;
        columnCount = 82;
        originX = 17;
        originY = 39.5f;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 3;
        padY = 2;
        }

    private void configureSurfaceL()
        {
        gestureMode = MODE_9;
        keySwitchVersion = LEVEL_40;
        rowCount = 16;
        columnCount = 80;
        originX = 17;
        originY = 35f;
        pitchY = 0.756f;
        pitchX = 0.400f;
        padX = 3;
        padY = 2;
        }

    private void configureSurfaceM()
        {
        gestureMode = MODE_9;
        keySwitchVersion = LEVEL_41;
        rowCount = 16;
        columnCount = 72;
        originX = 17;
        originY = 35.5f;
        pitchY = 0.650f;
        pitchX = 0.374f;
        padX = 3;
        padY = 2;
        }

    private void configureSurfaceN()
        {
        gestureMode = MODE_9;
        rowCount = 64;
        columnCount = 48;
        originX = 48;
        // Centres the origin across the columns: 48 / 2 = 24.
        originY = (float) columnCount / 2.0f;
        pitchY = 0.400f;
        pitchX = 0.400f;
        padX = 6;
        padY = 10;
        }

        //
        // Accessors
        //

    public String toString()
        {
        return getSurfaceName();
        }

    public String getSurfaceName()
        {
        return productName(surfaceType);
        }

    public int getFirmwareVersion()
        {
        return firmwareVersion;
        }

    /**
     * Types past the table get a generated label, e.g. 20 gives "Imaging Surface 20, Name
     * Unknown".
     */
    public static String productName(int surfaceType)
        {
        if (surfaceType < PRODUCT_NAMES.length)
            return PRODUCT_NAMES[surfaceType];
        else
            return "Imaging Surface " + surfaceType + ", Name Unknown";
        }

    /**
     * Splits the low 16 bits into a high and a low byte and prints each in hex without padding,
     * dropping higher bits: 0x0117 gives "1.17", 0x0205 gives "2.5", and the unparsed firmware
     * value -1 gives "ff.ff".
     */
    public static String formatVersion(int version)
        {
        return Integer.toHexString((version & 0xFF00) >> 8) + "." +
               Integer.toHexString(version & 0xFF);
        }

    /**
     * Reverses formatVersion for dot-separated hex fields, e.g. "1.17" gives 0x0117. Three fields
     * fill the high byte and two nibbles, so "1.1.7" gives 0x100 | 0x10 | 0x7 = 0x117. An empty
     * string gives 0, more than three fields read only the first two, and a non-hex field throws
     * NumberFormatException.
     */
    public static int parseVersion(String text)
        {
        StringTokenizer tokenizer = new StringTokenizer(text, ".");
        int version = 0;
        
            // count the fields
        int countTokens = tokenizer.countTokens();
        if (countTokens == 3)
            {
                // three fields: high byte, middle nibble, low nibble
            version = ((Integer.parseInt(tokenizer.nextToken(), 16) << 8) |
                       (Integer.parseInt(tokenizer.nextToken(), 16) << 4) & 0xF0) |
                       Integer.parseInt(tokenizer.nextToken(), 16) & 0x0F;
            }
        else
            {
                // two fields: major.minor
            if (countTokens >= 2)
                version |= Integer.parseInt(tokenizer.nextToken(), 16) << 8 & 0xFF00;
            // With a single field the value lands in the low byte, so "7" gives 7, not 0x700.
            if (countTokens >= 1)
                version |= Integer.parseInt(tokenizer.nextToken(), 16) & 0x00FF;
            }
        return version;
        }

    /**
     * firmwareVersion is compared as a plain number: 1 always qualifies, 2 only with
     * protocolRevision 0, and 3 or higher only with revision 1.
     */
    public boolean isGoldenMasterFirmware()
        {
        if ((firmwareVersion == 1) ||
            ((firmwareVersion == 2) && (protocolRevision == 0)) ||
            ((firmwareVersion >= 3) && (protocolRevision == 1)))
            return true;
        else
            return false;
        }

    /**
     * Qualifies at version 2 with revision 1, or at 3 and up with revision 2, so for any firmware
     * version this and isGoldenMasterFirmware are never both true.
     */
    public boolean isCustomRevision()
        {
        if (((firmwareVersion == 2) && (protocolRevision == 1)) ||
            ((firmwareVersion >= 3) && (protocolRevision == 2)))
            return true;
        else
            return false;
        }

    public final int getSensorRows()
        {
        return rowCount;
        }

    public final int getVerticalDirection()
        {
        return verticalDirection;
        }

    public final int getColumnCount()
        {
        return columnCount;
        }

    public final int getHorizontalDirection()
        {
        return horizontalDirection;
        }

    public final float getWidthCm()
        {
        return widthCm;
        }

    public final float getHeightCm()
        {
        return heightCm;
        }

    /**
     * Truncates toward zero: a 10 cm width gives 10 * 0.393701 * 72 ≈ 283.46, so 283.
     */
    public final Dimension getActiveDimension()
        {
        return new Dimension((int)(widthCm * INCH_PER_CM * 72),
                             (int)(heightCm * INCH_PER_CM * 72));
        }

    /**
     * Rounds value * pitchY * padX / (2 * heightCm) to the nearest int. Profile A (pitchY 1.15, 16
     * rows, padX 3) has heightCm 1.15 * 18 = 20.7, so 100 gives round(345 / 41.4) = round(8.33) =
     * 8.
     */
    public final int scaleToPixels(int value)
        {
        return Math.round(value * pitchY * padX / (2.0f * heightCm));
        }

    /**
     * Profile A gives 38.8 / 20.7, about 1.87.
     */
    public final float getAspectRatio()
        {
        return widthCm / heightCm;
        }

    public final int getSurfaceType()
        {
        return surfaceType;
        }

    public final int getKeySwitchValue()
        {
        return keySwitchVersion;
        }

    public final int getGestureMode()
        {
        return gestureMode;
        }

    /**
     * Shift binds tighter than OR, so gestureMode sits above the low byte and surfaceType in it:
     * MODE_4 with TYPE_8 gives 0x408.
     */
    public final int getCombinedSurfaceId()
        {
        return (gestureMode << 8 | surfaceType);
        }

        //
        // SurfaceConfig helpers
        //

        // based on current surface config, recalculate geometric transforms

    private void recalculateLayout()
        {
        // Each count is padded and reduced by one before scaling: profile A gives width 0.4 * (96
        // + 2 - 1) = 38.8 and height 1.15 * (16 + 3 - 1) = 20.7.
        widthCm = pitchX * (columnCount + padY - 1);
        heightCm = pitchY * (rowCount + padX - 1);

        // Edges lie on either side of originY, swapped when the column direction is negative.
        // Profile A gives right 0.4 * (96 - 51.5 - 1 + 1) = 17.8 and left -0.4 * (51.5 + 1) = -21,
        // so with an even padY right minus left equals widthCm.
        if (horizontalDirection > 0)
            {
            rightEdge = pitchX * (columnCount - originY - 1 + padY/2);
            leftEdge = -(pitchX * (originY + padY/2));
            }
        else
            {
            rightEdge = pitchX * (originY + padY/2);
            leftEdge = -(pitchX * (columnCount - originY - 1 + padY/2));
            }

        // Rows use originX the same way, with the negative direction placing the top edge originX
        // + padX/2 rows above; profile A with direction -1 gives top 1.15 * 12 = 13.8 and bottom
        // 1.15 * (11 - 16 + 1 - 1) = -5.75.
        if (verticalDirection > 0)
            {
            topEdge = pitchY * (rowCount - originX - 1 + padX/2);
            bottomEdge = -(pitchY * (originX + padX/2));
            }
        else
            {
            topEdge = pitchY * (originX + padX/2);
            bottomEdge = pitchY * (originX - rowCount + 1 - padX/2);
            }

        // Spans cover count - 1 pitches without padding, e.g. 0.4 * 95 = 38 for profile A.
        spanX = pitchX * (columnCount - 1);
        spanY = pitchY * (rowCount - 1);
        }

    public int xToColumn(float x)
        {
        return (int) (x / widthCm);
        }

    public int yToRow(float y)
        {
        return (int) (y / heightCm);
        }

    /**
     * Maps a surface x into one of columns equal bins counted from leftEdge and clamps to
     * 0..columns, so x at or past the right side returns columns itself. Profile A with 100
     * columns: x 0 gives (0 + 21) * 100 / 38.8 = 54.1, truncated to 54.
     */
    public int xToIndex(float x, float columns)
        {
        float index = (x - leftEdge) * columns / widthCm;
        if (index < 0)
            index = 0;
        if (index > columns)
        	index = columns;
        	
        return (int) (index);
        }

    /**
     * Counts downward from topEdge, so a larger y gives a smaller index; clamped to 0..rows before
     * truncation.
     */
    public int yToIndex(float y, float rows)
        {
        float index = (topEdge - y) * rows / heightCm;
        if (index < 0)
            index = 0;
        if (index > rows)
        	index = rows;
        
        return (int) (index);
        }

    public int xToIndexBounded(float x, Rectangle2D.Float bounds)
        {
        if (bounds == null)
            return xToColumn(x);
        else
            return (int) (x / widthCm);
        }

    public int yToIndexBounded(float y, Rectangle2D.Float bounds)
        {
        if (bounds == null)
            return yToRow(y);
        else
            return (int) (y / heightCm);
        }

    public int xToIndexClamped(float x, float columns, Rectangle2D.Float bounds)
        {
        if (bounds == null)
            return xToIndex(x, columns);
        else
            {
            float index = (x - leftEdge) * columns / widthCm;
            if (index < 0)
               index = 0;
            if (index > columns)
            	index = columns;

            return (int) (index);
            }
        }

    public int yToIndexClamped(float y, float rows, Rectangle2D.Float bounds)
        {
        if (bounds == null)
            return yToIndex(y, rows);
        else
            {
            float index = (topEdge - y) * rows / heightCm;
            if (index < 0)
               index = 0;
            if (index > rows)
            	index = rows;

            return (int) (index);
            }
        }

    /**
     * Reverses xToIndex without clamping or truncation: column 54 of 100 on profile A gives 38.8 *
     * 0.54 - 21 = -0.048.
     */
    public float columnToX(float column, float columns)
        {
        return widthCm * column / columns + leftEdge;
        }

    /**
     * Row 0 maps to topEdge and row equal to rows maps to topEdge - heightCm.
     */
    public float rowToY(float row, float rows)
        {
        return topEdge - heightCm * row / rows;
        }

    /**
     * Uses the xToIndex and yToIndex formulas with the dimension's width and height as bin counts,
     * clamping each axis to 0..size before truncating.
     */
    public Point toSensorPoint(Point2D.Float point, Dimension dimension)
        {
        float x = (point.x - leftEdge) * dimension.width / widthCm;
        float y = (topEdge - point.y) * dimension.height / heightCm;

        if (x < 0)
            x = 0;

        if (x > dimension.width)
            x = dimension.width;

        if (y < 0)
            y = 0;

        if (y > dimension.height)
            y = dimension.height;

        return new Point((int)x, (int)y);
        }

    /**
     * Reverses toSensorPoint without clamping, so pixels outside the dimension map past the edges.
     */
    public Point2D.Float toSurfacePoint(Point point, Dimension dimension)
        {
        float x = widthCm * (float) (point.x) / dimension.width + leftEdge;
        float y = topEdge - heightCm * (float) (point.y) / dimension.height;

        return new Point2D.Float(x, y);
        }

    /**
     * Moves the point in place, scaling pixel deltas to centimetres. dy is subtracted because a
     * larger pixel row maps to a smaller surface y, as in rowToY, and the result is clamped to the
     * edge box from recalculateLayout.
     */
    public void movePoint(Point2D.Float point,
                           Dimension dimension,
                           int dx,
                           int dy)
        {
        point.x += dx * widthCm / dimension.width;
        point.y -= dy * heightCm / dimension.height;

        if (point.x > rightEdge)
            point.x = rightEdge;
        if (point.x < leftEdge)
            point.x = leftEdge;
        if (point.y > topEdge)
            point.y = topEdge;
        if (point.y < bottomEdge)
            point.y = bottomEdge;
        }

    /**
     * Goes from pixels to surface centimetres and then to a sensor column and row, counted from
     * the side the direction signs choose, using count + 1 bins over the padded size minus one
     * before rounding. Profile A, x at half the width: columnX = -1.6, so round(97 * 19.4 / 38.8 -
     * 1) = round(47.5) = 48. Points on the near edge give -1.
     */
    public Point toGridPoint(Point point, Dimension dimension)
        {
        float columnX = columnToX(point.x, dimension.width);
        float rowY = rowToY(point.y, dimension.height);

        float rowIndex;
        float columnIndex;
        if (verticalDirection > 0)
            rowIndex = Math.round((rowCount + 1) *
                                  (rowY - bottomEdge) / heightCm - 1);
        else
            rowIndex = Math.round((rowCount + 1) *
                                  (topEdge - rowY) / heightCm - 1);
        if (horizontalDirection > 0)
            columnIndex = Math.round((columnCount + 1) *
                                     (columnX - leftEdge) / widthCm - 1);
        else
            columnIndex = Math.round((columnCount + 1) *
                                     (rightEdge - columnX) / widthCm - 1);

        return new Point((int) columnIndex, (int) rowIndex);
        }

    /**
     * Codes 1 to 5 name the digits from thumb outward, 6 and 7 the palm heels, and 8 to 11 share
     * one forepalm name; 0 and anything else are unknown.
     */
    public static final String fingerName(int finger)
        {
        switch (finger)
            {
            case 1 :
                return "Thumb";
            case 2 :
                return "Index";
            case 3 :
                return "Middle";
            case 4 :
                return "Ring";
            case 5 :
                return "Pinky";
            case 6 :
                return "OuterPalmHeel";
            case 7 :
                return "InnerPalmHeel";
            case 8 :
            case 9 :
            case 10 :
            case 11 :
                return "ForePalm";
            default :
                return "Unknown Finger";
            }
        }

    /**
     * Only -1 and 1 are recognised; 0 and every other value give the unknown label.
     */
    public static final String handName(int hand)
        {
        switch (hand)
            {
            case -1 :
                return "Left Hand";
            case 1 :
                return "Right Hand";
            default :
                return "Unknown Hand";
            }
        }

    /**
     * With ANSI on, wraps the message in SGR 33;40 (yellow on black) and resets with SGR 0;
     * otherwise it adds a fixed tag. Only this helper ends the line, because the other log helpers
     * use print.
     */
    public static final void logInfo(String message)
        {
        if (ansiEnabled)
            System.out.println(ANSI_ESCAPE + "33" + ";40m" +
                               message +
                               ANSI_ESCAPE + "0" + "m");
        else
            System.out.println("JSERIAL:  " + message);
        }

    /**
     * SGR 7 is reverse video; without ANSI the message only gets a "__" prefix and no newline.
     */
    public static final void logRaw(String message)
        {
        if (ansiEnabled)
            System.out.print(ANSI_ESCAPE + "7" + "m" +
                             message +
                             ANSI_ESCAPE + "0" + "m");
        else
            System.out.print("__" + message);
        }

    /**
     * SGR 1;41 is bold on red, and the 'm' closing the sequence is the first character of the
     * "mERROR: " literal.
     */
    public static final void logError(String message)
        {
        if (ansiEnabled)
            System.out.print(ANSI_ESCAPE + "1" + ";41" +
                             "mERROR: " +
                             message +
                             ANSI_ESCAPE + "0" + "m");
        else
            System.out.print("__ERROR:  " + message);
        }

    /**
     * SGR 30;46 is black on cyan, closed by the 'm' that opens the "mWARNING: " literal.
     */
    public static final void logWarning(String message)
        {
        if (ansiEnabled)
            System.out.print(ANSI_ESCAPE + "30" + ";46" +
                             "mWARNING: " +
                             message +
                             ANSI_ESCAPE + "0" + "m");
        else
            System.out.print("__WARNING:  " + message);
        }

    /**
     * Versions go through formatVersion, so unparsed firmware prints as "ff.ff"; the key switch
     * line appears only when keySwitchVersion is positive, and the size shown is whatever
     * recalculateLayout last computed.
     */
    public void printSummary()
        {
        System.out.println();
        System.out.println("*************************************************************************");
        System.out.println("* You have a Example Corp Multi-Touch Surface with Hand Imaging Technology");
        System.out.println("* \tJava Build:  " + "?");
        System.out.println("* \tGesture Processor Version:  " + gestureMode);
        System.out.println("* \tFirmware Version:  " + formatVersion(firmwareVersion));
        System.out.println("* \tRunning Golden Master Firmware:  " + isGoldenMasterFirmware());
        System.out.println("* \tConfiguration Version:  " + formatVersion(configVersion));
        System.out.println("* \tHost Protocol Version:  " + hostProtocolVersion);
        if (keySwitchVersion > 0)
            System.out.println("* \tKeySwitch Matrix Version:  " + keySwitchVersion);
        System.out.println("* \tImaging Surface Version:  " + surfaceType);
        System.out.println("* \t\tSensor Array Size:  " + rowCount + "x" + columnCount);
        System.out.println("* \t\tCoordinate Origin:  " + originX + "," + originY);
        System.out.println("* \t\tSensor Pitch (cm):  " + pitchX + "x" + pitchY);
        System.out.println("* \t\tActive Surface Dimensions:  " + widthCm + " cm wide X " + heightCm + " cm high");
        System.out.println("*");
        System.out.println("* For technical support see our web site:   http://www.touchsurface.example");
        System.out.println("*                         or email us at:   support@touchsurface.example");
        System.out.println("*************************************************************************");
        System.out.println();
        }

    /**
     * Keeps the field defaults (16 x 96 grid, origin 11 and 47.5, TYPE_1, MODE_1) and derives the
     * layout. updateBuffers is not called, so the buffer fields hold profile A values until
     * getBufferSize or getMaskSize recomputes them, which for TYPE_1 selects the default branch.
     */
    public SurfaceConfig()
        {
        recalculateLayout();
        initialized = false;
        }

    /**
     * Known types get their built-in profile, and TYPE_0 or unknown types keep the field defaults.
     * Buffers are chosen after the profile because the profile sets gestureMode, which
     * updateBuffers reads. The direction signs keep their defaults (rows -1, columns +1), and
     * initialized stays false since nothing came from a device.
     */
    public SurfaceConfig(int surfaceType)
        {
        this.surfaceType = surfaceType;
        switch (surfaceType)
            {
            case TYPE_0 :
                break;
            case TYPE_1 :
                configureSurfaceA();
                break;
            case TYPE_2 :
                configureSurfaceC();
                break;
            case TYPE_3 :
                configureSurfaceD();
                break;
            case TYPE_4 :
                configureSurfaceB();
                break;
            case TYPE_5 :
                configureSurfaceF();
                break;
            case TYPE_6 :
                configureSurfaceE();
                break;
            case TYPE_7 :
                configureSurfaceG();
                break;
            case TYPE_8 :
                configureSurfaceH();
                break;
            case TYPE_9 :
                configureSurfaceI();
                break;
            case TYPE_10 :
                configureSurfaceJ();
                break;
            case TYPE_11 :
                configureSurfaceK();
                break;
            case TYPE_12 :
                configureSurfaceL();
                break;
            case TYPE_13 :
                configureSurfaceM();
                break;
            case TYPE_17 :
                configureSurfaceN();
                break;
            default :
                break;
            }

        updateBuffers();
        recalculateLayout();

        initialized = false;
        }

    /**
     * The firmware word at offset 4 decides how the first eight bytes are read, while grid, origin
     * and pitch are read the same way for both formats.
     */
    public SurfaceConfig(Packet packet)
        {
        // parse the old firmware formats
        firmwareVersion = packet.getDataUShort(4);
        // Reports at firmware 0x110 or lower pack extra values into top bits: word 0 carries a
        // 4-bit protocol revision above a 12-bit gesture mode, and word 2 a 6-bit key switch
        // version above a 10-bit surface type, so 0x2004 in word 0 gives revision 2 and mode 4.
        if (firmwareVersion <= 0x110)
            {
            gestureMode = packet.getDataUShort(0);
            protocolRevision = (gestureMode & 0xF000) >> 12;
            gestureMode &= 0x0FFF;

            surfaceType = packet.getDataUShort(2);
            keySwitchVersion = (surfaceType & 0xFC00) >> 10;
            surfaceType &= 0x03FF;

            hostProtocolVersion = packet.getDataUShort(6);

            // Firmware 2 or lower takes protocolRevision from the top four bits of word 6 instead,
            // overwriting the value from word 0.
            if (firmwareVersion <= 2)
                {
                protocolRevision = (hostProtocolVersion & 0xF000) >> 12;
                hostProtocolVersion &= 0x0FFF;
                }
            }
        // parse the current format
        else
            {
            // Newer reports give type, mode and key switch version as single bytes, and word 6
            // goes to extraVersion, leaving hostProtocolVersion at 0.
            surfaceType = packet.getDataByte(0);
            gestureMode = packet.getDataByte(1);
            keySwitchVersion = packet.getDataByte(2);

            extraVersion = packet.getDataUShort(6);
            }

        // A negative count marks a reversed axis: -16 gives rowCount 16 with verticalDirection -1.
        rowCount = packet.getDataShortLE(8);
        if (rowCount < 0)
            {
            rowCount = -rowCount;
            verticalDirection = -1;
            }
        else
            verticalDirection = 1;

        columnCount = packet.getDataShortLE(10);
        if (columnCount < 0)
            {
            columnCount = -columnCount;
            horizontalDirection = -1;
            }
        else
            horizontalDirection = 1;

        // Origins arrive in tenths of a sensor unit, so 115 gives 11.5.
        originX = 0.1f * (float) packet.getDataUShort(12);
        originY = 0.1f * (float) packet.getDataUShort(14);

        // older gesture processors and firmware report the pitch as floats
        if (gestureMode < MODE_8 && firmwareVersion < 0x0117)
            {
            pitchY = packet.getDataFloat(16);
            pitchX = packet.getDataFloat(20);
            }
        else
            {
            // Newer encodings send pitch as unsigned words in units of 0.0001 cm at offsets 16 and
            // 18, so 7560 gives 0.756.
            pitchY = 0.0001f * (float) packet.getDataUShort(16);
            pitchX = 0.0001f * (float) packet.getDataUShort(18);
            }

        // Shorter reports leave configVersion and configRevision at 0 and both reserved fields at
        // -1.
        if (packet.getDataLength() >= 32)
            {
            configVersion = packet.getDataUShort(24);
            configRevision = packet.getDataUShort(26);
            reservedA = packet.getDataUShort(28);
            reservedB = packet.getDataUShort(30);
            }

        // The layout must follow the geometry parse because it reads the counts, directions,
        // origin and pitch. Padding is never set from the type here, so it stays 3 and 2.
        recalculateLayout();
        updateBuffers();
        initialized = true;
        }
    }

                            // SurfaceConfig
