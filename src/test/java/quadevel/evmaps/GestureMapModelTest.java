/*
 * Paints the gesture map canvas for the test map into an offscreen image of its preferred size
 * after fitting it to a 300-pixel height, then checks that ink lies at both surface keys and not
 * between them, and that a press on the second key selects it. The helper marked counts non-white
 * pixels in the 81-pixel square around a point.
 */
package quadevel.evmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import org.junit.Test;

public class GestureMapModelTest {

	/** Counts the non-white pixels in the 9x9 square around p. */
	static int marked(BufferedImage img, Point p) {
		int n = 0;
		// A point within 4 pixels of the image edge makes getRGB throw, so the key centres must
		// lie at least that far inside.
		for (int x = p.x - 4; x <= p.x + 4; x++)
			for (int y = p.y - 4; y <= p.y + 4; y++)
				if (img.getRGB(x, y) != Color.white.getRGB()) n++;
		return n;
	}

	/** J15: the canvas built from a map draws its two surface keys; pressing on the second selects it. */
	@Test
	public void drawsKeysAndSelectsClicked() throws Exception {
		GestureMapModel km = new GestureMapModel(null, MapperTest.testMap(), null, null, null);
		km.fitToHeight(new Dimension(0, 300));
		Dimension size = km.getPreferredSize();
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		km.paintComponent(img.getGraphics());

		Iterator it = km.getTapAreas().areaIterator();
		SurfaceKey a = (SurfaceKey) it.next(), b = (SurfaceKey) it.next();
		// Key centres are mapped with the same size the image was built from, so the points land
		// on the drawn pixels.
		Point pa = km.getImagerVersion().toSensorPoint(a.center, size);
		Point pb = km.getImagerVersion().toSensorPoint(b.center, size);
		assertNotEquals(0, marked(img, pa));
		assertNotEquals(0, marked(img, pb));
		// The midpoint on the first key's row must be blank, so the two keys are drawn as separate
		// marks.
		assertEquals(0, marked(img, new Point((pa.x + pb.x) / 2, pa.y)));

		km.mousePressed(new MouseEvent(km, MouseEvent.MOUSE_PRESSED, 0, 0, pb.x, pb.y, 1, false));
		assertSame(b, km.selectedArea);
	}
}
