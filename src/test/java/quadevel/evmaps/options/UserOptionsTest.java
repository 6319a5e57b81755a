/*
 * Writes a UserOptions with many settings changed into an MTS_config element, builds a new
 * UserOptions from the child that saveToXML added, and checks that the thresholds, the bimanual
 * set and the whole saved block come back unchanged.
 */
package quadevel.evmaps.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

import quadevel.evmaps.OperatingSystem;

public class UserOptionsTest {

	/** <UserOptions> reads back as written, thresholds to the hundredth (0.53 is 53, not 52). */
	@Test
	public void userOptionsElementRoundTrips() throws Exception {
		UserOptions u = new UserOptions();
		u.applyModifiers(OperatingSystem.OS_UNIX);
		u.setKeyboardLayout(OperatingSystem.LAYOUT_QWERAK);
		u.setKey102(true);
		u.setPenGripGestures(true);
		u.setTwoHandedXWinder(true);
		u.setLeftHanded(true);
		u.setIndexTrigger(2);
		u.setEuropean50HzFilter(true);
		u.setKeypressThreshold(53);
		u.setNewTouchThreshold(59);
		Element root = new Element("MTS_config");
		u.saveToXML(root);
		UserOptions read = new UserOptions(root.getChild(UserOptions.elementName), null);
		assertEquals(53, read.keypressThreshold);
		assertEquals(59, read.newTouchThreshold);
		// The bimanual flags are compared on their own, so a mismatch there is reported before the
		// full block comparison.
		assertEquals(u.bimanualGestures.getValue(), read.bimanualGestures.getValue());
		assertArrayEquals(u.save().getData(), read.save().getData());
	}
}
