/*
 * Forwards action events to slideAxesComboBox_actionPerformed on the SpeedAccelerationPanel given
 * at construction.
 */
package quadevel.evmaps.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//##############################################################################
class SlideAxesComboBoxListener implements ActionListener 
{
    //------------------------------------------------------------------------
    private final SpeedAccelerationPanel owner;
    //------------------------------------------------------------------------
    public void actionPerformed(ActionEvent event) 
    {
        owner.slideAxesComboBox_actionPerformed(event);
    }
    //------------------------------------------------------------------------
    SlideAxesComboBoxListener(SpeedAccelerationPanel panel) 
    {
        // Fixed at construction, so every event goes to this same panel.
        owner = panel;
    }
  }
