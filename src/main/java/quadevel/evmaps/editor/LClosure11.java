package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LClosure11 implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.newMacroFolder_actionRequested(e);
	}

	LClosure11(MappingEditor mappingeditor)
	{
		editor = mappingeditor;
	}

	private final MappingEditor editor;
}
