package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to the toolbar panel's chordActionRequested for a ChordLift action (type 117440512)
 * in the hold slot.
 */
class ToolBarChordLiftListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		panel.chordActionRequested(e, Chord.SLOT_HOLD, 117440512);
	}

	ToolBarChordLiftListener(GestureToolBarPanel gesturetoolbarpanel)
	{
		panel = gesturetoolbarpanel;
	}

    private final GestureToolBarPanel panel;
}
