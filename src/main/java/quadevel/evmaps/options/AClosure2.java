package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to autocorrectCheckBox_actionPerformed on the panel it was given at
 * construction.
 */
class AClosure2
	implements ActionListener
{

	public void actionPerformed(ActionEvent actionevent)
	{
		outer.autocorrectCheckBox_actionPerformed(actionevent);
	}

	AClosure2(KeyOptionsPanel keyoptionspanel)
	{
		outer = keyoptionspanel;
	}

	private final KeyOptionsPanel outer;
}
