/*
 * Holds a device's configuration and self-test counters decoded from fixed byte offsets of one
 * packet's data, with checks over them. The packet constructor fills the fields and sets valid.
 * isUsable and hasSensorFault read those fields. sensorsPass stores the fault result in passing,
 * which a subclass reuses for its own checks.
 */
package quadevel.firmup;

import quadevel.hid.Packet;

/**
 * Device configuration and self-test data parsed from a packet.
 */
public class ConfigBlock {

    int badDataBus;
    int badAddrBus;
    int badXilinxBus;
    int rightMux;
    int leftMux;
    int badCypressBus;    
    int echoGood;
    int echoRcv;
    int konfigFile;
    int packetsLoaded;
    int loadErrors;
    int errorCode;
    int sensorGain;
    int dielectric;
    int sensorsBad;
    int tooLow;
    int tooHigh;
    int framesBad;
    int postCancel;
    int recognized;
    int keymatrix;
    int keymatrixVersion;
    int countryCode;
    int loadedSpell;
    int markov;
    /**
     * Stays false until sensorsPass has run.
     */
    boolean passing = false;
    public boolean valid = false;

    boolean hasSensorFault() {
        return(sensorsBad > 0 
               || tooLow > 0 
               || tooHigh > 0);
    }
    
    public boolean isUsable() {
      // All three conditions must hold: a parsed packet, a nonzero config number and no load
      // errors.
      return valid && konfigFile > 0 && loadErrors == 0;
    }

    /**
     * Stores the sensor fault state in passing.
     * @return passing or not
     */
    boolean sensorsPass() {
        passing = !hasSensorFault();
        return passing;
    }

    /**
     * Get a barebones/uninitialized config block.
     */
    public ConfigBlock() {
    }

    /**
     * Get a ConfigBlock from a packet.
     *
     * @param pkt The packet to extract data from.
     */
    public ConfigBlock(Packet pkt) {
        // A null packet leaves every field at 0 and valid false, so isUsable returns false.
        if( pkt == null ) {
            valid = false;
            return;
        }

        badDataBus = pkt.getDataInt(0);
        badAddrBus = pkt.getDataInt(4);
        badXilinxBus = pkt.getDataUShort(8);
        leftMux = pkt.getDataByte(10);
        rightMux = pkt.getDataByte(11);
        badCypressBus = pkt.getDataUShort(12);
        echoRcv = pkt.getDataByte(14);
        echoGood = pkt.getDataByte(15);
        // Byte 16 and the 16-bit value at offset 16 share bits. konfigFile takes the low 4 bits of
        // the byte and packetsLoaded the upper 12 bits of the 16-bit value; e.g.
        // getDataUShort(16)=0x1234 gives 0x1234&0xFFF0=0x1230, then >>4 = 0x123 = 291.
        konfigFile = pkt.getDataByte(16) & 0x000f;
        packetsLoaded = ( pkt.getDataUShort(16) & 0xFFF0 ) >> 4;
        loadErrors = pkt.getDataByte(18);
        errorCode = pkt.getDataByte(19);
        sensorGain = pkt.getDataUShort(20) & 0xFFFF;
        dielectric = pkt.getDataByte(23);
        sensorsBad = pkt.getDataInt(24);
        tooLow = pkt.getDataInt(28);
        tooHigh = pkt.getDataInt(32);
        framesBad = pkt.getDataUShort(36);
        postCancel = pkt.getDataUShort(38);
        recognized = pkt.getDataInt(40);
        loadedSpell = pkt.getDataUShort(44);
        markov = pkt.getDataUShort(46);

        // Offsets 48 to 52 are read only when the data is longer than 48 bytes; shorter packets
        // leave keymatrixVersion, keymatrix and countryCode at 0.
        if(pkt.getDataLength()>48) {
            keymatrixVersion = pkt.getDataUShort(48);
            keymatrix = pkt.getDataUShort(50);
            countryCode = pkt.getDataByte(52);
        }

        valid = true;
    }
}
