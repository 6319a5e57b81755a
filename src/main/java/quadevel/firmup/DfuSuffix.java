package quadevel.firmup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 *  Appends/removes a 16 bytes dfu Suffix to a firmware upgrade file.	 
 *  The suffix serves to describe the firmware file.
 *  The format is:
 *   firmware upgrade data (any size)
 *   idDevice         2 bytes
 *   idProduct        2 bytes
 *   idVendor         2 bytes
 *   bcdDFU           2 bytes  (0x0100)
 *   ucDfuSignature   3 bytes  ("DFU")
 *   bLength          1 byte   (0x10 count of bytes in DfuSuffix)
 *   dwCRC            4 bytes  (calculated checksum over firmware data & suffix)
 */
public class DfuSuffix {
	static String usage = 
		"\nusage: dfu fname [options]\n"
		+ "\n to check for a suffix use: dfu fname\n"
		+ "\n to remove a suffix use: dfu fname -del\n"
		+ "\n to add a suffix use: dfu fname -did val -pid val -vid val\n"
		+ "\n e.g., dfu myfile -did 0x0102 -pid 2345 -vid 017\n"
		+ " sets idDevice 0x0102 idProduct 0x0929 idVendor 0x000F\n\n";
	
	/**
	 * Bytes 0..5 are the ids, 6..7 hold bcdDFU 0x0100 little-endian, 8..10 the signature in
	 * reverse order, 11 the length 16, 12..15 the CRC. The constructor compares file bytes 6..15
	 * against these values.
	 */
	int[] suffix = {0, 0, 0, 0, 0, 0, 0, 1, 0x55, 0x46, 0x44, 0x10, 0, 0, 0, 0,};
	boolean addSuffix = false;
	boolean deleteSuffix = false;
	boolean suffixFound = false;
	CRC32 crc = new CRC32();


	
	/**
	 *  @return suffix length 
	 */		
	public int getLength() {
	    // Always 16 here, taken from the bLength slot of the template.
	    return suffix[11];
	}
	   
	public  int getIdDevice()  { 
	    return (suffix[0] | (suffix[1] << 8)) & 0xffff;
	}
	
	public  void  setIdDevice(int id) { 
	    suffix[0] = id & 0xff;
	    suffix[1] = id >> 8 & 0xff;
	}
	
	public int getIdProduct() { 
	    return (suffix[2] | (suffix[3] << 8)) & 0xffff;
	}
	
	public void  setIdProduct(int id) { 
	    suffix[2] = id & 0xff;
	    suffix[3] = id >> 8  & 0xff; 
	}    
	
	/**
	 *  @return idVendor
	 */		
	public int getIdVendor() {
	    return (suffix[4] | (suffix[5] << 8)) & 0xffff;
	}
		   
	public void setIdVendor(int id) {  
	    suffix[4] = id & 0xff;
	    suffix[5] = id >> 8  & 0xff;
	}

	public int getBcdDFU() {  
	    return ((suffix[6] | (suffix[7] << 8))) & 0xffff;
	}

	public int getCrc() {
	    // Little-endian CRC; the result is a signed int, so a CRC with bit 31 set comes back
	    // negative.
	    return (suffix[12] | (suffix[13] << 8)
				 | (suffix[14] << 16) | (suffix[15] << 24));
	}
	public boolean isSuffixFound() {
	    return suffixFound;
	}
	
		public static int parseNumber(String s) {
		int n;
		
		if (s.startsWith("0x")) 
			n = Integer.parseInt(s.substring(2),16);
		else
			n = Integer.parseInt(s, s.startsWith("0") ? 8 : 10);
		
		return n;
	}
		
	/**
	 * Only acts when args[i] is the tag; the value is stored little-endian at offset and offset+1,
	 * keeping just the low 16 bits, e.g. 2345 gives 0x29, 0x09.
	 */
	void parseIdOption(String[] args,int i,String tag,int offset) 
							throws IllegalArgumentException  {
		if (args[i].equals(tag)) {
			if (i < args.length-1 ) {
				addSuffix = true;
				int val =  parseNumber(args[i+1]);
				suffix[offset] =  val & 0xff;
				suffix[offset+1] = (val & 0xff00) >> 8;
			} else 
				throw new IllegalArgumentException(usage);
		}
	}
	void parseArgs(String[] args)  throws IllegalArgumentException  {
		// Starts at 1 because args[0] is the file name. A value that follows a tag is checked
		// against the tags too, but matches none.
		for(int i = 1; i < args.length; i++) {
			if (args[i].equals("-del")) {
				deleteSuffix = true;
			} else {
				parseIdOption(args, i, "-did", 0);
				parseIdOption(args, i, "-pid", 2);
				parseIdOption(args, i, "-vid", 4);
			}
		}
	}
	
	public void appendSuffix(RandomAccessFile r) throws IOException {
		
		System.out.println("new  idDevice: 0x"+Integer.toHexString(getIdDevice())+
				", idProduct: 0x"+Integer.toHexString(getIdProduct())+
				",  idVendor: 0x"+Integer.toHexString(getIdVendor()));
	    r.seek(r.length());
	    // The CRC keeps running from the constructor, which fed it the whole file before the
	    // suffix, so the new dwCRC covers the firmware data plus these 12 suffix bytes.
	    for(int i = 0; i < suffix.length-4; i++) {
			crc.update(suffix[i]);
			r.writeByte(suffix[i]);
	    }
	    long crcv = crc.getValue();
	    // The CRC is written low byte first, matching how getCrc and the constructor read it.
	    for(int i = 0; i < 4; i++) {
			r.writeByte((int) ((crcv >> (8*i)) & 0xff));
		}	 
	}
	
    public static void main(String[] args) throws IOException, IllegalArgumentException {
    	if (args.length < 1 )
    		throw new IllegalArgumentException(usage);

    	RandomAccessFile r = new  RandomAccessFile(args[0],"rw");
    	System.out.println("Opened firmware upgrade file:  "+args[0]);
    	
    	DfuSuffix dfu = new DfuSuffix(r);
    	dfu.parseArgs(args);
    	
    	// Without a valid suffix there is nothing to remove, so -del is cancelled and any
    	// -did/-pid/-vid options go on to append one; a check or -del reports the missing suffix.
    	if (! dfu.suffixFound) {
    	    if (dfu.deleteSuffix || !dfu.addSuffix) {
    	    	System.out.println("invalid or missing suffix\n");
    	    }
    	    dfu.deleteSuffix = false;
    	} else {
    		System.out.println("valid dfu suffix found\n");
    		if (dfu.addSuffix) {
    			System.out.println("delete suffix before making changes\n");
    			System.exit(0);
    		}
    	}
    	
    	if (dfu.deleteSuffix) {
    	    // The length is cut by bLength (16), which drops exactly the suffix bytes.
    	    if (r.length() > dfu.suffix[11]) {
		    	r.setLength( r.length() -  dfu.suffix[11] );
		    	r.close();
		    	System.out.println("dfu suffix removed from "+args[0]);
    	    } else {
    	    	System.out.println(args[0]+" too small to contain dfu suffix");
    	    }
    		System.exit(0);
    	}
		
    	if (dfu.addSuffix) {
    	    dfu.appendSuffix(r);
			System.out.println("dfu suffix appended to "+args[0]);
    	}	
    	r.close();
	}

    /** 
     * detect and prepare dfuSuffix
     */
    public  DfuSuffix(RandomAccessFile r) 
    					throws IOException, IllegalArgumentException  {
		
		
	
	// The file must hold at least 4 bytes, or the array size is negative. This feeds every byte
	// except the last 4 into the CRC, giving the expected dwCRC.
	byte[] tmp = new byte[(int) (r.length() - 4)];
	r.readFully(tmp);
	crc.update(tmp);

	// expected dwCRC: checksum over everything before the last 4 bytes
	long crcv  = crc.getValue();

	// The last 4 bytes are folded into the CRC as well, so appendSuffix starts from a CRC over the
	// whole file. This is correct because no stored suffix is present when appending.
	r.seek(r.length() - 4);
	for(int i = 0; i < 4; i++) {
		crc.update(r.read());
	}  
	crc.getValue();

	// The expected CRC goes into the template, so the comparison loop below checks the file's
	// dwCRC against it.
	for(int i = 12; i < 16; i++) {
		suffix[i] = (int) ((crcv >> ((i-12)*8)) & 0xffL);
	}

	// read the identifiers, then check the remaining suffix bytes
	r.seek(r.length() - 16);

	for (int i = 0; i < 6; i++) {	
	    suffix[i] = r.read();
	}
	
	// i is left where the first mismatch happened, and it names the bad field; i == 16 means the
	// whole suffix matched.
	int i = 6;
	for(; i < suffix.length; i++) {
		int value = r.read();
		if ( value  == suffix[i]) {
			continue;
		} else {
		    // deleteSuffix is still false at this point because parseArgs runs after the
		    // constructor, so these diagnostics never print.
		    if (deleteSuffix) {
				System.out.println("File suffix byte#"+i+
				" 0x"+Integer.toHexString(value)+
				" instead of 0x"+ Integer.toHexString(suffix[i]));
		    }  
		    break;
		}
	}	 

	if (i < suffix.length) {
	    suffixFound = false;
	    // the bytes read as ids belong to the firmware, so an id the options omit is written as 0
	    for (int j = 0; j < 6; j++)
			suffix[j] = 0;
	    if (deleteSuffix) {
			if (i < 8) {
				System.out.println("\tbad bcdDFU");
			} else if (i < 11) {
				System.out.println("\tbad ucDfuSignature");
			} else if (i < 12) {
				System.out.println("\tbad bLength");
			} else if (i < 16) {
				System.out.println("\tbad dwCRC: 0x"+ Integer.toHexString((int)crcv));
			}
	    }
	} else {
		suffixFound = true;
		System.out.println("\texisting  idDevice: 0x"+Integer.toHexString(getIdDevice())+
				"\t idProduct: 0x"+Integer.toHexString(getIdProduct())+
				"\t idVendor: 0x"+Integer.toHexString(getIdVendor()));
	}
    }
}
