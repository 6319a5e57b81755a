/*
 * Builds the gesture sets options tab: a titled box of three chord checkboxes at the top, a titled
 * box of six gesture-set checkboxes split under two thumb labels in the middle, and a red
 * read-only notice at the bottom. The panel is the action listener for eight of the nine boxes.
 * Each click is matched by identity, and its new state goes to one setter on the owning options
 * panel's presenter. Both XWinder boxes first pass through a Linux confirm dialog that can uncheck
 * them before the state is sent. The Emacs box is disabled and unregistered, so only the owner
 * sets it.
 */
package quadevel.evmaps.options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class GestureSetsPanel extends JPanel implements ActionListener {
    /**
     * Options panel whose presenter is looked up at each click, so it must be set before the first
     * event arrives.
     */
    OptionsPanel owner;
    Border titledBorder1;
    Border titledBorder2;
    Border titledBorder3;
    Border titledBorder5;
    JPanel newChordsPanel = new JPanel();
    JPanel gestureSetPanel = new JPanel();
    JLabel leftThumbLabel12 = new JLabel("Left Thumb & 1 or 2 Fingertips:");
    JLabel leftThumbLabel34 = new JLabel("Left Thumb & 3 or 4 Fingertips:");
    JCheckBox penGripCheckBox = new JCheckBox();
    JCheckBox allowOneHandedXWinderCheckBox = new JCheckBox();
    JCheckBox xWinderCheckBox = new JCheckBox();
    JCheckBox emacsCheckBox = new JCheckBox();
    JCheckBox programmerCheckBox = new JCheckBox();
    JCheckBox textformatCheckBox = new JCheckBox();
    JCheckBox desktopCheckBox = new JCheckBox();
    JCheckBox photoshopCheckBox = new JCheckBox();
    JCheckBox mayaCheckBox = new JCheckBox();
    JTextArea noticeTextArea = new JTextArea();

    private void buildUi()
        throws Exception
    {
        // titledBorder1 is a 0/5/5/5 empty inset and titledBorder2 a raised etched line (0 is
        // EtchedBorder.RAISED). Both are shared by all three titled boxes built below.
        titledBorder1 = BorderFactory.createEmptyBorder(0, 5, 5, 5);
        titledBorder2 = new EtchedBorder(0, Color.white, new Color(148, 145, 140));
        titledBorder3 = BorderFactory.createCompoundBorder(new TitledBorder(titledBorder2, "Freely Customizable Chords"), titledBorder1);
        this.setLayout(new BorderLayout());
        newChordsPanel.setBorder(titledBorder3);
        // Axis 1 is BoxLayout.Y_AXIS, so the three chord boxes stack vertically in the order they
        // are added.
        newChordsPanel.setLayout(new BoxLayout(newChordsPanel, 1));
        penGripCheckBox.setText("PenGrip and TriPenGrip Drawing Gestures (Thumb+Index+?+knuckles) ");
        penGripCheckBox.addActionListener(this);
        allowOneHandedXWinderCheckBox.setText("One-Handed XWinder Chord (Thumb+Index+Pinky)");
        allowOneHandedXWinderCheckBox.addActionListener(this);
        xWinderCheckBox.setText("Two-Handed XWinder Chords (Bimanual Hand Motion)");
        xWinderCheckBox.addActionListener(this);
        newChordsPanel.add(penGripCheckBox);
        newChordsPanel.add(allowOneHandedXWinderCheckBox);
        newChordsPanel.add(xWinderCheckBox);

        this.add(newChordsPanel, BorderLayout.NORTH);

        titledBorder5 = BorderFactory.createCompoundBorder(new TitledBorder(titledBorder2, "Optional Gesture Sets for TouchStreams"), titledBorder1);
        gestureSetPanel.setBorder(titledBorder5);
        gestureSetPanel.setLayout(new BoxLayout(gestureSetPanel, 1));
        emacsCheckBox.setText("Emacs Tools (w/Emacs mode)");
        // Disabled and given no listener, so its tick comes only from the owner's showEmacsMode,
        // and a click on it never reaches the presenter.
        emacsCheckBox.setEnabled(false);

        programmerCheckBox.setText("Programmer's Tools (e.g. SlickEdit, not Emacs)");
        programmerCheckBox.addActionListener(this);
        textformatCheckBox.setText("Text Formatting and Alignment (e.g. MicroSoft Word)");
        textformatCheckBox.addActionListener(this);
        desktopCheckBox.setText("Desktop & Tool Selection (Linux)");
        desktopCheckBox.addActionListener(this);
        photoshopCheckBox.setText("Photoshop Viewing & Zooming (Adobe)");
        photoshopCheckBox.addActionListener(this);
        mayaCheckBox.setText("Maya animations tools: Orbit/Pan/Zoom");
        mayaCheckBox.addActionListener(this);
        this.add(gestureSetPanel, BorderLayout.CENTER);
        // Struts of 15 px open each group and 3 px sit under each label, giving strut, label, gap
        // and then three boxes for each thumb group.
        gestureSetPanel.add(Box.createVerticalStrut(15), null);
        gestureSetPanel.add(leftThumbLabel12, null);
        gestureSetPanel.add(Box.createVerticalStrut(3), null);
        gestureSetPanel.add(emacsCheckBox, null);
        gestureSetPanel.add(programmerCheckBox, null);
        gestureSetPanel.add(textformatCheckBox, null);
        gestureSetPanel.add(Box.createVerticalStrut(15), null);
        gestureSetPanel.add(leftThumbLabel34, null);
        gestureSetPanel.add(Box.createVerticalStrut(3), null);
        gestureSetPanel.add(desktopCheckBox, null);
        gestureSetPanel.add(photoshopCheckBox, null);
        gestureSetPanel.add(mayaCheckBox, null);
        noticeTextArea.setForeground(Color.red);
        CompoundBorder compoundborder = BorderFactory.createCompoundBorder(new TitledBorder(titledBorder2, "Notice:"), titledBorder1);
        noticeTextArea.setBorder(compoundborder);
        noticeTextArea.setEditable(false);
        noticeTextArea.setText("Not all left-hand TouchStream gesture sets can be enabled simultaneously!  \n");
        this.add(noticeTextArea, BorderLayout.SOUTH);
    }

    // Asks Linux users to confirm enabling XWinder chords; unchecks the box if they decline
    void showLinuxWarning(JCheckBox button) {
        String systemName = System.getProperty("os.name");
        // && short-circuits, so the dialog appears only when the box has just been ticked on a
        // system whose os.name begins with Linux; unticking never asks. Only an explicit No
        // unticks the box: closing the dialog returns CLOSED_OPTION and leaves it ticked.
        // setSelected fires no action event, so this handler is not re-entered.
        if (button.isSelected() &&
            systemName.startsWith("Linux") &&
            JOptionPane.showConfirmDialog(this, "XWinder Hand Motion Events currently work only with Mac OS X and Windows,\n" +
                                          "and may cause occasional keyboard stalls on other operating systems\n" +
                                          "such as Linux.\n\n" +
                                          "Are you sure you want to enable XWinder Chords?\n(Mac OS X and Windows users go ahead!)",
                                          "Warning to Linux users:",
                                          JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            button.setSelected(false);

    }

    /**
     * Each box maps to exactly one presenter setter, called with the box's state after the click.
     * Events from other sources match no branch and are ignored, but the source must still be a
     * button or the cast throws.
     */
    public void actionPerformed(ActionEvent e) {
        AbstractButton button = (AbstractButton) e.getSource();
        if (button == desktopCheckBox)
            owner.presenter.setDesktopGestures(desktopCheckBox.isSelected());
        else if (button == programmerCheckBox)
            owner.presenter.setProgrammerGestures(programmerCheckBox.isSelected());
        else if (button == photoshopCheckBox)
            owner.presenter.setPhotoshopGestures(photoshopCheckBox.isSelected());
        else if (button == mayaCheckBox)
            owner.presenter.setMayaGestures(mayaCheckBox.isSelected());
        else if (button == textformatCheckBox)
            owner.presenter.setTextFormattingGestures(textformatCheckBox.isSelected());
        else if (button == penGripCheckBox)
            owner.presenter.setPenGripGestures(penGripCheckBox.isSelected());
        else if (button == allowOneHandedXWinderCheckBox) {
            // The warning runs before the setter so the presenter receives the state after the
            // user's answer: on Linux, ticking this box and answering No sends false.
            showLinuxWarning(allowOneHandedXWinderCheckBox);
            owner.presenter.setOneHandedXWinder(allowOneHandedXWinderCheckBox.isSelected());
        }
        else if (button == xWinderCheckBox) {
            showLinuxWarning(xWinderCheckBox);
            owner.presenter.setTwoHandedXWinder(xWinderCheckBox.isSelected());
        }
    }


    public GestureSetsPanel(OptionsPanel owner) {
        // owner is stored before the widgets are built. Any exception from buildUi is printed, and
        // the panel stays partly built.
        this.owner = owner;
        try {
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
