/*
 * Adapter that forwards each action event unchanged to the gesture sets panel's handler, which
 * decides what to do from the event's source.
 */
package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GestureSetsPanelListener
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        panel.actionPerformed(e);
    }

    GestureSetsPanelListener(GestureSetsPanel gesturesetspanel)
    {
        panel = gesturesetspanel;
    }

    private final GestureSetsPanel panel;
}
