package quadevel.evmaps.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Both press and release are forwarded, because platforms differ on which of the two is the popup
 * trigger.
 */
class TreePopupListener extends MouseAdapter
{

	public void mousePressed(MouseEvent mouseevent)
	{
		editor.showPopupIfTriggered(mouseevent);
	}

	public void mouseReleased(MouseEvent mouseevent)
	{
		editor.showPopupIfTriggered(mouseevent);
	}

	TreePopupListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
