package quadevel.evmaps.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadevel.evmaps.GestureTreeNode;
import quadevel.evmaps.Macro;
import quadevel.evmaps.SurfaceKey;
import quadevel.evmaps.USBKeyEvent;
import quadevel.evmaps.UsbKey;
import quadevel.hid.Packet;
import quadevel.hid.PacketHandler;
import standin.StandInSurface;

public class USBGestureTreeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits up to 20 s for done. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms. When time runs out it fails through the assertion and does not
		// return false.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Picks a file from the menu item's chooser, as the user does. */
	static void choose(USBGestureTree ed, JMenuItem item, File file) throws Exception {
		// The click is queued, not waited on, because the chooser it opens blocks until it closes.
		SwingUtilities.invokeLater(item::doClick);
		await(() -> ed.fileChooser.isShowing());
		// The chooser is driven on the event thread once it is showing.
		SwingUtilities.invokeAndWait(() -> {
			ed.fileChooser.setSelectedFile(file);
			ed.fileChooser.approveSelection();
		});
	}

	static USBKeyEvent undoKey(USBGestureTree ed) {
		return (USBKeyEvent) ((Macro) ed.mapper.getEventMacros().get("Undo")).getDominantGesture().getEventList().get(0);
	}

	/** J13: the window opens on the stand-in with the default map; an edited event is saved, loads again and goes to the surface; a bad map is not opened. */
	@Test
	public void editsSavesLoadsAndTransfers() throws Exception {
		USBGestureTree.showFWindow(null);
		// Waits for productCode to leave 0 as well as for the window to exist.
		await(() -> USBGestureTree.sharedInstance != null && USBGestureTree.sharedInstance.productCode != 0);
		USBGestureTree ed = USBGestureTree.sharedInstance;
		// Tree and editors are used on the event thread only.
		SwingUtilities.invokeAndWait(() -> {
			// the root is the map's options, shown on the feature selector
			assertSame(ed.mapper.getUserOptions(), ((GestureTreeNode) ed.tree.getModel().getRoot()).getUserObject());
			assertSame(ed.featureSelector, ed.getRightComponent());
			// Ctrl+Z becomes Ctrl+Y on the Undo macro's page
			ed.selectGesture((Macro) ed.mapper.getEventMacros().get("Undo"));
			EventListPanel list = ed.gestureEditor.eventPanel.filterView.eventList;
			USBKeyEvent old = (USBKeyEvent) list.getModel().getElementAt(0);
			USBKeyEvent edited = (USBKeyEvent) old.clone();
			edited.setKeyCode(UsbKey.keyY);
			list.replaceEvent(old, edited);
			// and the first surface key gets the same Ctrl+Y
			ed.selectGesture((SurfaceKey) ed.mapper.getTapAreas().areaIterator().next());
			// A clone, so the key does not share the event object with the Undo macro.
			list.replaceEvent((USBKeyEvent) list.getModel().getElementAt(0), (USBKeyEvent) edited.clone());
		});
		assertTrue(ed.mapper.userHasCustomized());
		// Counted before the save so that loading can be shown to replace keys and not add them.
		int keys = ed.mapper.getTapAreas().size();

		File saved = tmp.newFile("saved.xml");
		choose(ed, ed.saveItem, saved);
		// Saving clears the customized flag, so this also waits for the save to end.
		await(() -> !ed.mapper.userHasCustomized());
		// Reset first, so the Y found afterwards can only come from the file.
		SwingUtilities.invokeAndWait(() -> ed.resetToDefaults(true));
		assertSame(UsbKey.keyZ, undoKey(ed).getKeyCode());
		choose(ed, ed.openItem, saved);
		await(() -> undoKey(ed).getKeyCode() == UsbKey.keyY);
		// the edited key is loaded in its default's place, not beside it
		assertEquals(keys, ed.mapper.getTapAreas().size());

		// a map that fails to parse is not opened: the tree shows the default map left loaded, and Save offers no file
		File bad = tmp.newFile("bad.xml");
		// The map stops inside an unclosed Macro element, so the XML cannot be parsed.
		Files.write(bad.toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE MTS_config>\n<MTS_config><Macro>".getBytes());
		choose(ed, ed.openItem, bad);
		SwingUtilities.invokeLater(ed.saveItem::doClick);
		await(() -> ed.fileChooser.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			assertSame(UsbKey.keyZ, undoKey(ed).getKeyCode());
			Macro undo = (Macro) ed.mapper.getEventMacros().get("Undo");
			assertSame(ed.tree.getModel().getRoot(), undo.getTreeNode().getRoot());
			assertEquals(new File(""), ed.fileChooser.getSelectedFile());
			ed.fileChooser.cancelSelection();
		});

		// the stand-in receives the packets the map sends, then the save to flash
		List<byte[]> sent = new ArrayList<byte[]>();
		ed.mapper.send2GestureProcessor(new PacketHandler() {
			public void writePacket(Packet p) {
				// Type and flags first, then the data. copyOf pads with zeros, so 3 data bytes
				// give a 5-byte array, and with no data only the two header bytes remain.
				byte[] b = Arrays.copyOf(new byte[] {p.getMsgType(), (byte) p.getMsgFlags()}, p.getDataLength() + 2);
				if (p.getDataLength() > 0)
					System.arraycopy(p.getData(), 0, b, 2, p.getDataLength());
				sent.add(b);
			}
			public boolean sendPacket(Packet p) {
				writePacket(p);
				return true;
			}
		});
		List<byte[]> got = StandInSurface.attached.received;
		// Cleared so only the transfer's packets are compared.
		got.clear();
		SwingUtilities.invokeLater(ed.transferButton::doClick);
		// Waits for one more packet than the map sends, then requires exactly one more.
		await(() -> got.size() > sent.size());
		assertEquals(sent.size() + 1, got.size());
		for (int i = 0; i < sent.size(); i++)
			assertArrayEquals(sent.get(i), got.get(i));
		assertEquals(0x8C, got.get(sent.size())[0] & 0xFF);
	}
}
