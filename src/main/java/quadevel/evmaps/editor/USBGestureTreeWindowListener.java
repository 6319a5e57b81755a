/*
 * Passes window-closing events to the USBGestureTree's handleWindowClosing; the WindowAdapter's
 * empty methods ignore every other window event.
 */
package quadevel.evmaps.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

 class USBGestureTreeWindowListener extends WindowAdapter {

	private final USBGestureTree editor;

	public void windowClosing(WindowEvent e) {
		this.editor.handleWindowClosing(e);
	}

	USBGestureTreeWindowListener(USBGestureTree editor) {
		this.editor = editor;
	}
}
