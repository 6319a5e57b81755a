package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the game mode panel.
 */
class HClosure2
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        panel.actionPerformed(e);
    }

    HClosure2(GameModePanel gamemodepanel)
    {
        panel = gamemodepanel;
        // This does nothing; the call just keeps the owner binding in one place.
        bindOwner(gamemodepanel);
    }

    private final void bindOwner(GameModePanel gamemodepanel)
    {
    }

    private final GameModePanel panel;
}
