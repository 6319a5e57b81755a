/*
 * Feeds canned text to EasyIn through a replaced standard input and checks each typed read: first
 * through its demo main, which prompts for and echoes one value of each type, then directly for
 * the defaults on empty input.
 */
package quadevel.firmup;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;

public class EasyInTest {

    @Test
    public void echoesEachInput() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("x\nhello world\ntrue\n12\n300\n70000\n9000000000\n1.5\n2.25\n".getBytes()));
        System.setOut(new PrintStream(text));
        try {
            // EasyIn reads from its static stdin, so that reader is pointed at the new System.in
            // here; replacing System.in alone would leave the old reader in place.
            EasyIn.stdin = new BufferedReader(new InputStreamReader(System.in));
            EasyIn.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Line separators are normalised so the expected text holds on any platform.
        assertEquals("enter char: You entered: x\nenter String: You entered: hello world\n"
            + "enter boolean: You entered: true\nenter byte: You entered: 12\n"
            + "enter short: You entered: 300\nenter int: You entered: 70000\n"
            + "enter long: You entered: 9000000000\nenter float: You entered: 1.5\n"
            + "enter double: You entered: 2.25\n", text.toString().replace(System.lineSeparator(), "\n"));
    }

    /** An empty line, and then the end of input, give each reader its default. */
    @Test
    public void emptyLinesAndEndOfInputGiveTheDefaults() {
        EasyIn.stdin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream("\n \n".getBytes())));
        EasyIn in = new EasyIn();
        // The first line is empty and the second holds one space, both giving 0; after that input
        // is used up, and the next char and boolean reads fall back to 0 and false.
        assertEquals(0, in.readChar());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readChar());
        assertFalse(in.readBoolean());
    }
}
