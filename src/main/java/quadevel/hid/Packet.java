/*
 * Holds one protocol message and converts it to its wire frame: sync bytes 0xAA 0x55, type, flags,
 * a 4-byte little-endian sequence, a 2-byte little-endian data length and a header checksum,
 * followed by the data bytes and a data checksum only when the length is above zero. Both
 * checksums are the inverted low byte of a byte sum, and ImagerSerialPort.readPacket checks
 * incoming frames against computeHeaderChecksum and computeDataChecksum. Data can be set from
 * strings, shorts or ints and read back as little-endian fields; dataLength must be set before
 * allocateData. The ack fields let the receive thread hand a matching ACK to the sender waiting on
 * this packet.
 */
package quadevel.hid;

import quadevel.firmup.SRecordWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class Packet {

	public static final String COPYRIGHT = "(C) Copyright Example Devices Ltd. 2000.  All rights reserved.";


	/* Packet msgTypes: */
	public static final int VENDOR_ID		      		= 0x0E97;
	public static final byte MSG_32             		= 0x20;
	public static final byte MSG_33             		= 0x21;
	public static final byte MSG_34             		= 0x22;
	public static final byte MSG_35             		= 0x23;
	public static final byte MSG_36             		= 0x24;
	public static final byte MSG_40             		= 0x28;
	public static final byte MSG_44             		= 0x2C;
	public static final byte MSG_45             		= 0x2D;
	public static final byte MSG_48             		= 0x30;
	public static final byte MSG_49             		= 0x31;
	public static final byte MSG_52             		= 0x34;
	public static final byte MSG_53             		= 0x35;
	public static final byte MSG_56             		= 0x38;
	public static final byte MSG_57             		= 0x39;
	public static final byte MSG_63             		= 0x3F;
	public static final byte MSG_112             		= 0x70;
	public static final byte MSG_119            		= 0x77;

	public static final byte MSG_1              		= 1;
	public static final byte MSG_2              		= 2;
	public static final byte MSG_3              		= 3;
	public static final byte MSG_4              		= 4;
	public static final byte MSG_5              		= 5;
	public static final byte MSG_6             	 		= 6;
	public static final byte MSG_7             	 		= 7;
	public static final byte MSG_8             	  		= 8;
	public static final byte MSG_9             	 		= 9;
	public static final byte MSG_12              		= 12;
	public static final byte MSG_16              		= 16;
	public static final byte MSG_17              		= 17;
	public static final byte MSG_18              		= 18;
	public static final byte MSG_20					    = 20;
	public static final byte MSG_21					    = 21;
	public static final byte MSG_22					    = 22;

	public static final byte MSG_32_ALT			      	= 32;
	public static final byte MSG_36_ALT		        	= 36;
	public static final byte MSG_64		      			= 64;
	public static final byte MSG_74		      			= 74;
	public static final byte MSG_75		      			= 75;
	public static final byte MSG_76		      			= 76;
	public static final byte MSG_78		      			= 78;
	public static final byte MSG_112_ALT       		    = 112;
	public static final byte MSG_113					= 113;

	public static final byte MSG_NEG_128             	= -0x80;

	public static final byte MSG_NEG_127              	= -0x7F;
	public static final byte MSG_NEG_126              	= -0x7E;
	public static final byte MSG_NEG_125              	= -0x7D;

	/**
	 * enqueue treats this type and MSG_ACK as acknowledgements, and this one also sets ackRetry on
	 * the waiting packet.
	 */
	public static final byte MSG_ACK_RETRY 				= -0x7C;
	public static final byte MSG_ACK 					= -0x7B;


	public static final byte MSG_NEG_120				= -0x78;
	public static final byte MSG_NEG_119				= -0x77;
	public static final byte MSG_NEG_118				= -0x76;
	public static final byte MSG_NEG_117				= -0x75;
	public static final byte MSG_NEG_116				= -0x74;
	public static final byte MSG_NEG_115              	= -0x73;
	public static final byte MSG_NEG_114			    = -0x72;
	public static final byte MSG_NEG_113				= -0x71;

	public static final byte MSG_NEG_32              	= -0x20;
	public static final byte MSG_NEG_31              	= -0x1F;
	public static final byte MSG_NEG_30              	= -0x1E;
	public static final byte MSG_NEG_29              	= -0x1D;
	public static final byte MSG_NEG_28              	= -0x1C;
	public static final byte MSG_NEG_27                 = -0x1B;
	public static final byte MSG_NEG_26              	= -0x1A;
	public static final byte MSG_NEG_20				    = -0x14;
	public static final byte MSG_NEG_18         	    = -0x12;
	public static final byte MSG_NEG_16              	= -0x10;
	public static final byte MSG_NEG_15         	    = -0x0F;
	public static final byte MSG_NEG_14              	= -0x0E;
	public static final byte MSG_NEG_12         	    = -0x0C;
	public static final byte MSG_NEG_10             	= -0x0A;
	public static final byte MSG_NEG_9               	= -0x09;
	public static final byte MSG_NEG_8               	= -0x08;
	public static final byte MSG_NEG_7               	= -0x07;
	public static final byte MSG_NEG_6               	= -0x06;
	/**
	 * enqueue builds a SurfaceConfig from packets of this type before queueing them.
	 */
	public static final byte MSG_SETTINGS               = -0x05;
	public static final byte MSG_NEG_3               	= -0x03;


	public static final int LENGTH_14               	= 14;
	public static final int LENGTH_10               	= 10;
	public static final int LENGTH_10_ALT            	= 10;
	public static final int LENGTH_14_ALT            	= 14;
	public static final byte FLAG_1             		= 1;
	public static final byte FLAG_2             		= 2;
	public static final byte FLAG_4             		= 4;
	public static final byte FLAG_8             		= 8;
	public static final byte FLAG_16            		= 16;
	public static final byte FLAG_32            		= 32;
	public static final byte FLAG_1_ALT         		= 1;
	public static final byte FLAG_2_ALT         		= 2;
	public static final byte FLAG_4_ALT         		= 4;
	public static final byte FLAG_8_ALT         		= 8;
	public static final byte FLAG_16_ALT        		= 16;
	/**
	 * Largest data sub-packet accepted by checkDataLength, well under the 65535 that the 2-byte
	 * length field can carry.
	 */
	public static final int MAX_DATA_LENGTH		 		= 4096;
	public static final int MAX_DATA_LENGTH_PLUS_1 		= MAX_DATA_LENGTH + 1;

	public final static int LENGTH_10_ALT2				= 0x0A;

	// Sequence numbers for which ACK is waiting
	protected int ackId;
	/**
	 * Set by the receive thread, under this packet's lock, to the sequence of a matching ACK; a
	 * repeat of the same value is logged as an extra ACK.
	 */
	protected int ackReceived;
	/**
	 * Set when the matching acknowledgement had type MSG_ACK_RETRY.
	 */
	protected boolean ackRetry;



	private byte msgType = 0;
	private byte msgFlags = 0;
	/**
	 * All 32 bits are sent and read, least significant byte first.
	 */
	private int sequence = 0;
	private int dataLength = 0;
	/**
	 * Null until allocateData or a setData method runs; the data accessors assume it holds at
	 * least dataLength bytes.
	 */
	protected byte[] data = null;


	public Packet() {}	
	
	public final void setMsgType(byte msgType) {this.msgType = msgType;}
	public final byte getMsgType() {return msgType;}

	public final void setMsgFlags(byte msgFlags) {this.msgFlags = msgFlags;}
	/**
	 * Widens the signed byte, so flags with the top bit set come back negative: 0x80 gives -128.
	 */
	public final int getMsgFlags() {return msgFlags;}

	public final void setSequence(int sequence) {this.sequence = sequence;}
	public final int getSequence() {return sequence;}


	/**
	 * 11 bytes cover the two sync bytes and the 9-byte header; data adds its own bytes plus one
	 * checksum byte, so 16 data bytes give 28.
	 */
	public final int getTotalLength() {
		int l = 11;
		if (this.dataLength > 0) l += dataLength + 1;
		return l;	
	}

	/**
	 * Counts the whole values of the given bit width in the data: 10 bytes hold five 16-bit units,
	 * or six 12-bit units (80 / 12 = 6.67, floored).
	 */
	public final int getDataUnits(int bits) {
		return (int) Math.floor(((double) dataLength) * 8.0 / ((double) bits));
	}
	
	public int computeHeaderChecksum() {
		int sum = 0;
			sum += (0xFF & (int) msgType);
			sum += (0xFF & (int) msgFlags);
			// The shifts are unmasked, but only the low byte of the sum is kept, and the low byte
			// of sequence >> 8 is the second byte, so this adds each byte modulo 256.
			sum += sequence; 	sum += (sequence >> 8); 	sum += (sequence >> 16); 	sum += (sequence >> 24);
			sum += dataLength;  sum += (dataLength >> 8);
		// Example: type 0x01 with every other field zero sums to 1 and gives 0xFE.
		return (0xFF & (~sum));
	}
	
	
	public int computeDataChecksum() {
		int sum = 0;
		for(int i=0; i<dataLength; i++) {
			sum += (0xFF & (int) data[i]);
		}
		// Bytes 01 02 sum to 3 and give 0xFC; empty data gives 0xFF, though no data checksum is
		// written then.
		return (0xFF & (~sum));
	}

	
	public final int getDataByte(int index) {
		return (0xFF & (int) data[index]);
	}
	
	public final int getDataShortLE(int index) {
		// The high byte is not masked, so the result is sign-extended: bytes FF FF give -1 here
		// and 65535 from getDataUShort.
		return (0xFF & (int) data[index]) | (((int) data[index+1]) << 8);
	}

	public final int getDataUShort(int index) {
		return  (0xFFFF & (data[index]  & 0xFF) | ((data[index+1] & 0xFF) << 8));
	}
	
	/**
	 * Four bytes, least significant first: 04 03 02 01 gives 0x01020304.
	 */
	public final int getDataInt(int index) {
		return (0xFF & (int) data[index]) | ((0xFF & (int) data[index+1]) << 8) | ((0xFF & (int) data[index+2]) << 16) | ((0xFF & (int) data[index+3]) << 24);
	}

	public final float getDataFloat(int index) {
		return Float.intBitsToFloat(getDataInt(index));
	}

	public final int getDataLength() {
		return dataLength;
	}

	public final void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * Checks only the upper bound.
	 */
	private final void checkDataLength() throws IOException {
		if (dataLength > MAX_DATA_LENGTH) {
			throw new IOException("Serial data sub-packet too long (> " + MAX_DATA_LENGTH + " bytes): " + dataLength);
		}
	}
	public final void allocateData() throws IOException {
		checkDataLength();
		data = new byte[dataLength];
	}

	/**
	 * Takes the given array itself as the packet data, with its length as dataLength.
	 */
	public final void setData(byte[] data) throws IOException {
		setDataLength(data.length);
		checkDataLength();
		this.data = data;
	}

	public final byte[] getData() {
		return data;
	}

	public final int[] getDataAsInts() {
		int[] idata = new int[this.dataLength];
		for (int i = 0; i < this.dataLength; i++) {
			idata[i] = ((int) this.data[i]) & 0xFF;
		}
		return idata;
	}
	
	public final void setDataInts(int[] ldata) throws IOException {
		setDataLength(ldata.length * 4);
		allocateData();
		for (int i = 0; i < ldata.length; i++) {
			// Each int becomes 4 little-endian bytes, matching what getDataInt reads back.
			data[4*i]   = (byte) ((ldata[i] & 0xFF));
			data[4*i+1] = (byte) ((ldata[i] >> 8) & 0xFF);
			data[4*i+2] = (byte) ((ldata[i] >> 16) & 0xFF);
			data[4*i+3] = (byte) ((ldata[i] >> 24) & 0xFF);
		}
	}

	public final void setDataShorts(short[] ldata) throws IOException {
		setDataLength(ldata.length * 2);
		allocateData();
		for (int i = 0; i < ldata.length; i++) {
			// Each short becomes 2 little-endian bytes, matching getDataUShort and getDataShortLE.
			data[2*i] = (byte) ((ldata[i] & 0xFF));
			data[2*i+1] = (byte) ((ldata[i] >> 8) & 0xFF);
		}
	}

	public final void setDataByte(int byteIndex, int iByte) {
		data[byteIndex] = (byte) (iByte & 0x00FF);
	}

	/**
	 * A null string leaves the packet unchanged. Each char keeps only its low 8 bits, and a zero
	 * terminator is added, so "AB" becomes 41 42 00 with dataLength 3.
	 */
	public void setDataString(String s) throws IOException {
		if (s == null) return;
		setDataLength(s.length() + 1);
		allocateData();
		for(int i=0; i<s.length(); i++) {
			data[i] = (byte) s.charAt(i);
		}
		// null-terminate the string
		data[s.length()] = 0;		
	}
	
	public String getDataString() {
		// Stops at the first zero byte or at dataLength, so an unterminated string still stays
		// within the data.
		int i=0;
		while (i < dataLength && data[i] != 0) i++;
		char[] cs = new char[i];
		for(i=0; i<cs.length; i++) {
			cs[i] = (char) data[i];
		}
		return new String(cs);
	}

	/**
	 * With offset 2 the array is two bytes shorter and every header index shifts down by 2, so
	 * type and flags overwrite the sync bytes written at indices 0 and 1 and the frame starts at
	 * the type byte. Offset 0 keeps the full frame.
	 */
	public byte[] toBytes(int offset) {
		byte[] result = new byte[this.getTotalLength() - offset];
	    result[0] = (byte) 0xaa;
	    result[1] = (byte) 0x55;
	    result[2 - offset] = this.getMsgType();
	    result[3 - offset] = (byte) this.getMsgFlags();
	    result[4 - offset] = (byte) (this.getSequence() & 0xFF);
	    result[5 - offset] = (byte) ((this.getSequence() >> 8) & 0xFF);
	    result[6 - offset] = (byte) ((this.getSequence() >> 16) & 0xFF);
	    result[7 - offset] = (byte) ((this.getSequence() >> 24) & 0xFF);
	    result[8 - offset] = (byte) (this.getDataLength() & 0xFF);
	    result[9 - offset] = (byte) ((this.getDataLength() >> 8) & 0xFF);
	    result[10 - offset] = (byte) this.computeHeaderChecksum();
	    if (this.getDataLength() > 0) {
		for (int i = 11 - offset; i < (11 - offset) + dataLength; i++) {
		    result[i] = data[i - (11 - offset)];
		}
		result[(11 - offset) + dataLength] = (byte) this.computeDataChecksum();
	    } 
	    return result;
	}

	/* throws an exception if packet cannot be written to stream */
	public void writeTo(OutputStream stream) throws IOException, NullPointerException, SocketException {
		// Writes the whole frame under the stream's lock and then flushes, so frames from
		// concurrent writers do not interleave; SRecordWriter streams get the frame without its
		// sync bytes.
		synchronized(stream) {
			if (stream instanceof SRecordWriter) {
				stream.write(this.toBytes(2));
			}
			else {
				stream.write(this.toBytes(0));
			}
			stream.flush();
		}
		
	}

	
}
