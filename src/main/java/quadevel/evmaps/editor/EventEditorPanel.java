/*
 * Swing panel that edits one gesture's description and its filtered event list, and opens a nested
 * editor for a macro when a macro-reference event is selected. setGesture checks out an override
 * of the given gesture and points both the event list and the description field at it. Description
 * edits are written back to the stored gesture when the field loses focus or when the next gesture
 * is set. Context and layout filters are pushed to the mapper, the list and each nested child
 * editor in turn. buildUi must run after mapper is set and before setGesture or the filter
 * setters, since they use the components it creates.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.FWEvent;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Macro;
import quadevel.evmaps.MacroRefEvent;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;

public class EventEditorPanel extends JPanel implements ListSelectionListener{

	Mapper mapper;
	EditorHost host;	//parent
	/**
	 * Created lazily on the first macro-reference selection and then reused for every later one,
	 * so each panel owns at most one child.
	 */
	EventEditorPanel childEditor = null;
	/**
	 * Nesting level: the root is 0 and each child is its parent's depth plus one.
	 */
	int depth = 0;
	
	TitledBorder titledBorder ;
    JTextArea descriptionField = new JTextArea(1,40);
    Box headerBox= new Box(BoxLayout.X_AXIS);
    JLabel descriptionLabel = new JLabel();
    EventListPanel eventList;
    JScrollPane eventScrollPane;


    JButton changeButton = new JButton();
    JButton placeholderButton=new JButton();
    JButton addButton=new JButton();
    JButton removeButton=new JButton();
    JButton moveDownButton=new JButton();
    JButton moveUpButton=new JButton();
    JButton defaultsButton = new JButton();

    JPanel buttonPanel= new JPanel();

    /**
     * Target of commitDescription; it still refers to the previous gesture while setGesture
     * commits pending edits.
     */
    Gesture currentGesture = null; //to edit description we will check-out an override into this, 
    Gesture gesture;
    //and check in when assigned a different gesture.
    
    OperatingSystem contextFilter = new OperatingSystem();
    Bindings layoutFilter = new Bindings();

  /**
   * Builds every component, including eventList from mapper, so mapper must already be assigned
   * when this runs.
   */
  private void buildUi() throws Exception{
		titledBorder= new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Filtered Event List" );
		
		descriptionField.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)));
		descriptionField.setLineWrap(true);
		
		headerBox.add(descriptionLabel,BorderLayout.WEST);
		headerBox.add(descriptionField,BorderLayout.CENTER);
		headerBox.setBorder(BorderFactory.createEmptyBorder(0,20,3,20));

		// Committing on focus loss means typed text reaches the gesture as soon as the user clicks
		// elsewhere, such as on the list or a button.
		descriptionField.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                commitDescription();//sets description on keyevent
            }
            public void focusGained(FocusEvent e) {}  
        });
		
	    // Six rows, one for each button added below.
	    buttonPanel.setLayout(new GridLayout(6,1));
	    
		eventList = new EventListPanel(mapper);
	    eventList.addListSelectionListener(this);
	
		eventScrollPane = new JScrollPane(eventList);
		
		
		// Falls back to a text label when the icon is not found relative to this class's package.
		URL url=getClass().getResource("images/Down16.gif");
		if (url!=null) {
			moveDownButton.setIcon(new ImageIcon(url));
		} else {
			moveDownButton.setText("Move Down");
		}
	    moveDownButton.setToolTipText("Move event later in sequence.");
		moveDownButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	eventList.moveSelectedDown();
	        }
	      });
		url=getClass().getResource("images/Up16.gif");
		if (url!=null) {
			moveUpButton.setIcon(new ImageIcon(url));		
		} else {
			moveUpButton.setText("Move Up");
		}
	    moveUpButton.setToolTipText("Move event earlier in sequence.");
	    
		moveUpButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	eventList.moveSelectedUp();
	        }
	      });
		changeButton.setText("Change...");
	    changeButton.setToolTipText("Edit the selected event.");
		changeButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	            editSelected(e);
	        }
	      });
	      
		addButton.setText("Add...");
	    addButton.setToolTipText("Create another event.");
		addButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	            addEvent(e);
	        }
	      });
		  
		removeButton.setText("Remove");
	    removeButton.setToolTipText("Delete the selected event.");
		removeButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	eventList.removeSelectedEvents();
	        }
	      });

	      
		defaultsButton.setText("Defaults...");
	    defaultsButton.setToolTipText("Restore default event list for this gesture/macro.");
		defaultsButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	revertToDefaults(e);
	        }
	      });
		  
	   	buttonPanel.add(changeButton,null);
		buttonPanel.add(addButton,null);
		buttonPanel.add(removeButton,null);
		buttonPanel.add(moveUpButton,null);
	    buttonPanel.add(moveDownButton,null);
	    buttonPanel.add(defaultsButton,null);
		
	    this.setBorder(titledBorder);
	    JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout());
	   	innerPanel.add(headerBox,BorderLayout.NORTH);
	   	innerPanel.add(eventScrollPane,BorderLayout.CENTER);
		innerPanel.add(buttonPanel,BorderLayout.EAST);
				
		setLayout(new BorderLayout());
	    add(innerPanel, BorderLayout.NORTH);
	  }

	/**
	 * Ignores intermediate selection events while the user is still dragging, so the child editor
	 * is updated only once the selection settles.
	 */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
 		if (!e.getValueIsAdjusting() ) {
 			FWEvent evt = (FWEvent)eventList.getSelectedValue();
 			if (evt instanceof MacroRefEvent) {
 				Macro child = ((MacroRefEvent)evt).getMacro(); 				
 				if (childEditor!=null) {
 					childEditor.setGesture(child);
 					childEditor.setVisible(true);
 				} else {
 					// Children are created only below depth 3: the root creates depth 1, and so
 					// on, and a depth-3 editor never creates a child.
 					if (depth<3) {
 						childEditor= new EventEditorPanel(mapper,child,contextFilter,layoutFilter,depth+1);
 		  				this.add(childEditor,BorderLayout.CENTER);
 					}
 				}
 				// Editors at depth 0 or 1 skip resizing while the mapper is hidden; from depth 2
 				// on the frame is always repacked.
 				if (depth<2 && !mapper.isVisible()) return;
 		        
 				MappingEditor.frame.pack();
 				java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
 		        java.awt.Dimension frmSize = MappingEditor.frame.getSize();
 		        // Keeps the repacked frame on screen: width is capped at the screen width and
 		        // height at 95%, so a 1080-pixel screen allows at most 1026.
 		        if (frmSize.getWidth()>screen.getWidth()) frmSize.width = screen.width;
 		        if (frmSize.getHeight()>0.95*screen.getHeight()) frmSize.height = (int)(0.95*screen.height);
 		        MappingEditor.frame.setSize(frmSize);
 			} else {
 				// Any other selection, including none, hides the child but keeps it for reuse.
 				if (childEditor!=null) 	childEditor.setVisible(false);
 			}
 		}
 	}

 	void editSelected(ActionEvent e) {
        // Does nothing until a gesture with an event list is shown; the selected event is handed
        // to the shared editor dialog for changing.
        if (gesture==null || gesture.getEventList()==null ) return;
	    EventEditPane.showEditor(eventList,(FWEvent)eventList.getSelectedValue(),contextFilter,layoutFilter );
        return;
	}

 	void addEvent(ActionEvent e) {
 		if (gesture==null || gesture.getEventList()==null ) return;
 		// Passing no event asks the dialog to create a new one for this list.
 		EventEditPane.showEditor(eventList,null,contextFilter,layoutFilter);
 		return;
 	}
 	
 	void revertToDefaults(ActionEvent e) {

 		// Only an explicit YES reverts; No, Cancel or closing the dialog leaves the events as they
 		// are.
 		if (gesture!=null)
 			if (JOptionPane.showConfirmDialog(this,"Do you really want to revert this macro to factory default events?")
 					==JOptionPane.YES_OPTION )	 		{	
 				eventList.revertAllEvents();
 				// Key labels are repainted because reverting may change the remappers they
 				// display.
 				mapper.repaintKeyLabels(); //in case any remappers changed
 		 	}
 	}
 	
 	/**
 	 * For text macros the field holds the text to emit, written through a checked-out override and
 	 * checked back in only when it differs; for every other gesture the field sets the dominant
 	 * description, again only on change.
 	 */
 	void commitDescription() {
		if (currentGesture==null) return;
		if (currentGesture instanceof Macro && ((Macro)currentGesture).hasText()) {
			Macro overrideGesture = (Macro) currentGesture.checkoutOverride();
			if (overrideGesture!=null) {
				if (!overrideGesture.getText().equals(descriptionField.getText())) {
					overrideGesture.setText(descriptionField.getText());
					System.out.println(overrideGesture.getText());
					overrideGesture.checkinOverride();
				}
			} else  System.out.println("Could not checkout text macro override for: "+currentGesture);
		} else {
			if (!descriptionField.getText().equals(currentGesture.getDominantDescription())) {
				currentGesture.setDominantDescription(descriptionField.getText());
			}
		}
	}
    
	/**
	 * Commits first so edits land on the previous gesture; a null gesture hides the panel and
	 * empties the list but leaves currentGesture on the previous one.
	 */
	public void setGesture(Gesture g) {
		
		commitDescription();//keep edits made to the previous gesture's description.
		this.setVisible(g!=null);
		
		if (g!=null) { 
			gesture = g.checkoutOverride(); //only set descriptions on overrides, not the gesture itself!
		} else {
			gesture=null;
		}
		eventList.setGesture(gesture);
		
		if (gesture==null) return;
		
 		descriptionField.setText(gesture.getDescription());
		currentGesture=gesture; //current gesture is stored from displaytime for commitDescription
		 
		// Macros that are not plain events show only the header: text macros keep the field
		// editable, and internal functions show a read-only description.
		if (gesture instanceof Macro && !((Macro)gesture).isPlainEvent()) {
			if (((Macro)gesture).hasText()) {
				titledBorder.setTitle("Edit Text that keyboard will emit: ");
				descriptionField.setEditable(true); //yes only if text macro
			} else {
				titledBorder.setTitle("Description for this Internal Function: ");
				descriptionField.setEditable(false); //yes only if text macro
			}
			descriptionLabel.setVisible(false);
			eventScrollPane.setVisible(false);
		    buttonPanel.setVisible(false);
		} else {
			eventScrollPane.setVisible(true);
			buttonPanel.setVisible(true);
			descriptionField.setEditable(true);
			// With toString "Tap" and class name "Chord", the title reads: Filtered Events for:
			// 'Tap' Chord.
			descriptionLabel.setText(gesture.getCommonClassName()+" Description: ");
			descriptionLabel.setVisible(true);
			StringBuffer sb = new StringBuffer("Filtered Events for: '");
			sb.append(gesture.toString());
			sb.append("' ").append(gesture.getCommonClassName());
			titledBorder.setTitle(sb.toString());
		}
	}
	
	/**
	 * Stores the filter, applies it to the mapper and the list, then recurses down the child chain
	 * so every nested editor uses the same filter.
	 */
	public void setContextFilter(OperatingSystem os) {
		contextFilter = os;
		mapper.setContextFilter(os);
		eventList.setContexts(os);
		if (childEditor!=null)
			childEditor.setContextFilter(os);
	}
	public void setLayoutFilter(Bindings bindings) {
		layoutFilter = bindings;
		mapper.setLayoutFilter(bindings);
		eventList.setLayouts(bindings);
		if (childEditor!=null)
			childEditor.setLayoutFilter(bindings);
	}
	
	/**
	 * Root editor: besides building the UI it creates the event edit dialog, with this panel as
	 * its owner.
	 */
	public EventEditorPanel(Mapper mpr,EditorHost host) {
		this.mapper  = mpr;
		this.host=host;
		try {
			buildUi();
			EventEditPane.createDialog(this,mapper,"Key/Mouse/Macro Event Editor");
			
		}	catch(Exception e) { e.printStackTrace();}
	}
	/**
	 * Nested editor: host stays null, and depth is set before setGesture and the filters are
	 * applied.
	 */
	public EventEditorPanel(Mapper mpr, Macro macro,OperatingSystem contxt, Bindings lout, int depth) {
		this.mapper=mpr;
		try {
			buildUi();
			this.depth = depth;
			setGesture(macro);
			setContextFilter(contxt);
			setLayoutFilter(lout);
		} catch (Exception e) { e.printStackTrace();}
	}
	
}
