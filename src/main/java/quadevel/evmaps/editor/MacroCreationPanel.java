/*
 * Lets the user create text macros, event macros and macro folders in the mapper's macro library,
 * with two help sections on copying and removing macros. setFolder must be called before any
 * button is used: it stores the editor whose tree model receives the new node and the selected
 * node that sets the target folder, retitles the frame, and shows or hides rows. actionPerformed
 * asks the MacroLibrary to create the item, reports a duplicate name when it gets back a null
 * path, and otherwise selects the new path in the editor's tree.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.EventTreeModel;
import quadevel.evmaps.GestureTreeNode;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.MacroLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

 public class MacroCreationPanel extends JPanel implements ActionListener {

	Mapper mapper;

	String folderName;

	MappingEditor listener;

	/**
	 * Passed to createMacro as the place for the new macro; it may be null if setFolder was given
	 * no node.
	 */
	GestureTreeNode selectedNode;

	/**
	 * Kept in a field because setFolder rewrites its title with the folder name.
	 */
	TitledBorder createBorder;

	TitledBorder copyBorder;

	JPanel macroButtonPanel = new JPanel();

	JButton textMacroButton = new JButton("Create Text Macro...");

	JButton eventMacroButton = new JButton("Create Event Macro...");

	JButton folderButton = new JButton("Create Macro Folder...");

	JTextField eventMacroNameField = new JTextField();

	JTextField textMacroNameField = new JTextField();

	JTextField folderNameField = new JTextField();

	JLabel eventMacroNameLabel = new JLabel("Name for new Event Macro:");

	JLabel textMacroNameLabel = new JLabel("Name for new Text Macro:");

	JLabel folderNameLabel = new JLabel("Name for new Macro Sub-Folder:");

	JLabel copyPasteText = new JLabel();

	JLabel removeText = new JLabel();

	private void initLayout() throws Exception {
		// Padding of 5 px on the left, bottom and right, reused inside each of the three titled
		// frames.
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
		// One etched edge is shared by all three titled borders.
		EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(148, 145, 140));

		this.createBorder = new TitledBorder(etchedBorder,
				" Creating New Macros: ");
		Font font = this.createBorder.getTitleFont();
		font = font.deriveFont(Font.BOLD);
		this.createBorder.setTitleFont(font);
		CompoundBorder outerBorder = BorderFactory.createCompoundBorder(this.createBorder,
				emptyBorder);
		this.macroButtonPanel.setBorder(outerBorder);

		// GridLayout fills row by row, so the add order gives one row each for text macros, event
		// macros and folders: label, field, then button, with 10 px gaps.
		this.macroButtonPanel.setLayout(new GridLayout(3, 3, 10, 10));
		this.macroButtonPanel.add(this.textMacroNameLabel);
		this.macroButtonPanel.add(this.textMacroNameField);
		this.macroButtonPanel.add(this.textMacroButton);
		this.macroButtonPanel.add(this.eventMacroNameLabel);
		this.macroButtonPanel.add(this.eventMacroNameField);
		this.macroButtonPanel.add(this.eventMacroButton);
		this.macroButtonPanel.add(this.folderNameLabel);
		this.macroButtonPanel.add(this.folderNameField);
		this.macroButtonPanel.add(this.folderButton);
		this.textMacroButton.addActionListener(this);
		this.eventMacroButton.addActionListener(this);
		this.folderButton.addActionListener(this);

		setLayout(new BorderLayout());
		add(this.macroButtonPanel, "North");

		// The same title, bold font and padding steps are repeated for the two help sections, each
		// with its own TitledBorder.
		TitledBorder titledBorder = new TitledBorder(etchedBorder,
				" Copying and Pasting Macros: ");
		font = titledBorder.getTitleFont();
		font = font.deriveFont(Font.BOLD);
		titledBorder.setTitleFont(font);

		outerBorder = BorderFactory.createCompoundBorder(
				titledBorder, emptyBorder);
		this.copyPasteText.setBorder(outerBorder);

		// The leading <html> makes the JLabel render the ordered list as HTML.
		StringBuffer copyHelp = new StringBuffer();

		copyHelp.append("<html>An easy way to assign library macros to new gestures is to ");
		copyHelp.append("copy a macro from the tree and paste it into an event list:<ol>");
		copyHelp.append("<li>Select a source macro in tree at left.</li>");
		copyHelp.append("<li>Perform 'Copy' gesture or hotkey.</li>");
		copyHelp.append("<li>Select destination gesture in tree.</li>");
		copyHelp.append("<li>Click in destination gesture's white event list box.</li>");
		copyHelp.append("<li>Perform 'Paste' gesture or hotkeys.</li>");
		copyHelp.append("<li>Event(s) from source macro will be added to list.</ol>");
		copyHelp.append("If you want to copy a macro out of an existing gesture,");
		copyHelp.append(" just select the gesture in the tree instead of a macro in step 1.");
		this.copyPasteText.setText(copyHelp.toString());

		add(this.copyPasteText, "Center");

		titledBorder = new TitledBorder(etchedBorder,
				" Removing Macros: ");
		font = titledBorder.getTitleFont();
		font = font.deriveFont(Font.BOLD);
		titledBorder.setTitleFont(font);
		outerBorder = BorderFactory.createCompoundBorder(titledBorder,
				emptyBorder);
		this.removeText.setBorder(outerBorder);

		StringBuffer removeHelp = new StringBuffer();
		removeHelp.append("<html>To remove a custom macro from the library: ");
		removeHelp.append("<ol><li>Right click on the macro in the tree at left.</li>");
		removeHelp.append("<li>Then click the 'Delete' popup menu item.</li></ol>");
		removeHelp.append("You can only remove macros you\'ve created, <br>not macros that came with the library. ");

		this.removeText.setText(removeHelp.toString());

		add(this.removeText, "South");
	}

	public void setFolder(MappingEditor editor,
			GestureTreeNode node) {
		this.listener = editor;

		// The folder name is taken only when the node's user object is a String; a null node or
		// any other user object clears it.
		this.selectedNode = node;
		if ((this.selectedNode != null)
				&& ((this.selectedNode.getUserObject() instanceof String)))
			this.folderName = ((String) this.selectedNode.getUserObject());
		else
			this.folderName = null;
		// With no folder, the title reads as the generic " Creating New Macros: ".
		if (this.folderName == null)
			this.createBorder.setTitle(" Creating New Macros: ");
		else {
			this.createBorder.setTitle(" Creating New Macros in \'"
					+ this.folderName + "\' Folder: ");
		}

		// The text macro row appears only when the mapper reports text macro support.
		boolean bool = this.mapper.textMacrosSupported();

		this.textMacroNameLabel.setVisible(bool);
		this.textMacroNameField.setVisible(bool);
		this.textMacroButton.setVisible(bool);

		// The folder row appears only when no folder is selected, and createFolder is given no
		// node.
		this.folderButton.setVisible(this.folderName == null);
		this.folderNameLabel.setVisible(this.folderName == null);
		this.folderNameField.setVisible(this.folderName == null);
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		MacroLibrary macros = this.mapper.getEventMacros();
		TreePath path = null;

		// createFolder returns null for a name that is already taken, and the panel then shows a
		// message and stops without changing the selection.
		if (e.getSource() == this.folderButton) {
			String folderText = this.folderNameField.getText();
			path = macros.createFolder(folderText,
					(EventTreeModel) this.listener.tree.getModel());
			if (path == null) {
				JOptionPane.showMessageDialog(this,
						"There is already a folder with that name.  Choose another!",
						"Sorry!", JOptionPane.INFORMATION_MESSAGE);

				return;
			}
		} else {
			String macroName = null;
			// The number passed as createMacro's last argument differs by button: 32 for an event
			// macro, 36 for a text macro.
			int i = 0;
			if (e.getSource() == this.eventMacroButton) {
				// getText returns an empty string for an empty field, not null, so createMacro is
				// still called.
				macroName = this.eventMacroNameField.getText();
				i = 32;
			} else if (e.getSource() == this.textMacroButton) {
				macroName = this.textMacroNameField.getText();
				i = 36;
			}
			// macroName stays null only if the event came from some other source; then path stays
			// null and nothing is selected.
			if (macroName != null) {
				path = macros.createMacro(macroName,
						this.selectedNode, (EventTreeModel) this.listener.tree
								.getModel(), i);

				// A null path is taken to mean the name is already in use.
				if (path == null) {
					JOptionPane.showMessageDialog(this,
							"There is already a macro with the name \'"
									+ macroName + "\'.  Choose another!",
							"Sorry!", JOptionPane.INFORMATION_MESSAGE);

					return;
				}
			}
		}
		// Selecting the new path in the editor's tree brings the new macro or folder into view.
		if (path != null)
			this.listener.selectPath(path);
	}

	/**
	 * The constructor does not call setFolder, so listener stays null until setFolder supplies it.
	 */
	public MacroCreationPanel(Mapper mapper) {
		this.mapper = mapper;
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
