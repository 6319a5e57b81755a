package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new ChordHold chord action (type 67108864) in the alt slot.
 */
class NewChordHoldListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newChordActionRequested(e, Chord.SLOT_ALT, 67108864);
	}

	NewChordHoldListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
