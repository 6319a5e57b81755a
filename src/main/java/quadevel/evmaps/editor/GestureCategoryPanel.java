/*
 * Scrollable column of check boxes, one for each category constant yielded by allCategories'
 * constant iterator, for picking which categories apply to a gesture. Boxes for flags outside
 * allCategories are hidden, and only flags in enabledCategories can be clicked. Ticking or
 * clearing a box adds or removes its flag in selectedCategories. setSelectedCategories replaces
 * that set with the caller's and syncs the boxes, pairing constants and boxes by position.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.BitFlagSet;
import quadevel.evmaps.EventCategorySet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class GestureCategoryPanel extends JScrollPane implements ActionListener {
	
	EventCategorySet allCategories = new EventCategorySet();
	EventCategorySet enabledCategories= new EventCategorySet();
	EventCategorySet selectedCategories= new EventCategorySet();
	
	Border panelBorder;
	Border paddingBorder;
	Border etchedBorder;
	TitledBorder titledBorder;
	/**
	 * Holds the boxes in iterator order, which setSelectedCategories depends on to pair each box
	 * with its flag.
	 */
	LinkedList checkBoxes = new LinkedList();	
	String title ="Gesture Categories";
	
	private void buildUi() throws Exception {
		 paddingBorder = BorderFactory.createEmptyBorder(0,5,5,5);
		 etchedBorder =new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
		 titledBorder = new TitledBorder(etchedBorder,title);
		 titledBorder.setTitleFont(titledBorder.getTitleFont().deriveFont(Font.BOLD));
		 panelBorder = BorderFactory.createCompoundBorder(titledBorder,paddingBorder);
		 this.setBorder(panelBorder);

		 JCheckBox cb;
		 Container boxLayout = Box.createVerticalBox();
		 // Inserting at index 0 puts each new box on top, so the column shows the boxes in reverse
		 // iterator order while checkBoxes keeps forward order.
		 for (Iterator it = allCategories.constantIterator();it.hasNext();) {
			 BitFlagSet catFlag = (BitFlagSet)it.next();
			 cb = new JCheckBox(catFlag.toString());
			 checkBoxes.add(cb);
			 // A hidden box gets no listener, so it can never change the selection.
			 if ((catFlag.andValue(allCategories))==0) cb.setVisible(false);
			 else {
				 cb.setVisible(true);
				 cb.setEnabled((catFlag.andValue(enabledCategories))!=0);
				 cb.addActionListener(this);
			 }
			 boxLayout.add(cb,0);
		 }
		 setViewportView(boxLayout);
	}
	public void setSelectedCategories(EventCategorySet categories) {
		if (categories!=null) {
			// Keeps the caller's set itself, so later clicks change that object directly; a null
			// argument leaves the current set and boxes untouched.
			this.selectedCategories = categories;
			Iterator it  = allCategories.constantIterator();
			Iterator boxit = checkBoxes.iterator();
			// Stops at the shorter sequence, pairing the n-th constant with the n-th box.
			while (it.hasNext() && boxit.hasNext()) {
				BitFlagSet catFlag = (BitFlagSet)it.next();
				((JCheckBox)boxit.next()).setSelected((catFlag.andValue(selectedCategories))!=0);
			}
		}
	}
		
	public void actionPerformed(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		// Rebuilds the flag from the box label, which buildUi took from the flag's toString.
		EventCategorySet category = new EventCategorySet(source.getText());
		// Until setSelectedCategories is called, clicks update the panel's own initially empty
		// set.
		if (source.isSelected()) selectedCategories.addFlag(category);
		else selectedCategories.removeFlag(category);
	}

	
	/**
	 * Shows all listed categories but enables only the four user categories, so the built-in ones
	 * appear read-only.
	 */
	public GestureCategoryPanel(String title) {
		this.title=title;
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.SCROLL_MOUSE);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.FIVEFINGER_MOUSE);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.OSMODE_SWITCH);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.ONEFINGER_MOUSE);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.THREE_BUTTONS);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.MAYA_VIEWS);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.CLIPBOARD_OP);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.EMACS_OP);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.TEXT_STYLES);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.FILE_OP);

		allCategories.addFlag(quadevel.evmaps.EventCategorySet.WINDOW_OP);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.DESKTOP_NAV);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.TEXT_NAV);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.HAND_NAV);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.GAME_NAV);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.PENGRIP_OP);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.TAP_RANGE_CHORD);

		allCategories.addFlag(quadevel.evmaps.EventCategorySet.USER1);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.USER2);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.USER3);
		allCategories.addFlag(quadevel.evmaps.EventCategorySet.USER4);
		
		enabledCategories.addFlag(quadevel.evmaps.EventCategorySet.USER1);
		enabledCategories.addFlag(quadevel.evmaps.EventCategorySet.USER2);
		enabledCategories.addFlag(quadevel.evmaps.EventCategorySet.USER3);
		enabledCategories.addFlag(quadevel.evmaps.EventCategorySet.USER4);
		
		try {
			buildUi();
		} catch(Exception e) { e.printStackTrace();}
		
	}
	/**
	 * Uses the caller's sets as given; buildUi reads them only once, so later changes to them do
	 * not update visibility or enabled state.
	 */
	public GestureCategoryPanel(String title,EventCategorySet allcats, EventCategorySet enabled) {
		this.title=title;
		allCategories = allcats;
		enabledCategories = enabled;
		try {
			buildUi();
		} catch(Exception e) { e.printStackTrace();}
		
	}
	
	
}
