/*
 * Provides one shared modal dialog for editing a single FWEvent: createDialog builds the dialog
 * and its pane once, and showEditor then loads a copy of a given event (or a new blank key event),
 * shows the widgets that fit its type, and blocks until the dialog is hidden. Every widget
 * listener writes straight into the working copy tempEvent and marks the pane dirty, while
 * originalEvent stays untouched. Picking another entry in the event-type list either changes the
 * ID in place or replaces tempEvent with a new event of the matching class, carrying over delay,
 * duration, contexts and layouts. On OK the dialog hides and the EventPairListener receives the
 * original and edited events as a pair; on Cancel it just hides. The dialog, pane and listener
 * live in static fields, so only one editor exists at a time and createDialog must run before
 * showEditor.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.FWEvent;
import quadevel.evmaps.HandEvent;
import quadevel.evmaps.Macro;
import quadevel.evmaps.MacroRefEvent;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.USBMouseEvent;
import quadevel.evmaps.OperatingSystem;
import quadevel.evmaps.USBKeyEvent;
import quadevel.evmaps.UsbKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The main class in response for creating the editing pane
 * and holding all the widgets on it
 */
public class EventEditPane extends JPanel implements
        ActionListener, ItemListener {

    /** Managing class */
    private static EventPairListener owner;
    /**edit dialog */
    private static JDialog editDialog;
    /**
     * Set by each handler that actually changes tempEvent, and by updateForEvent when it swaps in
     * a default macro; reset by initializeEvent and whenever OK or Cancel is handled.
     */
    private boolean dirty = false;
    /**
     * Passed to every event built here, and used to create the blank events and to read the event
     * macro list.
     */
    Mapper mapper;
    /**
     * Event given to showEditor, never edited here; null when a new event is being created, and
     * passed back beside the edited copy on OK.
     */
    FWEvent originalEvent;
    /**
     * Working copy that every widget edits. onEventSelected may replace it with a new object of
     * another event class, so don't hold a reference to it across a type change. While it is null
     * every handler returns at once, which keeps listeners quiet while buildUI and populateLists
     * fill the widgets.
     */
    FWEvent tempEvent;
    TitledBorder modifiersBorder;
    TitledBorder keyValueBorder;
    TitledBorder mouseButtonsBorder;
    TitledBorder durationBorder;
    /**
     * Its title is rewritten by updateForEvent to match the kind of macro being listed.
     */
    TitledBorder macroBorder;
    TitledBorder descriptionBorder;
    TitledBorder typeBorder;
    Box extraBox;
    JPanel eventTypePanel = new JPanel();
    /**
     * Shows one blank event per event type; the selected blank's class and ID decide what
     * tempEvent becomes.
     */
    JList jEventList = new JList();
    JPanel buttonPanel = new JPanel();
    JButton cancelButton = new JButton();
    JButton doneButton = new JButton();
    JButton helpButton = new JButton();
    /**
     * Vertical stack in the centre holding the macro, description, key, mouse, modifier and
     * duration panels; updateForEvent hides the ones that don't apply.
     */
    Box basePanel;
    JPanel modifierPanel = new JPanel();
    JCheckBox jAltCheckBox = new JCheckBox();
    JCheckBox jCtlCheckBox = new JCheckBox();
    JCheckBox jOppAltCheckBox = new JCheckBox();
    JCheckBox jOppCtlCheckBox = new JCheckBox();
    JCheckBox jShiftCheckBox = new JCheckBox();
    JCheckBox jRightShiftCheckBox = new JCheckBox();
    JCheckBox jMod4LeftCommand = new JCheckBox();
    JCheckBox jMod5RightCommand = new JCheckBox();
    JPanel mousePanel = new JPanel();
    JCheckBox jButton5CheckBox = new JCheckBox();
    JCheckBox jButton4CheckBox = new JCheckBox();
    JCheckBox jButton3CheckBox = new JCheckBox();
    JCheckBox jButton2CheckBox = new JCheckBox();
    JCheckBox jButton1CheckBox = new JCheckBox();
    JPanel duration_pane = new JPanel();
    JPanel propertiesDescriptionPanel = new JPanel();
    /**
     * Holds Macro objects; refilled by updateForEvent for each macro event, with this pane as its
     * item listener.
     */
    JComboBox jMacroList = new JComboBox();
    /**
     * Five rows by fifty columns; shows the selected macro's dominant description.
     */
    JTextArea jDescriptionTextArea = new JTextArea(5, 50);
    Box jPanel;
    JSlider jDurationSlider = new JSlider();
    /**
     * Holds the UsbKey constants added once by populateLists; its selection is compared to key
     * codes by identity.
     */
    JComboBox jKeyCombo = new JComboBox();
    JPanel jKeyPanel = new JPanel();
    /**
     * Set only when the constructor finishes without an exception; showEditor refuses to run while
     * it is null.
     */
    static EventEditPane instance;
    /**
     * Context flags from the caller; used to resolve modifiers for the check boxes and passed to
     * every changeModifier call.
     */
    OperatingSystem contexts;
    /**
     * Stored from the caller; only a clone of it is used, as the layouts of a new key event.
     */
    Bindings bindings;

    /**
     * Builds the modal dialog and its pane on the first call only; later calls keep the existing
     * dialog, so a different parent, mapper or title passed later has no effect. OK becomes the
     * default button, so Enter in the dialog triggers it.
     */
    public static void createDialog(Component parent, Mapper mapper, String title) {
        if (editDialog == null) {
            // Finds the Frame that contains parent so the modal dialog is owned by it.
            Frame parentFrame = JOptionPane.getFrameForComponent(parent);
            editDialog = new JDialog(parentFrame, title, true);
            EventEditPane me = new EventEditPane(mapper);
            editDialog.setContentPane(me);
            me.getRootPane().setDefaultButton(me.doneButton);
        }
    }

    /**
     * Show the dialog
     * @param client
     * @param event — current active event
     */
    public static void showEditor(EventPairListener client,
            FWEvent event, OperatingSystem contexts, Bindings bindings) {
        // Needs both the dialog from createDialog and a fully built pane; if either is missing, a
        // message goes to standard error and nothing is shown.
        if (editDialog == null || instance == null) {
            System.err.println("EventEditPane requires calling 'initializeEvent...' "
                    + "before calling show dialog");
            return;
        }
        // The event is loaded before the dialog appears, because setVisible on a modal dialog
        // blocks until the dialog is hidden again.
        instance.initializeEvent(client, event, contexts, bindings);
        editDialog.setVisible(true);
    }

    /**
     * Enable help contexts.
     */
    private void enableContextHelp() {
        // Help is wired only when MappingEditor holds both a help broker and a help set; otherwise
        // the Help button is shown but has no listener. Each panel gets its own help ID so context
        // help on it opens the matching topic.
        if (MappingEditor.helpBroker != null &&
                MappingEditor.helpSet != null) {
            MappingEditor.helpBroker.enableHelp(
                    this, "event_editing", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    eventTypePanel, "event" + ".event_types", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    jKeyPanel, "event" + ".key_codes", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    mousePanel, "event" + ".mouse_buttons", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    modifierPanel, "event" + ".modifier_keys", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    duration_pane, "event" + ".duration", MappingEditor.helpSet);
            MappingEditor.helpBroker.enableHelp(
                    propertiesDescriptionPanel, "event" + ".macro_names", MappingEditor.helpSet);
            // Lets the user press Help and then click a component to open that component's help
            // ID.
            helpButton.addActionListener(
                    new CSH.DisplayHelpAfterTracking(MappingEditor.helpBroker));
        }
    }

    /**
     * Creates the borders, attaches listeners that route each widget to its own handler, and lays
     * out the pane: type list on the left, settings stacked in the centre, buttons at the bottom.
     * Listeners are attached before populateLists fills the widgets, so filling them can call
     * handlers; those return at once because tempEvent is still null.
     */
    private void buildUI() throws Exception {
        /* 
     * Build basic panel layout
         */
        Border edgeBorder = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
        typeBorder = new TitledBorder(edgeBorder, " Event Type ");
        modifiersBorder = new TitledBorder(edgeBorder, " Modifier Keys ");
        mouseButtonsBorder = new TitledBorder(edgeBorder, " Mouse Buttons ");
        keyValueBorder = new TitledBorder(edgeBorder, " Key Code ");
        durationBorder = new TitledBorder(edgeBorder, " Duration (ms) ");
        macroBorder = new TitledBorder(edgeBorder, " Macro Name ");
        descriptionBorder = new TitledBorder(edgeBorder, " Macro Description ");
        // Single selection, because onEventSelected reads exactly one selected value as the new
        // event type.
        jEventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jEventList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                onEventSelected(e);
            }
        });

        eventTypePanel.setBorder(typeBorder);
        eventTypePanel.add(jEventList, null);
        doneButton.setToolTipText("Saves new event");
        doneButton.setText("OK");
        doneButton.addActionListener(this);
        buttonPanel.add(doneButton, null);
        cancelButton.setToolTipText("Discard event changes");
        cancelButton.setText("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton, null);
        // Loaded relative to this class's package; if the image is absent the button shows only
        // its text.
        URL imgUrl = getClass().getResource("images/ContextualHelp16.gif");
        if (imgUrl != null) {
            helpButton.setIcon(new ImageIcon(imgUrl));
        }
        helpButton.setText("Help");
        buttonPanel.add(helpButton, null);
        jAltCheckBox.setText("Alt");
        jAltCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onAltChanged(e);
            }
        });
        jCtlCheckBox.setText("Ctrl");
        jCtlCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onCtrlChanged(e);
            }
        });
        jOppCtlCheckBox.setText("Right Ctrl");
        jOppCtlCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onRightCtrlChanged(e);
            }
        });
        jOppAltCheckBox.setText("AltGr (Right Alt)");
        jOppAltCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onAltGrChanged(e);
            }
        });
        modifierPanel.setBorder(modifiersBorder);
        // Four rows of two, filled row by row in the add order below, so each row pairs a modifier
        // with its right-side counterpart.
        modifierPanel.setLayout(new GridLayout(4, 2));
        jMod4LeftCommand.setText("Win/Cmd/Meta");
        jMod4LeftCommand.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onWinChanged(e);
            }
        });
        jMod5RightCommand.setText("Right Win/Cmd");
        jMod5RightCommand.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onRightWinChanged(e);
            }
        });
        jShiftCheckBox.setText("Shift");
        jShiftCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onShiftChanged(e);
            }
        });
        jRightShiftCheckBox.setText("Right Shift");
        jRightShiftCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onRightShiftChanged(e);
            }
        });
        duration_pane.setBorder(durationBorder);
        mousePanel.setBorder(mouseButtonsBorder);
        mousePanel.setLayout(new GridLayout(5, 1));
        jButton5CheckBox.setText("Button 5");
        jButton5CheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButton5Changed(e);
            }
        });
        jButton4CheckBox.setText("Button 4");
        jButton4CheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButton4Changed(e);
            }
        });
        jButton3CheckBox.setText("Button 3 (Middle)");
        jButton3CheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButton3Changed(e);
            }
        });
        jButton2CheckBox.setText("Button 2 (Right)");
        jButton2CheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButton2Changed(e);
            }
        });
        jButton1CheckBox.setText("Button 1 (Left)");
        jButton1CheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButton1Changed(e);
            }
        });
        jDurationSlider.setToolTipText("<html>The default duration (0) is sufficient for most events.<br>Only special cases (like mouse clicks) in which applications<br>expect buttons or keys to be held a minimum time need non-zero durations.");
        // Durations run from 0, the JSlider default minimum, to 125, with labels every 25 and
        // ticks every 5.
        jDurationSlider.setMajorTickSpacing(25);
        jDurationSlider.setMaximum(125);
        jDurationSlider.setMinorTickSpacing(5);
        jDurationSlider.setPaintLabels(true);
        jDurationSlider.setPaintTicks(true);
        // Fires on every value change, including while dragging and when loadEvent sets the value.
        jDurationSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                onDurationChanged(e);
            }
        });
        duration_pane.add(jDurationSlider, null);
        modifierPanel.add(jShiftCheckBox, null);
        modifierPanel.add(jRightShiftCheckBox, null);
        modifierPanel.add(jCtlCheckBox, null);
        modifierPanel.add(jOppCtlCheckBox, null);
        modifierPanel.add(jAltCheckBox, null);
        modifierPanel.add(jOppAltCheckBox, null);
        modifierPanel.add(jMod4LeftCommand, null);
        modifierPanel.add(jMod5RightCommand, null);
        mousePanel.add(jButton1CheckBox, null);
        mousePanel.add(jButton2CheckBox, null);
        mousePanel.add(jButton3CheckBox, null);
        mousePanel.add(jButton4CheckBox, null);
        mousePanel.add(jButton5CheckBox, null);
        propertiesDescriptionPanel.setBorder(macroBorder);
        propertiesDescriptionPanel.add(jMacroList);
        jDescriptionTextArea.setEditable(false);
        // Read-only and coloured like the buttons so it reads as a label rather than an input
        // field.
        jDescriptionTextArea.setBackground(doneButton.getBackground());
        jDescriptionTextArea.setBorder(descriptionBorder);
        jKeyPanel.setBorder(keyValueBorder);
        jKeyCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onKeyCodeChanged(e);
            }
        });
        jKeyPanel.add(jKeyCombo, null);
        jPanel = Box.createVerticalBox();
        jPanel.add(propertiesDescriptionPanel, null);
        jPanel.add(jDescriptionTextArea, null);
        jPanel.add(jKeyPanel, null);
        basePanel = Box.createVerticalBox();
        basePanel.add(jPanel, null);
        basePanel.add(mousePanel, null);
        basePanel.add(modifierPanel, null);
        basePanel.add(duration_pane, null);
        // Border layout: the stacked settings take the centre, the type list the west edge and the
        // buttons the south edge.
        this.setLayout(new BorderLayout());
        this.add(basePanel, BorderLayout.CENTER);
        this.add(eventTypePanel, BorderLayout.WEST);
        this.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Blank events must be created from the mapper before their static fields are read. The list
     * holds seventeen blanks, one per event type (the Vector's initial capacity of 16 simply
     * grows); onEventSelected converts tempEvent by the chosen blank's class and ID, and
     * updateForEvent reselects blanks via FWEvent.getBlankEvent, so each event type offered needs
     * its blank here.
     */
    void populateLists() {
        FWEvent.createBlankEvents(mapper);
        Vector eventIDsAsList = new Vector(16);
        eventIDsAsList.add(FWEvent.chordModifierBlank);
        eventIDsAsList.add(FWEvent.leftModifierBlank);
        eventIDsAsList.add(FWEvent.preserveDelayBlank);
        eventIDsAsList.add(FWEvent.actionBlank);
        eventIDsAsList.add(FWEvent.fastShotBlank);
        eventIDsAsList.add(FWEvent.oneShotBlank);
        eventIDsAsList.add(FWEvent.buttonBlank);
        eventIDsAsList.add(FWEvent.functionKeyBlank);
        eventIDsAsList.add(FWEvent.byteKeyBlank);
        eventIDsAsList.add(FWEvent.consumerBlank);
        eventIDsAsList.add(FWEvent.extraBlank);
        eventIDsAsList.add(FWEvent.keyBlank);
        eventIDsAsList.add(FWEvent.mouseBlank);
        eventIDsAsList.add(FWEvent.bothHandsBlank);
        eventIDsAsList.add(FWEvent.modchordBlank);
        eventIDsAsList.add(FWEvent.leftHandBlank);
        eventIDsAsList.add(FWEvent.rightHandBlank);
        jEventList.setListData(eventIDsAsList);
        // The first addItem into the empty combo selects keyA and fires onKeyCodeChanged, which
        // returns because tempEvent is null.
        jKeyCombo.addItem(UsbKey.keyA);
        jKeyCombo.addItem(UsbKey.keyB);
        jKeyCombo.addItem(UsbKey.keyC);
        jKeyCombo.addItem(UsbKey.keyD);
        jKeyCombo.addItem(UsbKey.keyE);
        jKeyCombo.addItem(UsbKey.keyF);
        jKeyCombo.addItem(UsbKey.keyG);
        jKeyCombo.addItem(UsbKey.keyH);
        jKeyCombo.addItem(UsbKey.keyI);
        jKeyCombo.addItem(UsbKey.keyJ);
        jKeyCombo.addItem(UsbKey.keyK);
        jKeyCombo.addItem(UsbKey.keyL);
        jKeyCombo.addItem(UsbKey.keyM);
        jKeyCombo.addItem(UsbKey.keyN);
        jKeyCombo.addItem(UsbKey.keyO);
        jKeyCombo.addItem(UsbKey.keyP);
        jKeyCombo.addItem(UsbKey.keyQ);
        jKeyCombo.addItem(UsbKey.keyR);
        jKeyCombo.addItem(UsbKey.keyS);
        jKeyCombo.addItem(UsbKey.keyT);
        jKeyCombo.addItem(UsbKey.keyU);
        jKeyCombo.addItem(UsbKey.keyV);
        jKeyCombo.addItem(UsbKey.keyW);
        jKeyCombo.addItem(UsbKey.keyX);
        jKeyCombo.addItem(UsbKey.keyY);
        jKeyCombo.addItem(UsbKey.keyZ);
        jKeyCombo.addItem(UsbKey.digit1);
        jKeyCombo.addItem(UsbKey.digit2);
        jKeyCombo.addItem(UsbKey.digit3);
        jKeyCombo.addItem(UsbKey.digit4);
        jKeyCombo.addItem(UsbKey.digit5);
        jKeyCombo.addItem(UsbKey.digit6);
        jKeyCombo.addItem(UsbKey.digit7);
        jKeyCombo.addItem(UsbKey.digit8);
        jKeyCombo.addItem(UsbKey.digit9);
        jKeyCombo.addItem(UsbKey.digit0);
        jKeyCombo.addItem(UsbKey.keyEnter);
        jKeyCombo.addItem(UsbKey.keyEscape);
        jKeyCombo.addItem(UsbKey.keyBackspace);
        jKeyCombo.addItem(UsbKey.keyTab);
        jKeyCombo.addItem(UsbKey.keySpace);
        jKeyCombo.addItem(UsbKey.keyMinus);
        jKeyCombo.addItem(UsbKey.keyEquals);
        jKeyCombo.addItem(UsbKey.keyLeftBracket);
        jKeyCombo.addItem(UsbKey.keyRightBracket);
        jKeyCombo.addItem(UsbKey.keyBackslash);
        jKeyCombo.addItem(UsbKey.keyNonUsHash);
        jKeyCombo.addItem(UsbKey.keyBacktick);
        jKeyCombo.addItem(UsbKey.keyComma);
        jKeyCombo.addItem(UsbKey.keyPeriod);
        jKeyCombo.addItem(UsbKey.keySemicolon);
        jKeyCombo.addItem(UsbKey.keyQuote);
        jKeyCombo.addItem(UsbKey.keySlash);
        jKeyCombo.addItem(UsbKey.keyNonUsBackslash);
        jKeyCombo.addItem(UsbKey.keyCapsLock);
        jKeyCombo.addItem(UsbKey.keyF1);
        jKeyCombo.addItem(UsbKey.keyF2);
        jKeyCombo.addItem(UsbKey.keyF3);
        jKeyCombo.addItem(UsbKey.keyF4);
        jKeyCombo.addItem(UsbKey.keyF5);
        jKeyCombo.addItem(UsbKey.keyF6);
        jKeyCombo.addItem(UsbKey.keyF7);
        jKeyCombo.addItem(UsbKey.keyF8);
        jKeyCombo.addItem(UsbKey.keyF9);
        jKeyCombo.addItem(UsbKey.keyF10);
        jKeyCombo.addItem(UsbKey.keyF11);
        jKeyCombo.addItem(UsbKey.keyF12);
        jKeyCombo.addItem(UsbKey.keyF13);
        jKeyCombo.addItem(UsbKey.keyF14);
        jKeyCombo.addItem(UsbKey.keyF15);
        jKeyCombo.addItem(UsbKey.keyRight);
        jKeyCombo.addItem(UsbKey.keyLeft);
        jKeyCombo.addItem(UsbKey.keyDown);
        jKeyCombo.addItem(UsbKey.keyUp);
        jKeyCombo.addItem(UsbKey.keyHome);
        jKeyCombo.addItem(UsbKey.keyEnd);
        jKeyCombo.addItem(UsbKey.keyPageUp);
        jKeyCombo.addItem(UsbKey.keyPageDown);
        jKeyCombo.addItem(UsbKey.keyInsert);
        jKeyCombo.addItem(UsbKey.keyDelete);
        jKeyCombo.addItem(UsbKey.keyPrintScreen);
        jKeyCombo.addItem(UsbKey.keyScrollLock);
        jKeyCombo.addItem(UsbKey.keyPause);
        jKeyCombo.addItem(UsbKey.keyMacPowerDown);
        jKeyCombo.addItem(UsbKey.keyLeftShift);
        jKeyCombo.addItem(UsbKey.keyRightShift);
        jKeyCombo.addItem(UsbKey.keyLeftCtrl);
        jKeyCombo.addItem(UsbKey.keyRightCtrl);
        jKeyCombo.addItem(UsbKey.keyLeftAlt);
        jKeyCombo.addItem(UsbKey.keyRightAlt);
        jKeyCombo.addItem(UsbKey.keyLeftGui);
        jKeyCombo.addItem(UsbKey.keyRightGui);
        jKeyCombo.addItem(UsbKey.keyNumLock);
        jKeyCombo.addItem(UsbKey.keypadSlash);
        jKeyCombo.addItem(UsbKey.keypadStar);
        jKeyCombo.addItem(UsbKey.keypadMinus);
        jKeyCombo.addItem(UsbKey.keypadPlus);
        jKeyCombo.addItem(UsbKey.keypadEnter);
        jKeyCombo.addItem(UsbKey.keypad1);
        jKeyCombo.addItem(UsbKey.keypad2);
        jKeyCombo.addItem(UsbKey.keypad3);
        jKeyCombo.addItem(UsbKey.keypad4);
        jKeyCombo.addItem(UsbKey.keypad5);
        jKeyCombo.addItem(UsbKey.keypad6);
        jKeyCombo.addItem(UsbKey.keypad7);
        jKeyCombo.addItem(UsbKey.keypad8);
        jKeyCombo.addItem(UsbKey.keypad9);
        jKeyCombo.addItem(UsbKey.keypad0);
        jKeyCombo.addItem(UsbKey.keypadDot);
        jKeyCombo.addItem(UsbKey.keyPopupMenu);
        jKeyCombo.addItem(UsbKey.keypadEquals);
        jKeyCombo.addItem(UsbKey.keyF16);
        jKeyCombo.addItem(UsbKey.keyF17);
        jKeyCombo.addItem(UsbKey.keyF18);
        jKeyCombo.addItem(UsbKey.keyF19);
        jKeyCombo.addItem(UsbKey.keyF20);
        jKeyCombo.addItem(UsbKey.keyF21);
        jKeyCombo.addItem(UsbKey.keyF22);
        jKeyCombo.addItem(UsbKey.keyF23);
        jKeyCombo.addItem(UsbKey.keyF24);
        jKeyCombo.addItem(UsbKey.keySunExecute);
        jKeyCombo.addItem(UsbKey.keySunHelp);
        jKeyCombo.addItem(UsbKey.keySunMenu);
        jKeyCombo.addItem(UsbKey.keySunSelect);
        jKeyCombo.addItem(UsbKey.keySunStop);
        jKeyCombo.addItem(UsbKey.keySunAgain);
        jKeyCombo.addItem(UsbKey.keySunUndo);
        jKeyCombo.addItem(UsbKey.keySunCut);
        jKeyCombo.addItem(UsbKey.keySunCopy);
        jKeyCombo.addItem(UsbKey.keySunPaste);
    }

    /** update the dialogs data */
    void onShiftChanged(ActionEvent e) {
        // Each modifier and mouse-button handler passes one bit to changeModifier with the box's
        // new state and the current contexts, and marks the pane dirty only when changeModifier
        // returns true. Bits: Ctrl 1, Shift 2, Alt 4, Win 8, Right Ctrl 16, Right Shift 32, AltGr
        // 64, Right Win 128, mouse buttons 1 to 5 are 256 to 4096; these match the masks loadEvent
        // tests, e.g. Right Shift 32 is 0x20.
        if (tempEvent == null) {
            return;
        }
        // Action listeners fire on user clicks, not on the setSelected calls in loadEvent, so
        // loading an event never reaches changeModifier.
        if (tempEvent.changeModifier(2, jShiftCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onRightShiftChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(32, jRightShiftCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onCtrlChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(1, jCtlCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onRightCtrlChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(16, jOppCtlCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onAltChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(4, jAltCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onAltGrChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(64, jOppAltCheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onWinChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(8, jMod4LeftCommand.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onRightWinChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(128, jMod5RightCommand.isSelected(), contexts)) {
            markDirty();
        }
    }

    /**
     * Mouse-button bits start at 256 (0x100), above the eight keyboard bits; the mask 0xC00000FF
     * in onEventSelected drops them when an event stops being a mouse event.
     */
    void onButton1Changed(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(256, jButton1CheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onButton2Changed(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(512, jButton2CheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onButton3Changed(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(1024, jButton3CheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onButton4Changed(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(2048, jButton4CheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    void onButton5Changed(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (tempEvent.changeModifier(4096, jButton5CheckBox.isSelected(), contexts)) {
            markDirty();
        }
    }

    /**
     * Registered only on the macro combo, by updateForEvent. Swing can deliver more than one item
     * event for one choice; comparing the selection with the event's current macro by identity
     * makes repeats no-ops. Non-macro events and an empty selection are ignored.
     */
    public void itemStateChanged(ItemEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (!(tempEvent instanceof MacroRefEvent) || jMacroList.getSelectedItem() == null) {
            return;
        }
        MacroRefEvent macroEvent = (MacroRefEvent) tempEvent;
        if (jMacroList.getSelectedItem() != macroEvent.getMacro()) {
            markDirty();
            Macro item = (Macro) jMacroList.getSelectedItem();
            macroEvent.setMacro(item);
            // Shows the new macro's description; pack then resizes the dialog to fit the new text.
            jDescriptionTextArea.setText(item.getDominantDescription());
            editDialog.pack();
        }
    }

    /**
     * Also runs when loadEvent sets the slider; the value then normally equals the event's
     * duration and nothing is marked. A duration above 125 is clamped by the slider, so this
     * handler writes 125 into tempEvent and marks it dirty: loading 200 leaves tempEvent at 125.
     */
    void onDurationChanged(ChangeEvent e) {
        if (tempEvent == null) {
            return;
        }
        int newDuration = jDurationSlider.getValue();
        if (newDuration != tempEvent.getDuration()) {
            tempEvent.setDuration(newDuration);
            markDirty();
        }
    }

    /**
     * Runs for user choices and for the setSelectedItem calls in updateForEvent and
     * onEventSelected; when the combo already shows the event's key, compared by identity, nothing
     * changes. Only USBKeyEvent has a key code, so other types are ignored.
     */
    void onKeyCodeChanged(ActionEvent e) {
        if (tempEvent == null) {
            return;
        }
        if (!(tempEvent instanceof USBKeyEvent) || jKeyCombo.getSelectedItem() == null) {
            return;
        }
        USBKeyEvent keyEvent = (USBKeyEvent) tempEvent;
        if (jKeyCombo.getSelectedItem() != keyEvent.getKeyCode()) {
            markDirty();
            keyEvent.setKeyCode((UsbKey) jKeyCombo.getSelectedItem());
        }
    }

    /**
     * Turns tempEvent into the type chosen in the list. The same-ID check stops recursion:
     * updateForEvent selects the matching blank in this list, which calls this handler again with
     * equal IDs. If tempEvent already has the blank's class only the ID changes; otherwise a new
     * event of that class is built from tempEvent's delay, duration, contexts and layouts.
     */
    void onEventSelected(ListSelectionEvent e) {
        if (tempEvent == null) {
            return;
        }
        FWEvent selectedEvent = (FWEvent) jEventList.getSelectedValue();
        if (selectedEvent == null) {
            return;
        }
        if (tempEvent.getID() == selectedEvent.getID()) {
            return;
        }
        markDirty();
        if (selectedEvent instanceof USBKeyEvent) {
            if (tempEvent instanceof USBKeyEvent) {
                tempEvent.setID(selectedEvent.getID());
            } else {
                // Masking with 0xC00000FF keeps the eight keyboard bits 0x01 to 0x80 and the top
                // two bits and clears the mouse-button bits, so 0x00000302 (Shift plus buttons 1
                // and 2) becomes 0x00000002. A new key event starts on keyA, and the combo is set
                // to match.
                tempEvent = new USBKeyEvent(mapper, selectedEvent.getID(), tempEvent.getDelay(), tempEvent.getDuration(),
                        tempEvent.getModifiers() & 0xC00000FF, tempEvent.getUsableContexts(),
                        tempEvent.getUsableLayouts(), UsbKey.keyA);
                jKeyCombo.setSelectedItem(UsbKey.keyA);
            }
        } else if (selectedEvent instanceof HandEvent) {
            if (tempEvent instanceof HandEvent) {
                tempEvent.setID(selectedEvent.getID());
            } else {
                // Hand events keep the same masked modifiers; the last constructor argument is
                // passed as 0.
                tempEvent = new HandEvent(mapper, selectedEvent.getID(), tempEvent.getDelay(), tempEvent.getDuration(),
                        tempEvent.getModifiers() & 0xC00000FF, tempEvent.getUsableContexts(),
                        tempEvent.getUsableLayouts(), 0);
            }
        } else if (selectedEvent instanceof USBMouseEvent) {
            if (tempEvent instanceof USBMouseEvent) {
                tempEvent.setID(selectedEvent.getID());
                // IDs 65 to 67 reset pointer and wheel amounts to zero; ID 68 clears the button
                // check boxes. Any other mouse ID keeps its values.
                switch (tempEvent.getID()) {
                    case 65:
                    case 66:
                    case 67:
                        ((USBMouseEvent) tempEvent).setMouseX(0);
                        ((USBMouseEvent) tempEvent).setMouseY(0);
                        ((USBMouseEvent) tempEvent).setWheelX(0);
                        ((USBMouseEvent) tempEvent).setWheelY(0);
                        break;
                    case 68:
                        jButton1CheckBox.setSelected(false);
                        jButton2CheckBox.setSelected(false);
                        jButton3CheckBox.setSelected(false);
                        jButton4CheckBox.setSelected(false);
                        jButton5CheckBox.setSelected(false);
                        break;
                }
            } else {
                // A new mouse event keeps every modifier bit, since button bits apply here, and
                // starts with zero pointer and wheel values.
                tempEvent = new USBMouseEvent(mapper, selectedEvent.getID(), tempEvent.getDelay(), tempEvent.getDuration(),
                        tempEvent.getModifiers(), tempEvent.getUsableContexts(),
                        tempEvent.getUsableLayouts(), 0, 0, 0, 0);
                // ID 68 hides the mouse panel in updateForEvent, and its button boxes start
                // cleared.
                if (tempEvent.getID() == 68) {
                    jButton1CheckBox.setSelected(false);
                    jButton2CheckBox.setSelected(false);
                    jButton3CheckBox.setSelected(false);
                    jButton4CheckBox.setSelected(false);
                    jButton5CheckBox.setSelected(false);
                }
            }
        } else if (selectedEvent instanceof MacroRefEvent) {
            // Macro events are rebuilt even when tempEvent is already a MacroRefEvent, always with
            // modifiers 0 and the blank's macro; if that macro is a blank default, updateForEvent
            // swaps in the first matching macro.
            tempEvent = new MacroRefEvent(mapper, selectedEvent.getID(), tempEvent.getDelay(), tempEvent.getDuration(), 0,
                    tempEvent.getUsableContexts(), tempEvent.getUsableLayouts(), ((MacroRefEvent) selectedEvent).getMacro());
        }
        // Refreshes panels and selections for the new type; reselecting the blank in the list
        // re-enters this handler, which returns at the ID check.
        updateForEvent(tempEvent);
    }

    /**
     * Only OK and Cancel send action events here. Hiding comes first, then the owner gets
     * originalEvent (null for a new event) and the edited tempEvent. Whichever button was pressed,
     * owner and originalEvent are dropped afterwards, so a listener serves one editing session;
     * tempEvent stays until the next initializeEvent replaces it. Closing the window with its
     * frame control hides the dialog without reaching this method.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == doneButton) {
            editDialog.setVisible(false);
            if (owner != null) {
                owner.handleEventPair(originalEvent, tempEvent);
            }
        } else if (e.getSource() == cancelButton) {
            editDialog.setVisible(false);
        }
        originalEvent = null;
        owner = null;
        clearDirty();
    }

    /**
     * Shows only the panels that apply and brings the list and combos in line with the event. Key
     * events show modifiers, key code and duration; mouse events show modifiers, duration and,
     * except for ID 68, mouse buttons; hand events show modifiers and duration; macro events show
     * only macro name and description. The class checks run in that order, so the first match
     * decides.
     */
    void updateForEvent(FWEvent event) {
        FWEvent displayedInList = (FWEvent) jEventList.getSelectedValue();
        // Selecting the blank triggers onEventSelected, which returns because the IDs already
        // match.
        if (displayedInList == null || displayedInList.getID() != event.getID()) {
            jEventList.setSelectedValue(FWEvent.getBlankEvent(mapper, event.getID()), true);
        }
        if (event instanceof USBKeyEvent) {
            modifierPanel.setVisible(true);
            mousePanel.setVisible(false);
            jKeyPanel.setVisible(true);
            duration_pane.setVisible(true);
            propertiesDescriptionPanel.setVisible(false);
            jDescriptionTextArea.setVisible(false);
            // Fires onKeyCodeChanged, which finds the key unchanged.
            jKeyCombo.setSelectedItem(((USBKeyEvent) event).getKeyCode());
        } else if (event instanceof USBMouseEvent) {
            modifierPanel.setVisible(true);
            if (event.getID() != 68) {
                mousePanel.setVisible(true);
            } else {
                mousePanel.setVisible(false);
            }
            jKeyPanel.setVisible(false);
            duration_pane.setVisible(true);
            propertiesDescriptionPanel.setVisible(false);
            jDescriptionTextArea.setVisible(false);
        } else if (event instanceof HandEvent) {
            modifierPanel.setVisible(true);
            mousePanel.setVisible(false);
            jKeyPanel.setVisible(false);
            duration_pane.setVisible(true);
            propertiesDescriptionPanel.setVisible(false);
            jDescriptionTextArea.setVisible(false);
        } else if (event instanceof MacroRefEvent) {
            modifierPanel.setVisible(false);
            mousePanel.setVisible(false);
            jKeyPanel.setVisible(false);
            duration_pane.setVisible(false);
            // Clearing happens while the listener is still attached, but with nothing selected
            // itemStateChanged returns early; the listener is then detached so the first addItem,
            // which selects that item, is not taken as a user choice.
            jMacroList.removeAllItems();
            jMacroList.removeItemListener(this);
            Macro macro = ((MacroRefEvent) event).getMacro();
            // ID 32 lists plain event macros, 33 internal functions and 36 text macros, each
            // limited to user-selectable ones; any other macro ID leaves the combo empty.
            if (event.getID() == 32) {
                macroBorder.setTitle(" Event Macro Name ");
                Iterator it = mapper.getEventMacros().macroIterator();
                while (it.hasNext()) {
                    Macro tempMacro = (Macro) it.next();
                    if (tempMacro.isPlainEvent() && tempMacro.isUserSelectable()) {
                        jMacroList.addItem(tempMacro);
                    }
                }
            } else if (event.getID() == 33) {
                macroBorder.setTitle(" Internal Function Name ");
                Iterator it = mapper.getEventMacros().macroIterator();
                while (it.hasNext()) {
                    Macro tempMacro = (Macro) it.next();
                    if (tempMacro.isInternalFunction() && tempMacro.isUserSelectable()) {
                        jMacroList.addItem(tempMacro);
                    }
                }
            } else if (event.getID() == 36) {
                macroBorder.setTitle(" Text Macro Name ");
                Iterator it = mapper.getEventMacros().macroIterator();
                while (it.hasNext()) {
                    Macro tempMacro = (Macro) it.next();
                    if (tempMacro.hasText() && tempMacro.isUserSelectable()) {
                        jMacroList.addItem(tempMacro);
                    }
                }
            }
            if (macro != null) {
                // A blank default macro is replaced by the first listed macro and the event is
                // marked dirty; if nothing matched, the blank itself is listed so the combo can
                // still show it. A new ID 33 event with two selectable internal functions ends up
                // referring to the first of them.
                if (macro.isBlankDefault()) {
                    if (jMacroList.getItemCount() > 0) {
                        macro = (Macro) jMacroList.getItemAt(0);
                        ((MacroRefEvent) event).setMacro(macro);
                        markDirty();
                    } else {
                        jMacroList.addItem(macro);
                    }
                }
                jMacroList.setSelectedItem(macro);
                jDescriptionTextArea.setText(macro.getDominantDescription());
            }
            // Reattached only after the selection is set, so later selections reach
            // itemStateChanged.
            jMacroList.addItemListener(this);
            propertiesDescriptionPanel.setVisible(true);
            jDescriptionTextArea.setVisible(true);
        }
        // Resizes the dialog to the panels now visible.
        editDialog.pack();
    }

    /**
     * Makes event the working copy, updates the panels for its type, then sets the controls from
     * it. Keyboard boxes read getResolvedModifiers(contexts), mouse boxes read the raw
     * getModifiers(): resolved modifiers 0x06 check Shift and Alt, raw modifiers 0x100 check
     * Button 1. setSelected fires no action events, so the modifier handlers don't run; the
     * slider's change listener does.
     */
    void loadEvent(FWEvent event) {
        // Must be set before updateForEvent, whose list selection calls onEventSelected; that
        // handler compares against tempEvent and returns on equal IDs instead of converting it.
        tempEvent = event;
        updateForEvent(event);
        jShiftCheckBox.setSelected((event.getResolvedModifiers(contexts) & 2) != 0);
        jRightShiftCheckBox.setSelected((event.getResolvedModifiers(contexts) & 0x20) != 0);
        jCtlCheckBox.setSelected((event.getResolvedModifiers(contexts) & 1) != 0);
        jOppCtlCheckBox.setSelected((event.getResolvedModifiers(contexts) & 0x10) != 0);
        jAltCheckBox.setSelected((event.getResolvedModifiers(contexts) & 4) != 0);
        jOppAltCheckBox.setSelected((event.getResolvedModifiers(contexts) & 0x40) != 0);
        jMod4LeftCommand.setSelected((event.getResolvedModifiers(contexts) & 8) != 0);
        jMod5RightCommand.setSelected((event.getResolvedModifiers(contexts) & 0x80) != 0);
        jButton1CheckBox.setSelected((event.getModifiers() & 0x100) != 0);
        jButton2CheckBox.setSelected((event.getModifiers() & 0x200) != 0);
        jButton3CheckBox.setSelected((event.getModifiers() & 0x400) != 0);
        jButton4CheckBox.setSelected((event.getModifiers() & 0x800) != 0);
        jButton5CheckBox.setSelected((event.getModifiers() & 0x1000) != 0);
        // Triggers onDurationChanged, which clamps durations above 125.
        jDurationSlider.setValue(event.getDuration());
    }

    void markDirty() {
        dirty = true;
    }

    void clearDirty() {
        dirty = false;
    }

    /**
     * Starts an editing session: resets dirty, records the listener, contexts and bindings, and
     * loads a copy of event so Cancel leaves the original untouched. contexts is stored before
     * loadEvent, which resolves modifiers with it. With a null event a new key event is built,
     * which needs non-null contexts and bindings to clone.
     */
    void initializeEvent(EventPairListener context, FWEvent event, OperatingSystem contexts, Bindings bindings) {
        clearDirty();
        owner = context;
        this.contexts = contexts;
        this.bindings = bindings;
        originalEvent = event;
        // try to clone in order to be "Ok" later
        FWEvent tempEvent;
        if (originalEvent != null) {
            tempEvent = (FWEvent) originalEvent.clone();
        } else {
            // No event given: start with a blank key event
            OperatingSystem os = (OperatingSystem) contexts.clone();
            // A context that matches all platforms or all layouts exactly is cleared to flags 0
            // for the new event; any other is used as copied.
            if (os.matchesExactly(OperatingSystem.OS_ALL_PLATFORMS) ||
                    os.matchesExactly(OperatingSystem.ALL_LAYOUTS)) {
                os.setFlags(0);
            }
            // New events are USBKeyEvent with ID 128, delay 0, duration 0, no modifiers and keyA.
            tempEvent = new USBKeyEvent(mapper, 128, 0L, 0, 0,
                    os, (Bindings) bindings.clone(), UsbKey.keyA);
        }
        loadEvent(tempEvent);
    }

    /**
     * Private, so only createDialog builds the pane. Steps run in order: widgets and listeners,
     * help, then list contents. instance is set only if all three succeed; on an exception the
     * stack trace is printed, instance is not set, and showEditor refuses to open the dialog.
     */
    private EventEditPane(Mapper map) {
        mapper = map;
        try {
            buildUI();
            enableContextHelp();
            populateLists();
            instance = this;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
