/*
 * Edits the motion settings of one slide gesture: its speed handler, a set of flag bits toggled by
 * check boxes, and a revert to default settings. setGesture checks out an override and fills
 * check-box visibility, enabled state and selection from that slide's hand and flags. It then
 * rebuilds the speed choices, and actionPerformed writes the user's changes back to the same
 * slide. The stored contexts and layouts are used only to hand the reverted slide to the
 * EditorContainer. The sensitivity button opens the SensitivityEditPane dialog that the
 * constructor sets up.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.AxisHandler;
import quadevel.evmaps.Bindings;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

//##############################################################################
public class SpeedAccelerationPanel extends JPanel implements ActionListener 
{
	/**
	 * The checked-out override, not the gesture passed in; while null, actionPerformed ignores
	 * every event.
	 */
	ContextualGesture slide;
	OperatingSystem contexts = new OperatingSystem();
	Bindings layouts = new Bindings();
    Mapper mapper; // The event mapper this is part of.
	/**
	 * Given the reverted slide through showGesture.
	 */
	EditorContainer listener;
    //------------------------------------------------------------------------
	Box optionsBox;
    JPanel buttonPanel = new JPanel();
    JPanel directionPanel = new JPanel();
    JButton revertButton = new JButton();

	JComboBox axesComboBox = new JComboBox();
	JLabel gestureLabel = new JLabel();
    
    JPanel speedPanel = new JPanel();
    JButton adjustSensitivityButton = new JButton();
    JComboBox speedComboBox = new JComboBox();
    
    JPanel specialPanel = new JPanel();
	
	Border compoundBorder;
	Border emptyBorder;
	Border etchedBorder;
	TitledBorder specialTitledBorder;
	TitledBorder directionTitledBorder;
	TitledBorder speedTitledBorder;
	
	JCheckBox oneShotCheck = new JCheckBox();
	JCheckBox fastShotCheck = new JCheckBox();
	JCheckBox uniDirectionalLockCheck = new JCheckBox();
	JCheckBox axisLockCheck = new JCheckBox();
	JCheckBox lowStartSensitivityCheck = new JCheckBox();
	JCheckBox onlyAfterOtherDirectionsCheck = new JCheckBox();
	JCheckBox thumbTouchingCheck = new JCheckBox();
	JCheckBox rightHandOnlyCheck = new JCheckBox();
	JCheckBox leftHandOnlyCheck = new JCheckBox();
	JCheckBox lowStartKeyCheck = new JCheckBox();
	
	//------------------------------------------------------------------------
	private void buildLayout() throws Exception 
	{
		// Inner padding of 0 on top and 5 on the other sides, placed inside each titled border.
		emptyBorder = BorderFactory.createEmptyBorder(0,5,5,5);
		etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white,new Color(148, 145, 140));
		
		specialTitledBorder = new TitledBorder(etchedBorder," Special Properties ");
		// Reassigned for each panel; each panel keeps the compound border built for it.
		compoundBorder = BorderFactory.createCompoundBorder(specialTitledBorder, emptyBorder);
		specialPanel.setBorder(compoundBorder);
		
		
		directionTitledBorder = new TitledBorder(etchedBorder," Direction/Axes ");
		compoundBorder = BorderFactory.createCompoundBorder(directionTitledBorder, emptyBorder);
		directionPanel.setBorder(compoundBorder);
		
		speedTitledBorder = new TitledBorder(etchedBorder," Motion Speed/Sensitivity ");
		compoundBorder = BorderFactory.createCompoundBorder(speedTitledBorder, emptyBorder);
		speedPanel.setBorder(compoundBorder);
	
		// Stacks the direction panel and then the speed panel, each with an 8-pixel strut above
		// it.
		optionsBox = Box.createVerticalBox();
        optionsBox.add(Box.createVerticalStrut(8), null);
		optionsBox.add(directionPanel, null);

		directionPanel.setLayout(new BorderLayout());
		directionPanel.add(gestureLabel, BorderLayout.CENTER);
			
		optionsBox.add(Box.createVerticalStrut(8), null);
		optionsBox.add(speedPanel, null);
		
		speedPanel.setLayout(new BorderLayout());
		speedPanel.add(speedComboBox, BorderLayout.CENTER);
		adjustSensitivityButton.setText("Adjust This Sensitivity...");
		speedPanel.add(adjustSensitivityButton, BorderLayout.EAST);
		// This panel listens to its own button and check boxes and tells them apart by event
		// source in actionPerformed.
		adjustSensitivityButton.addActionListener(this);
		
        optionsBox.add(Box.createVerticalStrut(8), null);
		specialPanel.setLayout(new BoxLayout(specialPanel,BoxLayout.Y_AXIS));
		// Both hand check boxes are always added, but setGesture hides them unless the parent hand
		// is named "Both".
		rightHandOnlyCheck.setText("Right-Hand Motion Only");
		rightHandOnlyCheck.addActionListener(this);
		rightHandOnlyCheck.setToolTipText("For two-handed chord, only right-hand's motion activates this slide's events.");
		specialPanel.add(rightHandOnlyCheck);
		leftHandOnlyCheck.setText("Left-Hand Motion Only");
		leftHandOnlyCheck.addActionListener(this);
		leftHandOnlyCheck.setToolTipText("For two-handed chord, only left-hand's motion activates this slide's events.");
		specialPanel.add(leftHandOnlyCheck);
		oneShotCheck.setText("One Shot");
		oneShotCheck.setToolTipText("Issue hotkey/command only once per slide motion (instead of repeatedly)");
		oneShotCheck.addActionListener(this);
		specialPanel.add(oneShotCheck);
		fastShotCheck.setText("Fast Shot (One Shot if Quick)");
		fastShotCheck.setToolTipText("Issue hotkey once if motion is quick; allow repeats if motion starts gradually.");
		fastShotCheck.addActionListener(this);
		specialPanel.add(fastShotCheck);
		uniDirectionalLockCheck.setText("Uni-Directional Locking");
		uniDirectionalLockCheck.addActionListener(this);
		uniDirectionalLockCheck.setToolTipText("Lock out gestures in other directions until hand lifts.");
		specialPanel.add(uniDirectionalLockCheck);
		axisLockCheck.setText("Axis (Bi-Directional) Locking");
		axisLockCheck.setToolTipText("Lock out gestures along other axes until hand lifts.");
		axisLockCheck.addActionListener(this);
		specialPanel.add(axisLockCheck);
		lowStartSensitivityCheck.setText("Low Start Sensitivity");
		lowStartSensitivityCheck.setToolTipText("Extra motion needed to start gesture, then continues with sensitivity above.");
		lowStartSensitivityCheck.addActionListener(this);
		specialPanel.add(lowStartSensitivityCheck);
		onlyAfterOtherDirectionsCheck.setText("Only After Starting in Other Directions");
		onlyAfterOtherDirectionsCheck.setToolTipText("This gesture will only activate after hand has started gesturing in another direction/axis.");
		onlyAfterOtherDirectionsCheck.addActionListener(this);
		specialPanel.add(onlyAfterOtherDirectionsCheck);
		thumbTouchingCheck.setText("Only When Thumb Touching");
		thumbTouchingCheck.setToolTipText("This gesture is only active while thumb is touching the surface.");
		thumbTouchingCheck.addActionListener(this);
		specialPanel.add(thumbTouchingCheck);
		
		revertButton.setText("Revert Whole Slide and its Events to Default Settings");
		revertButton.addActionListener(this);  
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(revertButton);

		// Options go north, flag check boxes in the centre and the revert button south.
		this.setLayout(new BorderLayout());
		this.add(optionsBox,BorderLayout.NORTH);
		this.add(specialPanel,BorderLayout.CENTER);
		this.add(buttonPanel,BorderLayout.SOUTH);
		
		this.setName("Slide Motion");
	}
	//------------------------------------------------------------------------
	void slideAxesComboBox_actionPerformed(ActionEvent e) 
	{		
	}
	//------------------------------------------------------------------------
	void slideSpeedComboBox_actionPerformed(ActionEvent e) 
	{
	}
	//------------------------------------------------------------------------
	void refreshSpeedChoices(AxisHandler curAxisHandler)
    {
    	// Both stay true without a slide, so every template is listed and the button is shown.
    	boolean enableOps = true;
    	boolean enableSpeeds = true;
		if (slide != null)
		{
	    	enableOps = slide.getDominantSlide().hasMouseMotionEvents();
	    	enableSpeeds = slide.getDominantSlide().hasKeyOrClickEvents();
		}
		// The listener is detached while the items are rebuilt, so removing and adding items and
		// selecting the current handler do not reach actionPerformed and call setTransform on
		// the slide.
		speedComboBox.removeActionListener(this);
		speedComboBox.removeAllItems();
		Map speedParamTemplates = mapper.getSpeedParamTemplates();
		boolean handlerIsTemplate = speedParamTemplates.containsValue(curAxisHandler);
		// Single-choice case: the slide has mouse motion events but no key or click events, and
		// its handler is a template that is not user-selectable. Only that handler is offered.
		if (enableOps && !enableSpeeds && handlerIsTemplate && !curAxisHandler.isUserSelectable())
		{
			speedComboBox.addItem(curAxisHandler);
			adjustSensitivityButton.setVisible(true);
		}
		else
		{
	    	// With mouse motion events, every template is listed and the button is shown. With
	    	// only key or click events, only user-selectable templates are listed, or all of them
	    	// when the handler is not a template, and button visibility follows
	    	// advancedSlideOptions. With neither kind, nothing is added and the button keeps its
	    	// earlier visibility.
	    	Iterator ii = speedParamTemplates.values().iterator();
	    	while (ii.hasNext())
	    	{
	    		AxisHandler template = (AxisHandler)ii.next();
	    		if (enableOps)
	    		{
	    			adjustSensitivityButton.setVisible(true);
	    			speedComboBox.addItem(template);
	    		}
	    		else if (enableSpeeds && (template.isUserSelectable() || !handlerIsTemplate))
	    		{
	    			adjustSensitivityButton.setVisible(Mapper.advancedSlideOptions);
	    			speedComboBox.addItem(template);
	    		}
	    	}
		}
    	// If the handler is not a template, the box keeps whatever item addItem selected first, or
    	// none when empty.
    	if (speedParamTemplates.containsValue(curAxisHandler))
    	{
    		speedComboBox.setSelectedItem(curAxisHandler);
    	}
    	// Re-attached only after the items and selection are final.
    	speedComboBox.addActionListener(this);
    }
	//------------------------------------------------------------------------
	public void actionPerformed(ActionEvent event) 
	{

		Object source = event.getSource();
		// Nothing changes before a slide is set.
		if (slide == null)
		{
			return;
		}
		if (source == speedComboBox)
		{
			// Empty after refreshSpeedChoices adds nothing; a null item is ignored.
			if (speedComboBox.getSelectedItem() != null)
			{
				slide.setTransform((AxisHandler)speedComboBox.getSelectedItem());
			}
		}
		else if (source == revertButton)
		{
			// The slide's revertToDefault result is shown by the container, along with the scope
			// stored in setGesture.
			listener.showGesture(slide.revertToDefault(), contexts, layouts);
		}
		else if (source == adjustSensitivityButton)
		{			
			// Edits the template's default handler, the same handler that refreshSpeedChoices and
			// setGesture pass in.
			SensitivityEditPane.showDialog(slide.getTemplate().getDefaultHandler());
		}
		else if (source == oneShotCheck)
		{			
			// Each check box adds its own flag value when selected and removes it when cleared.
			// setGesture reads the same values back with hasFlags, so a value changed here must
			// change there too.
			if (oneShotCheck.isSelected())
			{
				slide.addFlags(4096);
			}
			else
			{				
				slide.removeFlags(4096);
			}
		}
		else if (source == fastShotCheck)
		{			
			if (fastShotCheck.isSelected())
			{
				slide.addFlags(8192);
			}
			else
			{				
				slide.removeFlags(8192);
			}
		}
		else if (source == uniDirectionalLockCheck)
		{			
			if (uniDirectionalLockCheck.isSelected())
			{
				slide.addFlags(16384);
			}
			else
			{				
				slide.removeFlags(16384);
			}
		}
		else if (source == axisLockCheck)
		{			
			if (axisLockCheck.isSelected())
			{
				slide.addFlags(32768);
			}
			else
			{				
				slide.removeFlags(32768);
			}
		}
		else if (source == lowStartSensitivityCheck)
		{			
			if (lowStartSensitivityCheck.isSelected())
			{
				slide.addFlags(262144);
			}
			else
			{				
				slide.removeFlags(262144);
			}
		}
		else if (source == lowStartKeyCheck)
		{			
			if (lowStartKeyCheck.isSelected())
			{
				slide.addFlags(2097152);
			}
			else
			{				
				slide.removeFlags(2097152);
			}
		}
		else if (source == onlyAfterOtherDirectionsCheck)
		{			
			if (onlyAfterOtherDirectionsCheck.isSelected())
			{
				slide.addFlags(524288);
			}
			else
			{				
				slide.removeFlags(524288);
			}
		}
		else if (source == thumbTouchingCheck)
		{			
			if (thumbTouchingCheck.isSelected())
			{
				slide.addFlags(1048576);
			}
			else
			{				
				slide.removeFlags(1048576);
			}
		}
		else if (source == rightHandOnlyCheck)
		{			
			if (rightHandOnlyCheck.isSelected())
			{
				slide.addFlags(1073741824);
			}
			else
			{				
				slide.removeFlags(1073741824);
			}
		}
		else if (source == leftHandOnlyCheck)
		{			
			if (leftHandOnlyCheck.isSelected())
			{
				// The left-hand option uses Integer.MIN_VALUE as its flag value.
				slide.addFlags(Integer.MIN_VALUE);
			}
			else
			{				
				slide.removeFlags(Integer.MIN_VALUE);
			}
		}
	}
	//------------------------------------------------------------------------
	 public void setVisible(boolean status)
	 {  
		 // Rebuilds the speed choices on every show, which reads slide, so a slide must be set
		 // before showing.
		 if (status)
		 {
			 refreshSpeedChoices(slide.getTemplate().getDefaultHandler());
		 }
	     super.setVisible(status);
	 }
	//------------------------------------------------------------------------
	public void setGesture(Gesture newSlide, OperatingSystem contexts, Bindings layouts)
	{
		// Stored even when the new gesture is rejected below.
		this.contexts = contexts;
		this.layouts = layouts;

		// Anything other than a ContextualGesture leaves the previous slide and check-box state as
		// they were.
		if ((newSlide != null) && (newSlide instanceof ContextualGesture))
		{
			slide = (ContextualGesture)newSlide.checkoutOverride();
			
			if (slide != null)
			{
				if (slide.getParentHand() != null && 
					slide.getParentHand().getHandName().equals("Both")
					)
				{
					rightHandOnlyCheck.setVisible(true);
					leftHandOnlyCheck.setVisible(true);
				}
				else
				{
					rightHandOnlyCheck.setVisible(false);
					leftHandOnlyCheck.setVisible(false);
				}
						
				// Slides with key or click events enable one-shot and fast-shot. The others enable
				// the low-start boxes instead.
				if (slide.hasKeyOrClickEvents())
				{
					oneShotCheck.setEnabled(true);
					fastShotCheck.setEnabled(true);
					lowStartSensitivityCheck.setEnabled(false);
					lowStartKeyCheck.setEnabled(false);
				}
				else
				{
					oneShotCheck.setEnabled(false);
					fastShotCheck.setEnabled(false);
					lowStartSensitivityCheck.setEnabled(true);
					lowStartKeyCheck.setEnabled(true);
				}
				// These options are gated by advancedSlideOptions; the hand, one-shot, fast-shot
				// and low-start-key boxes are not.
				uniDirectionalLockCheck.setEnabled(Mapper.advancedSlideOptions);
				axisLockCheck.setEnabled(Mapper.advancedSlideOptions);
				// Low start sensitivity stays disabled for key/click slides, as set just above.
				lowStartSensitivityCheck.setEnabled(Mapper.advancedSlideOptions && !slide.hasKeyOrClickEvents());
				onlyAfterOtherDirectionsCheck.setEnabled(Mapper.advancedSlideOptions);
				thumbTouchingCheck.setEnabled(Mapper.advancedSlideOptions);
				
				// setSelected fires no ActionEvent, so filling the boxes here does not write flags
				// back through actionPerformed.
				oneShotCheck.setSelected(slide.hasFlags(4096));
				fastShotCheck.setSelected(slide.hasFlags(8192));
				uniDirectionalLockCheck.setSelected(slide.hasFlags(16384));
				axisLockCheck.setSelected(slide.hasFlags(32768));
				lowStartSensitivityCheck.setSelected(slide.hasFlags(262144));
				lowStartKeyCheck.setSelected(slide.hasFlags(2097152));
				onlyAfterOtherDirectionsCheck.setSelected(slide.hasFlags(524288));
				thumbTouchingCheck.setSelected(slide.hasFlags(1048576));
				rightHandOnlyCheck.setSelected(slide.hasFlags(1073741824));
				leftHandOnlyCheck.setSelected(slide.hasFlags(Integer.MIN_VALUE));

				// The label shows the template's icon and text.
				gestureLabel.setIcon(slide.getTemplate().getIcon());
				gestureLabel.setText(slide.getTemplate().toString());
				axesComboBox.repaint();
				// Taken off first so that repeated setGesture calls keep a single listener;
				// actionPerformed ignores the axes box because it matches no branch.
				axesComboBox.removeActionListener(this);
				axesComboBox.addActionListener(this);
				refreshSpeedChoices(slide.getTemplate().getDefaultHandler());
			}
		}
	}   
	// constructor
	//------------------------------------------------------------------------
	public SpeedAccelerationPanel(Mapper mapper, EditorContainer listener) 
	{
		// Stored before buildLayout, so they are set even if layout building fails.
		this.listener = listener;
        this.mapper = mapper;
		try 
		{
			// An exception is only printed, and the panel is still constructed. If buildLayout
			// throws, initDialog is skipped.
			buildLayout();
			SensitivityEditPane.initDialog(this, "Speed & Acceleration Adjustments");
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
