package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards every event to MappingEditor.newSlide_actionRequested.
 */
class NewSlideListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newSlide_actionRequested(e);
	}

	NewSlideListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
