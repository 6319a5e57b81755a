package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewMacroFolderListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newMacroFolder_actionRequested(e);
	}

	NewMacroFolderListener(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
