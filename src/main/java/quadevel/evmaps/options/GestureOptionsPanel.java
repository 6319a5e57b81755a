/*
 * Builds a Swing panel of gesture and mouse options and sends each change straight to the parent's
 * presenter. The constructor stores the parent and then runs initComponents, which places OS and
 * pointing controls in the center, mouse emulation and game triggers on the east, and palm-slide
 * and mode-switch radios in the south. Every button and checkbox uses this panel as its listener,
 * and actionPerformed tells them apart by reference. The three trigger combos have their own
 * listeners, which call onTriggerChanged to turn a label into a number from 0 to 3;
 * setTriggerSelection turns a number back into a label. Filling the combos fires their listeners,
 * so parent must be set before the components are built.
 */
package quadevel.evmaps.options;

import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Gesture mapping configuration panel.
 */
public class GestureOptionsPanel extends JPanel
    implements ActionListener
{
    /**
     * Owner whose presenter field receives every setting this panel sends; it is read in each
     * event handler, including those fired while the combos are filled during construction.
     */
    OptionsPanel    parent;

    // Border Panels

    JPanel  osPanel     = new JPanel();
    /**
     * Titled compound borders built in initComponents, one for each group box.
     */
    Border  osBorder;
    Border  emulationBorder;
    Border  thumbBorder;
    Border  pointingBorder;

    /**
     * Declared with the other borders; only spacerBorder and etchedBorder among these are assigned
     * in initComponents.
     */
    Border  plainBorder;
    Border  leftBorder;
    Border  rightBorder;
    Border  spacerBorder;
    Border  etchedBorder;

    // OS Buttons
    JRadioButton    macOs9Button    = new JRadioButton();
    JRadioButton    macOsXButton    = new JRadioButton();
    JRadioButton    windowsButton   = new JRadioButton();
    JRadioButton    linuxAdobeButton= new JRadioButton();
    JRadioButton    linuxEmacsButton= new JRadioButton();

    JRadioButton    unixBeOsButton  = new JRadioButton();

    JRadioButton    customModeButton= new JRadioButton();
    /**
     * Makes the OS radios mutually exclusive; a radio that is deselected by the group fires no
     * action event, so only the newly chosen OS reaches actionPerformed.
     */
    ButtonGroup     osGroup         = new ButtonGroup();

    JCheckBox       palmSlidesCheck = new JCheckBox();

    // Keyboard Shortcuts Components

    JPanel  southPanel      = new JPanel();

    JPanel  modePanel       = new JPanel();
    JPanel  gamePanel       = new JPanel();
    JPanel  rightModePanel  = new JPanel();

    JRadioButton    macSwitchButton = new JRadioButton();
    JRadioButton    adobeSwitchButton = new JRadioButton();
    JRadioButton    allSurfaceOffButton = new JRadioButton();
    /**
     * Groups the three right-surface mode radios so that exactly one of them can show as selected
     * after the first click.
     */
    ButtonGroup     switchGroup         = new ButtonGroup();

    JPanel  leftModePanel       = new JPanel();
    JRadioButton    emacsSwitchButton   = new JRadioButton();
    JRadioButton    emacsOffButton      = new JRadioButton();
    /**
     * Left-surface counterpart of switchGroup, with two choices.
     */
    ButtonGroup     emacsGroup          = new ButtonGroup();

    // East Panel Mouse Buttons, Switch Hands, Left/Right Inverted
    JPanel  eastPanel       = new JPanel();
    JPanel  emulationPanel	= new JPanel();

    JRadioButton    threeButtonRadio = new JRadioButton();
    JRadioButton    twoButtonRadio   = new JRadioButton();
    JRadioButton    noButtonsRadio   = new JRadioButton();
    /**
     * The group used for button-count choices.
     */
    ButtonGroup     buttonCountGroup = new ButtonGroup();

    // Mouse Pointing Surface Buttons: Left/Right
    JPanel  pointingPanel   = new JPanel();
    JRadioButton    rightHalfButton = new JRadioButton();
    JRadioButton    leftHalfButton  = new JRadioButton();
    /**
     * Holds the left and right half radios; both report through setLeftHanded, so selecting either
     * one decides the single handedness value.
     */
    ButtonGroup     handGroup       = new ButtonGroup();

    JCheckBox       swapLeftRightCheck  = new JCheckBox();
    JCheckBox       swapMiddleRightCheck = new JCheckBox();
    JCheckBox   	fiveFingerCheck = new JCheckBox( );

    // Game mode: outside clicking
    JCheckBox   enableOutsideCheck  = new JCheckBox();

    // Game mode triggers (thumb/index/pinky)
    JComboBox           thumbCombo      = new JComboBox();
    /**
     * Each trigger combo holds the four label fields below, in the order none, left, right,
     * middle.
     */
    JComboBox           indexCombo      = new JComboBox();
    JComboBox           pinkyCombo      = new JComboBox();

    // Trigger button labels ( "No Button", "Button1: Left" ...)
    String  noButtonLabel       = new String( "No Button" );
    /**
     * Kept as distinct objects because onTriggerChanged compares the selected item by reference,
     * so the combos must hold these exact field objects and not equal strings made elsewhere.
     */
    String  leftButtonLabel     = new String( "Button1: Left" );
    String  rightButtonLabel    = new String( "Button2: Right" );
    String  middleButtonLabel   = new String( "Button3: Middle" );

    private void initComponents()
        throws Exception
    {
        // Inner padding of 0 on top and 5 on the left, bottom and right, placed inside each title
        // so contents do not touch the etched line.
        spacerBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
        // One etched border shared by all titled borders, so every group box looks the same.
        etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white,new Color(148, 145, 140));

        osBorder = 
            BorderFactory.createCompoundBorder
            (
                new TitledBorder( etchedBorder, "OS Compatibility (Hotkey Modifier)"), spacerBorder
            );

        emulationBorder =
            BorderFactory.createCompoundBorder
            (
                new TitledBorder( etchedBorder, "Mouse Emulation"), spacerBorder
            );

        pointingBorder = 
            BorderFactory.createCompoundBorder
            (
                new TitledBorder( etchedBorder, "Mouse Pointing Surface"), spacerBorder
            );

        rightBorder =
            BorderFactory.createCompoundBorder
            (
                new TitledBorder(etchedBorder, "Right Surface"), spacerBorder
            );

        leftBorder =
            BorderFactory.createCompoundBorder
            (
                new TitledBorder(etchedBorder, "Left Surface"), spacerBorder
            );

        thumbBorder =
            BorderFactory.createCompoundBorder
            (
                new TitledBorder(etchedBorder, "Thumb/Index/Pinky Clicking"), spacerBorder
            );


        osPanel.setBorder( osBorder );
        rightModePanel.setBorder( rightBorder );
        leftModePanel.setBorder( leftBorder );
        gamePanel.setBorder( thumbBorder );



        // OS Modifier Panel
        macOs9Button.setText("Mac OS 9      (Cmd)");
        macOs9Button.addActionListener( this );

        macOsXButton.setText("Mac OS X      (Cmd)");
        macOsXButton.addActionListener( this );

        windowsButton.setText("Windows       (Ctrl)");
        windowsButton.addActionListener( this );

        linuxAdobeButton.setText("Linux/Adobe     (Ctrl)");
        linuxAdobeButton.addActionListener( this );

        linuxEmacsButton.setText( "Linux/Emacs  (Ctrl)" );
        linuxEmacsButton.addActionListener( this );

        unixBeOsButton.setText( "Unix/BeOS     (Alt)" );
        unixBeOsButton.addActionListener( this );

        customModeButton.setText( "Custom Mode  (Ctrl)" );
        customModeButton.addActionListener( this );

        // The panel is split by BorderLayout: southPanel goes SOUTH, eastPanel EAST and
        // centerPanel CENTER, each added further down.
        setLayout(new BorderLayout());


            // Mouse Emulation Panel: 3-Button Mode etc

        emulationPanel.setBorder( emulationBorder );
        // Stacks the emulation radios, checkboxes and spacer struts top to bottom.
        emulationPanel.setLayout( new BoxLayout( emulationPanel, BoxLayout.Y_AXIS ) );

        twoButtonRadio.setText("2-Buttons + Wheel");
        twoButtonRadio.setToolTipText("Basic 2-button wheel mouse emulation. Thumb+Middle+Ring for Right (Secondary) Button.\n");
        twoButtonRadio.addActionListener( this );

        threeButtonRadio.setText("3-Buttons + Wheel");
        threeButtonRadio.setToolTipText("Thumb+Index+Middle for Middle (Tertiary) Button. Thumb+Ring+Pinky for Right Button.");
        threeButtonRadio.addActionListener( this );

        rightHalfButton.setToolTipText("Text Navigation Other Half");
        rightHalfButton.setText("Right Half");
        rightHalfButton.addActionListener( this );


        leftHalfButton.setToolTipText("All Gestures Swap Hands");
        leftHalfButton.setText("Left Half ");
        leftHalfButton.addActionListener( this );

        swapLeftRightCheck.setText( "Swap Left/Right Buttons" );
        swapLeftRightCheck.addActionListener( this );

        swapMiddleRightCheck.setText("Swap Middle/Right Buttons");
        swapMiddleRightCheck.addActionListener( this );

        fiveFingerCheck.setText("Five Finger Pointing");
        fiveFingerCheck.setToolTipText("Lets you start pointing with 5 fingers instead of 2, but still click with 2.");
        fiveFingerCheck.addActionListener( this );

        osPanel.add(macOs9Button, null);

        osPanel.add(macOsXButton, null);

        osPanel.add(windowsButton, null);

        osPanel.add(linuxAdobeButton, null);

        osPanel.add(linuxEmacsButton, null);

        osPanel.add( unixBeOsButton, null );

        osPanel.add( customModeButton, null );

        // Layout is set after the buttons are added; the BoxLayout lays out whatever children
        // osPanel holds when it is shown, so they stack vertically in the order they were added.
        osPanel.setLayout( new BoxLayout( osPanel, BoxLayout.Y_AXIS ) );

        // Four rows of two cells take exactly eight children: the Enable Outside checkbox, the
        // Game Mode label, then a label and combo for thumb, index and pinky.
        gamePanel.setLayout( new GridLayout(4,2) );

        enableOutsideCheck.setText( "Enable Outside" );
        enableOutsideCheck.setToolTipText("Lets you click with thumb, index or pinky when pointing with middle & ring fingers.");
        enableOutsideCheck.addActionListener( this );
        gamePanel.add( enableOutsideCheck );

        gamePanel.add( new JLabel( "Game Mode" ) );

        gamePanel.add( new JLabel( "Thumb Triggers:" ) );
        gamePanel.add( thumbCombo );
        // The listener is attached before any item is added, so the first addItem, which selects
        // the first item on an empty combo, already fires an event into onTriggerChanged.
        thumbCombo.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent action )
                {
                    onTriggerChanged( action );
                }
            }
        );

        // Adding noButtonLabel first makes it the initial selection, which onTriggerChanged maps
        // to 0.
        thumbCombo.addItem( noButtonLabel );
        thumbCombo.addItem( leftButtonLabel );
        thumbCombo.addItem( rightButtonLabel );
        thumbCombo.addItem( middleButtonLabel );


        // Same wiring as the thumb combo: listener first, then the four labels in the fixed order
        // that setTriggerSelection and onTriggerChanged depend on.
        gamePanel.add( new JLabel( "Index Triggers:" ) );
        gamePanel.add( indexCombo );
        indexCombo.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent action )
                {
                    onTriggerChanged( action );
                }
            }
        );

        indexCombo.addItem( noButtonLabel );
        indexCombo.addItem( leftButtonLabel );
        indexCombo.addItem( rightButtonLabel );
        indexCombo.addItem( middleButtonLabel );

        // Same wiring as the other two trigger combos.
        gamePanel.add( new JLabel( "Pinky Triggers:" ) );
        gamePanel.add( pinkyCombo );
        pinkyCombo.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent action )
                {
                    onTriggerChanged( action );
                }
            }
        );

        pinkyCombo.addItem( noButtonLabel );
        pinkyCombo.addItem( leftButtonLabel );
        pinkyCombo.addItem( rightButtonLabel );
        pinkyCombo.addItem( middleButtonLabel );


            // Keyboard Shortcuts: Mac/Windows and Linux/Windows Mode Switching

        macSwitchButton.setText("   Mac <--   Switch OS Mode   --> Windows");
        macSwitchButton.addActionListener( this );
        rightModePanel.add(macSwitchButton, null);

        adobeSwitchButton.setText("   Linux/Adobe <--  Switch Mode  --> Windows");
        adobeSwitchButton.addActionListener( this );
        rightModePanel.add(adobeSwitchButton, null);

        allSurfaceOffButton.setText("   Off  <--   All Surface Keys   -->   On");
        allSurfaceOffButton.addActionListener( this );
        rightModePanel.add(allSurfaceOffButton, null);

        // Stacks the three right-surface radios vertically in the order they were added.
        rightModePanel.setLayout( new BoxLayout( rightModePanel, BoxLayout.Y_AXIS ) );

        switchGroup.add( macSwitchButton );
        switchGroup.add( adobeSwitchButton );
        switchGroup.add( allSurfaceOffButton );

        emacsSwitchButton.setText("   Emacs <--   Switch OS Mode   --> Linux");
        emacsSwitchButton.addActionListener( this );
        leftModePanel.add(emacsSwitchButton, null);

        emacsOffButton.setText("   Off    <--   All Surface Keys   -->   On");
        emacsOffButton.addActionListener( this );
        leftModePanel.add(emacsOffButton, null);

        leftModePanel.setLayout( new BoxLayout( leftModePanel, BoxLayout.Y_AXIS ) );

        emacsGroup.add( emacsSwitchButton );
        emacsGroup.add( emacsOffButton );

        // One row of two cells, left surface first, so the two surface groups sit side by side.
        modePanel.setLayout( new GridLayout( 1, 2 ) );
        modePanel.add( leftModePanel, null );
        modePanel.add( rightModePanel, null );


            // Horizontal Slides for Mode Switching Checkbox and layout

        palmSlidesCheck.setText( "Enable Horizontal Palm Heel Slides for Mode Switching:  " );
        palmSlidesCheck.addActionListener( this );
        // Centers the checkbox within the vertical BoxLayout of southPanel.
        palmSlidesCheck.setAlignmentX( Component.CENTER_ALIGNMENT );

        southPanel.setLayout( new BoxLayout( southPanel, BoxLayout.Y_AXIS ) );
        // A 20-pixel gap separates the south block from the controls above it.
        southPanel.add( Box.createVerticalStrut( 20 ) );
        southPanel.add( palmSlidesCheck, null );
        southPanel.add( modePanel, null );
        add( southPanel, BorderLayout.SOUTH );


            // Main Layout: East and Center panels

        osGroup.add( macOs9Button );
        osGroup.add( macOsXButton );
        osGroup.add( windowsButton );
        osGroup.add( linuxAdobeButton );
        osGroup.add( linuxEmacsButton );
        osGroup.add( unixBeOsButton );
        osGroup.add( customModeButton );

        // The two 10-pixel struts split the emulation box into three runs: button count, button
        // swaps, and five-finger pointing.
        emulationPanel.add( twoButtonRadio, null );
        emulationPanel.add( threeButtonRadio, null );
        emulationPanel.add( Box.createVerticalStrut( 10 ), null );
        emulationPanel.add( swapLeftRightCheck, null );
        emulationPanel.add( swapMiddleRightCheck, null );
        emulationPanel.add( Box.createVerticalStrut( 10 ), null );
        emulationPanel.add( fiveFingerCheck, null );


        // Only these two radios are placed in the button-count group.
        buttonCountGroup.add( twoButtonRadio );
        buttonCountGroup.add( threeButtonRadio );

        handGroup.add( leftHalfButton );
        handGroup.add( rightHalfButton );

        // Emulation options fill the east column and the game trigger grid sits under them.
        eastPanel.setLayout( new BorderLayout() );
        eastPanel.add( emulationPanel, BorderLayout.CENTER );
        eastPanel.add( gamePanel, BorderLayout.SOUTH );

        this.add( eastPanel, BorderLayout.EAST );

        // Horizontal glue between the two radios takes up the extra width and pushes Left Half to
        // the left edge and Right Half to the right edge.
        pointingPanel.setLayout( new BoxLayout( pointingPanel, BoxLayout.X_AXIS ));
        pointingPanel.setBorder( pointingBorder );

        pointingPanel.setToolTipText( "Text Navigation Other Half" );

        pointingPanel.add( leftHalfButton, null );
        
        pointingPanel.add( Box.createHorizontalGlue() );
        
        pointingPanel.add( rightHalfButton, null );

            // osPanel and pointingPanel share the center area

        JPanel centerPanel = new JPanel( new BorderLayout() );
        centerPanel.add( osPanel, BorderLayout.CENTER );
        centerPanel.add( pointingPanel, BorderLayout.SOUTH );

        add( centerPanel, BorderLayout.CENTER );
    }


    // Combo box trigger mapping: convert int into button label
    void setTriggerSelection( JComboBox combo, int trigger )
    {
        // Maps 0 to none, 1 to left, 2 to right and 3 to middle; any other value, such as -1 or 4,
        // keeps the default noButtonLabel. For example 2 selects "Button2: Right".
        String triggerLabel = noButtonLabel;

        if ( trigger == 0 )
        {
            triggerLabel = noButtonLabel;
        }
        else
        if ( trigger == 1 )
        {
            triggerLabel = leftButtonLabel;
        }
        else
        if ( trigger == 2 )
        {
            triggerLabel = rightButtonLabel;
        }
        else
        if ( trigger == 3 )
        {
            triggerLabel = middleButtonLabel;
        }

        // Selecting an item fires the combo's action listener, so onTriggerChanged runs and sends
        // the mapped number back to the presenter when one is set.
        combo.setSelectedItem( triggerLabel );
    }

    // Combo box trigger mapping: convert button label into int
    void onTriggerChanged( ActionEvent action )
    {
        // The source is always one of the three trigger combos, because only their anonymous
        // listeners call this method.
        if ( (action != null) && (action.getSource() != null ) )
        {
            JComboBox   combo = (JComboBox) action.getSource();
            // Stays 0 when nothing is selected or the selection is not one of the four label
            // objects.
            int         triggerSetting = 0; // default to "No Button"

            if ( combo.getSelectedItem() != null )
            {
                String  selection = (String) combo.getSelectedItem();

                // Compares by reference against the label fields; for example selecting
                // rightButtonLabel gives 2, the inverse of setTriggerSelection.
                if ( selection == noButtonLabel )
                {
                    triggerSetting = 0;
                }
                else
                if ( selection == leftButtonLabel )
                {
                    triggerSetting = 1;
                }
                else
                if ( selection == rightButtonLabel )
                {
                    triggerSetting = 2;
                }
                else
                if ( selection == middleButtonLabel )
                {
                    triggerSetting = 3;
                }

            }

            // The check matters during construction, when adding the first item to each combo
            // already calls this method and the presenter may not yet be available; in that case
            // the value is dropped and nothing is sent.
            if ( parent.presenter != null )
            {
                // The combo is matched by reference to choose which finger's trigger to update.
                if ( combo == thumbCombo )
                {
                    parent.presenter.setThumbTrigger( triggerSetting );
                }
                else
                if ( combo == indexCombo )
                {
                    parent.presenter.setIndexTrigger( triggerSetting );
                }
                else
                if ( combo == pinkyCombo )
                {
                    parent.presenter.setPinkyTrigger( triggerSetting );
                }
            }
        }
    }

    public void actionPerformed( ActionEvent action )
    {
        // The cast holds because only AbstractButton subclasses, the radios and checkboxes,
        // register this panel as their listener; the combos use separate listeners.
        AbstractButton    activeButton = (AbstractButton) action.getSource();

        // Mouse buttons and mouse pointing surface

        if( activeButton == twoButtonRadio )
        {
            // Button modes sent to the presenter: 0 for two buttons, 1 for three buttons, -1 for
            // no buttons.
            parent.presenter.setButtonMode( 0 );
        }
        else
        if( activeButton == threeButtonRadio )
        {
            parent.presenter.setButtonMode( 1 );
        }
        else
        if( activeButton == noButtonsRadio )
        {
            parent.presenter.setButtonMode( -1 );
        }
        else
        if( activeButton == swapLeftRightCheck )
        {
            // Checkboxes send their state after the click, so a click that clears the box sends
            // false.
            parent.presenter.setSwapLeftRightButtons( swapLeftRightCheck.isSelected() );
        }
        else
        if( activeButton == swapMiddleRightCheck )
        {
            parent.presenter.setSwapMiddleRightButtons( swapMiddleRightCheck.isSelected() );
        }
        else
        if ( activeButton == fiveFingerCheck )
        {
            parent.presenter.setFiveFingerPointing( fiveFingerCheck.isSelected() );
        }



            // Game mode: outside clicking
        else
        if( activeButton == enableOutsideCheck )
        {
            parent.presenter.setEnableOutside( enableOutsideCheck.isSelected() );
        }


        else
        if( activeButton == leftHalfButton )
        {
            // Both half radios feed one flag, where true means left-handed: choosing Left Half
            // sends true.
            parent.presenter.setLeftHanded( leftHalfButton.isSelected() );
        }
        else
        if( activeButton == rightHalfButton )
        {
            // A click selects Right Half, so this sends false, meaning right-handed.
            parent.presenter.setLeftHanded( !rightHalfButton.isSelected() );  // true == left hand
        }


            // OS Modifier Panel

        else
        if ( (activeButton == macOs9Button) && macOs9Button.isSelected() )
        {
            // Only the two Mac choices call setInternalNumLock and setOneHandedXWinder. The other OS
            // branches leave those settings as they were.
            parent.presenter.applyModifiers(OperatingSystem.OS_MAC);
            parent.presenter.setInternalNumLock( true );
         }
        else
        if( (activeButton == macOsXButton) && macOsXButton.isSelected() )
        {
            // Mac OS X does what the Mac OS 9 branch does and also turns on the one-handed
            // XWinder.
            parent.presenter.applyModifiers(OperatingSystem.OS_MAC);
            parent.presenter.setInternalNumLock( true );
            parent.presenter.setOneHandedXWinder( true );
        }
        else
        if( (activeButton == windowsButton) && windowsButton.isSelected() )
        {
            // The remaining OS branches each run only when their radio is the selected one, and
            // they only call applyModifiers.
            parent.presenter.applyModifiers(OperatingSystem.OS_WIN);
        }
        else
        if ( (activeButton == linuxAdobeButton) && linuxAdobeButton.isSelected() )
        {
            parent.presenter.applyModifiers( OperatingSystem.OS_LINUX );
        }
        else
        if ( (activeButton == linuxEmacsButton) && linuxEmacsButton.isSelected() )
        {
            parent.presenter.applyModifiers( OperatingSystem.OS_EMACS );
        }
        else
        if ( (activeButton == unixBeOsButton) && unixBeOsButton.isSelected() )
        {
            parent.presenter.applyModifiers( OperatingSystem.OS_UNIX );
        }
        else
        if ( (activeButton == customModeButton) && customModeButton.isSelected() )
        {
            parent.presenter.applyModifiers( OperatingSystem.OS_CUSTOM );
        }

        else
        if ( activeButton == palmSlidesCheck )
        {
            // Sends the checkbox state after the click, true when the box is now checked.
            parent.presenter.setPalmHeelSlides( palmSlidesCheck.isSelected() );
        }

        // Keyboard Shortcuts: Mac/Windows Mode, Mirror right/left keys

        else
        if( activeButton == macSwitchButton )
        {
            // With the Adobe switch visible this drives setMacSwitch; otherwise it drives
            // setRightPalmTogglesKeys with the inverted value. After a click the radio is selected, so
            // this sends setMacSwitch(true) or setRightPalmTogglesKeys(false).
            if ( adobeSwitchButton.isVisible() )
                parent.presenter.setMacSwitch( macSwitchButton.isSelected() );
            else
                parent.presenter.setRightPalmTogglesKeys( ! macSwitchButton.isSelected() );
        }
        else
        if ( activeButton == adobeSwitchButton )
        {
            // Mirror of the Mac branch: selecting the Adobe switch sends setMacSwitch(false).
            parent.presenter.setMacSwitch( !adobeSwitchButton.isSelected() );
        }
        else
        if( activeButton == allSurfaceOffButton )
        {
            // Selecting the all-surface radio sends true to setRightPalmTogglesKeys, the opposite
            // of the value the Mac radio sends when the Adobe radio is hidden.
            parent.presenter.setRightPalmTogglesKeys( allSurfaceOffButton.isSelected() );
        }
        else

            // Emacs Linux Mode
        if( activeButton == emacsSwitchButton )
        {
            // The left-surface pair mirrors the right one: the Emacs switch sends false and the
            // Off radio sends true to setLeftPalmTogglesKeys.
            parent.presenter.setLeftPalmTogglesKeys( ! emacsSwitchButton.isSelected() );
        }
        else
        if( activeButton == emacsOffButton )
        {
            parent.presenter.setLeftPalmTogglesKeys( emacsOffButton.isSelected() );
        }
    }

    /**
     * Constructor.
     *
     * @param owner Parent options widget
     */
    public GestureOptionsPanel( OptionsPanel owner )
    {

        // Must come before initComponents, since filling the trigger combos during construction
        // calls onTriggerChanged, which reads parent.presenter.
        parent = owner;
        try
        {
            initComponents();
        }
        catch( Exception e )
        {
            // A failure while building is only printed, so the panel can be left with only some of
            // its controls added and wired.
            e.printStackTrace();
        }
    }
}
