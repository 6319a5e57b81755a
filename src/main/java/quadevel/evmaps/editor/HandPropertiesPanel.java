/*
 * Shows one hand's properties: the hand name as the panel name, the total number of its gestures,
 * and its enabled gesture categories in a GestureCategoryPanel. setHand copies these values from
 * the given Hand. The revert button calls actionPerformed, which runs setHand again with the same
 * hand and so reloads every displayed value from it.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Hand;
import quadevel.evmaps.Mapper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

 public class HandPropertiesPanel extends JPanel implements ActionListener {

	Mapper mapper;

	Hand hand;

	Box topBox;

	Box firstBox;

	Box noteBox;

	JButton revertButton = new JButton();

	GestureCategoryPanel categoryPanel = new GestureCategoryPanel("Enabled Gesture Categories:   ");

	JLabel noteLabel = new JLabel();

	JLabel featureNoteLabel = new JLabel();

	JTextField gestureCountField = new JTextField();

	Box countBox;

	JLabel countLabel = new JLabel();

	JTextField countField = new JTextField();

	private void initLayout() throws Exception {
		this.topBox = Box.createVerticalBox();
		this.firstBox = Box.createHorizontalBox();
		this.countBox = Box.createHorizontalBox();

		this.revertButton.setText("Revert to Default Settings");

		this.revertButton.addActionListener(this);

		this.countLabel.setText("Total Gestures (all categories):   ");

		// Read-only; starts at 0 until setHand supplies a count.
		this.countField.setText("0");
		this.countField.setEditable(false);

		// Top box order: an 8 px gap, the count row, another 8 px gap, then the feature note.
		this.topBox.add(Box.createVerticalStrut(8), null);
		this.countBox.add(this.countLabel, null);

		this.countBox.add(this.countField, null);

		this.topBox.add(this.countBox, null);

		this.topBox.add(Box.createVerticalStrut(8), null);

		this.noteBox = Box.createHorizontalBox();
		this.featureNoteLabel.setText("NOTE:  The Feature Selector toggles greyed-out categories:");
		Font font = this.featureNoteLabel.getFont();
		font = font.deriveFont(Font.ITALIC);
		this.featureNoteLabel.setFont(font);
		this.noteBox.add(this.featureNoteLabel);
		this.noteBox.add(Box.createGlue());
		// The note and the category panel are visible only if Mapper.showHandCategories was set when the
		// layout was built.
		setNoteVisible(Mapper.showHandCategories);
		this.topBox.add(this.featureNoteLabel, null);

		setLayout(new BorderLayout());
		add(this.topBox, "North");
		add(this.categoryPanel, "Center");
		setName("Hand Properties");
	}

	/**
	 * The note and the category panel are always shown or hidden together.
	 */
	public void setNoteVisible(boolean visible) {
		this.featureNoteLabel.setVisible(visible);
		this.categoryPanel.setVisible(visible);
	}

	/**
	 * Before any hand is set, this passes null, and setHand then does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		setHand(this.hand);
	}

	/**
	 * A null hand is ignored, so the previous hand and its values stay on screen.
	 */
	public void setHand(Hand hand) {
		if (hand != null) {
			this.hand = hand;

			// The name feeds EditorContainer's tab title, so it is set before the tab is placed.
			setName(this.hand.getHandName() + " Hand Properties");

			this.countField.setText(Integer.toString(this.hand.countGestures()));

			this.categoryPanel.setSelectedCategories(this.hand.getEnabledGestures());
		}
	}

	public HandPropertiesPanel(Mapper mapper) {
		this.mapper = mapper;
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
