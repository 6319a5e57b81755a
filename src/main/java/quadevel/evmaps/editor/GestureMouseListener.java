/*
 * Detects a left-button drag off a GestureButton and removes that button's gesture if the editor
 * is armed when the mouse is released. A press records the event on the button and clears the
 * editor's addButton. Leaving the button while the press is still recorded marks it as addButton.
 * A release with both addButton and armedEvent set resets the trash button and editor state, then
 * removes the displayed gesture from the override.
 */
package quadevel.evmaps.editor;

import javax.swing.SwingUtilities;

class GestureMouseListener extends java.awt.event.MouseAdapter{
	
	public void mousePressed(java.awt.event.MouseEvent e){
		GestureButton gb=(GestureButton)e.getSource();
		gb.editor.addButton=null;
		if((e.getModifiers()&e.BUTTON1_MASK)!=0){
			button.pressEvent=e;
		}
	}
	public void mouseReleased(java.awt.event.MouseEvent e){
		GestureButton gb=(GestureButton)e.getSource();
		button.pressEvent=null;
		if(gb.editor.addButton!=null && gb.editor.armedEvent!=null){
			gb.editor.trashButton.getModel().setArmed(false);
			gb.editor.trashButton.getModel().setPressed(false);
			gb.editor.addButton=null;
			gb.editor.armedEvent=null;
			gb.editor.override.removeGesture(gb.getDisplayedGesture());
			// The editor is queued as a Runnable on the event thread, so it runs after this mouse
			// event has been handled.
			SwingUtilities.invokeLater(gb.editor);
		}
	}
	public void mouseExited(java.awt.event.MouseEvent e){
		GestureButton gb=(GestureButton)e.getSource();
		if(button.pressEvent!=null){
			button.pressEvent=null;
			if((e.getModifiers()&e.BUTTON1_MASK)!=0){
				gb.editor.addButton=gb;
			}
			else
				gb.editor.addButton=null;
		}
		
	}
	private final GestureButton button;
	GestureMouseListener(GestureButton button){this.button=button;}
	
}
