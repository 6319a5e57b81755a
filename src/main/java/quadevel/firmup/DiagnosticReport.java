/*
 * Prints a self-test report for a ConfigBlock as colored console text and decides pass or fail.
 * sensorsPass resets passing to true, then prints each field through printBitCheck, which requires
 * zero, or printRangeCheck, which requires inclusive bounds; either check clears passing on
 * failure. The Diagnostics reference, set by the packet constructor, selects an extra row by its
 * low byte and supplies the device name for the final banner.
 */
package quadevel.firmup;

import quadevel.hid.Packet;

class DiagnosticReport extends ConfigBlock {
    
    /**
     * These format strings are ANSI SGR parameters: printColored puts escapePrefix before them and
     * ends with escapePrefix+"0m" to reset attributes. The blinking red and magenta variants end
     * in \007, which rings the terminal bell.
     */
    static final String ansiYellowOnBlack = "1;33;40m";
    static final String ansiBlackOnWhite = "30;47m";
    static final String ansiRedOnWhite = "31;47m";
    static final String ansiGreenOnWhite = "32;47m";
    static final String ansiMagentaOnWhite = "35;47m";
    static final String ansiBlueOnWhite = "34;47m";
    static final String ansiReverse = "7m";
    static final String ansiBoldRedBackground = "1;41m";
    static final String ansiBlackOnCyan = "30;46m";

    static final String ansiGreen = "32m";
    static final String ansiRed = "31m";
    static final String ansiMagenta = "35m";

    static final String ansiBlinkRedOnWhite = "5;1;31;47m\007";
    static final String ansiBlinkMagentaOnWhite = "5;1;35;47m\007";
    static final String ansiBoldGreenOnWhite = "1;32;47m";
    static final String ansiBlinkBlueOnWhite = "5;1;34;47m";
    
    /**
     * When false, no escape sequences are printed, and a plain marker ("<--" or "__") comes before
     * the text instead.
     */
    public static boolean ansiEnabled = true;
    public static final String escapePrefix = "\033[";

    Diagnostics diagnostics;

    public static final void printHighlight(String toShow) {
        if(ansiEnabled) {
            System.out.print(escapePrefix+ansiBlackOnWhite+toShow+escapePrefix+"0m");
        } else {
            System.out.print("<--"+toShow);
        }
    }

    public static final void printColored(String toShow, String format) {
        if(ansiEnabled) {
            System.out.print(escapePrefix+format+toShow+escapePrefix+"0m");
        } else {
            System.out.print("__"+toShow);
        }
    }

    void printBitCheck(int value) {
        // e.g. a value of 5 prints "101b (!= 0b)" in blinking red and marks the report failed.
        if(value==0) {
            printColored(Integer.toBinaryString(value)+"b", ansiBoldGreenOnWhite);
        } else {
            printColored(Integer.toBinaryString(value)+"b (!= 0b)", ansiBlinkRedOnWhite);
            passing = false;
        }
    }

    /**
     * Bounds are inclusive. For example, sensorGain 80 against 88..108 prints "80 (< 88)" in
     * magenta, and 110 prints "110 (> 108)" in red; either clears passing.
     */
    void printRangeCheck(int value, int low, int high) {
        if(value < low) {
            printColored(Integer.toString(value)+" (< "+low+")", ansiBlinkMagentaOnWhite);
            passing = false;
        } else if(value > high) {
            printColored(Integer.toString(value)+" (> "+high+")", ansiBlinkRedOnWhite);
            passing = false;
        } else {
            printColored(Integer.toString(value),ansiBoldGreenOnWhite);
        }
    }
    
    boolean sensorsPass() {
        // Reset first so a failure from an earlier call does not carry into this report.
        passing = true;
        printHighlight("*******************************************************************************\n");
        printHighlight("* Bad DataBus Lines:    ");
        printBitCheck(badDataBus);
        printHighlight("       AddrBus Lines: ");
        printBitCheck(badAddrBus);
        printHighlight("\n");
        printHighlight("* Bad XilinxBus Lines:  ");
        printBitCheck(badXilinxBus);
        printHighlight("       LeftMux: ");
        printBitCheck(rightMux);
        printHighlight("      RightMux: ");
        printBitCheck(leftMux);
        printHighlight("\n");
        printHighlight("* Bad CypressBus Lines: ");
        printBitCheck(badCypressBus);
        printHighlight("       EchoRcv: ");
        printRangeCheck(echoRcv,8,8);
        printHighlight("      EchoGood: ");
        printRangeCheck(echoGood,8,8);
        printHighlight("\n");
        printHighlight("* Sensors Bad: ");
        printRangeCheck(sensorsBad,0,0);
        printHighlight("       # Too Low: ");
        printRangeCheck(tooLow,0,0);
        printHighlight("      # Too High: ");
        printRangeCheck(tooHigh,0,0);
        printHighlight("\n");
        printHighlight("* Sensor Gain: ");
        printRangeCheck(sensorGain,88,108);
        printHighlight("   Frames Bad: ");
        printRangeCheck(framesBad,0,2);
        printHighlight("   PostCancel: ");
        printRangeCheck(postCancel,0,2);
        printHighlight("   Recognized: ");
        printRangeCheck(recognized,10,10000000);
        printHighlight("\n");
        printHighlight("* Konfig File: ");
        printRangeCheck(konfigFile,1,1);
        printHighlight("    PacketsLoaded: ");
        printRangeCheck(packetsLoaded,100,2000);
        printHighlight("    LoadErrors: ");
        printRangeCheck(loadErrors,0,0);
        printHighlight("    ErrorCode: ");
        printRangeCheck(errorCode,0,0);
        printHighlight("\n");
        // diagnostics must be non-null here; a report made with the no-argument constructor throws
        // NullPointerException. The spell row prints only when the low byte is 10 or 11.
        if(diagnostics.getLowByte()==11||diagnostics.getLowByte()==10) {
            printHighlight("* Loaded Spell: ");
            printRangeCheck(loadedSpell,1,1);
            printHighlight("    Markov: ");
            printRangeCheck(markov,1,1);
            // Keymatrix and country code are checked only if keymatrix, dielectric or countryCode
            // is nonzero. Dielectric is checked only if it or countryCode is nonzero. All-zero
            // values therefore add no failure.
            if(keymatrix>0||dielectric>0||countryCode>0) {
                printHighlight("    Keymatrix: ");
                printRangeCheck(keymatrix,0x10,0x3f);
                printHighlight("    CountryCode: ");
                printRangeCheck(countryCode,0x00,0x23);
                if(countryCode>0||dielectric>0) {
                    printHighlight("    Dielectric: ");
                    printRangeCheck(dielectric,0x22,0x4a);
                }
            }
            printHighlight("\n");
        }
        if (passing) {
            printHighlight("******* ALL PASS ******* "
                           +diagnostics.getDeviceName()
                           +" ******* ALL PASS ******* \n");
        } else {
            printColored("******* FAILURE! ******* "
                         +diagnostics.getDeviceName()
                         +" ******* FAILURE! ******* \n",ansiBlinkBlueOnWhite);
        }
        return passing;
    }

    protected DiagnosticReport() {    
      super();
    }

    DiagnosticReport(Packet pkt, Diagnostics d) {
        // A null packet leaves valid false and all fields 0, so the bit checks pass but range
        // checks such as echoRcv 8..8 fail.
        super(pkt);
        diagnostics = d;
    }
}
