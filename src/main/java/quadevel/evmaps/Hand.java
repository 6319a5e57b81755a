/*
 * Models one hand's gesture set: its side, its enabled gesture categories, a 14-slot finger array
 * and a list of ChordSettings. The XML constructor reads the side from the name attribute and
 * stores the hand in the matching mapper slot. It then calls initialize, parses the chords and the
 * EnabledGestures child, applies any TransformLayout, and finally publishes the flag set to the
 * user options. Saving, display output, counting, error checks, highlight masks and sending all
 * loop over the chord list, and several of them hand the call to the dominant hand when this one
 * is overridden. Layout transforms move the tap-area keys that belong to this side, along with
 * fingers 1 to 5.
 */
package quadevel.evmaps;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Element;

import quadevel.hid.PacketHandler;

/**
 * The top level event class.  Contains all of the gestures associated with a hand
 */
public class Hand extends Gesture {

    /**
     * Used as the XML element name when saving and returned by getCommonClassName.
     */
    static String handTypeName = "Hand";

    // -1 = left hand, 1 = right hand
    //  0 = either hand, 2 = both hands
    int side;

    /**
     * Published to the user options under this hand's side, both in initialize and at the end of
     * the XML constructor.
     */
    EventCategorySet enabledGestures;
    /**
     * Slots 1 to 5 are used by applyTransform; parseFingerDefinition and setFingerPosition index
     * the array by a caller-supplied number, so any index outside 0 to 13 throws.
     */
    Finger[] fingers;	                    // array of 14 fingers
    LinkedList gestures;                    // list of gestures


    /**
     * Replaces the flag set, fingers and chord list with fresh ones and publishes the flag set
     * under the current side, so side must already be set.
     */
    private void initialize(Mapper mapper)
    {
        enabledGestures = new EventCategorySet();
        mapper.userOptions.setFlagSet(enabledGestures, side);
        fingers = new Finger[14];	// 14 finger array
        for (int i=0; i<14; i++)
            fingers[i] = new Finger();
        gestures = new LinkedList();
    }

    public EventCategorySet getEnabledGestures()
    {
        return enabledGestures;
    }

    void setEnabledGestures(EventCategorySet eg)
    {
        enabledGestures = eg;
    }

    // when the hands are swapped, left and right resolve to each other
    Hand resolveSideHand()
    {
        // Only left (-1) and right (1) are swapped when the left-handed option is on; Either (0)
        // and Both (2) always resolve to this hand.
        if (mapper.userOptions.isLeftHanded())
        {
            if (side == -1)
                return mapper.rightHand;
            else if (side == 1)
                return mapper.leftHand;
        }
        return this;
    }

    public Icon mirrorIcon(Icon subjectIcon, boolean allowWarnings)
    {
        // Non-ImageIcon icons, and icons whose size is not yet known (negative width or height),
        // are returned unchanged.
        if (!(subjectIcon instanceof ImageIcon))
            return subjectIcon;

        // both hands, or an old imager version, show the image and its mirror side by side
        boolean bothImages = (side == 2) ||
                (allowWarnings &&(mapper.getImagerVersion().getFirmwareVersion() <= 50));

        if ((side == 1) && !bothImages)
            return subjectIcon;     // just leave it

        Image origImage = ((ImageIcon)subjectIcon).getImage();
        int origWidth = origImage.getWidth( null );
        int origHeight = origImage.getHeight( null );
        if ((origWidth < 0) || (origHeight < 0))
            return subjectIcon;

        // Example with a 20-pixel-wide image: Both gives a canvas 52 wide, with the mirror in
        // columns 0-19 and the normal copy drawn from x=26; a left hand alone gives a 20-wide
        // mirror.
        int newWidth = origWidth;
        int betweenGap = 12;	// 12 pixels between right image

        if (bothImages)
            newWidth += (betweenGap + origWidth);
        BufferedImage mirrorImage = new BufferedImage(
                newWidth, origHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2D = mirrorImage.createGraphics();
        g2D.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );

        // first draw the left image
        if (side != 1)
        {
            // Flips x about the image: pixel column x, which spans x to x+1, lands on origWidth-1-x,
            // so the mirror fills columns 0 to origWidth-1.
            AffineTransform at = new AffineTransform(-1.0f, 0.0f, 0.0f, 1.0f,
                    origWidth, 0.0f);

            g2D.drawImage( origImage, at, null );
        }
        // For Either without the side-by-side canvas, this copy starts past the canvas width and
        // is clipped away, so only the mirror shows; a left hand on old firmware gets the wide
        // canvas with its right part left empty.
        if (side != -1)
        {
            AffineTransform at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f,
                    origWidth + betweenGap/2 , 0.0f);

            g2D.drawImage( origImage, at, null );
        }

        return new ImageIcon( mirrorImage );
    }

    public Icon getIcon()
    {
        // Built once and kept in the inherited icon field; when the gesture has no URL of its own
        // the generic hand image is used, and it is mirrored according to this hand's side.
        if (icon == null)
        {
            URL iconURL = getIconURL();
            if (iconURL == null)
                iconURL = getClass().getResource("editor/images/Hand20.gif");

            if (iconURL != null)
                icon = mirrorIcon(new ImageIcon(iconURL), true);
        }
        return icon;
    }

    public Hand getParentHand()
    {
        return this;
    }

    /**
     * Sums the counts reported by each chord, so this total covers the chords' own gestures rather
     * than the number of list entries.
     */
    public int countGestures()
    {
        int sum = 0;
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            sum += ((ChordSettings)iter.next()).countGestures();
        return sum;
    }

    synchronized void writeDisplayAttributes(Element parent)
    {
        // An overridden hand writes its dominant hand's data in its place and writes nothing of
        // its own.
        if (isOverridden())
        {
            getDominantHand().writeDisplayAttributes(parent);
            return;
        }

        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            ((ChordSettings)iter.next()).writeDisplayAttributes(parent);
    }

    // editor API
    synchronized void saveAttributes(Element parent)
    {
        if (isOverridden())
        {
            getDominantHand().saveAttributes(parent);
            return;
        }

        // create JDOM hand element
        Element eHand = new Element(handTypeName);
        parent.addContent(eHand);
        eHand.addAttribute("name", getHandName());
        // save in a child of the element we just created
        enabledGestures.appendTo(eHand, "EnabledGestures");


        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            ((ChordSettings)iter.next()).appendToXML(eHand, ChordSettings.chordLabel);
        super.saveAttributes(eHand);
    }

    /**
     * Any side value other than -1, 0, 1 or 2 gives "?".
     */
    public String getHandName()
    {
        String retStr;
        if (side == -1)
            retStr = new String("Left");
        else if (side == 1)
            retStr = new String("Right");
        else if (side == 0)
            retStr = new String("Either");
        else if (side == 2)
            retStr = new String("Both");
        else
            retStr = new String("?");
        return retStr;
    }

    /**
     * Types are compared with the top four bits (0xf000) masked off, so 0x1023 and 0x2023 count as
     * a conflict. Only old chords whose zone is null are removed, each with a warning. iter.remove
     * lets the list shrink during the walk without a ConcurrentModificationException.
     */
    void removeConflictingGestures(ChordSettings newGesture)
    {
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
        {
            ChordSettings oldGesture = (ChordSettings)iter.next();
            if ((oldGesture.getGestureType() &~0xf000) ==
                    (newGesture.getGestureType() &~0xf000))
            {
                if (oldGesture.zone == null)
                {
                    // generate warning
                    addParseWarning("Replacing existing " +
                            oldGesture.displayLabel + " chord from hand " +
                            side, 1, null);
                    iter.remove();	// remove existing gesture
                }
            }
        }
    }


    // look for a gesture of the same type
    GestureTreeNode findTreeNodeFor(ChordSettings newGesture)
    {
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
        {
            Gesture otherGesture = (ChordSettings)iter.next();
            if (otherGesture.getGestureType() != newGesture.getGestureType())
                continue;

            if (otherGesture.treeNode != null)
                return otherGesture.treeNode;
        }
        return null;
    }

    protected GestureTreeNode createTreeNode(GestureTreeNode intoNode)
    {
        // Each chord's node is created under the hand's new node; if the base class returns null,
        // no chord nodes are made.
        GestureTreeNode newTreeNode = super.createTreeNode(intoNode);
        if (newTreeNode != null)
        {
            Iterator iter = gestures.iterator();
            while (iter.hasNext())
                ((ChordSettings)iter.next()).createTreeNode(newTreeNode);
        }
        return newTreeNode;
    }


    /**
     * Expected form is "keyword index scale x y"; for example "finger 2 1.0 3.5 -1.2" sets
     * fingers[2] to scale 1.0 at (3.5, -1.2). A parse error or a bad index adds a warning, but the
     * result is true either way.
     */
    boolean parseFingerDefinition(String fingInfo)
    {
        StringTokenizer fingerParse = new StringTokenizer(fingInfo);
        try
        {
            // first token is the keyword
            fingerParse.nextToken();
            int fingIdx = Integer.parseInt(fingerParse.nextToken());

            String scaleStr = fingerParse.nextToken();
            String xStr = fingerParse.nextToken();
            String yStr = fingerParse.nextToken();

            fingers[fingIdx] = new Finger(
                    fingIdx,side,
                    Float.valueOf(scaleStr).floatValue(),
                    Float.valueOf(xStr).floatValue(),
                    Float.valueOf(yStr).floatValue());
        }
        catch (Exception e)
        {
            addParseWarning("Improper finger definition:  "+fingInfo,
                    1, null);
            e.printStackTrace();
        }
        return true;
    }

    void applyTransform(float tx, float ty, float theta, float slant,
            float xs, float ys)
    {
        // Any nonzero rotation sets the tap areas' slideRight flag.
        if (theta != 0)
            mapper.getTapAreas().slideRight = true;
        // save off a few finger baseline coordinates
        float xorg = fingers[1].position.x;
        float yorg = fingers[3].position.y;

        // only keys on this hand's side are transformed
        Iterator iter = mapper.getTapAreas().areaIterator();
        while (iter.hasNext())
        {
            SurfaceKey key = (SurfaceKey)iter.next();
            // A key is taken when the hand is Either, when its finger index has the sign of side,
            // or when its x lies on this side. Keys at x == 0 go to the right hand, or to Both.
            if ((side == 0) ||
                    (key.fingerIndex * side > 0) ||
                    (key.center.x * side > 0) ||
                    ((key.center.x == 0) && (side > 0)))
            {
                key.transform(tx, ty, theta, xorg, yorg, xs, ys);
                key.rotate(slant);
            }
        }
        // Fingers are transformed after the keys, so moving the fingers does not change the pivot
        // the keys used.
        for (int i=1; i<=5; i++)
            fingers[i].transform(tx, ty, theta, xorg, yorg, xs, ys);
    }

    /**
     * Each attribute that is missing keeps its identity default (shift 0, scale 1, angle 0);
     * rotate and slant are read in degrees and turned into radians, so rotate="90" gives about
     * 1.5708. A parse failure adds a warning and skips the transform completely.
     */
    void loadTransformLayout(Element transElement, Mapper mapper)
    {
        // Transformation XML definitions
        final String txName = "xtrans";
        final String tyName = "ytrans";
        final String slantName = "slant";
        final String txScaleName = "xscale";
        final String tyScaleName = "yscale";
        final String rotName = "rotate";

        float txArg = 0.0f;
        float tyArg = 0.0f;
        float rotz = 0.0f;
        float xScale = 1.0f;
        float yScale = 1.0f;
        float xSlant = 0;
        try
        {
            String trans;

            trans = transElement.getAttributeValue(txName);
            if (trans != null)
                txArg = Float.valueOf(trans).floatValue();
            trans = transElement.getAttributeValue(tyName);
            if (trans != null)
                tyArg = Float.valueOf(trans).floatValue();
            trans = transElement.getAttributeValue(rotName);
            if (trans != null)
                rotz = (float)(Math.PI * Float.valueOf(trans).
                        doubleValue()/180);
            if (rotz != 0)
                mapper.getTapAreas().slideRight = true;

            trans = transElement.getAttributeValue(slantName);
            if (trans != null)
                xSlant = (float)(Math.PI * Float.valueOf(trans).
                        doubleValue()/180);

            trans = transElement.getAttributeValue(txScaleName);
            if (trans != null)
                xScale = Float.valueOf(trans).floatValue();
            trans = transElement.getAttributeValue(tyScaleName);
            if (trans != null)
                yScale = Float.valueOf(trans).floatValue();
            applyTransform(txArg, tyArg, rotz, xSlant, xScale, yScale);
        }
        catch (Exception e)
        {
            addParseWarning("Improperly formatted key layout transform element:  ",
                    1, transElement);
            e.printStackTrace();
        }
    }

    // keyword xtrans ytrans rotate-degrees [xscale [yscale]]
    boolean parseTransformDefinition(Mapper mapper, String lpInfo)
    {
        StringTokenizer lpParse = new StringTokenizer(lpInfo);
        float txArg = 0.0f;
        float tyArg = 0.0f;
        float xSlant = 0.0f;
        float rotz = 0.0f;
        float txScale = 1.0f;
        float tyScale = 1.0f;
        try
        {
            lpParse.nextToken();

            txArg = Float.valueOf(lpParse.nextToken()).floatValue();
            tyArg = Float.valueOf(lpParse.nextToken()).floatValue();
            rotz = (float)(Math.PI * Float.valueOf(lpParse.nextToken()).
                    doubleValue()/180);
            if (lpParse.hasMoreTokens())
                txScale = Float.valueOf(lpParse.nextToken()).floatValue();
            if (lpParse.hasMoreTokens())
                tyScale = Float.valueOf(lpParse.nextToken()).floatValue();

            applyTransform(txArg, tyArg, rotz, xSlant, txScale, tyScale);
        }
        catch (Exception e)
        {
            addParseWarning("Improperly formatted trans/rot definition:  "+lpInfo,
                    1, null);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Expected form is "keyword degrees"; every other argument passed on is 0 or 1, so only the
     * slant has any effect.
     */
    boolean parseColumnSlant(Mapper mapper, String lpInfo)
    {
        StringTokenizer lpParse = new StringTokenizer(lpInfo);
        float txArg = 0.0f;
        float xSlant = 0.0f;
        float tyArg = 0.0f;
        float rotz = 0.0f;
        float txScale = 1.0f;
        float tyScale = 1.0f;
        try
        {
            lpParse.nextToken();

            xSlant = (float)(Math.PI * Float.valueOf(lpParse.nextToken()).
                    doubleValue()/180);
            applyTransform(tyArg, tyArg, rotz, xSlant, txScale, tyScale);
        }
        catch (Exception e)
        {
            addParseWarning("Improper key column slant definition:  " + lpInfo,
                    3, null);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Replaces the finger with a new one at scale 1.0.
     */
    boolean setFingerPosition(int fingIdx, float xPos, float yPos)
    {
        fingers[fingIdx] = new Finger(fingIdx, side, 1.0f, xPos, yPos);
        return true;
    }

    // compute highlight flag for warnings
    public int computeHighlightMask()
    {
        // The hand's own mask is combined by OR with each chord's mask, and the result is stored
        // in highlightFlags as well as returned.
        highlightFlags = getHighlightMask();
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            highlightFlags |= ((ChordSettings)iter.next()).
            computeHighlightMask();
        return highlightFlags;
    }

    public int checkForErrors(boolean loudParse)
    {
        // The highlight mask is refreshed first; the error count is the base count plus each
        // chord's count.
        computeHighlightMask();
        errorCount = super.checkForErrors(loudParse);
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            errorCount += ((ChordSettings)iter.next()).checkForErrors(loudParse);
        return errorCount;
    }


    // an "either" hand is sent twice, once as left and once as right
    public void send2GestureProcessor(PacketHandler handler)
            throws IOException
    {
        mapper.printSendPacket("(sending " + side + " hand)", 1);
        // For Either, side is set to -1 and then 1 while the dominant chords are sent, and reset
        // to 0 afterwards; if a send throws, side stays at -1 or 1.
        boolean generateSecondHand = (side == 0);
        if (generateSecondHand)
            side = -1;           // left hand first

        // first generate the left hand
        Iterator iter = gestures.iterator();
        while (iter.hasNext())
            ((ChordSettings)iter.next()).getDominantChord().send2GestureProcessor(handler);

        // then generate the right hand
        if (generateSecondHand)
        {
            side = 1;
            iter = gestures.iterator();
            while (iter.hasNext())
                ((ChordSettings)iter.next()).getDominantChord().send2GestureProcessor(handler);
            side = 0;
        }
    }


    public Hand getDominantHand()
    {
        return (Hand)getDominantGesture();
    }

    public String getCommonClassName()
    {
        return "Hand";
    }

    public boolean equals(Object obj)
    {
        // Two hands are equal when their sides match and their chord lists are equal element by
        // element.
        return (obj != null) &&
        (obj instanceof Hand) &&
        (side == ((Hand)obj).side) &&
        gestures.equals(((Hand)obj).gestures);
    }

    public String toString()
    {
        // The label comes from the resolved side hand's dominant gesture; when that label is null
        // or empty, this hand's dominant displayLabel is used.
        String sideTreeLabel = resolveSideHand().getDominantGesture().treeLabelValue;
        if (sideTreeLabel == null || sideTreeLabel.equals(""))
            return getDominantGesture().displayLabel;
        return sideTreeLabel;
    }

    /**
     * Sets side before initialize so that the flag set is published under this side, and uses the
     * hand name as the starting tree label.
     */
    Hand(Mapper mapper, int handSide)
    {
        super(mapper,0,null);
        side = handSide;
        initialize(mapper);
        treeLabel = treeLabelValue = getHandName();
    }

    Hand(Element e, Mapper mapper)
    {
        super(e,mapper);

        // Matching ignores case; any other name adds two warnings and becomes Either. The hand
        // stores itself in the mapper slot for its side, replacing whatever was there.
        String handName = e.getAttribute("name").getValue();
        displayLabel = handName;
        if (handName.equalsIgnoreCase("left"))
        {
            side =  -1;
            mapper.leftHand = this;
        }
        else if (handName.equalsIgnoreCase("right"))
        {
            side =  1;
            mapper.rightHand = this;
        }
        else if (handName.equalsIgnoreCase("both"))
        {
            side =  2;
            mapper.bothHands = this;
        }
        else
        {
            if (!handName.equalsIgnoreCase("either"))
            {
                addParseWarning("Hand name must be one of:  " +
                        "Left, Right, Both, Either", 1, e);
                addParseWarning("Choosing 'Either' hand by default", 1, e);
            }
            side =  0;
            mapper.eitherHand = this;
        }
        // The default label is applied only when no treeLabel came from the XML.
        // Set as the stored label too, since deriving the labels copies that over this one.
        if (treeLabel == null)
            treeLabel = treeLabelValue = getHandName() + " Hand Gestures";

        // This runs after side is set, so setFlagSet sees the right side; it also
        // clears gestures before the chords are added.
        initialize(mapper);

        // Chords are added in document order, each created with this hand as its owner.
        List gestureEntries =  e.getChildren(ChordSettings.chordLabel);
        Iterator iter = gestureEntries.iterator();
        while (iter.hasNext())
        {
            Element gestureEntry = (Element)iter.next();
            gestures.add(new ChordSettings(gestureEntry, mapper, this));
        }

        // When present, this set replaces the default one built by initialize, and the final
        // setFlagSet call publishes it.
        Element gestureGroupsElem = e.getChild("EnabledGestures");
        if (gestureGroupsElem != null)
            enabledGestures = new EventCategorySet(gestureGroupsElem);

        // The layout transform runs after the chords are loaded and moves the mapper's shared
        // tap-area keys.
        Element layoutElement = e.getChild("TransformLayout");

        if (layoutElement != null)
            loadTransformLayout(layoutElement, mapper);
        // publish gesture groups
        mapper.userOptions.setFlagSet(enabledGestures, side);
    }
}
