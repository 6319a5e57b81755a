package quadevel.firmup;

/**
 *  Generator for a firmware image header.
 *
 *  Contains identification/version info in members,
 *   and the FirmwareChecksum of the image.
 *
 */
public class FirmwareHeader { 
    public static final String COPYRIGHT = 
    	"(C) Copyright Example Devices, Inc. 2000.  All rights reserved.";

    FirmwareChecksum checksum;

	String name;
	int idVendor, idProduct, idDevice, dfuVersion, bcdDevice, dfuFlags;
	boolean verified;
	boolean padWithFF;


	/**
	 * utility routine, converts each int to four bytes, low byte first
	 */
	int[] toBytes(int[] words) {
		int[] bytes = new int[4 * words.length];
		for(int i = 0; i < words.length; i++) { 
			bytes[4*i] = words[i] & 0xff;
			bytes[1+4*i] = (words[i] >> 8) & 0xff;
			bytes[2+4*i] = (words[i] >> 16) & 0xff;
			bytes[3+4*i] = (words[i] >> 24) & 0xff;
		}
		return bytes;
	}
	
    /**
     * wordCount is the number of 32-bit header words, so the result has four times that many
     * bytes. It must be at least 8, or header[7] is out of range.
     */
    public int[] buildHeader(int wordCount) {
		int[] header = new int[wordCount];

		header[0] = 0xfa5005af;
		
    	// low loader params
    	header[1] = checksum.getStartAddress();
    	header[2] = checksum.getByteCount();
    	header[3] = checksum.getCrc();
    	
    	// Word 6 holds idVendor in its low half and bcdDevice in its high half. Word 7 holds
    	// idProduct, then dfuVersion in byte 2 and dfuFlags in byte 3.
    	header[6] = 	(idVendor & 0xffff) |
						((bcdDevice & 0xffff) << 16); 
    	header[7] = 	(idProduct & 0xffff) |
						((dfuVersion & 0xff) << 16) |
						((dfuFlags & 0xff) << 24);
    	
    	int[] bytes = toBytes(header);
    	
		// up to 8 characters of the name start at byte 16
		if (name != null) {
			// Name characters are cut to 8 bits and overwrite bytes 16..23, which are header words
			// 4 and 5.
			for(int i = 0; i < 8 && i < name.length(); i++)
				bytes[16+i] = name.charAt(i) & 0xff;
		}
		
		return bytes;
	}
	
	public FirmwareHeader() {
	}
	
	public  FirmwareHeader(int idVendor,int idProduct,int idDevice,String name,
						   int bcdDevice,int dfuVersion,int dfuFlags) {
		this.idDevice	   = idDevice;
		this.idVendor	   = idVendor;
		this.idProduct	   = idProduct;
		this.name		   = name;
		this.bcdDevice	   = bcdDevice;
		this.dfuVersion	   = dfuVersion;
		this.dfuFlags	   = dfuFlags;
	}
}
