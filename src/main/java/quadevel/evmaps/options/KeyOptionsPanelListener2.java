package quadevel.evmaps.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to actionPerformed on the panel it was given at
 * construction.
 */
class KeyOptionsPanelListener2
	implements ActionListener
{

	public void actionPerformed(ActionEvent actionevent)
	{
		// It holds no state and reaches the same actionPerformed as KeyOptionsPanelListener.
		outer.actionPerformed(actionevent);
	}

	KeyOptionsPanelListener2(KeyOptionsPanel keyoptionspanel)
	{
		outer = keyoptionspanel;
	}

	private final KeyOptionsPanel outer;
}
