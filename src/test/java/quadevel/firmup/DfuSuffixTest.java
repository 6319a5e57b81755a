/*
 * Runs the DfuSuffix tool's main on small S-record images in a temporary folder and checks its
 * report, the bytes it appends and the CRC it stores. Given only a path, main prints the existing
 * suffix; given ids, it appends one, so each test calls run to write and again to read the report
 * back.
 */
package quadevel.firmup;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DfuSuffixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String run(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Output is captured because main reports through System.out; the finally restores the
        // console even if main throws.
        System.setOut(new PrintStream(text));
        try {
            DfuSuffix.main(args);
        } finally {
            System.setOut(out);
        }
        return text.toString();
    }

    @Test
    public void reportsMissingThenAppendsAndReportsSuffix() throws IOException {
        File f = tmp.newFile("image.byt");
        byte[] data = "S004000000FB\nS20800000001020304ED\nS804000000FB\n".getBytes();
        Files.write(f.toPath(), data);

        assertTrue(run(f.getPath()).contains("invalid or missing suffix"));
        run(f.getPath(), "-did", "0x0147", "-pid", "0x0807", "-vid", "3735");
        // 0x0147 and 0x0807 are read as hex and 3735 as decimal, which is 0xe97.
        assertTrue(run(f.getPath()).contains("idDevice: 0x147\t idProduct: 0x807\t idVendor: 0xe97"));

        byte[] all = Files.readAllBytes(f.toPath());
        assertArrayEquals(data, Arrays.copyOf(all, data.length));
        // The 12 bytes after the image follow the DFU suffix layout: device, product and vendor
        // each little-endian, 0x0100 for the DFU version, the reversed signature and a length of
        // 16; the CRC fills the last 4 bytes.
        assertArrayEquals(new byte[] {0x47, 0x01, 0x07, 0x08, (byte) 0x97, 0x0e, 0, 1, 'U', 'F', 'D', 16},
                          Arrays.copyOfRange(all, data.length, data.length + 12));
        CRC32 crc = new CRC32();
        // The CRC covers everything but its own 4 bytes, image and suffix fields alike.
        crc.update(all, 0, all.length - 4);
        DfuSuffix suffix = new DfuSuffix(new RandomAccessFile(f, "r"));
        assertEquals((int) crc.getValue(), suffix.getCrc());
    }

    /** The usage example's ids, one of them octal; an id left out is written as 0, not taken from the file. */
    @Test
    public void appendsUsageExampleIdsAndZeroForOmittedOnes() throws IOException {
        File f = tmp.newFile("image.byt");
        Files.write(f.toPath(), "S004000000FB\nS20800000001020304ED\nS804000000FB\n".getBytes());
        run(f.getPath(), "-did", "0x0102", "-pid", "2345", "-vid", "017");
        // 017 is octal, giving 15 = 0xf, while 2345 has no prefix and is decimal, 0x929.
        assertTrue(run(f.getPath()).contains("idDevice: 0x102\t idProduct: 0x929\t idVendor: 0xf\n"));

        File g = tmp.newFile("other.byt");
        Files.write(g.toPath(), "S004000000FB\nS20800000001020304ED\nS804000000FB\n".getBytes());
        run(g.getPath(), "-pid", "0x0807");
        assertTrue(run(g.getPath()).contains("idDevice: 0x0\t idProduct: 0x807\t idVendor: 0x0\n"));
    }

    /** A changed byte before the suffix breaks its CRC, so the suffix is no longer found. */
    @Test
    public void changedDataInvalidatesSuffix() throws IOException {
        File f = tmp.newFile("image.byt");
        Files.write(f.toPath(), "S004000000FB\nS804000000FB\n".getBytes());
        run(f.getPath(), "-did", "1", "-pid", "2", "-vid", "3");
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            assertTrue(new DfuSuffix(r).isSuffixFound());
            r.seek(0);
            // Replacing the first 'S' with 'T' changes a byte the stored CRC covers.
            r.write('T');
            assertFalse(new DfuSuffix(r).isSuffixFound());
        }
    }
}
