package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests a new SyncTap chord action (type 33554432) in the main slot.
 */
class NewSyncTapListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newChordActionRequested(e, Chord.SLOT_MAIN, 33554432);
	}

	NewSyncTapListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
