/*
 * A Swing panel for editing one gesture, with a top strip holding a macro folder chooser, a row of
 * layout radio buttons, the mapper component and a row of OS mode radio buttons, and an
 * EventEditorPanel filling the center. Each radio button's item listener adds or removes one flag
 * in osFilter (OS modes and keyboard layouts) or padFilter (pad locks), then pushes that set to
 * filterView. setGesture chooses which rows are visible from the gesture's kind and the surface
 * type, may adopt the caller's filters, hands the editable macro to filterView and resyncs the
 * buttons through updateSelection. The folder combo's listener is detached while refreshFolderList
 * refills it, so refilling does not move the macro.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.Macro;
import quadevel.evmaps.OperatingSystem;
import quadevel.evmaps.Bindings;
import quadevel.evmaps.SurfaceKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class EditorHost extends JPanel {
    Mapper mapper;
    /**
     * Holds the editable macro returned by getEditableMacro, not the gesture passed to setGesture,
     * so the folder listener and filterView act on that copy.
     */
    Gesture gesture;
    /**
     * A single flag set holds both the OS mode flags and the keyboard layout flags, so the OS and
     * layout button handlers all edit this one object.
     */
    OperatingSystem osFilter = new OperatingSystem();
    Bindings padFilter = new Bindings();
    EventEditorPanel filterView;
    Box mainBox;
    TitledBorder osBorder;
    TitledBorder layoutBorder;
    Border etchedBorder;
    ButtonGroup layoutGroup = new ButtonGroup();
    ButtonGroup osGroup = new ButtonGroup();
    JRadioButton allButton = new JRadioButton();
    JRadioButton linuxButton = new JRadioButton();
    JRadioButton customButton = new JRadioButton();
    JRadioButton winButton = new JRadioButton();
    JRadioButton emacsButton = new JRadioButton();
    JRadioButton unixButton = new JRadioButton();
    JPanel layoutPanel = new JPanel();
    JRadioButton dvorakButton = new JRadioButton();
    JRadioButton qwerakButton = new JRadioButton();
    JRadioButton qwertyButton = new JRadioButton();
    JRadioButton numberPadButton = new JRadioButton();
    JRadioButton punctPadButton = new JRadioButton();
    JRadioButton symbolPadButton = new JRadioButton();
    JPanel osPanel = new JPanel();
    Box strutBox;
    JRadioButton macButton = new JRadioButton();
    JTextField folderField = new JTextField();
    JComboBox macroFolderCombo = new JComboBox();
    JPanel macroFolderPanel = new JPanel();
    /**
     * Built in buildUi and attached only at the end of refreshFolderList, so a combo with no macro
     * shown never moves anything.
     */
    ActionListener folderListener = null;

    private void buildUi() throws Exception {
        // Reads the mapper field, so the constructor has to assign mapper before calling buildUi.
        filterView = new EventEditorPanel(mapper, this);
        osBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148,  145,  140)),"OS Mode Filter");
        layoutBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148,  145,  140)), "Layout Filter");
        etchedBorder = BorderFactory.createEtchedBorder(Color.white,new Color(148,  145,  140));
        macroFolderPanel.add(new JLabel("Macro Library Folder:  "));
        macroFolderPanel.add(macroFolderCombo);
        folderListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only Macro gestures have a tree folder, so selections made while any other
                    // gesture is shown are ignored.
                    if ( gesture instanceof Macro) {
                        String folder = (String)macroFolderCombo.getSelectedItem();
                        // The "/" entry stands for the root, which is stored as a null folder;
                        // refreshFolderList maps a null folder back to "/".
                        if ( folder != null && folder.equals("/")) folder = null;
                        mapper.getEventMacros().moveToFolder( (Macro) gesture, folder);
                    }
                }
            };
        mainBox = Box.createVerticalBox();      
        linuxButton.setText("Linux");
        linuxButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    linuxChanged(e);
                }
            });
        customButton.setText("Custom");
        customButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    customChanged(e);
                }
            });
        layoutPanel.setBorder(layoutBorder);
        layoutPanel.setLayout(new FlowLayout());
        unixButton.setText("Unix");
        unixButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    unixChanged(e);
                }
            });
        winButton.setText("Win");
        winButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    winChanged(e);
                }
            });
        osPanel.setBorder(osBorder);
        osPanel.setLayout(new FlowLayout());
        emacsButton.setText("Emacs");
        emacsButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    emacsChanged(e);
                }
            });
        macButton.setText("Mac");
        macButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    macChanged(e);
                }
            });
        allButton.setText("All");
        allButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    allChanged(e);
                }
            });
        qwertyButton.setText("QWERTY");
        qwertyButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    qwertyChanged(e);
                }
            });
        qwerakButton.setText("QWERAK");
        qwerakButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    qwerakChanged(e);
                }
            });
        dvorakButton.setText("DVORAK");
        dvorakButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    dvorakChanged(e);
                }
            });
        numberPadButton.setText("NumberPad");
        numberPadButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    numberPadChanged(e);
                }
            });
        punctPadButton.setText("PunctPad");
        punctPadButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    punctPadChanged(e);
                }
            });
        symbolPadButton.setText("SymbolPad");
        symbolPadButton.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    symbolPadChanged(e);
                }
            });
        mainBox.add(macroFolderPanel,null);
        // Hidden until setGesture is given a Macro, which shows it through refreshFolderList.
        macroFolderPanel.setVisible(false);
        mainBox.add(layoutPanel, null);
        // Shown only while a SurfaceKey is being edited; setGesture toggles it.
        mapper.setVisible(false);
        mainBox.add(mapper, null);
        layoutPanel.add(qwertyButton, null);
        layoutPanel.add(dvorakButton, null);
        layoutPanel.add(qwerakButton, null);
        layoutPanel.add(numberPadButton, null);
        layoutPanel.add(punctPadButton, null);
        layoutPanel.add(symbolPadButton, null);
        layoutGroup.add(qwertyButton);
        layoutGroup.add(dvorakButton);
        layoutGroup.add(qwerakButton);
        layoutGroup.add(numberPadButton );
        layoutGroup.add(punctPadButton  );
        layoutGroup.add(symbolPadButton);
        mainBox.add(Box.createVerticalStrut(4), null);
        mainBox.add(osPanel, null);
        osPanel.add(allButton, null);
        osPanel.add(macButton, null);
        osPanel.add(winButton, null);
        osPanel.add(linuxButton, null);
        osPanel.add(unixButton, null);
        osPanel.add(emacsButton, null);
        osPanel.add(customButton, null);
        osGroup.add(allButton);
        osGroup.add(macButton);
        osGroup.add(winButton);
        osGroup.add(linuxButton);
        osGroup.add(unixButton);
        osGroup.add(emacsButton);
        osGroup.add(customButton);

        setLayout(new BorderLayout());
        add(mainBox, BorderLayout.NORTH);
        add(filterView, BorderLayout.CENTER);
        setName("Events");
    }


    void refreshFolderList( Macro m) {
        // JComboBox fires action events when items are added or the selection is set, so without
        // detaching the listener first, refilling would call moveToFolder and could move the macro
        // to whatever entry became selected.
        macroFolderCombo.removeActionListener(folderListener);
        macroFolderCombo.removeAllItems();
        macroFolderCombo.addItem("/");
        // Entries after "/" follow the iteration order of the folders map's key set.
        Iterator it = (mapper.getEventMacros().folders.keySet()).iterator();
        for (; it.hasNext();) {
            macroFolderCombo.addItem((String)it.next());
        }
        if ( m.getTreeFolder() == null) {
            macroFolderCombo.setSelectedItem("/");
        }
        else {
            macroFolderCombo.setSelectedItem( m.getTreeFolder());
        }

        macroFolderPanel.setVisible(true);
        macroFolderCombo.addActionListener(folderListener);

    }

    void allChanged(ItemEvent e) {
        // In a ButtonGroup the old button's DESELECTED event comes before the new button's
        // SELECTED event, so switching from All to Mac first resets osFilter to zero flags, then
        // adds OS_MAC, leaving only OS_MAC set.
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.setFlags(OperatingSystem.OS_ALL_PLATFORMS.getValue());
        }
        else {
            osFilter.setFlags(0);
        }
        filterView.setContextFilter( osFilter);
    }

    void macChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_MAC);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_MAC);
        }
        filterView.setContextFilter( osFilter);
    }

    void winChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_WIN);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_WIN);
        }
        filterView.setContextFilter( osFilter);
    }

    void linuxChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_LINUX);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_LINUX);
        }
        filterView.setContextFilter( osFilter);
    }

    void unixChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_UNIX);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_UNIX);
        }
        filterView.setContextFilter( osFilter);
    }

    void emacsChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_EMACS);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_EMACS);
        }
        filterView.setContextFilter( osFilter);
    }

    void customChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.OS_CUSTOM);
        }
        else {
            osFilter.removeFlag( OperatingSystem.OS_CUSTOM);
        }
        filterView.setContextFilter( osFilter);
    }

    void qwertyChanged(ItemEvent e) {
        // Layout buttons edit osFilter, not padFilter, so the layout choice travels to filterView
        // in the same context filter as the OS mode.
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.LAYOUT_QWERTY);
        }
        else {
            osFilter.removeFlag( OperatingSystem.LAYOUT_QWERTY);
        }
        filterView.setContextFilter( osFilter);
    }

    void dvorakChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.LAYOUT_DVORAK);
        }
        else {
            osFilter.removeFlag( OperatingSystem.LAYOUT_DVORAK);
        }
        filterView.setContextFilter( osFilter);
    }

    void qwerakChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            osFilter.addFlag( OperatingSystem.LAYOUT_QWERAK);
        }
        else {
            osFilter.removeFlag( OperatingSystem.LAYOUT_QWERAK);
        }
        filterView.setContextFilter( osFilter);
        
    }


    /**
     * Pad buttons share layoutGroup with the layout buttons, so choosing a pad deselects the
     * layout button, removing its flag from osFilter, while adding the pad flag to padFilter.
     */
    void numberPadChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            // padFilter goes to filterView through setLayoutFilter, separately from the context
            // filter.
            padFilter.addFlag( Bindings.NUM_LOCK);
        }
        else {
            padFilter.removeFlag( Bindings.NUM_LOCK);
        }
        filterView.setLayoutFilter( padFilter);
        
    }


    void punctPadChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            padFilter.addFlag( Bindings.PUNCT_PAD_ON);
        }
        else {
            padFilter.removeFlag( Bindings.PUNCT_PAD_ON);
        }
        filterView.setLayoutFilter( padFilter);
        
    }


    void symbolPadChanged(ItemEvent e) {
        if ( e.getStateChange() == ItemEvent.SELECTED) {
            padFilter.addFlag( Bindings.SYMBOL_PAD_ON);
        }
        else {
            padFilter.removeFlag( Bindings.SYMBOL_PAD_ON);
        }
        filterView.setLayoutFilter( padFilter);
        
    }

    
    /**
     * The padFilter parameter shadows the field, which is why the field is written as
     * this.padFilter throughout. With a null gesture no row visibility changes, and filterView
     * receives null.
     */
    public void setGesture( Gesture g, OperatingSystem filter, Bindings padFilter) {
        gesture = g;
        if ( g != null) {
            gesture = g.getEditableMacro();
            if ( g instanceof Macro) {
                // Uses g rather than the editable copy, since the folder belongs to the gesture
                // being shown.
                refreshFolderList( (Macro) g);
            }
            else {
                macroFolderPanel.setVisible(false);
            }
            // Macros that are not plain events show no filter rows and no mapper.
            if ( g instanceof Macro && !((Macro) g).isPlainEvent()) {
                layoutPanel.setVisible(false);
                mapper.setVisible(false);
                osPanel.setVisible(false);
            }
            else if ( g instanceof SurfaceKey) {
                mapper.setVisible(true);
                osPanel.setVisible(false);
                // Surface types 7, 8, 9 and 10 hide the layout row and clear padFilter; for
                // example, type 8 leaves padFilter empty, so updateSelection selects no pad
                // button.
                int protoId = mapper.getImagerVersion().getSurfaceType();
                if  ( protoId == 10 || protoId == 7) {
                    layoutPanel.setVisible(false);
                    this.padFilter = new Bindings();
                }
                else if ( protoId == 8 || protoId == 9) {
                    layoutPanel.setVisible(false);
                    this.padFilter = new Bindings();
                }
                else {
                    layoutPanel.setVisible(true);
                    // The caller's filter is adopted only when no layout flag and no pad lock is
                    // set, so a layout or pad the user has already picked survives a change of
                    // key.
                    if ( osFilter.andValue(OperatingSystem.ALL_LAYOUTS) == 0
						&& this.padFilter.andValue(Bindings.PAD_LOCKS) == 0) {
                        osFilter = filter;
                        // Strips the OS platform flags so that only the layout part of the
                        // caller's filter stays in effect while a key is shown.
                        osFilter.removeFlag( OperatingSystem.OS_ALL_PLATFORMS);
                        this.padFilter = new Bindings();
                    }
                }
            }
            else {
                layoutPanel.setVisible(false);
                mapper.setVisible(false);
                osPanel.setVisible(true);
				// Likewise, the caller's filter is taken over only when no OS mode flag is set,
				// and its layout flags are dropped because the layout row is hidden here.
				if ( osFilter.andValue(OperatingSystem.OS_ALL_PLATFORMS) == 0) {
					osFilter = filter;
					osFilter.removeFlag( OperatingSystem.ALL_LAYOUTS);
				}
				// The caller's pad locks apply only when the product uses both hands; otherwise
				// padFilter starts empty.
				if ( mapper.productUsesBothHands()) {
					this.padFilter = padFilter;
				} 
				else {
					this.padFilter = new Bindings();
				}
            }
        }
        filterView.setGesture(gesture);
        // Called after filterView.setGesture so that the filters pushed by updateSelection apply
        // to the gesture just set.
        updateSelection();
        validate();
    }


    /**
     * A copy of the argument is kept, so the radio buttons never edit the caller's set (the user's
     * OS mode). The radio buttons are then resynced from it.
     */
    public void setOsFilter( OperatingSystem filter) {
        osFilter = (OperatingSystem) filter.clone();
        updateSelection();
    }

    /**
     * Pushes osFilter and padFilter to filterView and moves the radio buttons to match them. When
     * osFilter is exactly all platforms or exactly all layouts, no OS or layout button is changed.
     */
    public void updateSelection() {
        if ( !osFilter.matchesExactly( OperatingSystem.OS_ALL_PLATFORMS)
                && !osFilter.matchesExactly(
                                            OperatingSystem.ALL_LAYOUTS)) {
            OperatingSystem filter = osFilter;
            // One button per group can be on, so the first matching flag wins in the order Win,
            // Mac, Linux, Emacs, Unix, Custom; flags Win plus Linux select only Win. When nothing
            // matches, the earlier selection stays.
            if ( filter.andValue( OperatingSystem.OS_WIN) != 0) {
                // setSelected fires the item listeners, so the handler of the button being
                // deselected edits osFilter before it is sent to filterView below.
                winButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.OS_MAC) != 0) {
                macButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.OS_LINUX) != 0) {
                linuxButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.OS_EMACS) != 0) {
                emacsButton.setSelected(true);
            }
            else if ( filter.andValue(  OperatingSystem.OS_UNIX) != 0) {
                unixButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.OS_CUSTOM) != 0) {
                customButton.setSelected(true);
            }

            if ( filter.andValue( OperatingSystem.LAYOUT_QWERTY) != 0) {
                qwertyButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.LAYOUT_DVORAK) != 0) {
                dvorakButton.setSelected(true);
            }
            else if ( filter.andValue( OperatingSystem.LAYOUT_QWERAK) != 0) {
                qwerakButton.setSelected(true);
            }
        }
        filterView.setContextFilter( osFilter);
        // Same first-match rule for pads: NumberPad, then PunctPad, then SymbolPad.
        if ( padFilter.andValue( Bindings.NUM_LOCK) != 0) {
            numberPadButton.setSelected(true);
        }
        else if ( padFilter.andValue( Bindings.PUNCT_PAD_ON) != 0) {
            punctPadButton.setSelected(true);
        }
        else if ( padFilter.andValue( Bindings.SYMBOL_PAD_ON) != 0) {
            symbolPadButton.setSelected(true);
        }
        filterView.setLayoutFilter(padFilter);
    }


    public EditorHost(Mapper m) {
        mapper = m;
        try {
            // If building fails, the exception is only printed, and the panel is left with
            // whatever parts were added.
            buildUi();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
