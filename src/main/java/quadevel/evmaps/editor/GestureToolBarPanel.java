/*
 * Offers buttons that add gestures to the selected chord. Chord-action buttons for empty slots and
 * scale-or-rotate slide templates go on the primary toolbar, and other slide templates go on the
 * secondary one. updateButtons rebuilds both for a chord and returns whether the chord lacks the
 * modifier-chord category, which GesturePanel uses to choose between this bar and its checkbox. A
 * click adds to the checked-out override through the chord's tree node, then queues the
 * GesturePanel's run to rebuild the grid.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.ChordAction;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.EventCategorySet;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.SlideAxes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class GestureToolBarPanel extends JPanel
	implements ActionListener
{

	private void buildToolBars()
		throws Exception
	{
		primaryToolBar = new JToolBar();
		primaryToolBar.setFloatable(false);
		secondaryToolBar = new JToolBar();
		secondaryToolBar.setFloatable(false);
		// The two toolbars are stacked vertically, primary above secondary.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(primaryToolBar);
		add(secondaryToolBar);
	}

	/**
	 * Only slide-template GestureButtons report here; chord-action buttons call
	 * chordActionRequested from their own listeners.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source instanceof GestureButton)
		{
			Gesture gesture = ((GestureButton)source).getBaseGesture();
			System.out.println((new StringBuffer()).append("Content: ").append(content).append(" override: ").append(content.isOverride()).append(" axes: ").append(gesture).toString());
			// Additions go only into an override, and only SlideAxes templates are accepted.
			if (gesture instanceof SlideAxes && treeSelection != null && content != null && content.isOverride())
			{
				content.addSlideToTree(treeSelection.getTreeNode(), (SlideAxes)gesture);
				SwingUtilities.invokeLater(gesturePanel);
			}
		}
	}

	/**
	 * slot picks where the new action goes, and actionType is the event mask of the action kind,
	 * such as syncTapEventsMask for the main slot.
	 */
	void chordActionRequested(ActionEvent e, int slot, int actionType)
	{
		System.out.println((new StringBuffer()).append("Content: ").append(content).append(" override: ").append(content.isOverride()).append(" existing action: ").append(content.getGesture(slot)).toString());
		if (treeSelection != null && content != null && content.isOverride())
		{
			content.addGestureToTree(treeSelection.getTreeNode(), slot, actionType);
			SwingUtilities.invokeLater(gesturePanel);
		}
	}

	/**
	 * countComponents is the older name for getComponentCount, so this is the number of buttons on
	 * both toolbars.
	 */
	public int getButtonCount()
	{
		return primaryToolBar.countComponents() + secondaryToolBar.countComponents();
	}

	public boolean updateButtons(ChordSettings chord)
	{
		treeSelection = chord;
		// Clearing comes before the early returns, so a null chord or a modifier chord leaves both
		// toolbars empty.
		primaryToolBar.removeAll();
		secondaryToolBar.removeAll();
		modifierChordFree = false;
		if (chord == null)
		{
			return modifierChordFree;
		}
		// A zero result from masking with MODIFIER_CHORD means the chord has no modifier-chord
		// category.
		modifierChordFree = chord.getGestureCategories().andValue(EventCategorySet.MODIFIER_CHORD) == 0;
		content = (Chord)chord.getChordTemplate().checkoutOverride();
		if (content == null || !modifierChordFree)
		{
			return modifierChordFree;
		}
		// Sync tap is offered only when the main slot is empty and the override allows slides.
		if (content.getGesture(Chord.SLOT_MAIN) == null && content.allowsSlides())
		{
			JButton syncTapButton = new JButton();
			syncTapButton.setIcon(ChordAction.syncTapIcon);
			syncTapButton.setToolTipText(ChordAction.syncTapTooltip);
			syncTapButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e)
				{
					chordActionRequested(e, Chord.SLOT_MAIN, Gesture.syncTapEventsMask);
				}
			}
);
			primaryToolBar.add(syncTapButton);
		}
		if (content.getGesture(Chord.SLOT_ALT) == null)
		{
			JButton chordHoldButton = new JButton();
			chordHoldButton.setIcon(ChordAction.beginSlideIcon);
			chordHoldButton.setToolTipText(ChordAction.chordHoldTooltip);
			chordHoldButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e)
				{
					chordActionRequested(e, Chord.SLOT_ALT, Gesture.chordHoldEventsMask);
				}
			}
);
			primaryToolBar.add(chordHoldButton);
		}
		if (content.getGesture(Chord.SLOT_HOLD) == null)
		{
			JButton chordLiftButton = new JButton();
			chordLiftButton.setIcon(ChordAction.endSlideIcon);
			chordLiftButton.setToolTipText(ChordAction.chordLiftTooltip);
			chordLiftButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e)
				{
					chordActionRequested(e, Chord.SLOT_HOLD, Gesture.liftSlideEventsMask);
				}
			}
);
			primaryToolBar.add(chordLiftButton);
		}
		// offer only slide templates that don't conflict with a slide the chord already has
		Iterator iterator = mapper.getSlideAxesTemplates().values().iterator();
		// Runs until the templates run out. The inner loop stops at the first conflicting slide,
		// and continue then moves on to the next template.
		do
		{
			if (!iterator.hasNext())
				break;
			SlideAxes slideaxes = (SlideAxes)iterator.next();
			boolean conflicts = false;
			if (content.getSlides() != null)
			{
				Iterator slideIterator = content.getSlides().iterator();
				do
				{
					if (!slideIterator.hasNext())
						break;
					ContextualGesture contextualgesture = (ContextualGesture)slideIterator.next();
					if (slideaxes.conflictsWith(contextualgesture.getTemplate()))
					{
						conflicts = true;
						break;
					}
				} while (true);
			}
			if (conflicts)
				continue;
			// Scale or rotate templates are offered only to thumb-only chords. For example, a
			// chord that is not thumb-only gets only the other templates, all on the secondary
			// toolbar.
			if (chord.hasThumbOnly() || !slideaxes.usesScaleOrRotate())
			{
				GestureButton gesturebutton = new GestureButton(slideaxes, this);
				if (slideaxes.usesScaleOrRotate())
					primaryToolBar.add(gesturebutton);
				else
					secondaryToolBar.add(gesturebutton);
			}
		} while (true);
		return modifierChordFree;
	}

	public GestureToolBarPanel(Mapper mapper, GesturePanel gesturePanel)
	{
		modifierChordFree = false;
		this.mapper = mapper;
		this.gesturePanel = gesturePanel;
		try
		{
			buildToolBars();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	Mapper mapper;
	/**
	 * The checked-out override of treeSelection's template that every addition goes into.
	 */
	Chord content;
	ChordSettings treeSelection;
	GesturePanel gesturePanel;
	JToolBar primaryToolBar;
	JToolBar secondaryToolBar;
	boolean modifierChordFree;
}
