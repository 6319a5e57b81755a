package quadevel.evmaps.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

 class USBGestureTreeWindowListener extends WindowAdapter {

	private final USBGestureTree this$0;

	/**
	 * Forwards the window-closing event to the owning USBGestureTree, which handles it.
	 */
	public void windowClosing(WindowEvent paramWindowEvent) {
		this.this$0.handleWindowClosing(paramWindowEvent);
	}

	USBGestureTreeWindowListener(USBGestureTree paramUSBGestureTree) {
		this.this$0 = paramUSBGestureTree;
		$outer_bind$this$0(paramUSBGestureTree);
	}

	private final void $outer_bind$this$0(USBGestureTree paramUSBGestureTree) {
	}
}
