/*
 * Second adapter with the same behaviour: every action event is forwarded unchanged to the stored
 * game mode panel's handler.
 */
package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GameModePanelListener2
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        panel.actionPerformed(e);
    }

    GameModePanelListener2(GameModePanel gamemodepanel)
    {
        panel = gamemodepanel;
    }

    private final GameModePanel panel;
}
