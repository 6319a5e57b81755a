package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new BeginSlide chord action (old type 50331648) in the alt slot.
 */
class NewBeginSlideListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		// Passes the literal 50331648 instead of a Gesture mask constant, unlike the other chord
		// listeners.
		editor.newChordActionRequested(e, Chord.SLOT_ALT, 50331648);
	}

	NewBeginSlideListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
