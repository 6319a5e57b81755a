package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new chord action at the begin-slide index, passing the fixed flag value 50331648.
 */
class NewBeginSlideListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newChordActionRequested(e, Chord.SLOT_ALT, 50331648);
	}

	NewBeginSlideListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
