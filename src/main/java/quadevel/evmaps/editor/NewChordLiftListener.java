package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.Gesture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new ChordLift chord action in the hold slot.
 */
class NewChordLiftListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		// Unlike the other chord listeners, lift uses the hold slot and the lift-slide events
		// mask.
		editor.newChordActionRequested(e, Chord.SLOT_HOLD, Gesture.liftSlideEventsMask);
	}

	NewChordLiftListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
