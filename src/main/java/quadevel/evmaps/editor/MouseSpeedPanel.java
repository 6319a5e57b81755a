/*
 * Lists SensitivityEditPane editors for the mapper's speed parameter templates; populateSpeeds
 * rebuilds the list, sending templates whose name contains "Game" to the options panel and leaving
 * out those containing "Hand".
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.AxisHandler;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.options.OptionsPanel;

import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MouseSpeedPanel extends JPanel {
    Mapper mapper;

    private void buildUi() throws Exception {
        setLayout( new BoxLayout(this, BoxLayout.Y_AXIS));
        setName("Mouse Speeds");
    }


    public void populateSpeeds( Mapper m, OptionsPanel options) {
        // Clearing first keeps repeated calls from adding the same editors twice.
        removeAll();
        mapper = m;
        Iterator it = (mapper.getSpeedParamTemplates().values()).iterator();
        for( ; it.hasNext() ; ) {
            AxisHandler h = (AxisHandler) it.next();
            // Only templates that are not user selectable get an editor.
            if ( !h.isUserSelectable()) {
                // "Game" is tested before "Hand", so a name containing both goes to the options
                // panel.
                if ( h.getMacroName().indexOf("Game") != -1) {
                    options.setGameModeExtraPanel(new SensitivityEditPane(h));
                }
                else if ( h.getMacroName().indexOf("Hand") != -1) {
                    // not listed in this panel
                }
                else {
                    add(new SensitivityEditPane(h));
                }
            }
        }
    }




    public MouseSpeedPanel() {
        try {
            buildUi();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
