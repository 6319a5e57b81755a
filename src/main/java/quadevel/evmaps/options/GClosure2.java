package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the gesture sets panel.
 */
class GClosure2
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        panel.actionPerformed(e);
    }

    GClosure2(GestureSetsPanel gesturesetspanel)
    {
        panel = gesturesetspanel;
        // This does nothing; the call just keeps the owner binding in one place.
        bindOwner(gesturesetspanel);
    }

    private final void bindOwner(GestureSetsPanel gesturesetspanel)
    {
    }

    private final GestureSetsPanel panel;
}
