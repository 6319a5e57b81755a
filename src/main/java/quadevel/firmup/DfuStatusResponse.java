package quadevel.firmup;

import java.io.IOException;

import usb.core.ControlMessage;
import usb.core.Device;

/**
 * Contains a descriptive interpretation of a USB response received
 * from a Device Firmware Upgrade (DFU) device in response
 * to a <code>DFUGetStatus</code> command.
 * </br></br>
 * Can be used for diagnostic or status display purposes.
 */
public class DfuStatusResponse {
	/**
	 * State code: application idle
	 */
	static final int    APP_IDLE             = 0x00;
	/**
	 * State code: application detach
	 */
	static final int    APP_DETACH           = 0x01;
	/**
	 * State code: DFU idle
	 */
	static final int    DFU_IDLE             = 0x02;
	/**
	 * State code: download sync
	 */
	static final int    DFU_DNLOAD_SYNC      = 0x03;
	/**
	 * State code: busy after download
	 */
	static final int    DFU_DNBUSY           = 0x04;
	/**
	 * State code: download idle
	 */
	static final int    DFU_DNLOAD_IDLE      = 0x05;
	/**
	 * State code: manifest sync
	 */
	static final int    DFU_MANIFEST_SYNC    = 0x06;
	/**
	 * State code: manifestation phase
	 */
	static final int    DFU_MANIFEST         = 0x07;
	
	/**
	 * State code: waiting for a USB bus reset after manifestation
	 */
	static final int    DFU_MANIFEST_WAIT_RESET = 0x08;
	/**
	 * State code: upload idle
	 */
	static final int    DFU_UPLOAD_IDLE      = 0x09;
	/**
	 * State code: error
	 */
	static final int    DFU_ERROR            = 0x0A;

	
	/**
	 * @return true if device in APP_IDLE state.
	 */
	public boolean isAppIdle() {
		return state == APP_IDLE;
	}

	/**
	 * @return true if app in APP_DETACH state
	 */
	public boolean isAppDetach() {
		return state == APP_DETACH;
	}
	 /**
	 * @return true if device now idle
	 */
	public boolean isDfuIdle ()          {   return state == DFU_IDLE; }

	 /* states for DFU_DNLOAD (download) requests */
	 /**
	 * @return true if in DFU_DNLOAD_SYNC state
	 */
	public boolean isDfuDnloadSync () {  return state == DFU_DNLOAD_SYNC;  }
	 /**
	 * @return true if in dnloadBusy
	 */
	public boolean isDfuDnbusy ()     {    return state == DFU_DNBUSY; }
	 /**
	 * @return true if in dnloadIdle
	 */
	public boolean isDfuDnloadIdle () {    return state == DFU_DNLOAD_IDLE; }
	 
	 /* states for the manifestation phase */
		/**
		 * @return true if in manifestSync state
		 */
		public boolean isDfuManifestSync () {   return state == DFU_MANIFEST_SYNC; }
		 /**
		 * @return true if in DFU_MANIFEST state
		 */
		public boolean isDfuManifest () {    return state == DFU_MANIFEST; }

	 /**
		 * @return true if in DFU_MANIFEST_WAIT_RESET state
		 */
		public boolean isDfuManifestWaitReset () { return state == DFU_MANIFEST_WAIT_RESET; }

	 
	 /* DFU_UPLOAD (upload) request state */
		/**
		 * @return true if in DFU_UPLOAD_IDLE state
		 */
		public boolean isDfuUploadIdle ()     {  return state == DFU_UPLOAD_IDLE;    }

	 /* error state */
		/**
		 * @return true if in DFU_ERROR state
		 */
		public boolean isDfuError ()   {  return state == DFU_ERROR;  }
	

    /**
     * Decoded state of the device, see the definitions above for APP_* or DFU_*
     */
    int state;
    
    /**
     * Decoded status, see DfuStatus for details
     */
    DfuStatus status;
    
    /**
     * Integer Index to descriptor string, if relevant.
     */
    int stringIndex;
    
    /**
     * Advised polling time, taken from the three bytes following the status byte.
     */
    int pollTimeout;

    /**
     * @param d the USB device to get status from
     * @throws IOException if the USB control request fails
     * @throws InterruptedException if no reply of valid length arrives within the retries.
     */
	DfuStatusResponse(Device d)  throws IOException, InterruptedException {
    	int retries = 0;
    	ControlMessage message = new ControlMessage();
    	// Request code 0x03 is DFU GET_STATUS; request type 0xA1 is a device-to-host, class,
    	// interface request.
    	byte DFU_GET_STATUS = (byte) 0x03; // note unsigned
        message.setRequestType((byte)0xA1);
        message.setRequest(DFU_GET_STATUS); 
        message.setIndex((short)0);
        message.setValue((short)0);
        // Up to six attempts in all (first try plus five retries), each with a fresh 6-byte buffer
        // and its own five low-level control retries.
        do {
        	byte[] buffer = new byte[6]; 
        	message.setBuffer(buffer);
            USBupgrader.controlWithRetry(d, message, 5); 
            buffer = message.getBuffer();
            
            // A reply shorter than the six status bytes is ignored and retried, leaving the fields
            // unset.
            if(buffer != null && buffer.length >= 6) {
                status = DfuStatus.fromCode(buffer[0] & 0xFF);
                // Poll timeout is a 24-bit little-endian value; bytes 01 02 03 give 0x030201 =
                // 197121.
                pollTimeout = buffer[1] & 0xFF; // lsb
                pollTimeout = pollTimeout | ((buffer[2] & 0xFF) << 8); // interior byte
                pollTimeout = pollTimeout | ((buffer[3] & 0xFF) << 16); // high byte
                state = buffer[4] & 0xFF;
                stringIndex = buffer[5] & 0xFF;
            	return; // this is the win path.
            }
        } while(retries++ < 5);

        // Reached only when every attempt returned a missing or short buffer.
        throw new InterruptedException("DFUgetStatus buffer length bad!"); //$NON-NLS-1$
    }
}
