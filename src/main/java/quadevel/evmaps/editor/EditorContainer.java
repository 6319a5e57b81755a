/*
 * Holds the editor tabs for the gesture selected in the mapping tree. initTabs builds each
 * property panel once, and showGesture then reuses them. For each gesture, showGesture fills tab
 * slots in order through replaceTab, keeping a running index, and then removes every tab past that
 * index. Tab titles are read from each panel's name, so a panel's name must be set before
 * replaceTab puts it in a slot. The chord, events, slide and chord-hold panels get the tab
 * container itself, while the hand and key-location panels get only the mapper.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.Chord;
import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.ChordAction;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Hand;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.OperatingSystem;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

 public class EditorContainer extends JTabbedPane {

	Gesture currentGesture;

	MappingEditor listener;

	Mapper mapper;

	EditorHost eventPanel;

	SpeedAccelerationPanel slidePanel;

	ChordPropertiesPanel chordPanel;

	GesturePropertiesPanel chordHoldPanel;

	HandPropertiesPanel handPanel;

	SurfaceKeyLocationPanel keyLocationPanel;

	/**
	 * Each panel is created once and kept in a field, and later calls to showGesture only refill
	 * and reorder them.
	 */
	private void initTabs() throws Exception {
		this.eventPanel = new EditorHost(this.mapper);

		this.slidePanel = new SpeedAccelerationPanel(this.mapper, this);
		this.chordHoldPanel = new GesturePropertiesPanel(this.mapper, this);

		this.chordPanel = new ChordPropertiesPanel(this.mapper, this);
		this.handPanel = new HandPropertiesPanel(this.mapper);

		this.keyLocationPanel = new SurfaceKeyLocationPanel(this.mapper);
	}

	// Puts the component at the given tab index; returns false if it was already there.
	public boolean replaceTab(int index, Component panel) {
		if (index < getTabCount()) {
			if (getComponentAt(index) == panel) {
				setTitleAt(index, panel.getName());
				return false;
			}
			// A different component holds this slot. Drop that tab, and also detach panel
			// from any other tab so it never appears twice.
			removeTabAt(index);
			// Example: tabs [hand] and replaceTab(0, chord) removes hand, leaving [];
			// remove(chord) does nothing because chord is not a tab; 0 is not below 0, so chord is
			// appended and becomes slot 0.
			remove(panel);
		}
		// After the removals the slot may still exist, holding the next tab; otherwise the panel
		// is appended at the end.
		if (index < getTabCount())
			setComponentAt(index, panel);
		else {
			add(panel);
		}
		setTitleAt(index, panel.getName());
		return true;
	}

	/**
	 * A null gesture returns at once, leaving currentGesture and every tab unchanged.
	 */
	public void showGesture(Gesture gesture, OperatingSystem contexts, Bindings layouts) {
		if (gesture == null) {
			return;
		}
		this.currentGesture = gesture;

		JPanel shownPanel = null;
		// Remembered so that a user viewing the slide or chord-hold tab stays on that kind of tab
		// when the next gesture is shown.
		Component previousTab = getSelectedComponent();

		// i counts the slots filled so far, and the trim loop below removes everything from i on.
		int i = 0;

		// Chords and hands get a single property tab and no events tab.
		if ((gesture instanceof ChordSettings)) {
			this.chordPanel.setChord((ChordSettings) gesture);
			shownPanel = this.chordPanel;

			replaceTab(i++, shownPanel);

		} else if ((gesture instanceof Hand)) {
			this.handPanel.setHand((Hand) gesture);
			shownPanel = this.handPanel;

			replaceTab(i++, shownPanel);
		} else {
			// A gesture or action whose parent is a Chord first gets its owning chord's tab in
			// slot 0, ahead of its events.
			if (((gesture instanceof ContextualGesture)) || ((gesture instanceof ChordAction))) {
				Gesture parent = gesture.getParent();
				if ((parent != null) && ((parent instanceof Chord))) {
					ChordSettings chord = ((Chord) parent).getParentChord();
					// setChord is skipped when the same chord is already shown, which avoids
					// refreshing its gesture list again.
					if (this.chordPanel.getChord() != chord) {
						this.chordPanel.setChord(chord);
					}

					replaceTab(i++, this.chordPanel);
				}
			}
			this.eventPanel.setName("\'" + gesture + "\' Events");
			replaceTab(i++, this.eventPanel);

			shownPanel = this.eventPanel;
			// Each panel receives its own clone() of the contexts and layouts instead of the
			// caller's objects.
			this.eventPanel.setGesture(gesture, (OperatingSystem) contexts.clone(),
					(Bindings) layouts.clone());

			if ((gesture instanceof ContextualGesture)) {
				replaceTab(i++, this.slidePanel);
				this.slidePanel.setGesture(gesture, (OperatingSystem) contexts.clone(),
						(Bindings) layouts.clone());
				// Only when the previous tab was one of the secondary property tabs does that tab
				// win over the events tab.
				if ((previousTab == this.slidePanel) || (previousTab == this.chordHoldPanel))
					shownPanel = this.slidePanel;
			} else if ((gesture instanceof ChordAction)
					&& (gesture.isChordHoldEvents() || gesture.isSyncTapEvents())) {
				// SyncTap takes precedence in the title when both flags are set.
				if (gesture.isSyncTapEvents())
					this.chordHoldPanel.setName("SyncTap Properties");
				else {
					this.chordHoldPanel.setName("ChordHold Properties");
				}

				replaceTab(i++, this.chordHoldPanel);
				this.chordHoldPanel.setGesture(gesture, (OperatingSystem) contexts.clone(),
						(Bindings) layouts.clone());
				if ((previousTab == this.slidePanel)
						|| (previousTab == this.chordHoldPanel)) {
					shownPanel = this.chordHoldPanel;
				}
			}
		}

		// Removing from the end keeps lower indices valid while tabs are removed.
		for (int j = getTabCount() - 1; j >= i; j--) {
			removeTabAt(j);
		}
		if (shownPanel != null)
			setSelectedComponent(shownPanel);
		repaint();
	}

	public EditorContainer(Mapper mapper, MappingEditor listener) {
		this.listener = listener;
		this.mapper = mapper;
		try {
			initTabs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
