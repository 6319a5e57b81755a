/*
 * Forwards each action event to the editor's newMacro_actionRequested together with the fixed
 * argument 36; it keeps only the editor.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewTextMacroListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newMacro_actionRequested(e, 36);
	}

	NewTextMacroListener(MappingEditor editor)
	{
		this.editor = editor;
	}

    private final MappingEditor editor;
}
