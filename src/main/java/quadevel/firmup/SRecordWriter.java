package quadevel.firmup;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

/**
 *  Packet handler that writes data in S-record format to a file.
 *   does with a buffered file writer,
 *   and operates with packets for nice interoperation with other
 *   hid messaging classes.
 *
 */
public class SRecordWriter extends OutputStream implements PacketHandler {
    public static final String COPYRIGHT = 
    	"(C) Copyright Example Devices, Inc. 2000,2003.  All rights reserved.";

	private FileWriter fileWriter;
	private BufferedWriter writer;
	private  int address;
	private int startAddress;
	private  int sectorSize;
	
	/**
	 *  internal data buffers
	 */   
    private int[] buffer = new int[SRecord.MAX_DATA_LENGTH];    
    private int count = 0;
	private int sequence;
    
    
    /**
     *  opens the file and writes the header s-record
     */    
    public void open(String fileName, int baseAddress, int asectorSize) 
    throws IOException {
    	sequence = 0;
		address = baseAddress;
		startAddress = address;
		sectorSize = asectorSize;
		fileWriter = new FileWriter(fileName);
		writer = new BufferedWriter(fileWriter);
		
		// header s-record
		writer.write("S004000000FB");
		writer.newLine();
    }
    
    /**
     *  set the address, writes out an s-record if needed
     *  @param  anAddress
     */    
    public void setAddress(int anAddress) throws IOException {
		// A jump in address flushes the pending bytes so that one record never spans a gap.
		if (address + count != anAddress)
			flush();
		address = anAddress;
    }
    
    public void write(int d) throws IOException {
		// Data is flushed before storing once 30 bytes are pending, so each S2 record holds at
		// most MAX_DATA_LENGTH bytes.
		if (count >= SRecord.MAX_DATA_LENGTH)
	    	flushBuffer();
		buffer[count++] = d;    
    }
    /**
     *  will be called when data overflows one record,
     *  also during shut down. does nothing if there's nothing to write.
     */    
    private void flushBuffer() throws IOException {
		if (count > 0) {
            SRecord sRecord = new SRecord("S2", address, buffer, count);
	    	writer.write(sRecord.format());
				// An error is raised only when a record crosses the sectorSize boundary measured
				// from startAddress, for example starting at 0xFFF0 with 0x20 bytes when
				// sectorSize is 0x10000. The record has already been written by then.
				if (address-startAddress < sectorSize &&
					address+count-startAddress > sectorSize)
					throw new IOException("S-record data overflow! (Flash sector only allows 0x"+Integer.toHexString(sectorSize)+" bytes)");	
	
	    	address += count;
	    	count = 0;
		}
    }
    
    /**
	 *   flushes buffer, writes out termination s-record.
	 */         
	public void close() throws IOException {
	    try {
		    flush();
		    // end-of-file s-record
		    writer.write("S804000000FB");
		    writer.newLine();
	    } finally {
		    // The order matters: flush pending data and write the S8 terminator before closing the
		    // writers, which are closed even when the flush fails.
		    super.close();
		    writer.close();
		    fileWriter.close();
	    }
	}
	
	/**
	 * ensures data is written by flushing stream and file writer data 
	 */     
	public void flush() throws IOException {
		flushBuffer();
		super.flush();
		writer.flush();
	    fileWriter.flush();
	}
	
	/**
	 *  takes in a packet, writes out its data as s-record
	 *  does it through a streamy interface. 
	 */     
	public boolean sendPacket(Packet packet) throws IOException {
	    writePacket(packet);
		return true;
	}
	
	public void writePacket(Packet packet) throws IOException
	{
		// Each packet takes the next sequence number before it is written, and numbering restarts
		// at 0 on every open().
		packet.setSequence(sequence++);
		packet.writeTo(this);
	}	

    public  SRecordWriter(String fileName, int baseAddress)
    throws IOException {
	    open(fileName, baseAddress, 0x10000);
	}
	
    public  SRecordWriter(String fileName, int baseAddress, int sectorSize)
    throws IOException {
	    open(fileName, baseAddress, sectorSize);
	}
}
