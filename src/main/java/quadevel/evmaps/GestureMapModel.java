/*
 * Draws a mapper's surface keys as labelled ovals on a canvas sized to the sensor's aspect ratio.
 * The user can drag a key to create an offset override, and the layout can be printed with
 * alignment marks. A mouse press picks a key within a small pixel radius and reports it to an
 * attached editor. A drag converts pixel deltas to surface units and redraws in XOR mode, so each
 * draw erases the previous one. selectedArea and dragPoint are shared by the mouse handlers and
 * the drawing code; main parses options, builds the model and shows it in a window.
 */
package quadevel.evmaps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Iterator;

import javax.swing.JFrame;

import quadevel.evmaps.editor.MappingEditor;
import quadevel.hid.SurfaceConfig;

public class GestureMapModel extends Mapper 
  implements MouseMotionListener, MouseListener, Printable
{
    /**
     * When false, paintComponent draws no keys, only the background.
     */
    boolean drawGestures = true;
    /**
     * The constructor clears this on Mac OS X. When it is false, drawTapArea switches to normal
     * painting before drawing labels, while the oval spots stay in XOR mode.
     */
    boolean useXorPaint = true;
    /**
     * Last mouse position in pixels; each drag measures its delta from here and then moves this
     * point forward.
     */
    Point dragPoint;
    SurfaceKey selectedArea = null;
    /**
     * Set by fitToHeight and returned as the preferred size.
     */
    Dimension canvasSize;

    Font normalFont, boldFont, mediumFont, smallFont;
    MappingEditor editor;

    /**
     * Keeps the height and derives the width from the sensor aspect ratio, truncated to an int;
     * for example, a ratio of 1.5 and a height of 264 give a width of 396. The passed Dimension
     * itself is modified and kept as canvasSize.
     */
    public void fitToHeight(Dimension bounds) {
        bounds.width
            = (int)(getImagerVersion().getAspectRatio() * bounds.height);
        this.canvasSize = bounds;
        setSize(bounds);
    }

    /**
     * All four fonts derive from one height; for example, h=14 gives a 10-point small font, an
     * 11-point medium font, and 14-point plain and bold fonts.
     */
    public void setFontSize(int h) {
        smallFont = new Font("SansSerif", Font.PLAIN,  h-4);
	mediumFont = new Font("SansSerif", Font.PLAIN, h-3);
	normalFont = new Font("SansSerif", Font.PLAIN, h);
	boldFont = new Font("SansSerif", Font.BOLD, h);
        this.setFont(normalFont);
    }

    public void setEditor(MappingEditor me) {
	this.editor = me;
    }

    public void mouseEntered(MouseEvent e) {    }

    public void mouseExited(MouseEvent e) {    }

    public void mouseMoved(MouseEvent e) {    }

    public void mouseClicked(MouseEvent e) {
	// Modifier value 4 is the AWT right-button mask with no keys held, so a plain right click on a
	// selection reverts it to its default.
	if (e.getModifiers() == 4
	    && selectedArea != null)
	    revertSelected();
    }

    /**
     * The editor is notified only when the selection changes to a non-null area; clearing the
     * selection sends nothing.
     */
    public void setSelectedArea(SurfaceKey tmp) {
	if (selectedArea != tmp)
	    {
		selectedArea = tmp;
		if (selectedArea != null && editor != null)
		    editor.selectGesture(selectedArea);
	    }
    }

    public void mousePressed(MouseEvent e) {
        dragPoint = new Point(e.getPoint());
	// A press away from every key sets the selection to null, so later drags do nothing.
	setSelectedArea(findTapAreaAt(dragPoint));
    }

    public void mouseReleased(MouseEvent e) {
	if (selectedArea != null)
	    repaint();
    }

    /**
     * Moves a clone of the dominant center by the pixel delta, converted to surface units, and
     * passes on only the resulting offset, so the area itself changes only inside dragSelected.
     */
    public void mouseDragged(MouseEvent e) {
	if (selectedArea != null)
	    {
		Point pt = e.getPoint();
		SurfaceKey tmp = selectedArea.getDominantTapArea();
		Point2D.Float tmpLoc = (Point2D.Float)tmp.center.clone();
		getImagerVersion().movePoint(tmpLoc, getSize(),
					     pt.x - dragPoint.x, pt.y - dragPoint.y);
		dragSelected(tmpLoc.x - tmp.center.x, tmpLoc.y - tmp.center.y);
                dragPoint = pt;
	    }
    }

    /**
     * Draws the area, moves the override, then draws it again; with XOR drawing the first call
     * erases the old image and the second paints the new one. The override center is clamped to
     * within 0.5 units of the default center on each axis; for example, a default x of 1.0 dragged
     * to 1.7 becomes 1.5. If the summed offsets fall below 0.05, the area reverts when
     * getEditableMacro returns another object; otherwise the override is checked in.
     */
    void dragSelected(float x, float y) {
	if (selectedArea != null)
	    {
		drawTapArea(selectedArea, (Graphics2D)getGraphics(), getSize(), false);

		SurfaceKey sk = (SurfaceKey)selectedArea.checkoutOverride();
		sk.center.x += x; sk.center.y += y;
		float tmpLim = 0.5f;
		if (sk.center.x - selectedArea.center.x > tmpLim)
		     sk.center.x = selectedArea.center.x + tmpLim;
		else if (sk.center.x - selectedArea.center.x < -tmpLim)
		     sk.center.x = selectedArea.center.x - tmpLim;
		if (sk.center.y - selectedArea.center.y > tmpLim)
		     sk.center.y = selectedArea.center.y + tmpLim;
		else if (sk.center.y - selectedArea.center.y < -tmpLim)
		     sk.center.y = selectedArea.center.y - tmpLim;
		if (Math.abs(sk.center.x - selectedArea.center.x)
		    + Math.abs(sk.center.y - selectedArea.center.y) < 0.05)
		    {
			if (selectedArea.getEditableMacro() != selectedArea)
			    {
				revertSelected();
				return;
			    }
		    }
		else selectedArea.checkinOverride();
		drawTapArea(selectedArea, (Graphics2D)getGraphics(), getSize(), false);
	    }
    }

    /**
     * Requires a non-null selection.
     */
    void revertSelected() {
	selectedArea.revertToDefault();
	repaint();
    }

    /**
     * Puts the selection back into the tap-area collection, clears it and repaints; returns false
     * when nothing was selected.
     */
    boolean deselect() {
        if (selectedArea != null)
	    {
		getTapAreas().addArea(selectedArea);
		selectedArea = null;
		repaint();
		return true;
	    }
	else return false;
    }

    /**
     * Compares the squared pixel distance from p to each dominant center against 500, so keys
     * within about 22 pixels qualify.
     */
    SurfaceKey findTapAreaAt(Point p) {
	SurfaceKey ret = null;
	int dx, dy, mindist = 500;
	Point tmp;
	SurfaceKey sk;
	for (Iterator it = getTapAreas().areaIterator(); it.hasNext();)
	    {
		sk = (SurfaceKey)it.next();
		tmp = getImagerVersion().toSensorPoint(sk.getDominantTapArea().center, getSize());
		dx = p.x - tmp.x; dy = p.y - tmp.y;
		if (dx * dx + dy * dy < mindist)
		    ret = sk;
	    }
	return ret;
    }

    /**
     * Converts the area center plus its finger offset into pixels, draws an oval at 0.8 of the
     * radii, and returns the pixel center used for placing the label.
     */
    Point drawSpot(SurfaceKey sk, Graphics2D g2, Dimension size, Color color, boolean fill) {
	int x = getImagerVersion().xToIndex(sk.center.x + sk.getFingerCenter().x, size.width),
	    y = getImagerVersion().yToIndex(sk.center.y + sk.getFingerCenter().y, size.height),
	    xr = getImagerVersion().xToColumn(0.8f * sk.getXRadius() * size.width),
	    yr = getImagerVersion().yToRow(0.8f * sk.getYRadius() * size.height);
	g2.setColor(color);
	if (fill)
	    g2.fillOval(x - xr, y - yr, 2 * xr, 2 * yr);
	else
	    g2.drawOval(x - xr, y - yr, 2 * xr, 2 * yr);
	return new Point(x,y);
    }

    /**
     * The default spot is always drawn filled. A selected area also gets a blue outline at its
     * dominant position, and an overridden one a dark spot there, after which the label is taken
     * from the dominant area. The font choice still uses t, the type of the area passed in. Labels
     * starting with InvisibleKey get spots but no text.
     */
    void drawTapArea(SurfaceKey tmp, Graphics2D g2, Dimension size, boolean useXor) {
	Point loc;
        int x, y, t = tmp.getGestureType();
	g2.setXORMode(Color.white);
	g2.setStroke(new BasicStroke(2.0f));
	loc = drawSpot(tmp, g2, size, Gesture.libraryHighlight, true); // Big full size spot always (tmp)
	if (tmp == selectedArea)
	    loc = drawSpot(tmp.getDominantTapArea(), g2, size, Color.blue, false);
	if (tmp.isOverridden())
	    {
		loc = drawSpot(tmp.getDominantTapArea(), g2, size, Gesture.userHighlight, true); // dark color spot for override (dominant)
		tmp = tmp.getDominantTapArea();
	    }
	g2.setColor(Color.black);
	if (tmp.displayLabel != null
	    && tmp.displayLabel.startsWith("InvisibleKey"))
	    return; // easy hack!
	// Bit 0x400000 selects the bold font. Otherwise the medium font is used when there is a
	// superior label, or when bit 0x200000 is set and the label is F followed by a digit, such as
	// F1. All other labels use the normal font.
	if ((t & 0x400000) == 0x400000)
	    g2.setFont(boldFont);
	else if (tmp.superiorLabelValue.equals("")
                 && ((t & 0x200000) == 0
		     || !tmp.displayLabel.startsWith("F")
		     || !Character.isDigit(tmp.displayLabel.charAt(1))))
	    g2.setFont(normalFont);
	else
	    g2.setFont(mediumFont);
	if (!useXorPaint)
	    g2.setPaintMode();
	x = loc.x; y = loc.y;
	FontMetrics fm = g2.getFontMetrics();
	// The text baseline sits 2 pixels plus the font's maximum descent below the spot center.
	y += 2 + fm.getMaxDescent();
	if (tmp.superiorLabelValue.equals(""))
	    {
		x -= fm.stringWidth(tmp.displayLabel) / 2; // final centering
		g2.drawString(tmp.displayLabel, x, y);
	    }
        else if (!tmp.superiorLabelValue.equals(""))
            {
                // With a superior label, the main label moves down and the superior label moves up
                // by about half a line each, and both stay centered horizontally on the spot.
                int ux = x, uy = y,
                    lx = x - fm.stringWidth(tmp.displayLabel) / 2,
                    ly = y + (fm.getHeight() - fm.getDescent()) / 2;  
                ux -= fm.stringWidth(tmp.superiorLabelValue) / 2;
                uy -= (fm.getHeight() - fm.getDescent() / 2) / 2;
                g2.drawString(tmp.displayLabel, lx, ly);
                g2.drawString(tmp.superiorLabelValue, ux, uy);
            }
    }

    void drawAllTapAreas(Graphics2D g2, Dimension size, boolean useXor) {
        for (Iterator it = getTapAreas().areaIterator(); it.hasNext();)
	    drawTapArea((SurfaceKey)it.next(), g2, size, useXor);
	// Paint mode is restored so that later drawing on this Graphics is not XORed.
	g2.setPaintMode();
    }

    void clearBackground(Graphics2D g2) {
	// Switches to paint mode first, so the white fill is not XORed into what is already drawn.
	g2.setPaintMode();
        g2.setBackground(Color.white);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws at the current component size, whereas print uses the sensor's active dimension.
     */
    public void paintComponent(Graphics rg) {
        clearBackground((Graphics2D)rg);
        // surface type 11: draw a divider down the middle
        if (getImagerVersion().getSurfaceType() == 11)
	    {
		rg.setColor(Color.gray);
		int x = 1 + getWidth() / 2;
		rg.drawLine(x, 0, x, getHeight());
	    }
        if (drawGestures)
            drawAllTapAreas((Graphics2D)rg, getSize(), false);
    }

    /**
     * Only page 0 exists. Drawing uses the sensor's active dimension with padding applied by
     * updatePadding, which resetPadding undoes before returning. It adds green alignment marks at
     * scaleToPixels(height) from the top and bottom edges, plus crosses at xmid, the pixel column
     * for sensor x 0.
     */
    public int print(Graphics rg, PageFormat pf, int pageIndex)
	throws PrinterException
    {
        if (pageIndex >= 1)
	    return Printable.NO_SUCH_PAGE;
        boolean mirror = false;
        SurfaceConfig sconf = getImagerVersion();
	sconf.updatePadding();
        Dimension size = sconf.getActiveDimension();

	Graphics2D g2 = (Graphics2D)rg;
	if (mirror)
	    {
		AffineTransform at = g2.getTransform();
		System.out.println(at.toString());
		at.translate(size.width / 2, 0);
		at.scale(-1.0, 1.0);
		at.translate(-size.width / 2, 0);
		System.out.println(at.toString());
		g2.setTransform(at);
	    }

	int xmid = sconf.xToIndex(0.0f,
			      size.width);
	drawAllTapAreas(g2, size, true);
	int alignMark = sconf.scaleToPixels(size.height),
	    rbot = size.height - alignMark;
	g2.setColor(Color.green);
	g2.drawLine(50, alignMark, 70, alignMark);
	g2.drawLine(size.width - 50, alignMark, size.width + 50, alignMark);
	g2.drawLine(xmid - 20, alignMark, xmid + 20, alignMark);
	g2.drawLine(xmid, alignMark, xmid, alignMark + 20);
	g2.drawLine(xmid - 20, rbot, xmid + 20, rbot);
        g2.drawLine(xmid, rbot - 20, xmid, rbot);
	g2.drawLine(50, rbot, 70, rbot);
	g2.drawLine(size.width - 50, rbot, size.width + 50, rbot);
	sconf.resetPadding();
        return Printable.PAGE_EXISTS;
    }

    /**
     * Sets up legal-size paper in 72-point units with 18-point side and 12-point top and bottom
     * margins, in landscape. The page dialog's result becomes the Printable's format, and errors
     * during printing are only logged.
     */
    public void printLayout() {
        PrinterJob job =  PrinterJob.getPrinterJob();
	Paper pap = new Paper();
	double tmpw = 8.5 * 72, // 612,
	    tmph = 14 * 72; // 1008
	pap.setSize(tmpw, tmph);
	pap.setImageableArea(18.0,
			     12.0
			     , tmpw - 2 * 18, tmph - 2 * 12);
	PageFormat pf = job.defaultPage();
	pf.setPaper(pap);
	pf.setOrientation(pf.LANDSCAPE);
	job.setPrintable(this, job.pageDialog(pf));
	job.setJobName("KeyLayout");
	if (job.printDialog())
	    {
		try { job.print(); }
		catch (Exception e) { e.printStackTrace(); }
	    }
	return;
    }

    protected synchronized boolean loadXmlFile(String mainmapName, int mode) {
	if (super.loadXmlFile(mainmapName, mode)) {
	    // Mode 1, an extension merged without parsing, loads without repainting.
	    if (mode != 1)
		repaint();
	    return true;
	}
	return false; }

    public Dimension getPreferredSize() { return canvasSize; }

    /**
     * Options take their value from the next argument, except -height, which takes the digits
     * after it; for example, -height300 gives 300. -v and -V choose a keyboard layout, other dash
     * options are ignored, and any other argument becomes the map file, with the last one winning.
     * A help request prints the usage and then still opens the window with defaults.
     */
    public static void main(String[] args) {
	String port = null, mapfile = null, productClass = null, matrixNo = null;
	OperatingSystem os = null;
	Dimension size = null;
	if (args.length == 1 && args[0].indexOf('?') != -1)
	    {
		System.out.println("Usage:  \n\tjava [-classpath ?] quadevel.evmaps.GestureMapModel [-options] [mainmapfile]");
		System.out.println("\tOptions:");
		System.out.println("\t\t-p PORTNAME\t (must resemble:  COM#, /dev/?, usb-?, or socket#)");
		System.out.println("\t\t-c PRODUCTCLASS\t (e.g. stealth, mini, igesture)");
		System.out.println("\t\t-k KEYMATRIX#\t (e.g. 32 for slanted stealth, 33 for straight)");
		System.out.println("\t\t-height#  Height in pixels for this window (defaults to 200)");
		System.out.println("\t\t    (width will be set to match imaging surface aspect ratio)");
		System.out.println("\t\t-?  Print this usage info");
	    }
	else
	for (int i = 0; i < args.length; i++)
	    if (args[i].startsWith("-p"))
		{
		    i++;
		    if (i < args.length)
			port = args[i];
		    else System.out.println("Missing PORTNAME argument");
		}
	    else if (args[i].startsWith("-c"))
		{
		    i++;
		    if (i < args.length)
			productClass = args[i];
		    else System.out.println("Missing PRODUCTCLASS argument");
		}
	    else if (args[i].startsWith("-k"))
		{
		    i++;
		    if (i < args.length)
			matrixNo = args[i];
		    else System.out.println("Missing KEYMATRIX argument");
		}
	    else if (args[i].equals("-v"))
		    os = OperatingSystem.LAYOUT_QWERAK;
	    else if (args[i].equals("-V"))
		    os = OperatingSystem.LAYOUT_DVORAK;
	    else if (args[i].startsWith("-height"))
		    size = new Dimension(0, Integer.parseInt(args[i].substring(7)));
	    else if (args[i].startsWith("-"))
		 {}
	    else
		mapfile = new String(args[i]);
	JFrame f = new JFrame("MTS Key Canvas");
	Dimension screensize = f.getToolkit().getScreenSize();

	// Without -height the window is half the screen height tall, and fitToHeight then derives the
	// width.
	if (size == null)
	    size = new Dimension(0, screensize.height / 2); // set dominant axis to init size
	GestureMapModel km = new GestureMapModel(port, mapfile,
				       productClass, matrixNo, os);
	km.fitToHeight(size);
	int fontSize = 20;
	km.setFontSize(fontSize);

	f.getContentPane().add(km);
	f.setBackground(Color.white);
	f.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
	// The frame is placed at the top-right corner of the screen.
	f.setBounds(screensize.width - size.width, 0, size.width, size.height);
	f.setVisible(true);
    }

    /**
     * Starts the canvas at 264 pixels high with 14-point fonts, and the canvas listens to its own
     * mouse events; main later overrides both the size and the fonts.
     */
    public GestureMapModel(String port, String mainmapfile,
				   String productClass, String matrixNo, OperatingSystem os) {
        super(port, mainmapfile, productClass, matrixNo, os);
	fitToHeight(new Dimension(0, 264)); // init size
	setFontSize(14);
        this.setBackground(Color.white);
	addMouseListener(this);
 	addMouseMotionListener(this);
	if (System.getProperty("os.name").startsWith("Mac OS X"))
	    useXorPaint = false;
    }
}
