/*
 * Drives a MappingEditor on the default map through its Swing controls: refusing and accepting
 * macro names, walking the Back and Forward selection history, and adding and deleting a slide
 * from the tree popup. Steps that touch components go through onEdt, which runs them on the event
 * dispatch thread and waits for them. The tests read the editor's fields directly to check
 * selection, counts and button states.
 */
package quadevel.evmaps.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.GestureMapModel;
import quadevel.evmaps.GestureTreeNode;
import quadevel.evmaps.Macro;

public class EditorRulesTest {

	/**
	 * Runnable.run cannot throw checked exceptions, so steps are written against this interface
	 * and wrapped.
	 */
	interface Step {
		void run() throws Exception;
	}

	static void onEdt(Step s) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				s.run();
			} catch (Exception e) {
				// invokeAndWait hands this exception to the test thread as an
				// InvocationTargetException, so the test fails there.
				throw new RuntimeException(e);
			}
		});
	}

	/** The editor on the default map, its window showing. */
	static MappingEditor editor() throws Exception {
		// A lambda can only capture effectively final locals, so the one-element array carries the
		// editor out of it.
		MappingEditor[] ed = new MappingEditor[1];
		onEdt(() -> {
			ed[0] = new MappingEditor(new GestureMapModel(null, "FW_main.xml", null, null, null));
			MappingEditor.frame.setVisible(true);
		});
		return ed[0];
	}

	static GestureTreeNode selected(MappingEditor ed) {
		return (GestureTreeNode) ed.tree.getLastSelectedPathComponent();
	}

	static void select(MappingEditor ed, GestureTreeNode node) {
		ed.selectPath(new TreePath(node.getPath()));
	}

	/** Right-clicks the node's row. */
	static void rightClick(MappingEditor ed, GestureTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		// Expanding the ancestors first makes getPathBounds return the row's rectangle.
		ed.tree.makeVisible(path);
		Rectangle r = ed.tree.getPathBounds(path);
		// A press two pixels inside the row, marked as a right-button popup trigger, is passed
		// straight to the editor's popup check.
		ed.showPopupIfTriggered(new MouseEvent(ed.tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
	}

	/** A name already in the library is refused with a message; a new one is created and selected. */
	@Test
	public void takenMacroNameIsRefused() throws Exception {
		MappingEditor ed = editor();
		GestureTreeNode library = ed.mapper.getEventMacros().getRootFolder();
		int macros = ed.mapper.getEventMacros().size();
		onEdt(() -> select(ed, library));
		MacroCreationPanel page = ed.macroLibraryPanel;
		page.eventMacroNameField.setText("Undo");
		// The refusal dialog is modal and blocks the click until dismissed, so the click is queued
		// instead of awaited and the dialog is found by polling.
		SwingUtilities.invokeLater(page.eventMacroButton::doClick);
		JOptionPane[] sorry = new JOptionPane[1];
		// Polls every 100 ms, up to about 20 seconds, taking the first component of a showing
		// JDialog as its JOptionPane.
		for (int i = 0; i < 200 && sorry[0] == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					sorry[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
		assertTrue(String.valueOf(sorry[0].getMessage()).contains("already a macro"));
		// Setting the option pane's value closes its dialog and lets the queued click return.
		onEdt(() -> sorry[0].setValue(JOptionPane.OK_OPTION));
		assertEquals(macros, ed.mapper.getEventMacros().size());
		assertSame(library, selected(ed));

		page.eventMacroNameField.setText("Redo");
		// A free name shows no dialog, so this click can be awaited.
		onEdt(page.eventMacroButton::doClick);
		assertSame(ed.mapper.getEventMacros().get("Redo"), selected(ed).getUserObject());
	}

	/** Back and Forward walk the selections; the surface key map passes its selection to its first key. */
	@Test
	public void historyGoesBackAndForward() throws Exception {
		MappingEditor ed = editor();
		GestureTreeNode undo = ((Macro) ed.mapper.getEventMacros().get("Undo")).getTreeNode();
		GestureTreeNode right = ed.mapper.getRightHand().getTreeNode();
		onEdt(() -> {
			select(ed, undo);
			// Selecting the key map moves the selection to its first key, which becomes the
			// history's middle entry.
			select(ed, ed.mapper.getTapAreas().getTreeNode());
			GestureTreeNode key = selected(ed);
			select(ed, right);
			ed.backButton.doClick();
			assertSame(key, selected(ed));
			assertTrue(ed.forwardButton.isEnabled());
			ed.backButton.doClick();
			assertSame(undo, selected(ed));
			assertFalse(ed.backButton.isEnabled());
			ed.forwardButton.doClick();
			assertSame(key, selected(ed));
			ed.forwardButton.doClick();
			assertSame(right, selected(ed));
			assertFalse(ed.forwardButton.isEnabled());
		});
	}

	/** The chord's popup adds a slide; the slide's popup deletes it, and Back then returns to the chord. */
	@Test
	public void popupAddsAndDeletesSlide() throws Exception {
		MappingEditor ed = editor();
		GestureTreeNode chord = (GestureTreeNode) ed.mapper.getRightHand().getTreeNode().getChildAt(0);
		int children = chord.getChildCount();
		onEdt(() -> {
			select(ed, chord);
			rightClick(ed, chord);
			// The popup's first item adds a slide under the chord and selects it.
			ed.itemOne.doClick();
			GestureTreeNode slide = selected(ed);
			assertTrue(slide.getUserObject() instanceof ContextualGesture);
			assertEquals(children + 1, chord.getChildCount());

			rightClick(ed, slide);
			((JMenuItem) ed.deletePopupMenu.getComponent(0)).doClick();
			assertEquals(children, chord.getChildCount());
			// The deleted slide leaves the history, so Back skips it and returns to the chord.
			assertFalse(ed.backHistory.contains(slide));
			ed.backButton.doClick();
			assertSame(chord, selected(ed));
		});
	}
}
