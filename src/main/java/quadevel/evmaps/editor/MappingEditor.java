/*
 * Builds the gesture-mapping editor window: a split pane with a tree of the mapper's model on the
 * left and, on the right, the panel that fits the selected node (feature selector, gesture editor
 * or macro library). Tree selection drives most of it: valueChanged records each selection in a
 * back/forward history and swaps the right-hand panel. The toolbar jump buttons expand top-level
 * sections, and right-click popups add or delete gestures, macros and folders through clicked-node
 * fields shared with the menu listeners. Loading, appending or resetting a map goes through
 * applyOptions, which rebuilds the tree and clears the history. main parses command-line options,
 * builds the model and editor, and can write S-record files or keep the process alive for
 * monitoring.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Chord;
import quadevel.evmaps.ChordSettings;
import quadevel.evmaps.ContextualGesture;
import quadevel.evmaps.FlagSetListener;
import quadevel.evmaps.GestureMapModel;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.GestureTreeNode;
import quadevel.evmaps.Hand;
import quadevel.evmaps.ChordAction;
import quadevel.evmaps.BitFlagSet;
import quadevel.evmaps.MechanicalKeys;
import quadevel.evmaps.MacroLibrary;
import quadevel.evmaps.EventTreeModel;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.Macro;
import quadevel.evmaps.SurfaceKey;
import quadevel.evmaps.SurfaceKeyMap;
import quadevel.evmaps.MapTreeCellRenderer;
import quadevel.evmaps.OperatingSystem;
import quadevel.evmaps.options.GlobalFeatureSelector;
import quadevel.evmaps.options.OptionsPanel;
import quadevel.evmaps.options.UserOptions;
import quadevel.hid.FailureHandler;
import quadevel.hid.SurfaceConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MappingEditor extends JSplitPane
	implements TreeSelectionListener, FlagSetListener, FailureHandler {
	
	private static boolean helpReady = false;
	/**
	 * Default for the tree's expand-on-select behaviour; selectPath overrides it only for the
	 * length of one programmatic selection.
	 */
	public static boolean expandsSelectedPaths = false;
	public static HelpSet helpSet = null;
	public static HelpBroker helpBroker = null;
	/**
	 * Shared window created by createFrame; loadHelp binds the help key to its root pane, so it
	 * must exist before help is loaded.
	 */
	public static JFrame frame;
	Mapper mapper;
	GestureMapModel controller;
	public JTree tree;
	JButton globalJumpButton = new JButton();
	JButton macroJumpButton = new JButton();
	JButton surfaceJumpButton = new JButton();
	JButton rightHandJumpButton = new JButton();
	JButton leftHandJumpButton = new JButton();
	JButton backButton = new JButton();
	JButton forwardButton = new JButton();
	/**
	 * Selection history with the newest entry at index 0; while a node is selected the head is
	 * that node, so Back is enabled only with at least two entries.
	 */
	LinkedList backHistory = new LinkedList();
	/**
	 * Entries that Back stepped away from, newest at index 0; Forward takes them from the head,
	 * and valueChanged pushes each onto backHistory as it is reselected.
	 */
	LinkedList forwardHistory = new LinkedList();
	EditorContainer gestureEditor;
	GestureTransferHandler transferHandler = new GestureTransferHandler();
	OptionsPanel featureSelector;
	MouseSpeedPanel featureSelectorHelper = new MouseSpeedPanel();
	MacroCreationPanel macroLibraryPanel;
	/**
	 * Product code and key matrix are recorded here by startWithProduct from the chosen product.
	 */
	int productCode = 0;
	int keyMatrix = 0;
	private boolean treeLineStyleEnabled = true;
	private String lineStyle = "Angled";
	JPopupMenu treePopupMenu = new JPopupMenu();
	JPopupMenu gesturePopupMenu = new JPopupMenu();
	JMenuItem itemOne;
	JMenuItem itemTwo;
	JMenuItem itemThree;
	JMenuItem itemFour;
	JMenuItem itemFive;
	JPopupMenu deletePopupMenu = new JPopupMenu();
	/**
	 * Node of the last jump; a second press of the same jump button collapses the section only
	 * while this still matches, and showGestureEditor clears it so the next jump expands again.
	 */
	GestureTreeNode lastSelectedNode = null;
	/**
	 * Set by showPopupIfTriggered and read later by the popup menu actions, so those act on the
	 * node under the right-click rather than on the tree selection.
	 */
	TreePath clickPath;
	GestureTreeNode clickedNode;
	Object clickedObject;
	/**
	 * Chord the clicked node belongs to: its own chord for ChordSettings, the parent's for chord
	 * actions and contextual gestures, otherwise null.
	 */
	Chord clickedChord;
	Macro selectedMacro;
	SurfaceKey selectedSurfaceKey;
	Gesture rightHandGesture;
	Gesture leftHandGesture;
	GestureTreeNode pendingNode;
	/**
	 * Options handed to startWithProduct; resetToDefaults reapplies these instead of the mapper's
	 * options unless told to force the defaults.
	 */
	UserOptions savedOptions = null;
	
	/**
	 * Looks for the help set through the default lookup first, then as a resource under
	 * utility_help next to the mapper's class. On any failure it returns with helpBroker still
	 * null, and every later enableHelp call checks for that, so the editor then runs without help.
	 */
	private void loadHelp() {
		String helpHS = "helpset.hs";
		
		try {
			ClassLoader myClassLoader = null;
			// locate the help set, falling back to the bundled copy
			URL url = HelpSet.findHelpSet(myClassLoader, helpHS);
			if (url == null) {
				url = mapper.getClass().getResource(new StringBuffer("utility_help/").append(helpHS).toString());
			}
			helpSet = new HelpSet(myClassLoader, url);
		} catch (Exception ee) {
			// Print info to console
			System.out.println(new StringBuffer()
				.append("Help Set ").append(helpHS).append(" not found")
				.toString());
			return;
		} catch (ExceptionInInitializerError er) {
			System.err.println("initialization error:");
			er.getException().printStackTrace();
			return;
		}
		
		helpBroker = helpSet.createHelpBroker();
		
		// Needs the frame from createFrame; binding the help key at the root pane covers the whole
		// window.
		JRootPane rp = frame.getRootPane();
		helpBroker.enableHelpKey(rp, "myge", null);
	}

	/**
	 * Builds the left side (jump toolbar above the scrolled tree) and puts the feature selector on
	 * the right. The tree must exist before the scroll pane wraps it, and showFeatureSelector must
	 * run before its panel's minimum size is set, since that call creates the panel.
	 */
	private void buildLayout() {
		// The shared tooltip manager is application-wide, so every tooltip stays up ten seconds,
		// not just this editor's.
		ToolTipManager.sharedInstance().setDismissDelay(10000);		
		createTree();
		createDeleteMenu();
		createGestureMenus();
		
		JPanel treeArea = new JPanel();
		treeArea.setLayout(new BorderLayout());
		JToolBar bar = new JToolBar();
		treeArea.add(bar, BorderLayout.NORTH);
		
		globalJumpButton.setToolTipText("Jump to Global Feature Selector");
		globalJumpButton.setBackground(Color.white);
		URL u = getClass().getResource("images/CheckedHand20.gif");
		if(u != null) {
			globalJumpButton.setIcon(new ImageIcon(u));
		}
		globalJumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onJumpButton(e);
			}
		});
		bar.add(globalJumpButton);
		
		macroJumpButton.setToolTipText("Jump to Macro Library");
		u = getClass().getResource("images/LibraryFolder20.gif");
		if(u != null) {
			macroJumpButton.setIcon(new ImageIcon(u));
		}
		macroJumpButton.setBackground(Color.white);
		macroJumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onJumpButton(e);
			}
		});
		bar.add(macroJumpButton);
		
		surfaceJumpButton.setToolTipText("Jump to Surface Keys");
		surfaceJumpButton.setBackground(Color.white);
		u = getClass().getResource("images/HalfKeyArray20.gif");
		if(u != null) {
			surfaceJumpButton.setIcon(new ImageIcon(u));
		}
		surfaceJumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onJumpButton(e);
			}
		});
		bar.add(surfaceJumpButton);

		leftHandJumpButton.setToolTipText("Jump to Left Hand");
		leftHandJumpButton.setBackground(Color.white);
		u = getClass().getResource("images/LeftHand20.gif");
		if(u != null) {
			leftHandJumpButton.setIcon(new ImageIcon(u));
		}
		leftHandJumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onJumpButton(e);
			}
		});
		bar.add(leftHandJumpButton);

		rightHandJumpButton.setToolTipText("Jump to Right Hand");
		rightHandJumpButton.setBackground(Color.white);
		u = getClass().getResource("images/Hand20.gif");
		if(u != null) {
			rightHandJumpButton.setIcon(new ImageIcon(u));
		}
		rightHandJumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onJumpButton(e);
			}
		});
		bar.add(rightHandJumpButton);

		backButton.setToolTipText("Back in Selection History");
		backButton.setBackground(Color.white);
		u = getClass().getResource("images/Back20.gif");
		if(u != null) {
			backButton.setIcon(new ImageIcon(u));
		}
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goBack(e);
			}
		});
		// Both history buttons start disabled, as the history is empty until the first selection.
		backButton.setEnabled(false);
		bar.add(backButton);
		
		forwardButton.setToolTipText("Forward in Selection History");
		forwardButton.setBackground(Color.white);
		u = getClass().getResource("images/Forward20.gif");
		if(u != null) {
			forwardButton.setIcon(new ImageIcon(u));
		}
		forwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goForward(e);
			}
		});
		forwardButton.setEnabled(false);
		bar.add(forwardButton);
		
		if(helpBroker != null && helpSet != null) {
			helpBroker.enableHelp(bar, "quickjump_toolbar", helpSet);
		}

		JScrollPane scrollPane = new JScrollPane(tree);
		treeArea.add(scrollPane, BorderLayout.CENTER);
		
		this.setOrientation(HORIZONTAL_SPLIT);
		this.setLeftComponent(treeArea);
		showFeatureSelector();
		// With both sides at least 200 by 100, the divider cannot be dragged to hide either one.
		Dimension minDim = new Dimension(200,100);	// enforce at least a minor layout
		featureSelector.setMinimumSize(minDim);
		scrollPane.setMinimumSize(minDim);
		this.setDividerLocation(250);	// enforce reasonable layout all the time
	}
	
	/**
	 * Sets up the tree and installs the first model through refreshTree before the selection
	 * listener is attached, so installing the model does not reach valueChanged.
	 */
	protected void createTree() {
		tree = new JTree();
		tree.setCellRenderer(new MapTreeCellRenderer());
		tree.setLargeModel(false);
		tree.setRowHeight(22);
		tree.setEditable(false);
		tree.setScrollsOnExpand(true);
		tree.setExpandsSelectedPaths(MappingEditor.expandsSelectedPaths);
		tree.setTransferHandler(transferHandler);
		this.refreshTree();
		// Single selection means getLastSelectedPathComponent in valueChanged gives the whole
		// selection.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// show right-click popups
		tree.addMouseListener(new TreePopupListener(this));
		tree.addTreeSelectionListener(this);
		if(treeLineStyleEnabled) {
			tree.putClientProperty("JTree.lineStyle", lineStyle);
		}
		if(helpBroker != null && helpSet != null) {
			helpBroker.enableHelp(tree, "gesture_tree", helpSet);
		}
	}
	
	/**
	 * Creates the shared frame, sets the system look and feel, an icon if the image is found and
	 * fixed 600 by 600 bounds at 60,60, then adds the editor as its content. A look-and-feel
	 * failure only prints its message.
	 */
	public void createFrame() {
		// create a window to hold it
		MappingEditor.frame = new JFrame("QuadeVel MyGesture Editor");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		JFrame f = MappingEditor.frame;
		Toolkit tk = f.getToolkit();
		URL u = getClass().getResource("images/handicon.gif");
		if (u != null) {
			ImageIcon saneCast = new ImageIcon(u);
			f.setIconImage(saneCast.getImage());
		} else {
			System.out.println("Could not find frame icon");
		}	
		Dimension scrdim = tk.getScreenSize();
		int width = 600;
		scrdim = new Dimension(width, width);			
		f.setBounds(60, 60, scrdim.width, scrdim.height);
		f.getContentPane().add(this, BorderLayout.CENTER);
	}
	
	void createDeleteMenu() {
		JMenuItem m = new JMenuItem("delete", 127);
		URL u = getClass().getResource("images/Delete16.gif");
		if(u != null) {
			ImageIcon saneCast = new ImageIcon(u);
			m.setIcon(saneCast);
		}
		m.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteGesture(e);
			}
		});
		deletePopupMenu.add(m);
	}
	
	/**
	 * Item order matters: showPopupIfTriggered addresses the text-macro entry as component 0 and
	 * the folder entry as component 1 of treePopupMenu.
	 */
	void createGestureMenus() {
		JMenuItem m = new JMenuItem("New Text Macro...");
		m.addActionListener(new NewTextMacroListener(this));
		treePopupMenu.add(m);
		m = new JMenuItem("New Macro Folder...");
		m.addActionListener(new NewMacroFolderListener(this));
		treePopupMenu.add(m);
		itemOne = new JMenuItem("Add Slide");
		itemOne.addActionListener(new NewSlideListener(this));
		gesturePopupMenu.add(itemOne);
		itemTwo = new JMenuItem("Add SyncTap Events");
		itemTwo.addActionListener(new NewSyncTapListener(this));
		gesturePopupMenu.add(itemTwo);
		itemThree = new JMenuItem("Add ChordHold Events");
		itemThree.addActionListener(new NewChordHoldListener(this));
		gesturePopupMenu.add(itemThree);
		itemFour = new JMenuItem("Add BeginSlide Events");
		itemFour.addActionListener(new NewBeginSlideListener(this));
		gesturePopupMenu.add(itemFour);
		itemFive = new JMenuItem("Add ChordLift Events");
		itemFive.addActionListener(new NewChordLiftListener(this));
		gesturePopupMenu.add(itemFive);
	}

	/**
	 * The global button only swaps in the feature selector; the other four take their section's
	 * root node from the mapper and expand it, without changing the tree selection. Pressing the
	 * same button again while that section is still expanded and lastSelectedNode still points at
	 * it collapses it instead.
	 */
	void onJumpButton(ActionEvent e) {
		Object source = e.getSource();
		if(source == globalJumpButton) {
			showFeatureSelector();
			return;
		}
		// Without a mapper there are no sections to jump to, though the global button above still
		// works.
		if(mapper == null) {
			return;
		}
		GestureTreeNode newNode = null;
		boolean expand = false;
		boolean toggle = false;
		if(source == macroJumpButton) {
			if(selectedMacro != null && selectedMacro.getTreeNode() != null
				&& toggle == true) {
				newNode = selectedMacro.getTreeNode();
			} else {
				newNode = mapper.getEventMacros().getRootFolder();
				expand = true;
			}
		} else if(source == surfaceJumpButton) {
			if(selectedSurfaceKey != null && selectedSurfaceKey.getTreeNode() != null
				&& toggle == true) {
				newNode = selectedSurfaceKey.getTreeNode();
			} else {
				newNode = mapper.getTapAreas().getTreeNode();
				expand = true;
			}
		} else if(source == rightHandJumpButton) {
			if(rightHandGesture != null && rightHandGesture.getTreeNode() != null
				&& toggle == true) {
				newNode = rightHandGesture.getTreeNode();
			} else {
				newNode = mapper.getRightHand().getTreeNode();
				expand = true;
			}
		} else if(source == leftHandJumpButton) {
			if(leftHandGesture != null && leftHandGesture.getTreeNode() != null
				&& toggle == true) {
				newNode = leftHandGesture.getTreeNode();
			} else {
				newNode = mapper.getLeftHand().getTreeNode();
				expand = true;
			}
		}
		if(newNode == null) {
			return;
		}
		TreePath nodePath = new TreePath(newNode.getPath());
		if(expand) {
			if(tree.isExpanded(nodePath) && newNode == lastSelectedNode) {
				tree.collapsePath(nodePath);
			} else {
				tree.expandPath(nodePath);
				// Scrolling to the last child first and then to the node brings as much of the
				// expanded section into view as fits, ending with the section's own row visible.
				if(newNode.getChildCount() > 0 && newNode.getLastChild() != null) {
					TreePath lastChildPath = new TreePath(
						((GestureTreeNode) newNode.getLastChild()).getPath());
					tree.scrollPathToVisible(lastChildPath);
				}
				tree.scrollPathToVisible(nodePath);
			}
		}
		// Recorded after either expanding or collapsing, so repeated presses alternate: expand,
		// collapse, expand.
		lastSelectedNode = newNode;		
	}
		
	/**
	 * Turns on expand-on-select for this call only, so the target's ancestors open and it becomes
	 * visible, then restores the static default. The selection change reaches valueChanged before
	 * this returns, which goBack and goForward rely on.
	 */
	public void selectPath(TreePath path) {
		tree.setExpandsSelectedPaths(true);
		tree.setSelectionPath(path);
		tree.setExpandsSelectedPaths(MappingEditor.expandsSelectedPaths);
	}
	
	/**
	 * Worked example: with backHistory [C, B, A] and C selected, C moves to forwardHistory, B is
	 * selected, valueChanged pushes B giving [B, B, A], and the removal below drops that copy,
	 * leaving [B, A] with Back still enabled.
	 */
	void goBack(ActionEvent e) {
		if(backHistory.size() > 0) {
			// The entry at the head of backHistory is the current selection, so it moves to
			// forwardHistory and the one beneath becomes the target. With nothing selected, as
			// after a delete, the head is already the target.
			if(!tree.isSelectionEmpty()) {
				forwardHistory.add(0, backHistory.remove(0));
			}
			if(backHistory.size() > 0) {
				DefaultMutableTreeNode previousNode = (GestureTreeNode) backHistory.getFirst();
				selectPath(new TreePath(previousNode.getPath()));
				// Removes the copy of the target that the selection listener just pushed, not an
				// older entry.
				backHistory.remove(0);
			}
		}
		backButton.setEnabled(backHistory.size() > 1);
		// forwardHistory never holds the current selection, so one entry is enough for Forward.
		forwardButton.setEnabled(forwardHistory.size() > 0);
	}
	
	/**
	 * Continuing the Back example, forwardHistory [C] selects C, valueChanged pushes it to give
	 * [C, B, A], and C leaves forwardHistory; valueChanged, not this method, re-enables Back.
	 */
	void goForward(ActionEvent e) {
		if(forwardHistory.size() > 0) {
			if(forwardHistory.size() > 0) {
				DefaultMutableTreeNode nextNode = (GestureTreeNode) forwardHistory.getFirst();
				selectPath(new TreePath(nextNode.getPath()));
				forwardHistory.remove(0);
			}
		}
		forwardButton.setEnabled(forwardHistory.size() > 0);
	}
	
	/**
	 * Called for mouse events on the tree and acts only on the platform's popup trigger. The click
	 * fields are cleared first so a click on empty space or a non-gesture node leaves no stale
	 * target for the menu actions.
	 */
	void showPopupIfTriggered(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		clickedObject = null;
		clickedNode = null;
		clickedChord = null;
		clickPath = tree.getPathForLocation(event.getX(), event.getY());
		if (clickPath == null) {
			return;
		}
		Object node = clickPath.getLastPathComponent();
		if (!(node instanceof GestureTreeNode)) {
			return;
		}
		clickedNode = (GestureTreeNode)node;
		clickedObject = clickedNode.getUserObject();
		// ChordSettings holds the chord itself; chord actions and contextual gestures sit under a
		// ChordSettings node, so for them the parent's chord is used, and the cast expects that
		// parent.
		if(clickedObject instanceof ChordSettings) {
			clickedChord = ((ChordSettings) clickedObject).getOverriddenChordTemplate();
		} else if(clickedObject instanceof ContextualGesture || clickedObject instanceof ChordAction) {
			clickedChord = ((ChordSettings) ((GestureTreeNode) clickedNode.getParent()).getUserObject())
				.getOverriddenChordTemplate();
		} else {
			clickedChord = null;
		}
		
		if(clickedObject instanceof MacroLibrary || clickedObject instanceof String) {
			// text macros only where the product supports them, a new folder only at the library root
			treePopupMenu.getComponent(0).setVisible(mapper.textMacrosSupported());
			treePopupMenu.getComponent(1).setVisible(!(clickedObject instanceof String));
			treePopupMenu.show(event.getComponent(), event.getX(), event.getY());
			return;
		}
		if(clickedObject instanceof ChordSettings) {
			gesturePopupMenu.show(event.getComponent(), event.getX(), event.getY());
			return;
		}
		if(clickedObject instanceof Gesture && !(clickedObject instanceof SurfaceKey)
			&& !(clickedObject instanceof Hand)) {	// only response choice is delete
			deletePopupMenu.show(event.getComponent(), event.getX(), event.getY());		
		}
	}
	
	/**
	 * Chord actions and contextual gestures under a known chord are removed from that chord; any
	 * other gesture removes itself from its library. A false result, or a clicked object that is
	 * not a gesture, ends in the refusal dialog.
	 */
	void deleteGesture(ActionEvent e) {
		boolean result = false;
		if(clickedObject instanceof Gesture) {
			Gesture g = (Gesture) clickedObject;
			if(clickedChord != null && (g instanceof ContextualGesture
				|| g instanceof ChordAction)) {
				result = clickedChord.removeGesture(g);
			} else {
				result = g.removeFromLibrary();
			}
		}
		if(result) {
			// A removed node cannot be selected again, so Back and Forward no longer go to it.
			backHistory.removeAll(Collections.singleton(clickedNode));
			forwardHistory.removeAll(Collections.singleton(clickedNode));
			return;
		}
		JOptionPane.showMessageDialog(this, "You cannot remove this gesture/macro.", "Sorry!", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * A null name means the dialog was cancelled. The clicked node is passed on as the place for
	 * the macro, and a null path back is taken as a name clash; on success the new node is
	 * selected, which reaches valueChanged like a click.
	 */
	void newMacro_actionRequested(ActionEvent e, int macroType) {
		String name = JOptionPane.showInputDialog(this, "Name of the new macro:");
		if(name == null) {
			return;
		}
		TreePath path = mapper.getEventMacros().createMacro(name, clickedNode,
			(EventTreeModel) tree.getModel(), macroType);
		if(path == null) {
			JOptionPane.showMessageDialog(this, "There is already a macro with the name '" + name + "'.  Choose another!", "Sorry!", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		selectPath(path);
	}
	
	/**
	 * Folders are created without the clicked node, unlike macros; a null path again means the
	 * name is taken.
	 */
	void newMacroFolder_actionRequested(ActionEvent e) {
		String name = JOptionPane.showInputDialog(this, "Name of the new macro folder:");
		if(name == null) {
			return;
		}
		TreePath path = mapper.getEventMacros().createFolder(name, (EventTreeModel) tree.getModel());
		if(path == null) {
			JOptionPane.showMessageDialog(this, "There is already a folder with that name.  Choose another!", "Sorry!", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		selectPath(path);
	}
	
	/**
	 * Slides are added only to chords that override their template; anything else, and a null
	 * path, is ignored without a message.
	 */
	void newSlide_actionRequested(ActionEvent e) {
		if(clickedChord != null && clickedChord.isOverride()) {
			TreePath path = clickedChord.addEmptySlide(clickedNode);
			if(path != null) {
				selectPath(path);
			}
		}
	}
	
	/**
	 * Adds the action only to an empty slot of the clicked chord.
	 */
	void newChordActionRequested(ActionEvent e, int slot, int actionType) {
		// A missing or non-overriding chord is ignored just like an occupied slot, with no message
		// to the user.
		if(clickedChord == null || !clickedChord.isOverride() || clickedChord.getGesture(slot) != null) {
			return;
		}
		// The old BeginSlide class is now a ChordHold whose only trigger is the start of sliding.
		boolean beginSlide = (actionType == 50331648);
		TreePath path = clickedChord.addGestureToTree(clickedNode, slot, beginSlide ? Gesture.chordHoldEventsMask : actionType);
		if(beginSlide) {
			((ChordAction) clickedChord.getGesture(slot)).setTimedownTrigger(false);
		}
		if(path != null) {
			selectPath(path);
		}
	}
	
	/**
	 * Creates the gesture editor once and registers its help topics then. Clearing
	 * lastSelectedNode makes the next jump button press expand its section. The gesture is
	 * remembered per section (macro, surface key, right or left hand); one belonging to none of
	 * these is shown but not remembered.
	 */
	private void showGestureEditor(Gesture g) {
		lastSelectedNode = null;
		if (gestureEditor == null) {
			gestureEditor = new EditorContainer(mapper, this);
			if(helpBroker != null && helpSet != null) {
				helpBroker.enableHelp(mapper, "surface_keys", helpSet);
				helpBroker.enableHelp(gestureEditor.eventPanel, "macro_editing", helpSet);
				helpBroker.enableHelp(gestureEditor.chordPanel, "chord_editing", helpSet);
				helpBroker.enableHelp(gestureEditor.slidePanel, "slide_editing", helpSet);
			}
		}
		if (this.getRightComponent() != gestureEditor) {
			this.setRightComponent(gestureEditor);
		}
		
		if (g instanceof Macro) {
			selectedMacro = (Macro) g;
		} else if (g instanceof SurfaceKey) {
			selectedSurfaceKey = (SurfaceKey) g;
		} else if (g.getParentHand() == mapper.getRightHand()) {
			rightHandGesture = g;
		} else if (g.getParentHand() == mapper.getLeftHand()) {
			leftHandGesture = g;
		}
		gestureEditor.showGesture(g, mapper.getCurrentEventContext(), mapper.getCurrentLayoutContext());
	}
	
	/**
	 * Does nothing for a null gesture or one without a tree node; otherwise the selection goes
	 * through valueChanged like a click.
	 */
	public void selectGesture(Gesture g) {
		if(g != null && g.getTreeNode() != null) {
			selectPath(new TreePath(g.getTreeNode().getPath()));
		}
	}
	
	/**
	 * Creates the options panel on first use and registers its help only then; applyOptions also
	 * creates it if it is still missing.
	 */
	public void showFeatureSelector() {
		if (featureSelector == null) {
			featureSelector = new OptionsPanel(featureSelectorHelper);
			if(helpBroker != null && helpSet != null) {
				helpBroker.enableHelp(featureSelector, "feature_selector", helpSet);
			}
		}
		// The right component is replaced only on a real change, so repeated selections do not
		// swap the same panel in again.
		if (this.getRightComponent() != featureSelector) {
			this.setRightComponent(featureSelector);
		}
	}
	
	/**
	 * The folder is set on every call, so the panel follows the selected library node even while
	 * it is already showing.
	 */
	public void showMacroLibrary(GestureTreeNode startNode) {
		if (macroLibraryPanel == null) {
			macroLibraryPanel = new MacroCreationPanel(mapper);
			if(helpBroker != null && helpSet != null) {
				helpBroker.enableHelp(macroLibraryPanel, "macro_library", helpSet);
			}
		}
		macroLibraryPanel.setFolder(this, startNode);
		if (this.getRightComponent() != macroLibraryPanel) {
			this.setRightComponent(macroLibraryPanel);
		}
	}
	
	//TreeSelectionListener method
	public void valueChanged(TreeSelectionEvent e) {
		// Every selection change is recorded at the head of backHistory; a cleared selection is
		// not, since Back and Forward cannot select it again.
		GestureTreeNode selectedNode = (GestureTreeNode) tree.getLastSelectedPathComponent();
		// After a model change or a cleared selection nothing is selected, and the right panel
		// keeps what it showed.
		if (selectedNode == null) {
			return;
		}
		Object newObject = selectedNode.getUserObject();
		// A key map hands the selection on to its first key, so only that key is recorded;
		// Back to the map would land on the key again.
		if (!(newObject instanceof SurfaceKeyMap)) {
			backHistory.add(0, selectedNode);
			backButton.setEnabled(backHistory.size() > 1);
		}

		if (newObject instanceof Gesture) {
			if(selectedNode.getParent() != null) {
				Object parent = ((GestureTreeNode) selectedNode.getParent()).getUserObject();
				if(parent instanceof Gesture) {
					((Gesture) parent).reclaimChildren();
				}
			}
			// Surface keys also become the controller's selected area, and selecting a hand runs
			// an error check, before the editor shows the gesture.
			if(newObject instanceof SurfaceKey) {
				controller.setSelectedArea((SurfaceKey) newObject);
			}
			if(newObject instanceof Hand) {
				mapper.checkForErrors(true);
			}
			this.showGestureEditor((Gesture)newObject);
		} else if (newObject instanceof GlobalFeatureSelector) {
			this.showFeatureSelector();
		} else if (newObject instanceof SurfaceKeyMap) {
			// Selecting a key map selects its first key instead, which re-enters valueChanged for
			// that key; an empty map leaves the right side unchanged.
			SurfaceKeyMap map = (SurfaceKeyMap) newObject;
			if (map.size() > 0) {
				this.selectGesture((SurfaceKey) (map.areaIterator()).next());
			}
		} else if (newObject instanceof MacroLibrary || newObject instanceof String) {
			// Both the library root and its folders open the macro library panel at the selected
			// node, followed by an error check.
			this.showMacroLibrary(selectedNode);
			mapper.checkForErrors(true);
		} else if(newObject instanceof MechanicalKeys) {
		}
	}

	/**
	 * Any flag change rebuilds the whole tree, which also clears the selection history; an
	 * operating-system flag also filters the event panel, once that panel exists.
	 */
	public void flagsChanged(BitFlagSet gestureType) {
		this.refreshTree();
		if(gestureEditor != null && gestureType != null) {
			if(gestureType instanceof OperatingSystem) {
				gestureEditor.eventPanel.setOsFilter((OperatingSystem) gestureType);
			}
		}
	}
	
	/**
	 * Reloads the default map, then applies the options saved by startWithProduct; with
	 * forceLoadDefault or no saved options it applies the options the mapper now holds.
	 */
	public void resetToDefaults(boolean forceLoadDefault) {
		mapper.revertToDefaultXML();
		if(savedOptions != null && !forceLoadDefault) {
			this.applyOptions(savedOptions);
		} else {
			this.applyOptions(mapper.getUserOptions());
		}
	}
	
	public void loadFile(File file) {
		// after a failed open the view shows the default map the mapper is left holding
		mapper.openFromXML(file);
		this.applyOptions(mapper.getUserOptions());
	}	
	
	/**
	 * The options are reapplied, and the tree rebuilt, only when the append succeeds; a failed
	 * append leaves the view as it was.
	 */
	public void appendFile(File file, int pos) {
		if(mapper.appendFromXML(file, pos)) {
			this.applyOptions(mapper.getUserOptions());
		}
	}
	
	/**
	 * Installs a fresh model from the mapper and starts the history over, so Back and Forward move
	 * only among selections made since. The surface jump button shows only when there are tap
	 * areas, the left-hand one only for two-hand products. The root is given its tree before
	 * registered nodes are expanded.
	 */
	GestureTreeNode refreshTree() {
		DefaultTreeModel model = mapper.createTreeModel();
		tree.setModel(model);
		backHistory = new LinkedList();
		forwardHistory = new LinkedList();
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
		surfaceJumpButton.setVisible(mapper.getTapAreas().size() > 0);
		leftHandJumpButton.setVisible(mapper.productUsesBothHands());
		GestureTreeNode rootNode = (GestureTreeNode) model.getRoot();
		if(rootNode != null) {
			rootNode.setTree(tree);
		}
		GestureTreeNode.expandRegistered();
		return rootNode;
	}
	
	/**
	 * Every map load ends here: options go to the mapper, the speed panel and the options panel,
	 * the tree is rebuilt, and the root is selected through valueChanged. opt must not be null,
	 * and the new model needs a root for that final selection.
	 */
	GestureTreeNode applyOptions(UserOptions opt) {
		mapper.setUserOptions(opt);
		if(featureSelector == null) {
			featureSelector = new OptionsPanel(featureSelectorHelper);
		}
		featureSelectorHelper.populateSpeeds(mapper, featureSelector);
		opt.setPage(this);
		opt.setActivePage(this);
		featureSelector.setPresenter(opt);
		featureSelector.applyModeState(mapper.getImagerVersion().getSurfaceType());
		GestureTreeNode rootNode = this.refreshTree();
		this.selectPath(new TreePath(rootNode));
		return rootNode;
	}
	
	/**
	 * The caller's options stay in savedOptions even when the mapper's replace them here, which
	 * happens when none were given or a customization file was opened. Product code and key matrix
	 * are stored after the options are applied.
	 */
	void startWithProduct(SurfaceConfig product, UserOptions opt) {
		mapper.setSelectedProduct(product);
		mapper.loadMainXML();
		savedOptions = opt;
		if(opt == null || mapper.getOpenedCustomizationFile() != null) {
			Mapper.printblueln("Using options from file?");
			opt = mapper.getUserOptions();
		}
		applyOptions(opt);
		productCode = product.getCombinedSurfaceId();
		keyMatrix = product.getKeySwitchVersion();
	}

	/**
	 * Shows a failed transfer start to the user in a dialog and prints the trace.
	 */
	public void indicateFailure(Exception ioe) {
		JOptionPane.showMessageDialog(this, ioe.getMessage(), "Cannot start transfer!", JOptionPane.ERROR_MESSAGE);
		ioe.printStackTrace();		
	}
	
	/**
	 * Never retries: the attempt count is ignored and false is returned after the trace is
	 * printed.
	 */
	public boolean queryKeepRetrying(Exception ioe, int attempts) {	
		ioe.printStackTrace();
		return false;
	}
	
	/**
	 * Parses the options into locals, builds the model and an editor around it, then optionally
	 * prints the imager summary and writes S-record files. Printing the usage text does not stop
	 * it: the model is still built, with every option left null.
	 */
	public static void main(String args[]) {
		String targetPort = null;
		String productCode = null;
		String keyMatrix = null;
		OperatingSystem platform = null;
		boolean saveSrec = false;
		boolean logOutput = false;
		boolean printVersion = false;
		String fileName = null;
		if(args.length == 0 || (args.length == 1 && args[0].indexOf('?') != -1)) {
			System.out.println("Usage:  \n"
				+ "\tjava [-classpath ?] quadevel.evmaps.editor.MappingEditor [-options] [mainmapfile]");
			System.out.println("\tOptions:");
			System.out.println("\t\t-p PORTNAME\t"
				+ " (must resemble:  COM#, /dev/?, usb-?, or socket#)");
			System.out.println("\t\t-c PRODUCTCLASS\t"
				+ " (e.g. stealth, mini, igesture, gestpad, gestretro)");
			System.out.println("\t\t-k KEYMATRIX#\t"
				+ " (e.g. 32 for slanted stealth, 33 for straight)");
			System.out.println("\t\t-v\tActivate QWERAK key event context");
			System.out.println("\t\t-V\tActivate DVORAK key event context");
			System.out.println("\t\t-w\tWrite mapping packets to Motorola S-record file");
			System.out.println("\t\t-m\tMonitor print/error/warning messages from GP");
			System.out.println("\t\t-A\tANSI color code print/error/warning messages");
			System.out.println("\t\t-specs\tReport imager version info");
			System.out.println("\t\t-?\tPrint this usage info");
		} else {
			// Options taking a value, such as -p COM1, consume the next argument; tests run in
			// order, so any argument starting with -p, -c or -k takes a value, while -v and -V
			// must match exactly.
			for(int i = 0; i < args.length; i++) {
				// loop through every arg, looking for something
				if(args[i].startsWith("-p")) {
					i++;
					if(i < args.length) {
						targetPort = args[i];	// target serial port given
					} else {
						System.out.println("Missing PORTNAME argument");
					}
				} else if(args[i].startsWith("-c")) {
					i++;
					if(i < args.length) {
						productCode = args[i];
					} else {
						System.out.println("Missing PRODUCTCLASS argument");
					}
				} else if(args[i].startsWith("-k")) {
					i++;
					if(i < args.length) {
						keyMatrix = args[i];
					} else {
						System.out.println("Missing KEYMATRIX argument");
					}
				} else if(args[i].equals("-v")) {
					platform = OperatingSystem.LAYOUT_QWERAK;
				} else if(args[i].equals("-V")) {
					platform = OperatingSystem.LAYOUT_DVORAK;
				} else if(args[i].startsWith("-specs")) {
					printVersion = true;
					// -specs drops any file name given before it; a file name after it still
					// counts.
					fileName = null;
				} else if(args[i].startsWith("-")) {
					if(args[i].indexOf('w') != -1) {
						saveSrec = true;
					}
					if(args[i].indexOf('m') != -1) {
						logOutput = true;
					}
					if(args[i].indexOf('A') != -1) {
						SurfaceConfig.ansiEnabled = true;
					}
				} else {
					// Any plain argument is the map file; the last one given wins.
					fileName = new String(args[i]);
				}
			}
		}
		GestureMapModel mapper = new GestureMapModel(targetPort, fileName,
			productCode, keyMatrix, platform);
		new MappingEditor(mapper);
		if(printVersion) {
			mapper.getImagerVersion().printSummary();
		}
		if(saveSrec) {
			// The S-record name suffix joins the raw product class and key matrix in lower case,
			// so -c Stealth -k 32 gives stealth32.
			StringBuffer namebuf = new StringBuffer();
			if(productCode != null) {
				namebuf.append(productCode);
			}
			if(keyMatrix != null) {
				namebuf.append(keyMatrix);
			}
			mapper.send2SrecordFiles("konfig", namebuf.toString().toLowerCase());
		}
		if(logOutput) {
			// avoid JVM exit and listen to output instead
		} else {
			// Without -m the process ends here, after any version report and S-record output.
			System.exit(0);
		}
	}
	
	/**
	 * Links model and editor both ways, then builds in an order the code needs: the frame first
	 * because loadHelp binds to its root pane, help before layout so components can register
	 * topics, and layout last because it installs the first tree model from the mapper.
	 */
	public MappingEditor(GestureMapModel newCtrlr) {
		super();
		this.controller = newCtrlr;
		mapper = newCtrlr;
		this.controller.setEditor(this);
		// build container hierarchy
		this.createFrame();
		// install error display
		Mapper.setGUIExceptionHandler(this);
		loadHelp();
		buildLayout();
	}
}
