/*
 * Represents a physical key-matrix switch as a gesture: it stores a matrix code and a signed key
 * row. The constructor parses these from the element and encodes the row into gestureType.
 * saveAttributes writes them back, or delegates to the dominant override. sendSwitchPacket sends
 * the type and a code word carrying a sequence number, then the inherited events.
 */
package quadevel.evmaps;

import java.io.IOException;

import org.jdom.Element;

import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;

class KeySwitch extends Gesture {
    int matrixCode = 0;
    int keyRow = 0;
    
    static String KEY_SWITCH_ELEMENT = "KeySwitch";
    
    
    void setKeyRow( int _row) {
        keyRow = _row;
        // Clears the row bits before setting new ones. A negative row sets 0x8000 and a
        // non-negative row sets 0x4000, with the row's magnitude at bits 16 to 19. For example, -3
        // ORs in 0x38000 and 2 ORs in 0x24000.
        gestureType &= ~0xFC000;
        if ( keyRow < 0)
            gestureType |= 0x8000 | (( -keyRow & 0xF) << 16 );
        else
            gestureType |= 0x4000 | (( keyRow & 0xF) << 16 );
    }
    
    /** save off gesture and event attributes */
    synchronized void saveAttributes( Element parent ) {
        if (isOverridden()) {
            getDominantKeySwitch().saveAttributes( parent);
            return;
        } else {
            Element subtree = new Element( KeySwitch.KEY_SWITCH_ELEMENT );
            parent.addContent( subtree );
            subtree.addAttribute( "matrixCode", ("0x"+Integer.toHexString(matrixCode) ) );
            subtree.addAttribute( "keyRow", ( Integer.toString(keyRow) ) );
            super.saveAttributes( subtree );
        }
    }
    
    public KeySwitch getDominantKeySwitch() {
        return (KeySwitch) getDominantGesture();
    }

    /** send message to device */
    public void sendSwitchPacket( PacketHandler ph, int sequenceNumber )
            throws IOException {
        
        mapper.printSendPacket("(sending switch "+matrixCode+" act 0x"+Integer.toHexString(gestureType)+")",3);

        Packet p = new Packet();
        p.setMsgType((byte) 0x81 );
        p.setMsgFlags((byte) 1);
        int[] packetData = new int[2];
        packetData[0] = gestureType;
        // The low half carries the matrix code and the high half the sequence number plus one; for
        // example sequence 0 with code 0x2A gives 0x1002A.
        packetData[1] = matrixCode | (((sequenceNumber+1)&0xFFFF)<<16);
        p.setDataInts( packetData );
        ph.sendPacket(p);
        
        super.send2GestureProcessor( ph );

    }
        
    public KeySwitch( Element xmlTree, Mapper map ) {
        super( xmlTree, map );
            gestureType = keySwitchMask;
        try {
            String keyCodeString = xmlTree.getAttributeValue("matrixCode");
            if ( keyCodeString != null ) {
                // If "0x" appears anywhere in the text, the part after it is parsed as hex, so
                // "0x1F" gives 31; otherwise the text is parsed as decimal.
                int xval_index = keyCodeString.indexOf("0x");
                if ( xval_index != -1 ) {
                    matrixCode = Integer.parseInt( keyCodeString.substring( xval_index+2 ),16 );
                } else {
                    matrixCode = Integer.parseInt( keyCodeString );
                }
            }
            String keyRowString = xmlTree.getAttributeValue("keyRow");
            if ( keyRowString != null ) {
                int row = Integer.parseInt( keyRowString );
                setKeyRow( row);
            }
        } catch ( Exception e ) {  
            Mapper.printblueln("Improperly formatted keyswitch element");
            e.printStackTrace();
        }
    }

}
