/*
 * Shows the read-only properties of one chord: where on the surface it applies, whether its
 * fingers are spread or neutral, and its finger combination with an icon, above a GesturePanel
 * that lists the chord's gestures. The constructor creates the GesturePanel first and then builds
 * the layout. setChord then copies values from the given ChordSettings into the text fields and
 * refreshes the gesture panel. The panel's name is the chord's label, and EditorContainer reads it
 * as the tab title, so setChord must run before the tab is placed.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

 public class ChordPropertiesPanel extends JPanel implements ActionListener {

	Mapper mapper;

	ChordSettings chord;

	EditorContainer container;

	Box outerBox;

	Box innerBox;

	JButton revertButton = new JButton();

	/**
	 * Sits in the BorderLayout centre; initLayout adds it, so it must already exist when
	 * initLayout runs.
	 */
	GesturePanel chordEventEditor;

	JLabel iconLabel = new JLabel();

	JTextField chordTypeField = new JTextField();

	Box typeBox;

	JLabel nameLabel = new JLabel();

	JTextField gestureCountField = new JTextField();

	Border outerBorder;

	Border emptyBorder;

	Border etchedBorder;

	TitledBorder titledBorder;

	Box fieldBox;

	/**
	 * The leading spaces keep this label apart from the arrangement field, which shares its row.
	 */
	JLabel surfaceZoneLabel = new JLabel("  Surface Zone:  ");
	/**
	 * "Anywhere" and "Neutral" match the texts setChord falls back to, so an empty panel and a
	 * chord with no zone or spread look the same.
	 */
	JTextField surfaceZoneField = new JTextField("Anywhere");

	JLabel fingerArrangementLabel = new JLabel("Finger Arrangement:  ");
	JTextField fingerArrangementField = new JTextField("Neutral");

	JLabel fingerCombinationLabel = new JLabel("Finger Combination:  ");
	JTextField fingerCombinationField = new JTextField();

	JLabel fingerCombinationIcon = new JLabel();

	private void initLayout() throws Exception {
		this.outerBox = Box.createVerticalBox();
		this.innerBox = Box.createHorizontalBox();
		this.typeBox = Box.createHorizontalBox();

		this.revertButton.setText("Revert to Default Settings");

		this.revertButton.addActionListener(this);

		this.fieldBox = Box.createVerticalBox();

		this.emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
		// One raised etched edge carries the titled frame around the field rows.
		this.etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140));

		this.titledBorder = new TitledBorder(this.etchedBorder, "Chord Type: ");
		Font font = this.titledBorder.getTitleFont();
		font = font.deriveFont(Font.BOLD);
		this.titledBorder.setTitleFont(font);
		// Titled frame outside, then 5 px of padding on the left, bottom and right inside it, with
		// none on top because the title already takes that space.
		this.outerBorder = BorderFactory.createCompoundBorder(this.titledBorder, this.emptyBorder);

		this.fieldBox.setBorder(this.outerBorder);
		// First row: a 30 px gap, the combination icon, another 30 px gap, then the label and its
		// field.
		Container row = Box.createHorizontalBox();

		this.fingerCombinationField.setEditable(false);
		row.add(Box.createHorizontalStrut(30));
		row.add(this.fingerCombinationIcon);
		row.add(Box.createHorizontalStrut(30));
		row.add(this.fingerCombinationLabel);
		row.add(this.fingerCombinationField);

		this.fieldBox.add(row);

		this.fieldBox.add(Box.createVerticalStrut(5));
		// Second row holds two label and field pairs: arrangement, then surface zone.
		row = Box.createHorizontalBox();

		this.fingerArrangementField.setEditable(false);
		row.add(this.fingerArrangementLabel);
		row.add(this.fingerArrangementField);
		this.surfaceZoneField.setEditable(false);

		row.add(this.surfaceZoneLabel);
		row.add(this.surfaceZoneField);

		this.fieldBox.add(row);

		// Vertical struts put 8 px above the framed fields and 16 px below them.
		this.outerBox.add(Box.createVerticalStrut(8), null);
		this.outerBox.add(this.fieldBox);

		this.outerBox.add(Box.createVerticalStrut(8), null);

		this.outerBox.add(Box.createVerticalStrut(8), null);

		// Fields stack at the top at their preferred height, and the gesture editor takes the
		// remaining space.
		setLayout(new BorderLayout());
		add(this.outerBox, "North");
		setName("Chord Properties");

		// chordEventEditor is non-null here only because the constructor creates it before calling
		// initLayout.
		add(this.chordEventEditor, "Center");
	}

	public void actionPerformed(ActionEvent e) {
	}

	public ChordSettings getChord() {
		return this.chord;
	}

	/**
	 * A null chord is ignored, so the panel keeps showing the last chord and its texts.
	 */
	public void setChord(ChordSettings chord) {
		if (chord != null) {
			this.chord = chord;

			// The gesture list is refreshed first, then the header fields; both read the same
			// chord.
			this.chordEventEditor.refreshGestures(this.chord);
			if (this.chord != null) {
				// The name becomes the tab title through EditorContainer.replaceTab, which calls
				// getName; a chord whose toString is X gives the title 'X' Chord.
				setName("\'" + this.chord.toString() + "\' Chord");

				// A null zone means the chord is not limited to one zone, shown as "Anywhere".
				if (this.chord.getZone() != null)
					this.surfaceZoneField.setText(this.chord.getZone().toString());
				else {
					this.surfaceZoneField.setText("Anywhere");
				}

				if (this.chord.isSpread())
					this.fingerArrangementField.setText("Spread");
				else {
					this.fingerArrangementField.setText("Neutral");
				}

				this.fingerCombinationField.setText(this.chord.getFingerDescription());
				this.gestureCountField.setText(Integer.toString(this.chord.countGestures()));

				// The icon comes straight from the chord; if it is null, the label shows no icon.
				this.fingerCombinationIcon.setIcon(this.chord.getIcon());
			}
		}
	}

	public ChordPropertiesPanel(Mapper mapper, EditorContainer editorContainer) {
		this.mapper = mapper;

		// Built before initLayout, because initLayout adds this panel to the centre.
		this.chordEventEditor = new GesturePanel(mapper, editorContainer);
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
