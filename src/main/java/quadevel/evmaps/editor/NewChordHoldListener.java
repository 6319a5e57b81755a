package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new chord action at the time-down index, passing the fixed flag value 67108864.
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
