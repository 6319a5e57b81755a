/*
 * Forwards each action event unchanged to the editor's newSlide_actionRequested; the editor
 * reference is its only state.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewSlideListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newSlide_actionRequested(e);
	}

	NewSlideListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
