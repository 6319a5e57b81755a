package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the USB options panel's button handler.
 */
class USBOptionsPanelListener
    implements ActionListener
{

    /**
     * The panel is held as an OptionsPanel but must be a USBOptionsPanel, or the first event
     * throws ClassCastException.
     */
    public void actionPerformed(ActionEvent e)
    {
        ((USBOptionsPanel) panel).actionPerformed(e);
    }

    USBOptionsPanelListener(OptionsPanel optionspanel)
    {
        panel = optionspanel;
    }

    private final OptionsPanel panel;
}
