package quadevel.firmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import usb.core.Device;
import usb.core.Hub;

public class DeviceComboBoxTest {

	static Device selectedAfter(DeviceComboBox box, Device old) throws Exception {
		// Up to 50 × 100 ms for a selection that is set and differs from old. On timeout it
		// returns null or old, and the caller's assertions fail.
		for (int i = 0; i < 50 && (box.getSelectedDevice() == null || box.getSelectedDevice() == old); i++)
			Thread.sleep(100);
		return box.getSelectedDevice();
	}

	/** J16: the chooser lists the surface by name and version and follows it through a reset. */
	@Test
	public void followsTheSurfaceThroughAReset() throws Exception {
		DeviceComboBox box = new DeviceComboBox();
		Device first = selectedAfter(box, null);
		assertEquals("Stand-in Surface ver 1.46", DeviceComboBox.getDisplayName(first));

		// The reset brings the surface back as a new Device object.
		new Hub(null).reset(first.getHubPortNum());
		Device second = selectedAfter(box, first);
		assertNotSame(first, second);
		// The old entry is dropped, not listed beside the new one.
		assertEquals(1, box.getItemCount());
		assertEquals("Stand-in Surface ver 1.46", DeviceComboBox.getDisplayName(second));
	}

	/** A chooser made after the first one was disposed still lists the surface. */
	@Test
	public void listsTheSurfaceAfterTheFirstIsDisposed() throws Exception {
		DeviceComboBox first = new DeviceComboBox();
		selectedAfter(first, null);
		DeviceComboBox.primaryChooser.dispose();
		assertNotNull(selectedAfter(new DeviceComboBox(), null));
	}
}
