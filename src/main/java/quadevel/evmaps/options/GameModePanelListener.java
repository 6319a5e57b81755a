/*
 * Adapter that passes each action event, unchanged, to the handler of the game mode panel it has
 * held since construction.
 */
package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GameModePanelListener
    implements ActionListener
{

    public void actionPerformed(ActionEvent e)
    {
        panel.actionPerformed(e);
    }

    GameModePanelListener(GameModePanel gamemodepanel)
    {
        panel = gamemodepanel;
    }

    private final GameModePanel panel;
}
