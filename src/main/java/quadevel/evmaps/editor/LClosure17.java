package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards every event to MappingEditor.deleteGesture.
 */
class LClosure17 implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.deleteGesture(e);
	}

	LClosure17(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
