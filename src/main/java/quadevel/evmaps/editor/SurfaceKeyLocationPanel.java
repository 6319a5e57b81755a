/*
 * A panel with a gesture row (label, location field and revert button) above a macro-reference
 * row, stacked in a vertical box. setGesture keeps a checked-out override of a SurfaceKey. The
 * revert button reverts that override's original gesture and then checks out a fresh override. The
 * two text fields keep the fixed text set in buildLayout, and setGesture does not update them.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.SurfaceKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//##############################################################################
public class SurfaceKeyLocationPanel extends JPanel implements ActionListener 
{
    Mapper mapper; // The event mapper this is part of.
	/**
	 * The checked-out override; a gesture that is not a SurfaceKey leaves it unchanged.
	 */
	Gesture gesture;
    //------------------------------------------------------------------------
    Box mainBox;
	Box nameRow;
    JButton revertButton = new JButton();
	JLabel gestureLabel = new JLabel();
	JTextField locationField = new JTextField();
	Box macroRow;
	JLabel macroLabel = new JLabel();
	JTextField macroRefField = new JTextField();
	
	
	
	//------------------------------------------------------------------------
	private void buildLayout() throws Exception 
	{
		mainBox = Box.createVerticalBox();
		nameRow = Box.createHorizontalBox();
		macroRow = Box.createHorizontalBox();
		revertButton.setText("Revert to Default Settings");
		revertButton.addActionListener(this);  
		
		gestureLabel.setText("Gesture:   ");
		
		// With no column count set, the field's preferred width comes from this text.
		locationField.setText("                      ");
		// Input method text changes go to onInputMethodChanged; caret moves are ignored.
		locationField.addInputMethodListener(
				new InputMethodListener() 
				{
					 // Invoked when the input method text changes.
				    public void inputMethodTextChanged(InputMethodEvent event)
				    {
				    	onInputMethodChanged(event);
				    }
				    // Invoked when the caret in the text has changed position.
				    public void caretPositionChanged(InputMethodEvent event)
				    { 
				    }
				}
		);  			
		macroLabel.setText("Uses Event Macro:   ");
		
		macroRefField.setText("macroRefNameField");

		// Added to the panel's default FlowLayout, which keeps the box at its preferred size.
		this.add(mainBox, null);
        mainBox.add(Box.createVerticalStrut(8), null);
        mainBox.add(nameRow, null);
        nameRow.add(gestureLabel, null);
        nameRow.add(locationField, null);
        nameRow.add(Box.createHorizontalStrut(8), null); 
        nameRow.add(revertButton, null);
        mainBox.add(Box.createVerticalStrut(8), null);
        mainBox.add(macroRow, null);
        macroRow.add(macroLabel, null);
        macroRow.add(macroRefField, null);
        mainBox.add(Box.createVerticalStrut(8), null);
        
        this.setName("Surface Key Location");
	}
	
	void onInputMethodChanged(InputMethodEvent event) 
	{	
	}

	
	//------------------------------------------------------------------------
	public void actionPerformed(ActionEvent event) 
	{		
		// Only the revert button registers this listener, so every action is a revert. It reverts
		// the original gesture, not the override, and then setGesture checks out a fresh override
		// of it.
		SurfaceKey key = (SurfaceKey) gesture.getOriginalGesture();
		key.revertToDefault();
		setGesture(key);
	}
	//------------------------------------------------------------------------
	public void setGesture(Gesture newGesture)
	{
		if ((newGesture != null) && (newGesture instanceof SurfaceKey))
		{
			gesture = (SurfaceKey)newGesture.checkoutOverride();
		}
	}   
	// constructor
	//------------------------------------------------------------------------
	public SurfaceKeyLocationPanel(Mapper mapper) 
	{
        // Construction errors are only printed, and the panel is still created.
        this.mapper = mapper;
		try 
		{
			buildLayout();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
