/*
 * Reads framed packets from a USB device and sends packets back, using either a two-endpoint
 * socket or a bulk-in endpoint plus control transfers. The constructor opens the port and starts
 * the inherited read loop, which calls readPacket to split each buffer into packets and enqueue
 * them. writePacket streams outbound packets when an output stream exists and uses a vendor
 * control request otherwise. Static helpers read the hardware counter and the settings block
 * through control requests and keep the last results in static fields shared by every instance.
 */
package quadevel.hid;

import quadevel.imager.ImagerSerialManager;

import java.io.IOException;

import usb.core.Configuration;
import usb.core.ControlMessage;
import usb.core.Device;
import usb.core.Endpoint;
import usb.core.Host;
import usb.core.HostFactory;
import usb.core.Interface;
import usb.util.USBSocket;

public class UsbSerialReader  extends BufferedReaderThread {
	
	/**
	 * Each packet starts with these two bytes, then a 9-byte header, then the data bytes and one
	 * data checksum byte when the length is above zero.
	 */
	private byte[] syncBytes = {(byte)0xaa, (byte)0x55};
	private byte[] header = new byte[9];
	private byte[] readBuffer = new byte[4096];
	
	USBSocket socket;
	Device device;
	Interface iface;
	Host host;
	String portId;
	/**
	 * Shared by all instances; loadSettings returns this default until a device read succeeds.
	 */
	static SurfaceConfig cachedConfig = new SurfaceConfig(8);
	static Device cachedDevice;
	static long cachedCounter;
    

    /** Open the fingerboard.  Will throw an IOException if the port is not available. */
    protected void openPort() throws IOException {
        try {
        	HostFactory.setVendorIDmatchFilter(Packet.VENDOR_ID);

    		host = HostFactory.getHost();
    		if (host == null) {
    			throw new IOException("Cannot open Java/USB Driver Library.  Check Installation.");
    		}
    		System.out.println("<!-- "+host+" -->");
   			try {
    			Thread.sleep(1000);
    		} catch (InterruptedException e) { e.printStackTrace(); }

    		device = host.getDevice(portId);
    		if (device == null) {
    			throw new IOException("exampledevices_appmode_device missing or bad port identifier string.");
    		}
    		System.out.println("<!-- "+device+" -->");

    		Configuration conf = device.getConfiguration();

    		// Takes alternate setting 0 of each interface and accepts only class, subclass and
    		// protocol 255; the first usable match returns.
    		for (int i=0; i<conf.getNumInterfaces(); i++) {
    			iface = conf.getInterface(i, 0);
    			System.out.println("<!-- interface" + i + "  class: "+iface.getInterfaceClass() +
    					           "  subclass: "+iface.getInterfaceSubClass()+
    					           "  protocol: "+iface.getInterfaceProtocol()+
    					           " VndSpec: "+ "-1" +"-->");
    			String s = device.getString(iface.getInterfaceStringId(),0);

    			if (iface.getInterfaceClass() == 255
    			 && iface.getInterfaceSubClass() == 255
    			 && iface.getInterfaceProtocol() == 255) {

    				// interface with two endpoints: open a socket on it
    				if (iface.getNumEndpoints() == 2) {
    					System.out.println("Found '"+s+"' interface, trying to open socket");
    					socket = new USBSocket(iface);
    					inStream = socket.getInputStream();
    					outStream = socket.getOutputStream();

    					System.out.println("Opened socket: "+socket+", in_stream: "+inStream+", out_stream: "+outStream+"\n\n");
    					return;
    				// check for bulk-in-only interface
    				} else if (iface.getNumEndpoints() == 1) {
    					// In the bulk-in-only case outStream is not set here, so writePacket uses
    					// control transfers while it is still null.
    					Endpoint ep = iface.getEndpoint(0);
    					if (ep.isInput() && "bulk".equals(ep.getType())) {
    						iface.claim();
    						inStream = iface.getEndpoint(0).getInputStream();
    						System.out.println("Found '"+s+"' and opened in_stream: "+inStream+"\n\n");
    						return;
    					}
    				}
    			}
    			System.err.println("Bypassing non serial-stream interface!");
    		}
    		// Cleared so that close() does not try to release the last non-matching interface.
    		iface = null;
    		throw new IOException("Never encountered 'Serial Stream' interface.");
        } catch (SecurityException e) {
        	System.err.println("USB permissions problem:");
        	System.err.println(e.getMessage());
        	// Wrapped so callers see only IOException, with the original kept as the cause.
        	throw new IOException("USB permissions problem: " + e.getMessage(), e);
        }
    }

    public void log (String msg) {
        SurfaceConfig.logInfo(msg);
    }
    
    /**
     * Bytes 0x0a and 0xff give " : a ff", with no zero padding.
     */
    String hexString (byte[] b, int offset, int len) {
        StringBuffer sb = new StringBuffer(8192);
        sb.append (" :");
        
        for (int i=offset; i<offset+len; i++) {
            sb.append (" " );
            sb.append (Integer.toHexString(b[i] & 0xff));
        }
        return sb.toString();
    }
    
    protected int readPacket (int lastChecksum) {
    	Packet p;
    	int i = 0;
    	try {
    		if (inStream == null)  return -1;
    		synchronized(inStream) {
    			int bytes_read = readBytes( readBuffer);
    			// A read shorter than 11 bytes (the sync pair plus the header) cannot hold a
    			// packet, so the byte count is returned and becomes the next lastChecksum.
    			if (bytes_read < (header.length+2)) {
    				log("Read only " + bytes_read + " bytes :  0x" + Integer.toHexString(readBuffer[i] &0xff)+
    																" 0x" + Integer.toHexString(readBuffer[i+1] &0xff));
    				// too short for a packet: pause briefly and report the byte count
    				try {
    					Thread.sleep(1);
    				} catch (InterruptedException e) { e.printStackTrace(); }
    				return bytes_read;
    			}
    			else {
    				while (i < bytes_read) {
    					// Skip to next sync word
    					//... and look for unsynchronized bytes in this process.
    					int count = 0;
    					// Stops at the first 0xaa followed by 0x55, and the final byte alone can
    					// never start a pair. "$" is logged once when two or more bytes are
    					// skipped.
    					while ( i < bytes_read && (i + 1 == bytes_read || readBuffer[i] != syncBytes[0] ||
    							   readBuffer[i+1] != syncBytes[1])) {
    						i++;
    						if (i == bytes_read) {
    							log("Bad sync bytes: "+
    									   Integer.toHexString(readBuffer[i-2] &0xff) + "  " +
    									   Integer.toHexString(readBuffer[i-1] &0xff) +
    									   "out of " + bytes_read);
    							// No sync pair remains, so the rest of the buffer is dropped.
    							return bytes_read;
    						}
    						if (count == 1)
    							log("$");
    						count++;
    					}
    					i+=2;

    					//try for a header
    					if (bytes_read - i < header.length) {
    						log("Only "+(bytes_read-i)+" bytes for header");
    						return bytes_read;
    					}
    					p = new Packet();

    					System.arraycopy(readBuffer, i, header, 0, header.length);
    					i += header.length; // skip to data section

    					p.setMsgType(header[0]);
    					p.setMsgFlags(header[1]);
        				// Bytes 2 to 5 hold the sequence, low byte first: 01 02 00 00 gives
        				// 0x0201, which is 513.
        				headerWord  =         (header[2] & 0xff);
        				headerWord |=   (header[3] & 0xff) << 8;
        				headerWord |=  (header[4] & 0xff) << 16;
        				headerWord |=(header[5] & 0xff) << 24;
    					p.setSequence(headerWord);
    					// Bytes 6 and 7 hold the data length, low byte first: 10 00 gives 16.
    					p.setDataLength( (header[6] & 0xff) | ((header[7] & 0xff) << 8) );
    					int header_checksum = header[8] & 0xff;  //need to convert bytes from -128..127 to 0..255
    					int cs = p.computeHeaderChecksum();
    					if (header_checksum != cs) {
    						log("\tHost got header checksum 0x"+ Integer.toHexString(header_checksum)+" expected 0x"+Integer.toHexString(cs) );
    						String s = "\tHeader bytes ";
    						for (int j=0; j<header.length; j++) {
    							s += Integer.toHexString(header[j] & 0xff) + " ";
    						}
    						log (s);
    						// The rest of the buffer is dropped, but packets already enqueued from
    						// earlier in it stay queued.
    						return header_checksum;
    					}

    					if (p.getDataLength() > 0) {
    						p.allocateData();

    						// Needs the data plus its one-byte checksum, so 16 data bytes need 17
    						// remaining.
    						if ((bytes_read - i) < (p.getDataLength() + 1)) {
    							log((bytes_read - i)+"/"+p.getDataLength()+"\tTime-out or EOF reading data sub-packet\n");
    							return header_checksum;
    						}
    						System.arraycopy(readBuffer, i, p.data, 0, p.data.length);
    						i+=p.data.length;
    						int data_checksum = readBuffer[i++] & 0xff;

    						if (data_checksum != p.computeDataChecksum()) {
    							log("\tHost got data checksum 0x"+ Integer.toHexString(data_checksum)+" expected 0x"+
    								Integer.toHexString(p.computeDataChecksum()) +" msgtype 0x"+
    								Integer.toHexString(0xff & p.getMsgType()));
    							return data_checksum;
    						}
    					}
    					// Only packets whose checksums match reach the queue; the loop then scans
    					// the same buffer for the next sync pair.
    					enqueue(p);
    				}
    			}
    		}
    	} catch (IOException e) {
    		// Bulk read failures other than a non-responding device trigger up to 100 reopen
    		// attempts, and the process exits if all of them fail. Other errors are printed only
    		// while a socket connection exists.
    		if (e.getMessage().startsWith("readBulk")) {
    			if (e.getMessage().startsWith("readBulk -- USB device not responding")) {
    				System.out.println(e.getMessage());
    			} else {
    				e.printStackTrace();
    				if (!reopenPort(100))
    					System.exit(-1);
    			}
    		} else {
    			if (isConnected())
    				e.printStackTrace();
    		}
    	}
    	// Also reached after a full buffer has been parsed.
    	return -1;
    }

    
    // READ HARDWARE COUNTER
    public long readCounter () {
        Packet p;
        try {
        	ControlMessage msg = new ControlMessage();
        	// 0xc0 is a device-to-host vendor request, and 4 bytes of counter value come back.
        	msg.setRequestType((byte) (0xc0));
        	msg.setRequest((byte) 32);
        	msg.setIndex((short) 0);
        	msg.setValue((short) 0);
        	msg.setBuffer(new byte[4]);
        	device.control(msg);
        	p = new Packet();
        	p.setData(msg.getBuffer());
        	cachedCounter = p.getDataInt(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On failure this returns the last cached value, which is 0 if no read has ever succeeded.
		return cachedCounter;
    } 
    
    public SurfaceConfig getSettings(int connectTry) {
        settings = loadSettings(device);
        return settings;
    }
    
    

    public boolean isConnected() {
    	// Only the two-endpoint path sets socket, so a bulk-in-only connection reports false.
    	return (socket != null) ? (socket.getDevice() != null) : false;
    }



    /**
     * Releases the claimed interface and drops the references, but it neither stops the read loop
     * nor closes the streams, so the thread keeps running through reopenPort.
     */
    public void close() throws IOException {
    	try { if (iface != null) iface.release(); } catch (IOException e) { System.out.println("Serial Stream Interface release():  " + e.getMessage()); }
        iface = null;
        device = null;
    	socket = null;
    	host = null;
    }

    
    public void writePacket(Packet packet) throws IOException {
        if (outStream != null) {
        	packet.writeTo(outStream);
        } else {
            ControlMessage msg = new ControlMessage();
            // wValue packs flags in the high byte and type in the low byte: flags 0x01 with type
            // 0x20 gives 0x0120.
            msg.setValue((short) (((packet.getMsgFlags() & 0xFF) << 8) | (packet.getMsgType() & 0xFF)));
            if (packet.getDataLength() > 0) {
            	msg.setBuffer(packet.getData());
            } else {
            	msg.setBuffer(new byte[0]);
            	msg.setLength(0);
            }
        	// 0x40 is a host-to-device vendor request.
        	msg.setRequestType( (byte) (0x40));
           	msg.setRequest((byte) 44);
            device.control(msg);        	
        }

    }
    
    
    /**
     * Does the same as readCounter for any device and updates the same shared static value.
     */
    public static long readCounterOf(Device device) {
        Packet p;
        try {
            ControlMessage msg = new ControlMessage();
            msg.setRequestType((byte) (0xc0));
            msg.setRequest((byte) 32);
            msg.setIndex((short) 0);
            msg.setValue((short) 0);
            msg.setBuffer(new byte[4]);
            device.control(msg);
            p = new Packet();
            p.setData(msg.getBuffer());
            cachedCounter = p.getDataInt(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cachedCounter;
    }
    
    

    /** Load settings structure from the fingerboard.  Will block until
     * settings are loaded.
     * @param dev The device to load settings from. */
    public static SurfaceConfig loadSettings(Device dev) {
        // The cache is keyed on device identity, and a null device returns the current cache,
        // which starts as the default config.
        if (dev == null || (cachedDevice == dev && cachedConfig != null)) return cachedConfig;

        try {
        	ControlMessage msg = new ControlMessage();
        	msg.setRequestType( (byte) (0xc0));
            msg.setRequest((byte) 33);
            msg.setIndex((short) 0);
            msg.setValue((short) 0);
            msg.setBuffer(new byte[32]);
            msg.setLength(32);
            dev.control(msg);
            Packet p = new Packet();
            p.setData(msg.getBuffer());

            cachedConfig = new SurfaceConfig(p);

            // Set only after a successful read, so a failed read is tried again on the next call.
            cachedDevice = dev;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return cachedConfig;
        
    }
    
    public UsbSerialReader(String portId) {
        try {
        	// portId must be set before openPort, which looks the device up by it, and the thread
        	// starts only if opening succeeded.
        	this.portId = portId;
        	openPort ();
    		start();
        } catch (IOException e) {
            if (ImagerSerialManager.gui_exception_handler!=null) {
                ImagerSerialManager.gui_exception_handler.indicateFailure(e);
            } else {
                // Without a GUI handler, a port-in-use message ends the process.
                if (e.getMessage().indexOf("Port is in use") != -1) {
                    log (e.getMessage());
                    System.exit(-1);                
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

}
