/*
 * Builds the game mode options tab: a top checkbox that switches the mode, a titled box stacking
 * three feature checkboxes over a red read-only notice, and an optional caller-supplied panel
 * along the bottom. The panel is the action listener for its own four checkboxes. Each click is
 * matched by identity, and the box's new selected state is passed to one setter on the owning
 * options panel's presenter. The owner reaches the boxes directly to mirror presenter state, and
 * the pinky box is disabled so only the owner changes it.
 */
package quadevel.evmaps.options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class GameModePanel extends JPanel implements ActionListener{
    /**
     * Read on every event rather than cached, so a presenter swapped into the owner later still
     * receives the changes.
     */
    OptionsPanel owner;
    JCheckBox pinkyCheck = new JCheckBox();
    JCheckBox middleFingerCheck = new JCheckBox();
    JPanel chordPanel = new JPanel();
    JCheckBox gameModeCheck = new JCheckBox();
    JCheckBox fastKeysCheck = new JCheckBox();
    JTextArea gameNotice = new JTextArea();
    Border optionsBorder;
    Border noticeBorder;
    Border emptyBorder;
    Border etchedBorder;
    JPanel extraPanel;


        private void buildUi() throws Exception {
            emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
            etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
            optionsBorder = BorderFactory.createCompoundBorder(new TitledBorder(etchedBorder, "Game Mode Features"), emptyBorder);


            pinkyCheck.setText("Pinky Action (Now set with 'Pinky Triggers:' on OS/Mouse Pane)");
            pinkyCheck.addActionListener(this);
            // Currently determined by threshold of 'tapping' on OS/Mouse pane
            pinkyCheck.setEnabled(false);
            middleFingerCheck.setText("Middle-Finger-Lifted Action (PageDn Key for Walk)");
            middleFingerCheck.addActionListener(this);
            this.setLayout(new BorderLayout());
            gameModeCheck.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            gameModeCheck.setText("Enable Game Mode (palm heel vertical slides still needed to get in/out)");
            gameModeCheck.addActionListener(this);
            fastKeysCheck.setText("Fast Key-Presses ONLY (No Gestures) on Left Half");
            fastKeysCheck.addActionListener(this);
            gameNotice.setForeground(Color.red);
            noticeBorder = BorderFactory.createCompoundBorder(new TitledBorder(etchedBorder, "Notice:"), emptyBorder);
            gameNotice.setBorder(noticeBorder);
            gameNotice.setEditable(false);
            gameNotice.setText("Game mode is not needed for all games!  \n" +
                    "\n" +
                    "It is designed for games such as first-person shooters\n" +
                    "that require players to simultaneously move the pointer\n" +
                    "AND press fire buttons (click).  \n" +
                    "\n" +
                    "That's right.  No need to enable game mode for Solitaire!");
            this.add(chordPanel, BorderLayout.CENTER);
            chordPanel.setBorder(optionsBorder);
            chordPanel.add(fastKeysCheck, null);
            chordPanel.add(pinkyCheck, null);
            chordPanel.add(middleFingerCheck, null);
            chordPanel.add(gameNotice, BorderLayout.SOUTH);
            this.add(gameModeCheck, BorderLayout.NORTH);

            // A BoxLayout set after the children are added still stacks them top to bottom in the
            // order they were added, because layout happens at validation time.
            chordPanel.setLayout(new BoxLayout(chordPanel, BoxLayout.Y_AXIS));

        }

        /**
         * Keeps at most one extra panel at the bottom: the previous one is removed before the new
         * one is added, so the old one does not linger as a child the border layout no longer
         * places. extra must be non-null, because Container.add rejects null.
         */
        public void setExtraPanel(JPanel extra){
            if(extraPanel!=null)
                remove(extraPanel);
            extraPanel = extra;
            add(extraPanel,BorderLayout.SOUTH);
        }

        public void actionPerformed(ActionEvent e) {
            // The source must be a button; any other source makes this cast throw
            // ClassCastException.
            AbstractButton button = (AbstractButton)e.getSource();
            // Sources other than the four boxes fall through every branch and are ignored. The
            // pinky branch can be reached only while its box is enabled, since a disabled box
            // sends no action events on clicks.
            if (button == gameModeCheck)
                 owner.presenter.setGameMode(gameModeCheck.isSelected());
             else if (button == middleFingerCheck)
                     owner.presenter.setWalkGameKey(middleFingerCheck.isSelected());
                 else if (button == pinkyCheck)
                         owner.presenter.setPinkyGameButton(pinkyCheck.isSelected());
                else if (button == fastKeysCheck)
                    owner.presenter.setLeftHalfGameKeysOnly(fastKeysCheck.isSelected());
        }

	public GameModePanel(OptionsPanel owner) {
		// owner is set before buildUi, so it is in place once the listeners are registered. A
		// failure inside buildUi is only printed, leaving a partly built panel.
		this.owner = owner;
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
