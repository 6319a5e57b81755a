package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new ChordLift chord action (type 117440512) in the hold slot.
 */
class NewChordLiftListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newChordActionRequested(e, Chord.SLOT_HOLD, 117440512);
	}

	NewChordLiftListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
