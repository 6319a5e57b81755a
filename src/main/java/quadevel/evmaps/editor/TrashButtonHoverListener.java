package quadevel.evmaps.editor;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Shows the trash button as pressed while the mouse enters it with button 1 held, meaning a drag
 * is in progress.
 */
class TrashButtonHoverListener extends MouseAdapter {

    public void mouseEntered(MouseEvent e) {
        // Does nothing unless panel.addButton has been set; GestureMouseListener sets it when a
        // drag with button 1 leaves a gesture button.
        if (this.panel.addButton != null) {
            int mask = e.getModifiers();
            // entering with button 1 held means a gesture button is being dragged here
            if ((mask & InputEvent.BUTTON1_MASK) != 0) {
                // The event is kept so that mouseExited knows to undo the pressed look.
                this.panel.armedEvent = e;
                ((JButton) e.getSource()).getModel().setArmed(true);
                ((JButton) e.getSource()).getModel()
                        .setPressed(true);
            }
        }
    }

    public void mouseExited(MouseEvent e) {
        // Only undoes the look when the entry was armed, which leaves normal button presses alone.
        if (this.panel.armedEvent != null) {
            ((JButton) e.getSource()).getModel().setArmed(false);
            ((JButton) e.getSource())
                    .getModel().setPressed(false);
            this.panel.armedEvent = null;
        }
    }

    TrashButtonHoverListener(GesturePanel panel) {
        this.panel = panel;
    }

    private final GesturePanel panel;

}
