/*
 * Shows and edits, as a single-selection Swing list, the events of one gesture that are active
 * under the panel's current contexts and layouts. setGesture, setContexts and setLayouts each
 * store their value and rebuild the list model through refreshList, which keeps only events whose
 * isEventActive holds for that scope. Each edit (replace, append, remove, reorder) changes the
 * gesture's event list and the list model together, then checks the override back in through
 * commitEvents. When isAppliedTo is false for an event, the edit does not delete or overwrite it.
 * Instead mergeScopeInto narrows its contexts and layouts, and assignScope gives any new event its
 * own scope.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.FWEvent;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Macro;
import quadevel.evmaps.MacroRefEvent;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.OperatingSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;

//==============================================================================
public class EventListPanel extends JList implements EventPairListener
{
	/**
	 * Holds only the events visible for the current scope, so it can be shorter than the gesture's
	 * event list and row positions differ from positions in that list.
	 */
	DefaultComboBoxModel listModel = new DefaultComboBoxModel();

    Mapper mapper; // The event mapper this is part of.
    /**
     * The checked-out override set by setGesture; while it is null the list stays empty and the
     * edit methods return early.
     */
    Gesture gesture;
    /**
     * The scope the panel edits under; setContexts and setLayouts replace these references and
     * rebuild the list.
     */
    OperatingSystem contexts = new OperatingSystem();
    Bindings layouts = new Bindings();
	
	//------------------------------------------------------------------------
	boolean hasActiveGesture(FWEvent event)
	{
		// True only for a MacroRefEvent whose resolved macro is non-null and reports
		// isPlainUnpostponed; such events always count as applied and get empty scope in
		// assignScope.
		if (event instanceof MacroRefEvent
				&& 
			((MacroRefEvent)event).getResolvedMacro() != null
				&&
			((MacroRefEvent)event).getResolvedMacro().isPlainUnpostponed())
		{
			return true;
		}
		return false;
	}
	//------------------------------------------------------------------------
	// Whether the event can be edited in place for the current contexts and layouts.
    boolean isAppliedTo(FWEvent event)
    {
    	// Any one of four cases is enough: contexts and layouts both match exactly; the panel's
    	// contexts are exactly OS_ALL_PLATFORMS; the panel's contexts share a bit with
    	// OS_ALL_PLATFORMS, match the event's contexts exactly and the event's layouts value is 0;
    	// or hasActiveGesture holds.
    	if ((contexts.matchesExactly(event.getUsableContexts())
    			&& layouts.matchesExactly(event.getUsableLayouts()))
    		|| contexts.matchesExactly(OperatingSystem.OS_ALL_PLATFORMS)
       			||
           (contexts.andValue(OperatingSystem.OS_ALL_PLATFORMS) != 0
           	&& contexts.matchesExactly(event.getUsableContexts())
            && event.getUsableLayouts().getValue() == 0)
       			||
           hasActiveGesture(event)
           )
        {
    		return true;
    	}
        return false;
    }
    //------------------------------------------------------------------------
    void mergeScopeInto(final FWEvent recipient)
    {
        // A null recipient changes nothing.
        if (recipient == null)
            return;
        // take this panel's layouts out of the event's layouts
        if (!layouts.matchesExactly(recipient.getUsableLayouts())
            && (contexts.matchesExactly(recipient.getUsableContexts())
                || layouts.andValue(Bindings.US101) != 0))
        {
            recipient.getUsableLayouts().updateLayout(layouts);
        }
        // take this panel's contexts out of the event's contexts
        if (!contexts.matchesExactly(recipient.getUsableContexts()))
        {
            recipient.getUsableContexts().mergeOs(contexts);
        }
    }
    //------------------------------------------------------------------------
    void assignScope(FWEvent newEvent, FWEvent recipient)
    {
    	// Plain unpostponed macro references get fresh, empty OperatingSystem and Bindings, and
    	// none of the cases below apply.
    	if (hasActiveGesture(newEvent))
    	{
    		newEvent.setUsableContexts(new OperatingSystem());
    		newEvent.setUsableLayouts(new Bindings());
    		return;
    	}

    	// A clone, so the event does not hold the panel's own contexts object.
    	newEvent.setUsableContexts((OperatingSystem)contexts.clone());

        // Cases in order: with no recipient, the panel's layouts only when its contexts share no
        // bit with OS_ALL_PLATFORMS. With a recipient, the panel's layouts when contexts match or
        // layouts have a US101 bit, else the recipient's layouts if nonzero. Otherwise empty
        // Bindings. For example, a null recipient with contexts overlapping OS_ALL_PLATFORMS falls
        // through to empty Bindings.
        if (recipient == null && contexts.andValue(OperatingSystem.OS_ALL_PLATFORMS) == 0)
            newEvent.setUsableLayouts((Bindings)layouts.clone());
        else if (recipient != null 
                 && (contexts.matchesExactly(recipient.getUsableContexts())
                     || layouts.andValue(Bindings.US101) != 0) )
        {
            newEvent.setUsableLayouts((Bindings)layouts.clone());
        }
        // matches recipient
        else if (recipient != null
                 && !contexts.matchesExactly(recipient.getUsableContexts())
                 && recipient.getUsableLayouts().getValue() != 0)
        {
            newEvent.setUsableLayouts((Bindings)recipient.getUsableLayouts().clone());
        }
        else
        {
            newEvent.setUsableLayouts(new Bindings());
        }
    }
    //------------------------------------------------------------------------
    void removeSelectedEvents()
    {
        if (gesture == null || gesture.getEventList() == null)
            return;
        // Loops over every selected value; with SINGLE_SELECTION that is at most one.
        Object[] eventsToRemove = getSelectedValues();
        // If nothing is selected the loop never runs and this starting value selects the last row
        // afterwards.
        int lastIndex = listModel.getSize() - 1;
        for (int ii = 0; ii < eventsToRemove.length; ii++)
        {
        	FWEvent event = (FWEvent)eventsToRemove[ii];
	        List<FWEvent> eventList = gesture.getEventList();
	        // Applied events leave the gesture; the others stay in it with a narrowed scope.
	        // Either way they leave the visible list below.
	        if (isAppliedTo(event))
	        {
	            eventList.remove(event);
	            commitEvents();
	        }
	        else
	        {
	            mergeScopeInto(event);
	            commitEvents();
	        }
            // Taken before removal, so it then points at the following row. Removing row 2 of 5
            // selects the old row 3. Removing row 4 of 5 gives 4 >= 4, which is clamped to 3.
            lastIndex = listModel.getIndexOf(event);
	        listModel.removeElement(event);
        }       
        // set selection to the next item if more items
        if (listModel.getSize() > 0)
        {
        	if (lastIndex >= listModel.getSize())
        	{
        		lastIndex = listModel.getSize()-1;
        	}
        	this.setSelectedIndex(lastIndex);
        }
    }
    //------------------------------------------------------------------------
    void moveSelectedUp()
    {
        if (gesture == null || gesture.getEventList() == null)
            return;
        
        // With no selection this is null, getIndexOf gives -1, swapEvent stays null and neither
        // list changes.
        FWEvent currentEvent = (FWEvent)this.getSelectedValue();
        int selectedIndex = listModel.getIndexOf(currentEvent);
        FWEvent swapEvent = null;
        if (selectedIndex > 0)
        {
        	swapEvent = (FWEvent)listModel.getElementAt(selectedIndex-1);
        	listModel.removeElementAt(selectedIndex);
        	listModel.insertElementAt(currentEvent, selectedIndex-1);
        	setSelectedIndex(selectedIndex-1);
        }
        
        // The gesture's list may hold hidden events, so currentEvent is put directly before
        // swapEvent rather than one place up. For example, [A, H, B] shown as [A, B]: moving B up
        // gives [B, A, H].
        List<FWEvent> eventList = gesture.getEventList();
        int correctIndex = eventList.indexOf(currentEvent);
        if (correctIndex > 0 && swapEvent != null)
        {

            correctIndex = eventList.indexOf(currentEvent);
            int swapIndex = eventList.indexOf(swapEvent);
            eventList.remove(correctIndex);
            eventList.add(swapIndex, currentEvent);
            // now commit swap
            commitEvents();
        }
    }
    //------------------------------------------------------------------------
    void moveSelectedDown()
    {
        if (gesture == null || gesture.getEventList() == null)
            return;
        
        FWEvent currentEvent = (FWEvent)this.getSelectedValue();
        int selectedIndex = listModel.getIndexOf(currentEvent);
        FWEvent swapEvent = null;
        if (selectedIndex >= 0 && selectedIndex < listModel.getSize() - 1)
        {
        	swapEvent = (FWEvent)listModel.getElementAt(selectedIndex+1);
        	listModel.removeElementAt(selectedIndex);
        	listModel.insertElementAt(currentEvent, selectedIndex+1);
        	setSelectedIndex(selectedIndex+1);
        }
        
        List<FWEvent> eventList = gesture.getEventList();
        int correctIndex = eventList.indexOf(currentEvent);
        // currentEvent is removed first, so indexOf(swapEvent) + 1 lands just after swapEvent. For
        // example, [A, H, B] shown as [A, B]: moving A down gives [H, B, A].
        if (correctIndex < eventList.size() - 1 && swapEvent != null)
        {
            correctIndex = eventList.indexOf(currentEvent);
            eventList.remove(correctIndex);
            int swapIndex = eventList.indexOf(swapEvent) + 1;
            eventList.add(swapIndex, currentEvent);
            
            // now commit swap
            commitEvents();
            
        }
    }
    //------------------------------------------------------------------------
    void revertAllEvents()
    {
        // Checks in pending edits before the gesture reverts, then rebuilds the view from the
        // reverted list.
        commitEvents();
        gesture.revertEventsToDefault();
        refreshList();
    }
    //------------------------------------------------------------------------
    void refreshList()
    {
        // Cleared before the null check, so a null gesture leaves an empty list.
        listModel.removeAllElements();
        if (gesture == null)
            return;
        List<FWEvent> eventList = gesture.getEventList();
        for (FWEvent event : eventList)
        {
            if (event.isEventActive(contexts, layouts))
            {
                listModel.addElement(event);
               	// Called for every added row, so the last active event ends up selected and
               	// scrolled into view.
               	this.setSelectedValue(event, true);
            }
        }
        
    }
    //------------------------------------------------------------------------
    public void replaceEvent(FWEvent oldEvent, FWEvent newEvent)
    {
        if (gesture == null || newEvent == null)
            return;
        List<FWEvent> eventList = gesture.getEventList();
        if (eventList == null)
        	return;
        
        // A null oldEvent means add: the new event gets a scope with no recipient and goes to the
        // end of the gesture's list.
        if (oldEvent == null)
        {
        	// new event
        	assignScope(newEvent, null);
            eventList.add(newEvent);
            commitEvents();
        }
        else
        {
        	// An equal replacement returns without committing, refreshing or repainting.
        	if (oldEvent.equals(newEvent))
        	{
        		return;
        	}
        	
           	// Found before any change, so the new event can take this slot or be inserted just
           	// ahead of the old event.
           	int index = eventList.indexOf(oldEvent);
           	
            // Here the new event replaces the old one in place and keeps whatever scope it arrived
            // with; assignScope is not called.
            if (isAppliedTo(oldEvent))
            {
                eventList.set(index, newEvent);
            }
            else
            {
        		// An event shared with other scopes stays in the list, narrowed by mergeScopeInto,
        		// and the new event is inserted ahead of it with the narrower scope.
        		assignScope(newEvent, oldEvent);
        		
                mergeScopeInto(oldEvent);
                eventList.add(index, newEvent);
            }
            commitEvents();
        }        
        
        // Rebuilds the view after the commit; key labels are repainted only while the mapper is
        // visible.
        refreshList();
        
        if (mapper.isVisible())
        	mapper.repaintKeyLabels();
    }
    //----------------------------------------------------------------------
    public void handleEventPair(FWEvent oldEvent, FWEvent newEvent)
    {
        // Listener entry point with the same contract as replaceEvent.
        replaceEvent(oldEvent, newEvent);
    }
    //----------------------------------------------------------------------
    public void addMacroRef(Macro macro)
    {
    	if (macro != null)
    	{
    		// The reference is built with the panel's scope, but replaceEvent still runs
    		// assignScope on it with no recipient.
    		replaceEvent(null, new MacroRefEvent(mapper, 0,0L,0,0,contexts, 
                    layouts, macro));
    	}
    }
    //------------------------------------------------------------------------
    public void appendEvent(FWEvent event)
    {
        if (event != null)
        {
        	// Appends a clone, not the caller's object, and gives the clone its own scope.
        	replaceEvent(null, (FWEvent)event.clone());
        }
    }
    //------------------------------------------------------------------------
    public void appendEvents(List events)
    {
        // Raw list: each element is cast to FWEvent, so any other element type throws
        // ClassCastException.
        if (events == null)
        	return;
        Iterator ii = events.iterator();
        while (ii.hasNext())
        {
        	appendEvent((FWEvent)ii.next());
        }
    }
    //------------------------------------------------------------------------
    void commitEvents()
    {
        if (gesture != null)
        	gesture.checkinOverride();
    }
    //------------------------------------------------------------------------
    public void setGesture(Gesture gesture)
    {
        // The panel edits the checked-out override; commitEvents checks it back in. A null gesture
        // empties the list.
        this.gesture = (gesture == null) ? null : gesture.checkoutOverride();
        refreshList();
    }
    //------------------------------------------------------------------------
    public void setContexts(OperatingSystem contexts)
    {
        // Stores the caller's object itself, not a copy.
        this.contexts = contexts;
        refreshList();
    }
    //------------------------------------------------------------------------
    public void setLayouts(Bindings layouts)
    {
        this.layouts = layouts;
        refreshList();
    }
    //------------------------------------------------------------------------
    public EventListPanel(Mapper _mapper)
    {
        mapper = _mapper;
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(178, 178, 178),new Color(124, 124, 124)));
    	setMinimumSize(new Dimension(20, 100));
    	
        setModel(listModel);
        // Single selection keeps removal and moves to one row at a time.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new EventCellRenderer(this));
        setTransferHandler(new GestureTransferHandler());
    } // end - EventListPanel constructor
} // end - EventListPanel class
