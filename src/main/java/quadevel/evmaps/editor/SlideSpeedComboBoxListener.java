/*
 * Forwards action events to slideSpeedComboBox_actionPerformed on the SpeedAccelerationPanel given
 * at construction.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//##############################################################################
class SlideSpeedComboBoxListener implements ActionListener 
{
    //------------------------------------------------------------------------
    private final SpeedAccelerationPanel owner;
    //------------------------------------------------------------------------
    public void actionPerformed(ActionEvent event) 
    {
        owner.slideSpeedComboBox_actionPerformed(event);
    }
    //------------------------------------------------------------------------
    SlideSpeedComboBoxListener(SpeedAccelerationPanel panel) 
    {
        // Fixed at construction, so every event goes to this same panel.
        owner = panel;
    }
  }
