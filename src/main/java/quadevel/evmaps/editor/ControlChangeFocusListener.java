/*
 * Whenever its component loses focus, logs the pane's macro name and has the SensitivityEditPane
 * write its control values into its handler.
 */
package quadevel.evmaps.editor;

class ControlChangeFocusListener implements java.awt.event.FocusListener{
	public void focusGained(java.awt.event.FocusEvent e){}
	public void focusLost(java.awt.event.FocusEvent e){
		System.out.println("Calling applyControlChanges: "+pane.motionParams.getMacroName());
		pane.applyControlChanges();
	}
	private final SensitivityEditPane pane;
	ControlChangeFocusListener(SensitivityEditPane p){pane=p;}
}
