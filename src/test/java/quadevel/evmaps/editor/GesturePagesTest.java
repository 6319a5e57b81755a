package quadevel.evmaps.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.Before;
import org.junit.Test;

import quadevel.evmaps.BitFlagSet;
import quadevel.evmaps.Chord;
import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.FWEvent;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.FlagSetListener;
import quadevel.evmaps.Hand;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.USBKeyEvent;
import quadevel.evmaps.UsbKey;

public class GesturePagesTest {

	Mapper m;
	EditorContainer pages;
	int userOsChanges;

	@Before
	public void load() throws Exception {
		// The map is loaded from pages.xml next to this class on the test classpath; each test
		// starts from a fresh copy.
		m = new Mapper(null, new File(getClass().getResource("pages.xml").toURI()).getPath(), null, null, null);
		m.createTreeModel();
		// Counts changes to the user's own OS and flag set, so a test can show that the page's OS
		// buttons only change the view.
		m.getCurrentEventContext().addObserver(new FlagSetListener() {
			public void flagsChanged(BitFlagSet changed) { userOsChanges++; }
		});
		pages = new EditorContainer(m, null);
	}

	void show(Gesture g) {
		// Always shown against the user's current event and layout contexts, the ones
		// userOsChanges watches.
		pages.showGesture(g, m.getCurrentEventContext(), m.getCurrentLayoutContext());
	}

	Object row(int i) {
		return pages.eventPanel.filterView.eventList.getModel().getElementAt(i);
	}

	/** Events tab: an edit under one OS replaces the event there only; Defaults brings the list back; the user's OS mode is untouched. */
	@Test
	public void eventReplacedInItsScopeAndReverted() {
		Gesture save = (Gesture) m.getEventMacros().get("Save");
		show(save);
		EditorHost host = pages.eventPanel;
		EventListPanel list = host.filterView.eventList;
		// Under Windows the list shows 2 of the gesture's 3 events; the third belongs to another
		// OS.
		host.winButton.doClick();
		assertEquals(2, list.getModel().getSize());
		assertEquals("Text Macro Ref", ((FWEvent) row(1)).toTypeString(""));

		// The clone is edited so the old event stays as it was and can still be matched by
		// handleEventPair.
		FWEvent old = (FWEvent) row(0), edited = (FWEvent) old.clone();
		((USBKeyEvent) edited).setKeyCode(UsbKey.keyD);
		list.handleEventPair(old, edited);
		assertSame(UsbKey.keyD, ((USBKeyEvent) row(0)).getKeyCode());
		host.linuxButton.doClick();
		assertSame(UsbKey.keyS, ((USBKeyEvent) row(0)).getKeyCode());
		// The edit adds a Windows-only event instead of changing the shared one: 3 events become
		// 4, and Linux still shows S.
		assertEquals(4, list.gesture.getEventList().size());

		list.revertAllEvents();
		assertEquals(3, list.gesture.getEventList().size());
		host.winButton.doClick();
		assertSame(UsbKey.keyS, ((USBKeyEvent) row(0)).getKeyCode());
		// No OS change on the page may reach the user's context.
		assertEquals(0, userOsChanges);
	}

	/** Move Up/Down at the ends and with nothing selected; a move reorders the gesture's events; a null gesture empties the list. */
	@Test
	public void moveEdgesAndNullGesture() {
		show((Gesture) m.getEventMacros().get("Save"));
		pages.eventPanel.winButton.doClick();
		EventListPanel list = pages.eventPanel.filterView.eventList;
		Object first = row(0), last = row(1);
		// With nothing selected, on the first row moving up, and on the last row moving down,
		// nothing moves.
		list.clearSelection();
		list.moveSelectedDown();
		list.setSelectedIndex(0);
		list.moveSelectedUp();
		list.setSelectedIndex(1);
		list.moveSelectedDown();
		assertSame(first, row(0));
		list.moveSelectedUp();
		assertSame(last, row(0));
		assertSame(last, list.gesture.getEventList().get(0));

		// A null gesture empties the list instead of leaving the last gesture's rows.
		pages.eventPanel.filterView.setGesture(null);
		assertEquals(0, list.getModel().getSize());
	}

	/** Chord tab, on both chords that share a template: the toolbar adds an action and a slide (one tree node each; the slide keeps its template's speed), the trash removes the action, Defaults the rest; SyncTap gets its properties tab. */
	@Test
	public void chordActionsAndSlides() throws Exception {
		for (Hand hand : new Hand[] {m.getRightHand(), m.getLeftHand()}) {
			ChordSettings chord = (ChordSettings) ((DefaultMutableTreeNode) hand.getTreeNode().getChildAt(0)).getUserObject();
			TreeNode node = chord.getTreeNode();
			show(chord.getChordTemplate().getGesture(Chord.SLOT_MAIN));
			assertEquals("SyncTap Properties", pages.getTitleAt(2));
			// Checked on the first pass only, before any edit has been made.
			if (hand == m.getRightHand()) assertFalse("only shown", m.userHasCustomized());

			show(chord);
			GesturePanel grid = pages.chordPanel.chordEventEditor;
			GestureToolBarPanel bar = grid.chordToolBarPanel;
			bar.chordActionRequested(null, Chord.SLOT_ALT, 67108864);
			// on the event thread, after the rebuild the request queued there
			SwingUtilities.invokeAndWait(() -> ((JButton) bar.secondaryToolBar.getComponent(0)).doClick());
			// A second pass over the queue, for the rebuild the click queued.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
			// The node's children go from 1 to 3 with the action and the slide, back to 2 after
			// the trash, and to 1 after Defaults.
			assertEquals(3, node.getChildCount());
			assertSame(m.getSpeedParamTemplates().get("Slow"),
				((ContextualGesture) grid.override.getSlides().get(0)).getTemplate().getDefaultHandler());
			Gesture hold = grid.override.getGesture(Chord.SLOT_ALT);

			GestureButton button = null;
			// If no button shows the hold, button stays null and the dispatch below throws.
			for (Component c : grid.getComponents())
				if (c instanceof GestureButton && ((GestureButton) c).getDisplayedGesture() == hold) button = (GestureButton) c;
			// A drag onto the trash: press, leave the button, enter the trash, then release on the
			// pressed button, as Swing delivers a drag's release.
			button.dispatchEvent(mouse(button, MouseEvent.MOUSE_PRESSED));
			button.dispatchEvent(mouse(button, MouseEvent.MOUSE_EXITED));
			grid.trashButton.dispatchEvent(mouse(grid.trashButton, MouseEvent.MOUSE_ENTERED));
			button.dispatchEvent(mouse(button, MouseEvent.MOUSE_RELEASED));
			SwingUtilities.invokeAndWait(() -> {});	// the rebuild the release queued
			assertNull(grid.override.getGesture(Chord.SLOT_ALT));
			assertEquals(2, node.getChildCount());

			grid.restoreDefaultsButton.doClick();
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals(1, node.getChildCount());
		}
	}

	/** Before a chord action is loaded the hold properties slider and radios set nothing; with no chord the checkbox edits no earlier chord. */
	@Test
	public void controlsWithNothingLoaded() {
		pages.chordHoldPanel.durationSlider.setValue(300);
		pages.chordHoldPanel.stationaryButton.doClick();

		show((ChordSettings) ((DefaultMutableTreeNode) m.getRightHand().getTreeNode().getChildAt(0)).getUserObject());
		GesturePanel grid = pages.chordPanel.chordEventEditor;
		Chord shown = grid.override;
		boolean suppress = shown.isSuppressModchordTaps();
		// A null refresh unloads the chord, so the checkbox below must leave the chord shown
		// before untouched.
		grid.refreshGestures(null);
		grid.ignoreModifierBox.doClick();
		assertEquals(suppress, shown.isSuppressModchordTaps());
	}

	static MouseEvent mouse(Component c, int id) {
		// Left button down, one click at (5, 5), not a popup trigger.
		return new MouseEvent(c, id, 0L, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
	}
}
