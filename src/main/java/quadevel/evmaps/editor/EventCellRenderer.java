/*
 * Draws one event-list row as three equal-width labels side by side: bold modifier and key text,
 * italic type text, and plain parameter text. The key text is formatted with the owning
 * EventListPanel's contexts and layouts. One renderer instance is reused for every cell, so each
 * call resets all three labels and their colours.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.FWEvent;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

 class EventCellRenderer extends JPanel implements ListCellRenderer {

	JLabel modifierLabel = new JLabel();

	JLabel typeLabel = new JLabel();

	JLabel parameterLabel = new JLabel();

	EventListPanel owner;

	public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Entries that are not FWEvent show only their toString, in the middle column, with the
		// other two columns blanked so that no text from an earlier row remains.
		if ((value instanceof FWEvent)) {
			FWEvent event = (FWEvent) value;
			String keyString = event.toModifierNKeyString(this.owner.contexts, this.owner.layouts);
			this.modifierLabel.setText(keyString);

			// The type text is built from the key string just computed, so the two columns stay
			// consistent.
			this.typeLabel.setText(event.toTypeString(keyString));
			this.parameterLabel.setText(event.toParameterString());
		} else {
			this.modifierLabel.setText("");
			this.typeLabel.setText(value.toString());
			this.parameterLabel.setText("");
		}
		// Fonts are derived from the list on every call, so a font change on the list shows up on
		// the next repaint.
		Font font = list.getFont();
		this.modifierLabel.setFont(font.deriveFont(Font.BOLD));
		this.typeLabel.setFont(font.deriveFont(Font.ITALIC));
		this.parameterLabel.setFont(font);
		Component[] components = getComponents();

		// Each label gets the selection or normal colours itself; the labels fill the whole row,
		// so the panel's own background never shows.
		for (int i = 0; i < components.length; i++)
			if (isSelected) {
				components[i].setBackground(list
						.getSelectionBackground());
				components[i].setForeground(list
						.getSelectionForeground());
			} else {
				components[i].setBackground(list.getBackground());
				components[i].setForeground(list.getForeground());
			}
		setEnabled(list.isEnabled());
		return this;
	}

	public EventCellRenderer(EventListPanel owner) {
		setLayout(new GridLayout(1, 3));

		this.owner = owner;

		add(this.modifierLabel);
		add(this.typeLabel);
		add(this.parameterLabel);

		// Without opaque labels, the backgrounds set in the renderer would not be painted.
		this.modifierLabel.setOpaque(true);
		this.typeLabel.setOpaque(true);
		this.parameterLabel.setOpaque(true);
	}
}
