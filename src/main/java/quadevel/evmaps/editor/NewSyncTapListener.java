package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.Gesture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new SyncTap chord action in the main slot.
 */
class NewSyncTapListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		// Requests the main slot, where the hold and lift listeners use alt and hold.
		editor.newChordActionRequested(e, Chord.SLOT_MAIN, Gesture.syncTapEventsMask);
	}

	NewSyncTapListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
