/*
 * Forwards each action event unchanged to the editor's deleteGesture method; the listener holds
 * only that editor.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteGestureListener implements ActionListener
{

	public void actionPerformed(ActionEvent e)
	{
		editor.deleteGesture(e);
	}

	DeleteGestureListener(MappingEditor editor)
	{
		this.editor = editor;
	}

	private final MappingEditor editor;
}
