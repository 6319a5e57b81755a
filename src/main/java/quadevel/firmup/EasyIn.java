/*
 * Reads typed values from standard input one line at a time. Each numeric and boolean reader
 * fetches a line through readTokens and parses only its first token, dropping the rest. readChar
 * and readString read the raw line. All instances share one buffered reader over System.in, so a
 * line read by one instance is gone for the others. An IOException is printed and the default
 * returned, while parse errors reach the caller.
 */
package quadevel.firmup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * This class implements a simple input wrapper for console I/O<br/>
 * using stdin with a buffered InputStreamReader<br/>
 * <br/>
 * This code abuses a StringTokenizer for input parsing!
 */

public class EasyIn {
    
    static InputStreamReader stdinReader = new InputStreamReader( System.in );
    /**
     * Static, so input buffered by one instance stays available to every other instance.
     */
    static BufferedReader stdin = new BufferedReader( stdinReader );
    
    /**
     * Holds the tokenizer of the most recent line. Each read method replaces it, so tokens left
     * over from one call are never used by the next.
     */
    StringTokenizer tokenizer;
    
    /**
     * At end of input readLine returns null, which is tokenized as an empty line.
     */
    StringTokenizer readTokens()
    throws IOException {
        String inputLine = stdin.readLine();

        return new StringTokenizer( inputLine == null ? "" : inputLine );
        
    }

    /**
     * Only IOException is caught. A blank line, or the end of input, returns the default, as
     * every token reader does.
     */
    boolean readBoolean()
    {
        // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" give false.
        Boolean tempBoolean = new Boolean(false);
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempBoolean = Boolean.valueOf(tokenizer.nextToken());
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readBoolean");
        }
        
        return tempBoolean.booleanValue();
    }

    /**
     * Number format errors are not caught: a NumberFormatException reaches the caller. The
     * fallback 0 is returned after an IOException, a blank line or the end of input.
     */
    byte readByte()
    {
        // Byte.parseByte accepts -128..127, so "200" throws NumberFormatException, as does "abc".
        byte tempByte = 0;
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempByte = Byte.parseByte( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readByte");
        }
        
        return tempByte;
    }

    short readShort()
    {
        short tempShort = 0;
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempShort = Short.parseShort( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readShort");
        }
        
        return tempShort;
    }

    int readInt()
    {
        // A line "42 7" returns 42; the 7 is discarded along with the line.
        int tempInt = 0;
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempInt = Integer.parseInt( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readInt");
        }
        
        return tempInt;
    }

    long readLong()
    {
        long tempLong = 0;

        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempLong = Long.parseLong( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readFloat");
        }

        return tempLong;
    }

    float readFloat()
    {
        // new Float(String) throws NumberFormatException on text such as "x"; a blank line gives
        // 0.0.
        Float tempFloat = new Float(0.0f);
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempFloat = new Float( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readFloat");
        }
        
        return tempFloat.floatValue();
    }

    double readDouble()
    {
        Double tempDouble = new Double(0.0d);
        
        try {
            tokenizer = readTokens();
            if( tokenizer.hasMoreTokens() )
                tempDouble = new Double( tokenizer.nextToken() );
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readDouble");
        }
        
        return tempDouble.doubleValue();
    }

    /**
     * Reads a whole line and keeps only its first character. An empty line, or the end of input,
     * returns the default 0.
     */
    char readChar()
    {
        char tempChar = 0;
        String tempString = null;
        
        try {
            // Reads the line directly rather than through the tokenizer, so leading spaces count:
            // " x" returns ' '.
            tempString = stdin.readLine();
            if( tempString != null && tempString.length() > 0 )
                tempChar = tempString.charAt(0);
            
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readChar");
        }
        
        return tempChar;
    }

    String readString()
    {
        // The initial "" is returned only when readLine throws. At end of input readLine's null
        // replaces it, so callers must handle null.
        String tempString = new String("");
        
        try {
            tempString = stdin.readLine();
            
        }catch(IOException ioe) {
            System.err.println("IO Exception in EasyIn.readString");
        }
        
        return tempString;
    }

    /**
     * Prompts for each type in turn, and each prompt consumes exactly one line. flush makes the
     * prompt appear before the read blocks.
     */
    public static void main(String args[])
    {
        EasyIn easyInput = new EasyIn();

        System.out.print("enter char: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readChar());

        System.out.print("enter String: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readString());

        System.out.print("enter boolean: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readBoolean());

        System.out.print("enter byte: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readByte());

        System.out.print("enter short: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readShort());

        System.out.print("enter int: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readInt());

        System.out.print("enter long: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readLong());

        System.out.print("enter float: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readFloat());

        System.out.print("enter double: ");
        System.out.flush();
        System.out.println("You entered: "
                           + easyInput.readDouble());
    }
}
