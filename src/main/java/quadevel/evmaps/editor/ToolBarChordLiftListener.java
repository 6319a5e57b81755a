package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.Gesture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to the toolbar panel's chordActionRequested for a ChordLift action
 * in the hold slot.
 */
class ToolBarChordLiftListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		// Slot and mask are fixed, so this listener only ever requests this one combination,
		// whatever the event.
		panel.chordActionRequested(e, Chord.SLOT_HOLD, Gesture.liftSlideEventsMask);
	}

	ToolBarChordLiftListener(GestureToolBarPanel panel)
	{
		this.panel = panel;
	}

    private final GestureToolBarPanel panel;
}
