/*
 * Forwards each action event unchanged to the editor's newMacroFolder_actionRequested, holding
 * nothing but the editor it was built with.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewMacroFolderListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newMacroFolder_actionRequested(e);
	}

	NewMacroFolderListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
