/*
 * Drives SrecordMerger, SRecord, FirmwareHeader, SRecordWriter and DfuSuffix on two small S-record
 * images and checks the merged file record by record. The merger runs either through main, whose
 * first argument is the output path and whose options apply to the file after them, or through its
 * constructor, addFile, writeTrailer and appendDfuSuffix in that order. Header and trailer words
 * are read back with the word helper and checked against CRC32 values computed here.
 */
package quadevel.firmup;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SrecordMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Image a: 6 bytes at 0x10040; image b: 6 bytes at 0x10840 (both 64 bytes past 2 KiB). */
    static final String A = "S004000000FB\nS20801004001020304AC\nS206010044AABB4F\nS804000000FB\n";
    /**
     * Each source has an S0 record, S2 data records of 4 and 2 bytes and an S8 record; a header
     * for it goes 0x40 below its first address, at 0x10000 or 0x10800.
     */
    static final String B = "S004000000FB\nS2080108400506070894\nS206010844AABB47\nS804000000FB\n";

    String file(String name, String text) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    /** Runs the merger's main with the output file first, and returns the lines of that file. */
    List<String> merge(String... args) throws IOException {
        String[] all = new String[args.length + 1];
        all[0] = tmp.getRoot() + "/out.byt";
        System.arraycopy(args, 0, all, 1, args.length);
        SrecordMerger.main(all);
        // ISO-8859-1 is used because a DFU suffix may follow the last record, and its bytes need
        // not be valid UTF-8.
        return Files.readAllLines(new File(all[0]).toPath(), ISO_8859_1);
    }

    static int word(SRecord r, int i) {
        // Word i is assembled from data bytes 4i to 4i+3, lowest first, so bytes 40 10 01 00 give
        // 0x10040.
        return r.data[4*i] | r.data[4*i+1] << 8 | r.data[4*i+2] << 16 | r.data[4*i+3] << 24;
    }

    static String name(SRecord r) {
        StringBuilder s = new StringBuilder();
        for (int i = 16; i < 24 && r.data[i] != 0; i++) s.append((char) r.data[i]);
        return s.toString();
    }

    static int crc(int... bytes) {
        CRC32 c = new CRC32();
        for (int b : bytes) c.update(b);
        return (int) c.getValue();
    }

    @Test
    public void mergesWithHeadersTrailerAndSuffix() throws IOException {
        List<String> lines = merge("-h", "APPA", file("a.byt", A), "-h", "APPB", file("b.byt", B),
            "-t", "MERGED", "-pid", "0x0807", "-did", "0x0147", "-vid", "0x0e97",
            "-key", "0x21", "-sur", "0x40", "-loc", "3", "-dfu");
        assertEquals("S004000000FB", lines.get(0));
        SRecord head = new SRecord(lines.get(1));
        assertEquals(0x10000, head.address);
        // After its first word the header holds the image start, the byte count 6 and the CRC of
        // those six bytes.
        assertEquals(0xfa5005af, word(head, 0));
        assertEquals(0x10040, word(head, 1));
        assertEquals(6, word(head, 2));
        assertEquals(crc(1, 2, 3, 4, 0xaa, 0xbb), word(head, 3));
        assertEquals("APPA", name(head));
        // The header is padded with 32 zero bytes at 0x10020, so the image starts right after it
        // at 0x10040.
        assertEquals("S2240100200000000000000000000000000000000000000000000000000000000000000000BA", lines.get(2));
        assertEquals("S20801004001020304AC", lines.get(3));
        assertEquals(0x10800, new SRecord(lines.get(5)).address);
        assertEquals("S2080108400506070894", lines.get(7));

        CRC32 all = new CRC32();
        int count = 0;
        // The records between the S0 and the trailer are the two headers and four image records;
        // all their bytes go into the count and CRC the trailer must hold.
        for (String l : lines.subList(1, 9)) {
            for (int d : new SRecord(l).data) { all.update(d); count++; }
        }
        SRecord trailer = new SRecord(lines.get(9));
        assertEquals("S8", trailer.type);
        assertEquals(0x10000, word(trailer, 1));
        assertEquals(count, word(trailer, 2));
        assertEquals((int) all.getValue(), word(trailer, 3));
        // Word 6 puts -key 0x21 above the 16-bit vendor; word 7 puts -loc 3 in the top byte and
        // -sur 0x40 above the product, giving 0x03 40 0807.
        assertEquals(0x00210e97, word(trailer, 6));
        assertEquals(0x03400807, word(trailer, 7));
        assertEquals("MERGED", name(trailer));

        DfuSuffix suffix = new DfuSuffix(new RandomAccessFile(tmp.getRoot() + "/out.byt", "r"));
        assertTrue(suffix.isSuffixFound());
        assertEquals(0x0147, suffix.getIdDevice());
        assertEquals(0x0807, suffix.getIdProduct());
        assertEquals(0x0e97, suffix.getIdVendor());
    }

    @Test
    public void headerOptionsApplyToTheFollowingFileOnly() throws IOException {
        // Only file b has options before it, so a is copied unchanged and b's header carries
        // product 0x0807 alone in word 7; with no -t the file ends in a plain S8.
        List<String> lines = merge(file("a.byt", A), "-h", "B", "-pid", "0x0807", file("b.byt", B));
        assertEquals("S20801004001020304AC", lines.get(1));
        SRecord head = new SRecord(lines.get(3));
        assertEquals(0x10800, head.address);
        assertEquals(0x10840, word(head, 1));
        assertEquals(0x0807, word(head, 7));
        assertEquals("S804000000FB", lines.get(lines.size() - 1));
    }

    /** -org0 with a header on the first file: the header is the origin, the image follows at 0x40. */
    @Test
    public void originShiftStartsAtTheFirstHeader() throws IOException {
        List<String> lines = merge("-h", "A", file("a.byt", A), "-org0");
        // Addresses are shifted so the header lands at 0, yet word 1 keeps the image's unshifted
        // start 0x10040.
        assertEquals(0, new SRecord(lines.get(1)).address);
        assertEquals(0x10040, word(new SRecord(lines.get(1)), 1));
        assertEquals(0x40, new SRecord(lines.get(3)).address);
    }

    /** A source that ends without its S8 record gets a header over all its bytes. */
    @Test
    public void headerForSourceWithoutTerminator() throws IOException {
        List<String> lines = merge("-h", "A", file("a.byt", A.replace("S804000000FB\n", "")));
        SRecord head = new SRecord(lines.get(1));
        // The byte count and CRC still cover both data records when the S8 record is missing, and
        // an S8 record is written at the end.
        assertEquals(6, word(head, 2));
        assertEquals(crc(1, 2, 3, 4, 0xaa, 0xbb), word(head, 3));
        assertEquals("S206010044AABB4F", lines.get(4));
        assertEquals("S804000000FB", lines.get(5));
    }

    /** -dfu without -t appends a suffix with no ids. */
    @Test
    public void suffixWithoutTrailer() throws IOException {
        List<String> lines = merge(file("a.byt", A), "-dfu");
        assertEquals("S804000000FB", lines.get(3));
        DfuSuffix suffix = new DfuSuffix(new RandomAccessFile(tmp.getRoot() + "/out.byt", "r"));
        assertTrue(suffix.isSuffixFound());
        assertEquals(0, suffix.getIdVendor());
    }

    /** The header order the mapper uses: vendor, product, device (firmware version). */
    @Test
    public void headerConstructorFeedsTrailerAndSuffix() throws IOException {
        String out = tmp.getRoot() + "/konfig.U.byt";
        // Vendor 3735 is 0xe97, so with key 0x21 word 6 comes out 0x00210e97 as in the main run;
        // with no headers the trailer is the fourth line.
        FirmwareHeader header = new FirmwareHeader(3735, 0x0807, 0x0146, "cfg", 0x21, 0, 0);
        SrecordMerger merger = new SrecordMerger(out, false);
        merger.addFile(new File(file("a.byt", A)), false, null);
        merger.writeTrailer(true, header);
        SrecordMerger.appendDfuSuffix(out, header);

        SRecord trailer = new SRecord(Files.readAllLines(new File(out).toPath(), ISO_8859_1).get(3));
        assertEquals(0x00210e97, word(trailer, 6));
        assertEquals(0x0807, word(trailer, 7));
        DfuSuffix suffix = new DfuSuffix(new RandomAccessFile(out, "r"));
        assertEquals(0x0e97, suffix.getIdVendor());
        assertEquals(0x0807, suffix.getIdProduct());
        assertEquals(0x0146, suffix.getIdDevice());
    }

    /** The mapper's config writer fills its sector to the last byte. */
    @Test
    public void configWriterFillsItsSector() throws IOException {
        String out = tmp.getRoot() + "/konfig.byt";
        SRecordWriter writer = new SRecordWriter(out, 0x406040, 0x40);
        for (int i = 0; i < 0x40; i++) writer.write(i);
        writer.close();
        List<String> lines = Files.readAllLines(new File(out).toPath(), ISO_8859_1);
        // The 64 bytes end at 0x406080, so the last record starts 4 bytes earlier at 0x40607c and
        // carries those 4 bytes.
        assertEquals(0x40607c, new SRecord(lines.get(3)).address);
        assertEquals(4, new SRecord(lines.get(3)).data.length);
        assertEquals("S804000000FB", lines.get(4));
    }

    @Test(expected = IOException.class)
    public void headerNeedsAlignedImage() throws IOException {
        // This image starts at 0x10080, 0x80 past a 2 KiB boundary instead of the 0x40 of A and B,
        // and adding it with a header throws.
        String unaligned = "S004000000FB\nS208010080010203046C\nS804000000FB\n";
        new SrecordMerger(tmp.getRoot() + "/out.byt", false)
            .addFile(new File(file("u.byt", unaligned)), true, new FirmwareHeader());
    }

    @Test
    public void recordChecksum() throws IOException {
        SRecord r = new SRecord("S2", 0x100, new int[] {1}, 1);
        // Count 05 covers 3 address bytes, 1 data byte and the checksum; 05+01+01 is 7, whose
        // ones' complement in one byte is 0xF8.
        assertEquals("S20500010001F8\n", r.format());
        assertEquals(0x100, new SRecord("S20500010001F8").address);
        try {
            new SRecord("S20500010001F7");
            fail("bad checksum accepted");
        } catch (IOException expected) {
        }
    }
}
