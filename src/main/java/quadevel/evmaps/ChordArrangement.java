/*
 * Holds a chord arrangement template: up to five x,y points read from TemplatePoint children, a
 * name and an optional best_fingers string. The constructor parses the XML and registers the
 * arrangement in the mapper's arrangement templates. It also folds the point count into
 * gestureType. appendToXML writes the points back out, or only a reference or the dominant
 * override's data. send2GestureProcessor sends the type and points to the device, either as
 * fixed-point shorts or as raw float bits.
 */
package quadevel.evmaps;

import java.io.IOException;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

import quadevel.hid.PacketHandler;

public class ChordArrangement extends Gesture {
    boolean active;
    /**
     * Upper bound on template points; xs and ys are always allocated at this size, and the
     * constructor stops reading after this many.
     */
    static final int MAX_TEMPLATE_POINTS = 5;
    /**
     * Count of valid entries in xs and ys; slots at or beyond it are ignored by serialization,
     * packets, clone and equals.
     */
    int pointCount;
    float[] xs;
    float[] ys;
    String name;
    String bestFingers;
    
    public void setActive(boolean state) {
        active = state;
    }
    public boolean isActive() {
        return active;
    }
    
    public int getPointCount() {
    	return pointCount;
    }
       
    synchronized void appendToXML(Element parent, String tag) {
        // A template written under a tag without "Template" in it becomes only an arrangement_ref
        // attribute naming the macro; the full point list is written only for template tags or
        // non-template arrangements.
        if ( isTemplate() && tag != null && tag.indexOf("Template" ) == -1 ) {
            parent.addAttribute("arrangement_ref", macroName);
            return;
        }
        if (isOverridden()) {
            // An overridden arrangement writes its dominant override instead of itself, so the
            // saved data reflects the active definition.
            getDominantArrangement().appendToXML( parent, tag);
            return;
        } else {
            Element subtree = new Element( name );
            parent.addContent( subtree );
            if (bestFingers != null) subtree.addAttribute("best_fingers", bestFingers);
            for ( int i = 0; i < pointCount; i++ ) {
                Element point = new Element( "TemplatePoint" );
                point.addAttribute( "X", Mapper.decimalFormat.format( (xs[i] ) ) );
                point.addAttribute( "Y", Mapper.decimalFormat.format( (ys[i] ) ) );
                subtree.addContent( point );
            }
            super.saveAttributes( subtree );
        }
    }
    
    /** one bit per finger letter found in best_fingers */
    public int getBestFingersMask() {
    	// Letters are matched case-sensitively, and their order and repeats do not matter; for
    	// example "TIM" sets bits 1, 2 and 3, giving 0x0E, while a null string gives 0.
    	int mask = 0;
        if ( bestFingers != null ) {
			if ( bestFingers.indexOf('S') != -1 ) mask |= 0x01;
			if ( bestFingers.indexOf('T') != -1 ) mask |= (0x01) << 1;
	        if ( bestFingers.indexOf('I') != -1 ) mask |= (0x01) << 2;
	        if ( bestFingers.indexOf('M') != -1 ) mask |= (0x01) << 3;
	        if ( bestFingers.indexOf('R') != -1 ) mask |= (0x01) << 4;
	        if ( bestFingers.indexOf('P') != -1 ) mask |= (0x01) << 5;
        }

        return mask;
        
    }

    /** send message to device */
    public void send2GestureProcessor( PacketHandler ph )
            throws IOException {
        quadevel.hid.Packet p = new quadevel.hid.Packet();
        p.setMsgType( (byte) 0x81 );
        p.setMsgFlags( (byte) 0x01 );

        mapper.printSendPacket("\t(Sending chord arrangement: '"+this+"')", 2);

        if ( Mapper.fixedPointPackets ) {
            // Fixed-point layout: type low half, type high half, then x,y pairs. For example 3 points
            // give 8 shorts.
            short[] shortPacketData = new short[2+2*pointCount];
            // gestureType is split into a low half and a high half; for example 0x00030005 becomes
            // the shorts 0x0005 then 0x0003.
            shortPacketData[0] = (short) (gestureType & 0xFFFF);
            shortPacketData[1] = (short) ( (gestureType>>16) & 0xFFFF);
            int shortsIndex = 2;
            for ( int i = 0; i < pointCount; i++ ) {
                shortPacketData[shortsIndex++] = SurfaceKey.toShortUnits( (double)xs[i] );
                shortPacketData[shortsIndex++] = SurfaceKey.toShortUnits( (double)ys[i] );
            }
            p.setDataShorts(shortPacketData);

        } else {

            // The fixed length of 12 holds the type, a zero word and room for MAX_TEMPLATE_POINTS
            // x,y pairs; with fewer points the trailing slots stay zero.
            int[] intPacketData = new int[12];
            intPacketData[0] = gestureType;
            intPacketData[1] = 0;
            int intsIndex = 2;
           for ( int i = 0; i < pointCount; i++ ) {
                // floatToIntBits carries the raw IEEE 754 bit pattern of each coordinate, not a
                // rounded integer.
                intPacketData[intsIndex++] = Float.floatToIntBits( xs[i] );
                intPacketData[intsIndex++] = Float.floatToIntBits( ys[i] );
            }
            p.setDataInts(intPacketData);
        }
        ph.sendPacket(p);
    }

    public ChordArrangement getDominantArrangement() {
        return (ChordArrangement) getDominantGesture();
    }

    public Object clone() {
        // New arrays keep the copy from sharing point storage with this object; only the first
        // pointCount entries are copied and the rest stay zero.
        ChordArrangement copy = (ChordArrangement) super.clone();
        copy.xs = new float[xs.length];
        copy.ys = new float[ys.length];
        
        for ( int i = 0; i < pointCount; i++ ) {
            copy.xs[i] = xs[i];
            copy.ys[i] = ys[i];
        }
        
        return copy;
    }

    public boolean equals(Object o) {
        if ( o != null && o instanceof ChordArrangement ) {
            ChordArrangement oo = (ChordArrangement) o;
            // Points are compared only up to pointCount and in order, so the same points listed in
            // a different order are not equal.
            if ( super.equals(oo) && (pointCount == oo.pointCount) ) {
                for ( int i = 0; i < pointCount; i++ ) {
                    if ( xs[i] != oo.xs[i] || ys[i] != oo.ys[i] ) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    ChordArrangement( Element xmlTree, Mapper map ) {
        super ( xmlTree, map );
        // Registration happens before the points are parsed, against the mapper's arrangement
        // template map.
        registerMacro( map.arrangementTemplates );
        gestureType = arrangementMask;
       
        name = xmlTree.getName();
        bestFingers = xmlTree.getAttributeValue("best_fingers");

        xs = new float[MAX_TEMPLATE_POINTS];
        ys = new float[MAX_TEMPLATE_POINTS];
        pointCount = 0;
        for ( Iterator i = xmlTree.getChildren( "TemplatePoint" ).iterator();
                i.hasNext(); ) {
            // A sixth TemplatePoint triggers a warning and ends parsing; the first five points are
            // kept.
            if ( pointCount >= MAX_TEMPLATE_POINTS ) {
                addParseWarning("Defining too many arrangement template points: "+pointCount, 4, xmlTree);
                break;
            }
            Element point = (Element) i.next();
            try {
                Attribute x_A = point.getAttribute("X");
                // A missing X or Y attribute leaves that coordinate at the array default of 0.0.
                if ( x_A != null ) xs[pointCount] = x_A.getFloatValue();
                Attribute y_A = point.getAttribute("Y");
                if ( y_A != null ) ys[pointCount] = y_A.getFloatValue();
            } catch (DataConversionException e) {
                // A point whose value fails to convert is still counted, so it keeps whatever
                // coordinates were set before the failure, or zero.
                addParseWarning("ChordArrangement: "+e.getMessage(), 2, xmlTree);
                e.printStackTrace();
            }
            pointCount++;
        }
        // The point count is ORed into gestureType; for example three TemplatePoint children give
        // arrangementMask | 3.
        gestureType = gestureType | pointCount;
        
    }
}
