package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the options panel's apply-to-session handler.
 */
class FClosure
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        ((USBOptionsPanel) panel).actionPerformed(e);
    }

    FClosure(OptionsPanel optionspanel)
    {
        panel = optionspanel;
        // This does nothing; the call just keeps the owner binding in one place.
        bindOwner(optionspanel);
    }

    private final void bindOwner(OptionsPanel optionspanel)
    {
    }

    private final OptionsPanel panel;
}
