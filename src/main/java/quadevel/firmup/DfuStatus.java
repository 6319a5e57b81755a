/*
 * A fixed set of device status values, each pairing a message with a numeric code and indexed by
 * that code for lookup. fromCode maps codes 0 to 15 to the matching constant and any other code to
 * UNEXPECTED_CODE.
 */
package quadevel.firmup;

public class DfuStatus {

    /**
     * Both statics are declared above the constants, so they are initialized before any constant's
     * constructor runs. The array has one slot per constant, 17 in all, and one more constant
     * would overflow it during class initialization.
     */
    private static DfuStatus[] byCode = new DfuStatus[17];
    private static int nextIndex = 0;

    public static final DfuStatus OK = new DfuStatus("Everything's A O K!!!");

    public static final DfuStatus WRONG_TARGET = new DfuStatus("Selected file is not targeted for this device!");
    public static final DfuStatus CORRUPT = new DfuStatus("Device thinks this file is corrupt!");
    public static final DfuStatus WRITE_FAILED = new DfuStatus("Device is unable to write memory!");
    public static final DfuStatus ERASE_FAILED = new DfuStatus("Device is unable to erase memory!");
    public static final DfuStatus ERASE_CHECK_FAILED = new DfuStatus("Device's memory erase check failed!");
    public static final DfuStatus PROGRAM_FAILED = new DfuStatus("Device failed to program memory!");
    public static final DfuStatus VERIFY_FAILED = new DfuStatus("Device failed to verify programmed memory!");
    public static final DfuStatus ADDRESS_OUT_OF_RANGE = new DfuStatus("Device cannot program memory due to received address out of range!");
    public static final DfuStatus UNEXPECTED_EOF = new DfuStatus("Device needs more data! (unexpected end of file)");
    public static final DfuStatus FIRMWARE_CORRUPT = new DfuStatus("Device firmware is corrupt! Cannot resume gesture processing.");
    public static final DfuStatus VENDOR_ERROR = new DfuStatus("Vendor-specific error: ");
    
    public static final DfuStatus UNEXPECTED_RESET = new DfuStatus("Device received unexpected USB bus reset!");
    public static final DfuStatus UNEXPECTED_POR = new DfuStatus("Device received unexpected Power-on reset!");
    public static final DfuStatus UNKNOWN_ERROR = new DfuStatus("Unknown device error!");
    public static final DfuStatus UNEXPECTED_STALL = new DfuStatus("Device stalled an unexpected request!");
    
    // Returned for codes outside the known range
    public static final DfuStatus UNEXPECTED_CODE = new DfuStatus("Device returned unexpected error code!");

    /**
     * The field initializer runs before the constructor body, so each constant takes the next code
     * in declaration order: OK is 0, WRITE_FAILED 3, UNEXPECTED_STALL 15 and UNEXPECTED_CODE 16.
     * Reordering the declarations changes the codes.
     */
    private int code = nextIndex++;
    private String message;

    public static DfuStatus fromCode( int code ) {        
        // UNEXPECTED_CODE holds code 16, outside 0..15, so it is reached only through this branch;
        // e.g. fromCode(16) and fromCode(-1) both print a line and return it.
        if( code < 0 || code >= 0x10 ) {
            System.out.println("Bogus DFUstatus: "+code);
            return UNEXPECTED_CODE;
        } else
            return byCode[code];
    }
    
    public String getMessage() {
        return message;
    }
    
    public int getCode() {
        return code;
    }

    private DfuStatus( String m ) {
        message = m;
        // Registers the constant under the code it was just assigned.
        byCode[code] = this;
    }
}
