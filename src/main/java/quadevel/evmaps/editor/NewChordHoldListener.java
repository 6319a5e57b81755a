package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.Gesture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new ChordHold chord action in the alt slot.
 */
class NewChordHoldListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		// Chord hold goes to the alt slot, the same slot the BeginSlide listener uses.
		editor.newChordActionRequested(e, Chord.SLOT_ALT, Gesture.chordHoldEventsMask);
	}

	NewChordHoldListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
