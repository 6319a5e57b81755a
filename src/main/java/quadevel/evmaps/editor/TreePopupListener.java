/*
 * Sends both mouse presses and releases to the editor's showPopupIfTriggered, since platforms
 * differ on which of the two is the popup trigger.
 */
package quadevel.evmaps.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreePopupListener extends MouseAdapter
{

	public void mousePressed(MouseEvent e)
	{
		editor.showPopupIfTriggered(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		editor.showPopupIfTriggered(e);
	}

	TreePopupListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
