/*
 * Shows the gesture buttons of the selected chord's checked-out override on a grid. It also
 * switches the south area of the owner's chord panel between a gesture addition/removal bar and a
 * modifier-tap checkbox. refreshGestures does the rebuild, and run repeats it for the stored
 * selection; this panel and GestureToolBarPanel queue run with invokeLater after an edit. Pressing
 * a GestureButton passes its gesture to owner.listener.selectGesture, and TrashButtonHoverListener
 * shares the addButton and armedEvent fields.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class GesturePanel extends JPanel
	implements ActionListener, Runnable
{

	/**
	 * Builds the addition/removal bar once. The constructor sets mapper before calling it, because
	 * the toolbar panel is created with that mapper and with this panel, which it later queues as
	 * a Runnable.
	 */
	private void buildUi() throws Exception {
        chordToolBarPanel = new GestureToolBarPanel(mapper, this);

        this.ignoreModifierBox.setToolTipText("e.g., prevents Win or Shift keystrokes from lone taps of modifier chord.");
        this.ignoreModifierBox.addActionListener(this);
        // Stays hidden until refreshGestures chooses the checkbox instead of the bar, which
        // happens when updateButtons returns false.
        this.ignoreModifierBox.setVisible(false);
        this.ignoreModifierBox.setHorizontalAlignment(SwingConstants.CENTER);

        this.trashButton       = new JButton();
	    URL deleteUrl = getClass().getResource("images/Delete24.gif");
	    if (deleteUrl != null) this.trashButton.setIcon(new ImageIcon(deleteUrl));
	    this.trashButton.setText("Trash");
	    this.trashButton.setVerticalTextPosition(SwingConstants.BOTTOM);
	    this.trashButton.setHorizontalTextPosition(SwingConstants.CENTER);
	    this.trashButton.setToolTipText("To remove a gesture, drag its button from above into this trash can.");
	    // The trash reacts to the mouse passing over it rather than to clicks, so it gets no
	    // action listener.
	    this.trashButton.addMouseListener(new TrashButtonHoverListener(this));

	    this.restoreDefaultsButton=new JButton("Defaults");
	    URL homeUrl=getClass().getResource("images/Home24.gif");
	    if (homeUrl!= null) this.restoreDefaultsButton.setIcon(new ImageIcon(homeUrl));
	    this.restoreDefaultsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
	    this.restoreDefaultsButton.setHorizontalTextPosition(SwingConstants.CENTER);
	    this.restoreDefaultsButton.setToolTipText("Restore default gestures for this chord");
	    this.restoreDefaultsButton.addActionListener(this);

	    this.buttonPanel       = new JPanel();
	    Border emptyBorder  = BorderFactory.createEmptyBorder(0,5,5,5);
	    Border etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,
	            new Color(148, 145, 140));
	    TitledBorder titledBorder = new TitledBorder(etchedBorder,"Gesture Addition/Removal");
	    titledBorder.setTitleFont(titledBorder.getTitleFont().deriveFont(Font.BOLD));
	    Border compoundBorder = BorderFactory.createCompoundBorder(titledBorder,emptyBorder);
	    this.buttonPanel.setBorder(compoundBorder);
	    this.buttonPanel.setLayout(new BorderLayout());
	    this.buttonPanel.add(this.restoreDefaultsButton,BorderLayout.WEST);
	    this.buttonPanel.add(chordToolBarPanel,BorderLayout.CENTER);
	    this.buttonPanel.add(this.trashButton,BorderLayout.EAST);
    }

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Three sources reach here: the defaults button, a GestureButton on this grid and the
		// checkbox.
		if (source == restoreDefaultsButton) {
		    System.out.println("Restoring default content");
		    override.revertToDefault();
			// Queued rather than called, so the grid rebuild runs on the event dispatch thread
			// after this handler returns.
			SwingUtilities.invokeLater(this);
		} else if (source instanceof GestureButton) {
			Gesture gesture = ((GestureButton)source).getDisplayedGesture();
			owner.listener.selectGesture(gesture);
		} else if (source == ignoreModifierBox && override != null) {
		    // The checkbox state is written into the checked-out copy, which is then checked in so
		    // the change takes effect.
		    override.setSuppressModchordTaps(ignoreModifierBox.isSelected());
		    override.checkinOverride();
	    }
    }

	/**
	 * Lets the rebuild be queued with invokeLater; it reuses selection, the chord last passed to
	 * refreshGestures.
	 */
	public void run()
	{
		refreshGestures(selection);
		revalidate();
		repaint();
	}

	/**
	 * Stores the chord as the selection, clears the grid and checks out an override of the chord's
	 * template. It adds one button per filled slot and per placeable slide, then has the toolbar
	 * panel rebuild and picks what fills the chord panel's south slot. A null chord leaves the
	 * grid empty.
	 */
	public void refreshGestures(ChordSettings chord)
	{
	    this.selection = chord;
		removeAll();
		// A fresh layout each time; every GestureButton is handed this layout together with its
		// column and row.
		gridLayout = new GridBagLayout();
		setLayout(gridLayout);
		// With no chord there is no override, so the checkbox shown below edits no earlier chord.
		override = null;
		
		if (chord != null) {
            // A template shared by several chords is edited for the one shown, so the tree rebuilds
            // after a check-in or revert land on this chord's node.
            chord.reclaimChildren();
            override = (Chord)chord.getChordTemplate().checkoutOverride();
        
            if (override != null) {
                this.ignoreModifierBox.setSelected(override.isSuppressModchordTaps());
                Gesture mainGesture = override.getGesture(Chord.SLOT_MAIN );
                if (mainGesture != null) {
                    // Fixed places: main at column 1, row 3; alt at column 1, row 0; hold at
                    // column 2, row 0.
                    add(new GestureButton(mainGesture, this, gridLayout,1,3));
                }
                Gesture altGesture = override.getGesture(Chord.SLOT_ALT );
                if (altGesture != null) {
                    add(new GestureButton(altGesture, this, gridLayout,1,0));
                }
                Gesture holdGesture = override.getGesture(Chord.SLOT_HOLD );
                if (holdGesture != null) {
                    add(new GestureButton(holdGesture, this, gridLayout,2,0));
                }
                if (override.getSlides() != null) {
                    List list = override.getSlides();
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        ContextualGesture contextualgesture = (ContextualGesture)iterator.next();
                        // A slide is placed by its template's guide column and row; a slide with
                        // no template or a negative coordinate gets no button.
                        if (contextualgesture.getTemplate() != null) {
                            int column = contextualgesture.getTemplate().getGuideColumn();
                            int row = contextualgesture.getTemplate().getGuideRow();
                            if (column >= 0 && row >= 0)
                                add(new GestureButton(contextualgesture, this,
                                        gridLayout, column, row));
                        }
                    }
                }
            }
        }
		
		// updateButtons returns true only for a non-null chord without the modifier-chord
		// category. Such a chord gets the bar, and the toolbar inside it hides when it offers no
		// buttons. Otherwise, including for a null chord, the checkbox takes the south slot.
		if (chordToolBarPanel.updateButtons(chord))
		{
			owner.chordPanel.remove(ignoreModifierBox);
			owner.chordPanel.add(buttonPanel, BorderLayout.SOUTH);
			chordToolBarPanel.setVisible(chordToolBarPanel.getButtonCount() > 0);
		} else
		{
			owner.chordPanel.remove(buttonPanel);
			owner.chordPanel.add(ignoreModifierBox, BorderLayout.SOUTH);
			ignoreModifierBox.setVisible(true);
			owner.chordPanel.revalidate();
		}
		revalidate();
	}

	public GesturePanel(Mapper mapper, EditorContainer owner)
	{
	    ignoreModifierBox = new JCheckBox("Ignore modifier chord keystroke if no opposite hand activity.");
		this.mapper = mapper;
		this.owner = owner;
		try
		{
			buildUi();
		}
		catch (Exception exception)
		{
			// A failure is only printed, leaving the panel with whatever buildUi finished.
			exception.printStackTrace();
		}
	}

	Mapper mapper;
	ChordSettings selection;
	/**
	 * The checked-out copy that the grid shows and that the checkbox and the defaults button edit;
	 * null when there is no chord or no override.
	 */
	Chord override;
	GridBagLayout gridLayout;
	GestureToolBarPanel chordToolBarPanel;
	EditorContainer owner;
    JButton restoreDefaultsButton;
    JButton trashButton;
    /**
     * Read by TrashButtonHoverListener: while it is null, moving over the trash arms nothing.
     */
    JButton addButton;
    MouseEvent armedEvent;
    JPanel buttonPanel;
    JCheckBox ignoreModifierBox;
}
