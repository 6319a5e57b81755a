/*
 * Reads a Motorola S-record file and accumulates a CRC32, a byte sum, a byte count and a start
 * address over the data of its S2 records. reset clears the totals, addRecord folds in one record,
 * and the getters read the result. computeCrc runs the whole sequence over a file, while callers
 * may also call addRecord directly to build totals record by record.
 */
package quadevel.firmup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.CRC32;

/**
 * Take an S-record firmware file, and return a 32-bit CRC along with a
 * byte count, byte sum and start address.
 *
 * Starts with reset, then update on each S2 record. Fetch results with getByteCount(),
 * getStartAddress(), getCrc(), or getSum().
 */

public class FirmwareChecksum {

    public static final String COPYRIGHT
        = "(C) Copyright Acme Devices, Inc. 2000.  All rights reserved.";

    /**
     * Counts every record passed in, including S0 and S8, whereas byteCount counts only S2 data
     * bytes.
     */
    int recordCount;
    CRC32 crc;
    int byteCount;
    int startAddress;
    int sum;

    public void reset() {
        crc = new CRC32();
		byteCount = 0;
        recordCount = 0;
		startAddress = 0;
        sum = 0;
    }

    public void addRecord( SRecord srec ) {
        recordCount++;
        if( !srec.type.equals("S2") ) return;
        // The first S2 record that arrives while no bytes have been counted sets the start
        // address.
        if( byteCount == 0 ) startAddress = srec.address;
        for( int j = 0; j < srec.data.length; j++ ) {
            // CRC32.update(int) uses only the low 8 bits of its argument.
            crc.update( srec.data[j] );
            sum += srec.data[j];
            byteCount++;
        }
    }

    public int getCrc() {
        // CRC32 gives an unsigned 32-bit value in a long. The cast keeps the bits, so 0xFFFFFFFF
        // becomes -1.
        return (int) crc.getValue();
    }

    public int getSum() {
        return sum;
    }

    public int getByteCount() {
        return byteCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int computeCrc(File f)
		throws IOException, FileNotFoundException {
        // Totals are cleared before the readability check, so a failed call still leaves them at
        // zero.
        reset();
        if(!f.canRead()){
            throw new FileNotFoundException("Cannot find or read file:  "+
                                            f.getCanonicalPath());
        }
        FileInputStream istream = new FileInputStream(f);
        InputStreamReader istreamReader = new InputStreamReader(istream);
        BufferedReader reader = new BufferedReader(istreamReader);

        try {
            String line = reader.readLine();
            if(line == null || !line.startsWith("S0")) {
                throw new IOException("Invalid file header (should be Motorola S0-record): "+line);
            }
            // The S0 line also goes through addRecord, adding to recordCount only. The loop ends
            // after an S8 record, at end of file, or at the first line that is neither S2 nor S8.
            // Because && binds tighter than ||, the test reads null or (not S2 and not S8).
            for(;;) {
                SRecord srec = new SRecord(line);
                addRecord(srec);
                if(line.startsWith("S8")) {
                    break;
                }
                line = reader.readLine();
                if(line == null || !line.startsWith("S2")&&!line.startsWith("S8")) {
                    break;
                }
            }
            System.out.println("Java computed firmware image CRC32 0x"+Integer.toHexString((int) crc.getValue())+" on "+byteCount+" bytes");
        } finally {
            reader.close();
            istreamReader.close();
            istream.close();
        }
        
        return (int) crc.getValue();
    }

    /**
     * Empty constructor.
     */
    public FirmwareChecksum() {
        // reset creates the CRC32, so addRecord can be called straight after construction.
        reset();
    }
}
