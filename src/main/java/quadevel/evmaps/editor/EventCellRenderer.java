package quadevel.evmaps.editor;

import quadevel.evmaps.FWEvent;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

 /**
  * A single panel renders every row, so each call resets all three labels and their colours.
  * Otherwise the previous row's values would show through.
  */
 class EventCellRenderer extends JPanel implements ListCellRenderer {

	JLabel modifierLabel = new JLabel();

	JLabel typeLabel = new JLabel();

	JLabel parameterLabel = new JLabel();

	EventListPanel owner;

	public Component getListCellRendererComponent(JList paramJList,
			Object paramObject, int index, boolean isSelected,
			boolean cellHasFocus) {
		if ((paramObject instanceof FWEvent)) {
			FWEvent localEvent = (FWEvent) paramObject;
			// The modifier and key text is computed once and also passed to toTypeString.
			String keyString = localEvent.toModifierNKeyString(this.owner.contexts, this.owner.layouts);
			this.modifierLabel.setText(keyString);

			this.typeLabel.setText(localEvent.toTypeString(keyString));
			this.parameterLabel.setText(localEvent.toParameterString());
		} else {
			this.modifierLabel.setText("");
			// Values must be non-null here, since toString is called on them.
			this.typeLabel.setText(paramObject.toString());
			this.parameterLabel.setText("");
		}
		Font localFont = paramJList.getFont();
		// Styles: 1 is bold and 2 is italic.
		this.modifierLabel.setFont(localFont.deriveFont(1));
		this.typeLabel.setFont(localFont.deriveFont(2));
		this.parameterLabel.setFont(localFont);
		Component[] arrayOfComponent = getComponents();

		// Colours go on the child labels because they are opaque and cover the panel.
		for (int i = 0; i < arrayOfComponent.length; i++)
			if (isSelected) {
				arrayOfComponent[i].setBackground(paramJList
						.getSelectionBackground());
				arrayOfComponent[i].setForeground(paramJList
						.getSelectionForeground());
			} else {
				arrayOfComponent[i].setBackground(paramJList.getBackground());
				arrayOfComponent[i].setForeground(paramJList.getForeground());
			}
		setEnabled(paramJList.isEnabled());
		return this;
	}

	public EventCellRenderer(EventListPanel paramEventListPanel) {
		setLayout(new GridLayout(1, 3));

		this.owner = paramEventListPanel;

		add(this.modifierLabel);
		add(this.typeLabel);
		add(this.parameterLabel);

		// Opaque labels are needed for their background colour to paint.
		this.modifierLabel.setOpaque(true);
		this.typeLabel.setOpaque(true);
		this.parameterLabel.setOpaque(true);
	}
}
