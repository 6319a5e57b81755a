/*
 * Edits an AxisHandler's sensitivity with a slider and its acceleration power with five radio
 * levels, either in one shared modal dialog or embedded for a single gesture. initDialog must run
 * before showDialog: it creates the dialog and, through the private constructor, the
 * sharedInstance that showDialog loads. loadMotionParams takes the object returned by
 * checkoutOverride and sets the controls from it. applyControlChanges writes the slider and level
 * back into that object. In the dialog, edits apply only on OK; when embedded, each radio click
 * and each loss of focus on the slider applies them at once.
 */
package quadevel.evmaps.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import quadevel.evmaps.AxisHandler;

public class SensitivityEditPane extends JPanel implements ActionListener{
	/**
	 * Static state shared by all instances; only the dialog pane registers itself as
	 * sharedInstance.
	 */
	private static JDialog dialog;
	private static SensitivityEditPane sharedInstance;
	private static SpeedAccelerationPanel owner;
		
	//true for the shared modal dialog, false when embedded for a single gesture
	boolean global=true;
	TitledBorder accelerationBorder;
	TitledBorder sensitivityBorder;
	Box mainBox;
	JPanel buttonPanel=new JPanel();
	JButton cancelButton=new JButton();
	JButton defaultsButton=new JButton();
	JButton okButton=new JButton();
	JPanel radioPanel=new JPanel();
	JRadioButton veryHighButton=new JRadioButton();
	JRadioButton highButton=new JRadioButton();
	JRadioButton mediumButton=new JRadioButton();
	JRadioButton lowButton=new JRadioButton();
	JRadioButton noneButton=new JRadioButton();
	ButtonGroup levelGroup=new ButtonGroup();
	JPanel sliderPanel=new JPanel();
	JSlider slider=new JSlider();
	JTextArea noteArea=new JTextArea(3,40);
	/**
	 * Labels for slow handlers, whose slider holds sensitivity times ten, so position 25 reads
	 * 2.5.
	 */
	Dictionary labelTable=new Hashtable();
	AxisHandler motionParams;
	/**
	 * Acceleration power picked by the radio buttons, one of 0, 0.10, 0.25, 0.40 or 0.50.
	 */
	float level;
	
	/**
	 * Only the first call has any effect; later calls with another panel or title are ignored and
	 * owner keeps the first panel.
	 */
	static public void initDialog(SpeedAccelerationPanel p, String title){
		if(dialog==null){
			java.awt.Frame f=JOptionPane.getFrameForComponent(p);
			owner=p;
			dialog=new javax.swing.JDialog(f, title, true); //a modal dialog
			SensitivityEditPane ep=new SensitivityEditPane();
			dialog.getContentPane().add(ep);
			// The root pane exists only once the pane has been added to the dialog, so this must
			// follow the add; Enter then triggers OK.
			ep.getRootPane().setDefaultButton(ep.okButton);
		}
	}
	
	static public void showDialog(AxisHandler mp){
		if(dialog!=null && sharedInstance!=null){
			sharedInstance.loadMotionParams(mp);
			dialog.pack();
			dialog.setVisible(true);
		}
		else
			System.err.println("MotionParamsEditPane requires calling 'initializeSpeedEditDialog...' before calling show dialog");
			
	}


	/**
	 * Branches on global, so each constructor must set global before calling this.
	 */
	private void buildLayout() throws Exception {
		Border etched = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
		accelerationBorder = new TitledBorder(etched," Acceleration ");
		sensitivityBorder = new TitledBorder(etched," Sensitivity ");
		mainBox=Box.createVerticalBox();
		
		sliderPanel.setBorder(sensitivityBorder);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(25);
		slider.setMaximum(250);
		slider.setMinimum(0);
		slider.setMinorTickSpacing(5);
		labelTable.put(new Integer(0), new JLabel("0"));
		labelTable.put(new Integer(25), new JLabel("2.5"));
		labelTable.put(new Integer(50), new JLabel("5"));
		labelTable.put(new Integer(75), new JLabel("7.5"));
		labelTable.put(new Integer(100), new JLabel("10"));
		labelTable.put(new Integer(125), new JLabel("12.5"));
		labelTable.put(new Integer(150), new JLabel("15"));
		labelTable.put(new Integer(175), new JLabel("17.5"));
		labelTable.put(new Integer(200), new JLabel("20"));
		labelTable.put(new Integer(225), new JLabel("22.5"));
		labelTable.put(new Integer(250), new JLabel("25"));
		sliderPanel.setLayout(new BorderLayout());
		sliderPanel.add(slider, BorderLayout.CENTER);
		mainBox.add(sliderPanel, null);
		this.setLayout(new BorderLayout());
		add(mainBox, BorderLayout.CENTER);
		veryHighButton.setText("Very High");
		veryHighButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){onVeryHighSelected(e);}
		});
		highButton.setText("High");
		highButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){onHighSelected(e);}
		});
		mediumButton.setText("Medium");
		mediumButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){onMediumSelected(e);}
		});
		lowButton.setText("Low");
		lowButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){onLowSelected(e);}
		});
		noneButton.setText("None");
		noneButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){onNoneSelected(e);}
		});
		levelGroup.add(noneButton);
		levelGroup.add(lowButton);
		levelGroup.add(mediumButton);
		levelGroup.add(highButton);
		levelGroup.add(veryHighButton);
		radioPanel.add(noneButton, null);
		radioPanel.add(lowButton, null);
		radioPanel.add(mediumButton, null);
		radioPanel.add(highButton, null);
		radioPanel.add(veryHighButton, null);
		// Dialog mode stacks the radios, a note area and the OK, Restore Defaults and Cancel
		// buttons. Embedded mode puts the radios under the slider and a Default button beside it,
		// and applies changes whenever the slider loses focus.
		if(global){
			radioPanel.setBorder(accelerationBorder);
			mainBox.add(radioPanel, null);
			mainBox.add(Box.createVerticalStrut(10));
			noteArea.setFont(noteArea.getFont().deriveFont(Font.BOLD));
			noteArea.setBackground(this.getBackground());
			noteArea.setForeground(Color.blue);
			mainBox.add(noteArea, null);
			okButton.setText("OK");
			okButton.addActionListener(this);
			buttonPanel.add(okButton, null);
			defaultsButton.addActionListener(this);
			defaultsButton.setText("Restore Defaults");
			buttonPanel.add(defaultsButton, null);
			cancelButton.addActionListener(this);
			cancelButton.setText("Cancel");
			buttonPanel.add(cancelButton, null);
			add(buttonPanel, BorderLayout.SOUTH);
		}
		else{
			radioPanel.setBorder(accelerationBorder);
			sliderPanel.add(radioPanel, BorderLayout.SOUTH);
			defaultsButton.addActionListener(this);
			defaultsButton.setText("Default");
			sliderPanel.add(defaultsButton, BorderLayout.EAST);
			slider.addFocusListener(new java.awt.event.FocusListener(){
				public void focusGained(java.awt.event.FocusEvent e){}
				public void focusLost(java.awt.event.FocusEvent e){applyControlChanges();}
			});
		}
		revalidate();
	}
	
	/**
	 * Each level handler only stores its preset; in the dialog the value waits for OK.
	 */
	void onNoneSelected(ActionEvent e){
		this.level=0;
		if(!global)
			applyControlChanges();
		
	}
	void onLowSelected(ActionEvent e){
		this.level=0.10f;
		if(!global)
			applyControlChanges();
		
	}
	void onMediumSelected(ActionEvent e){
		this.level=0.25f;
		if(!global)
			applyControlChanges();
		
	}
	void onHighSelected(ActionEvent e){
		this.level=0.40f;
		if(!global)
			applyControlChanges();
		
	}
	void onVeryHighSelected(ActionEvent e){
		this.level=0.50f;
		if(!global)
			applyControlChanges();
		
	}
	/**
	 * Does nothing with no handler loaded. The slider is raised to at least 1, so sensitivity is
	 * never written as 0. For a slow handler, slider 37 gives sensitivity 3.7; otherwise it gives
	 * 37.
	 */
	public void applyControlChanges(){
		if(motionParams!=null){
			if(this.slider.getValue()<1)
				slider.setValue(1);
			if(motionParams.isSlow())
				motionParams.setSensitivity(slider.getValue()*.1f);
			else
				motionParams.setSensitivity(slider.getValue());
			motionParams.setAccelPower(level);
		}
	}
	/**
	 * OK hides the dialog, applies the edits and repaints the owner's speed combo box so it shows
	 * them. Cancel only hides the dialog, so the edits are never written.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource()==okButton){
			dialog.setVisible(false);
			this.applyControlChanges();
			if(owner!=null)
				owner.speedComboBox.repaint();
		}
		else if(e.getSource()==cancelButton){
			dialog.setVisible(false);
		}
		else if(e.getSource()==defaultsButton){
			if(motionParams!=null){
				// The handler returned by revertToDefault is loaded like any other, which checks
				// out its override and resets every control.
				loadMotionParams((AxisHandler)motionParams.revertToDefault());
			}
		}
		
	}
	/**
	 * A null handler clears motionParams but leaves the controls showing their old values, so
	 * later applies do nothing.
	 */
	void loadMotionParams(AxisHandler p){
		if(p==null)
			motionParams=null;
		else
			motionParams=(AxisHandler)p.checkoutOverride();
		
		if(motionParams!=null){
			
			if(global){
				dialog.setTitle("Adjusting '"+motionParams.baseToString()+"'");
				noteArea.setText("NOTE 1: Changes here will affect all gestures that use:\n"
				+"\t'"+motionParams.baseToString()+"'\n"
				+"NOTE 2: Adjustments made above are not 'live'!\n"
				+"\tThey ONLY take effect after 'Transfer to' device.");
			}
			else{
				// The embedded title comes from the handler passed in, not from the checked-out
				// override.
				String s=p.getMacroName();
				sensitivityBorder.setTitle(s);
			}
			if(motionParams.isSlow()){
				// Rounds to the nearest tenth step: sensitivity 3.76 gives 37.6 + 0.5 = 38.1,
				// truncated to 38.
				slider.setValue((int)(10.0*motionParams.getSensitivity()+0.5));
				slider.setLabelTable(labelTable);
			}
			else{
				// Plain rounding, so 12.6 becomes 13; labels fall every 25 steps.
				slider.setValue((int)(motionParams.getSensitivity()+0.5));
				slider.setLabelTable(slider.createStandardLabels(25));
			}
			level=motionParams.getAccelPower();
			// The thresholds sit near the midpoints between the presets, so a loaded 0.30 selects
			// Medium (0.25) and 0.46 selects Very High.
			if(level<=0.05)
				noneButton.setSelected(true);
			else if(level<=0.17)
				lowButton.setSelected(true);
			else if(level<=0.33)
				mediumButton.setSelected(true);
			else if(level<=0.45)
				highButton.setSelected(true);
			else
				veryHighButton.setSelected(true);
		}
	}

	/**
	 * Embedded mode for one handler; global is cleared before the layout is built.
	 */
	public SensitivityEditPane(AxisHandler p) {
		super();
		this.global=false;
		try {
			buildLayout();
			loadMotionParams(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Dialog mode; sharedInstance is set only if buildLayout finished without throwing.
	 */
	private SensitivityEditPane() {
		super();
		this.global=true;
		try {
			buildLayout();
			sharedInstance=this;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
