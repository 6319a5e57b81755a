package quadevel.firmup;

import java.io.IOException;

/**
 *  Data structure for srecords. 
 *	 *also has utility methods for formatting into a readable string
 *    *can be used to emit file header s-records as well as data s-records.
 *
 */
public class SRecord { 
	public static final String COPYRIGHT = 
		 "(C) Copyright Example Devices, Inc. 2000.  All rights reserved.";

	public  static final int MAX_DATA_LENGTH = 30;
	public int byteCount;
	public int address;                          
	public  String type;
	public int[] data;
	public int checksum;
	
	
	/**
	 *  convert a value to an upper-case hex string, padded with leading zeros.
	 *  	@param b the value to convert.
	 *  	@param bytes the number of hex digits to produce.
	 *  	@return the hex string.
	 */
	public static String toHex(int b, int bytes) throws IOException {
		// A negative value gives 8 hex digits, so more than `bytes` digits raises an exception
		// instead of being cut short.
		String s = Integer.toHexString(b).toUpperCase();
		if(s.length() == bytes)
			return s;
		else if(s.length() < bytes) {
			StringBuffer buf = new StringBuffer(s);
			buf.ensureCapacity(bytes);
			while(buf.length() < bytes) {
				buf.insert(0, '0');
			}
			return buf.toString();
		} else {
			throw new IOException("Byte converted to hex string of length: " + s.length() + ", supposed to be " + bytes);
		}
	}
	
	
	void updateByteCount() {
 		byteCount = 4;	// 3 address bytes and 1 checksum byte
		if (data != null && data.length > 0) {
			byteCount += data.length;      
		}
	}
	
	// offset is subtracted from the address before summing
	int computeChecksum(int offset) {
		updateByteCount();
		// Only the low byte of this sum matters. The checksum is the ones' complement of the sum
		// of the count, the three address bytes and the data, e.g. byteCount 5, address 0x000100
		// and data 0x01 give a sum of 7 and a checksum of 0xF8.
		int sum = byteCount + (address-offset) + ((address-offset)>> 8) + ((address-offset) >> 16);
		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				sum += data[i];
			}
		}
		checksum = ~sum & 0xff;
		return checksum;
	}
	
	/**
	 *  @return a fully formated s-record string, including line termination.
	 */		
	public String format() throws IOException {
		computeChecksum(0);
		
		String recordString =  type + 
		          SRecord.toHex(byteCount, 2) +
		          SRecord.toHex(address, 6);
		          
		if (data != null && data.length > 0) {
		    for (int i = 0; i < data.length; i++) {
		        recordString += SRecord.toHex(data[i] & 0xff, 2) ;
		    }    
		}
		recordString += SRecord.toHex(checksum, 2);
		recordString += "\n";
		return recordString;
	}
	
	/**
	 *  @param offset  
	 *  removes offset before format
	 *  @return formatted s-record string
	 */		
	public String formatWithOffset(int offset) throws IOException {
		computeChecksum(offset);
		
		String recordString =  type + 
		          SRecord.toHex(byteCount, 2) +
		          SRecord.toHex(address - offset, 6);
		          
		if (data != null && data.length > 0) {
		    for (int i = 0; i < data.length; i++) {
		        recordString += SRecord.toHex(data[i] & 0xff, 2) ;
		    }    
		}
		recordString += SRecord.toHex(checksum, 2);
		recordString += "\n";
		return recordString;
	}  

	
		/**
	 *  merges with a the supplied record, if adjacent in address.
	 *  @param other - the other srecord to merge with
	 *  @param maxLength - the longest allowable merged record
	 *  @return true if an attempt to merge is successful
	 */		
	public boolean	merge(SRecord other, int maxLength)	{
    	// Both records need non-null data. The merge succeeds only when the types match, other
    	// starts right where this record ends, and the combined length fits in maxLength.
    	if (type.equalsIgnoreCase(other.type) && (address + data.length == other.address)) {
    		if (data.length + other.data.length <= maxLength) {
    			
				// yeah, they are adjacent
		    	int[] newData	= new int[data.length + other.data.length];
		    	int i;

		    	for (i = 0; i < data.length; i++) {
					newData[i] = data[i];
		    	}
		    	for (i = data.length; i < newData.length; i++) {
					newData[i] = other.data[i-data.length];
		    	}

				// and now they aren't adjacent, they're the same
		    	data = newData;

		    	updateByteCount();
		    	computeChecksum(0);
		    	return true;
    		}
    	}
     	return false;
	}

	
	/**
	 *  empty constructor
	 */     	    
 	public SRecord() {
 		
 	} 	       
		
	/**
	 *  constructor, create from string.
	 *  @param rec a string representation of the s-record.
	 */     	    
 	public SRecord(String rec) throws IOException {
 		type = rec.substring(0, 2);
 		byteCount = Integer.parseInt(rec.substring(2, 4), 16);
 		address = Integer.parseInt(rec.substring(4, 10), 16);
 		int dataLength = byteCount - 4;	// 3 bytes of address, 1 byte of checksum
 		int checksum = 0;
 		data = new int[dataLength];
 		int j = 0;
 		// The pairs after the address hold the data and then one checksum byte; the byte past the
 		// data array is taken as the checksum.
 		for (int i = 10; i < 4 + 2*byteCount; i += 2) {
		 	int datum = Integer.parseInt(rec.substring(i, i+2), 16);
		 	if(data != null && j < data.length)
		 		data[j] = datum;
		 	else
		 		checksum = datum;
	 		j++;
		}	
 		if (checksum != computeChecksum(0))
 			throw new IOException("Checksum mismatch in Srecord constructor: "+rec);
 		// The address is masked after the checksum check, so the checksum covers the address as
 		// written in the string.
 		address &= SrecordMerger.addressMask;
 	}
	
	/**
	 *  constructor
	 *  @param type record type
	 *  @param address start address, masked with the merger's address mask
	 *  @param data data bytes
	 *  @param byteCount number of data bytes to take
	 */			 	
	public SRecord(String type, int address, int[] data, int byteCount) {
		this.type = type;
		this.address = address & SrecordMerger.addressMask;
		// Only the first byteCount entries are copied when the lengths differ. Otherwise the
		// caller's array is shared, so later changes to it alter this record.
		if (byteCount != data.length) {
			this.data = new int[byteCount];
	    	for (int i = 0; i < byteCount; i++) {
				this.data[i] = data[i];
	    	}
		}
		else
			this.data = data;
		computeChecksum(0);
	}
}
