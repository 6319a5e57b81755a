/*
 * Opens the main utilities window with four buttons: gesture editor, firmware upgrade, feature
 * selector and diagnostics. main parses option letters meant for the upgrader. The constructor
 * stores them, shows the window, sets the static instance and opens a DeviceComboBox as the
 * session. Each click hands that session to the window it opens and drops the launcher's
 * reference, so a later window gets null. Before the feature selector or editor opens,
 * needsFirmwareUpgrade checks the selected device against MIN_FIRMWARE_VERSION and opens the
 * upgrader instead when the device is too old.
 */
package quadevel.firmup;

import quadevel.evmaps.editor.USBGestureTree;
import quadevel.evmaps.options.USBOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import usb.core.Device;

public class UtilityLauncher extends JFrame implements ActionListener
{
	/**
	 * Devices below this minimum firmware version (bcdDevice) are sent to the upgrader first.
	 */
	public static final int MIN_FIRMWARE_VERSION = 0x0146;

	/**
	 * Set at the end of construction, after the window is shown; runsAlone reports false while it
	 * is non-null.
	 */
	public static UtilityLauncher instance = null;

	// true when a tool's window runs alone: no launcher instance and no other window showing
	public static boolean runsAlone(java.awt.Window window)
	{
		for (java.awt.Frame f : java.awt.Frame.getFrames())
			if (f != window && f.isShowing()) return false;
		return instance == null;
	}
    
    JPanel contentPanel  = new JPanel();
    JButton upgradeButton  = new JButton();
	JButton featureButton  = new JButton();
	JButton diagnosticsButton  = new JButton();
	JButton editorButton  = new JButton();

	/**
	 * Null after any button hands it to a window, and also null if the DeviceComboBox constructor
	 * throws.
	 */
	DeviceComboBox deviceSession;  // chooses USB device, sets, and maintains state

	// for upgrade...
	String[] firmwareFiles;
	int fileCount;
	boolean backupKonfig;
	boolean closeWhenDone;

    /**
     * Each button gets its text under the icon, a tooltip, a mnemonic and this frame as listener;
     * a missing image is only reported, and the button then shows text alone.
     */
    private void initButtons() throws Exception
    {
        upgradeButton.setText("Device Firmware Upgrade");
        upgradeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        upgradeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        upgradeButton.setToolTipText("Upgrade your unit with new features and bug fixes.");
		upgradeButton.setMnemonic('U');
        upgradeButton.addActionListener(this);
        getToolkit();
        URL iconUpgradeURL = getClass().getResource("images/DeviceUpgrade.jpg");
        if (iconUpgradeURL != null)
        {
           ImageIcon upgradeIcon = new ImageIcon(iconUpgradeURL);
           upgradeButton.setIcon(upgradeIcon);
        } else
        {
            System.out.println("Could not find DeviceUpgrade icon");
        }

		featureButton.setText("Feature Selector");
        featureButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        featureButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        featureButton.setToolTipText("Select OS mode, gesture set, and typing options.");
		featureButton.setMnemonic('F');
        featureButton.addActionListener(this);
        URL iconFeatureURL = getClass().getResource("images/RainbowCheck.jpg");
        if (iconFeatureURL != null)
        {
           ImageIcon featureIcon = new ImageIcon(iconFeatureURL);
           featureButton.setIcon(featureIcon);
        } else
        {
            System.out.println("Could not find RainbowCheck icon");
        }

		diagnosticsButton.setToolTipText("Test for hardware failures.");
		diagnosticsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        diagnosticsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		diagnosticsButton.setText("System Diagnostics");
		diagnosticsButton.setMnemonic('D');
        diagnosticsButton.addActionListener(this);
        URL iconDiagURL = getClass().getResource("images/PassFail.jpg");
        if (iconDiagURL != null)
        {
           ImageIcon diagnosticsIcon = new ImageIcon(iconDiagURL);
           diagnosticsButton.setIcon(diagnosticsIcon);
        } else
        {
          System.out.println("Could not find PassFail icon");
        }

		editorButton.setToolTipText("Customize Gesture Mappings.");
        editorButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		editorButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        editorButton.setText("MyGesture Editor");
		editorButton.setMnemonic('G');
		editorButton.addActionListener(this);
		URL iconEditorURL = getClass().getResource("images/MyGestureEditor.png");
		if (iconEditorURL != null)
		{
		   ImageIcon editorIcon = new ImageIcon(iconEditorURL);
		   editorButton.setIcon(editorIcon);
		} else
		{
		  System.out.println("Could not find MyGesture Editor icon");
		}

		getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Buttons join the panel in editor, upgrade, feature, diagnostics order, not the order
        // they are set up above.
        contentPanel.add(editorButton, null);
		contentPanel.add(upgradeButton, null);
		contentPanel.add(featureButton, null);
        contentPanel.add(diagnosticsButton, null);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object button = e.getSource();
        // Diagnostics is tested first, so it opens without the firmware version check.
        if (button == diagnosticsButton)
        {
			DiagnosticsWindow.showFWindow(deviceSession);
			// The window that was opened takes the session; it is dropped here so it is not
			// shared. The upgrade check goes on with the primary chooser.
			deviceSession = null;
        }
		else if ((button == upgradeButton) || needsFirmwareUpgrade())
		{
      // Reached on the upgrade button, or on the feature or editor button when
      // needsFirmwareUpgrade returns true. Short-circuiting means the upgrade button never runs
      // the check. A new chooser and frame are built per click from the launcher's command-line
      // settings.
      UpgradeChooser upgradeChooser = new UpgradeChooser(firmwareFiles, fileCount, backupKonfig, closeWhenDone);  // rather than JFileChooser
      UpgradeSelectPanel upgradePanel = new UpgradeSelectPanel(upgradeChooser);
      new UpgradeFrame(upgradePanel);
		}
		else if (button == featureButton)  // feature selector
		{
				USBOptionsPanel.showFWindow(deviceSession);  // as JFrame
				deviceSession = null;
    }
		else if (button == editorButton)  // edit gestures (map, sense, feedback)
		{
        USBGestureTree.showFWindow(deviceSession);
        deviceSession = null;
		}
    return;
  }
	// true, after telling the user, if the selected device must be upgraded first
	boolean needsFirmwareUpgrade()
	{
		// The session is the primary chooser; it still follows the selection after a window took it.
		DeviceComboBox deviceSession = DeviceComboBox.primaryChooser;
		// With no primary chooser there is nothing to check, and the launcher never forces an
		// upgrade.
		if (deviceSession != null)
		{
			// Non-null only when the selected device already meets MIN_FIRMWARE_VERSION.
			Device dev = deviceSession.getSelectedDeviceMinVersion(MIN_FIRMWARE_VERSION);
			if (dev != null)  // device already has the required version
			{
				return false;
      }
			else if (dev != deviceSession.getSelectedUsableDevice())
			{
				// dev is null here, so this branch means a usable device is selected but is below
				// the minimum version; the user is warned and the upgrader opens.
				JOptionPane.showMessageDialog(this, 
					DeviceComboBox.getDisplayName(deviceSession.getSelectedUsableDevice()) +
						"\n must first be upgraded to the latest firmware.\nHit OK to launch Device Firmware Upgrader!",
					"Firmware Upgrade Needed", JOptionPane.WARNING_MESSAGE);
				return true;
			}
			else
			{
				// With no usable device selected, both remaining paths return false, so the
				// requested tool opens without an upgrade.
				if (deviceSession.getSelectedDevice() != null)
					return false;
			}
		}
		return false;
	}

  public static void main(String args[])
  {
		// Uses the same scheme as Upgrader.main but with its own letters; the file names are
		// collected for the upgrade chooser.
		String[] firmwareFiles = new String[args.length];
		int fileCount = 0;
	
		boolean closeWhenDone = true;
		boolean backupKonfig = false;
	
    boolean helpFlag = (args.length == 1) && (args[0].indexOf('?') != -1);
		
	if (!helpFlag)
	{
		for (int i=0; (i<args.length); ++i)
		{
    	    if (args[i].startsWith("-"))
            {   // option, so look at its letters
    			if (args[i].indexOf('b') != -1)
                  backupKonfig = true;
				// -q clears closeWhenDone, which starts as true.
				if (args[i].indexOf('q') != -1)
                  closeWhenDone = false;
				// Applied at once to the static Upgrader flag, so every later check in this JVM
				// skips vendor and product matching.
				if (args[i].indexOf('O') != -1)
                  Upgrader.setOverrideMatching();
			} else
            {
            	firmwareFiles[fileCount++] = new String(args[i]);
            }
		}
	} else
	{
		System.out.println("Usage:  \n\tjava [-classpath ?] quadevel.firmup.Upgrader [-options] firmwarefile configfileA configfileB ...");
		System.out.println("\tOptions:");
		System.out.println("\t\t-b\tUpgrade Backup Konfig & Exec too");
		System.out.println("\t\t-q\tClose window when upgrade done");
		System.out.println("\t\t-O\tOverride hardware version matching");
		System.out.println("\t\t-?\tPrint this usage info");
	} 
	
	// The window is built even after the usage text is printed.
	new UtilityLauncher(firmwareFiles, fileCount, backupKonfig, closeWhenDone);
  }


public UtilityLauncher(String[] files, int fileCount, boolean backupKonfig, boolean closeWhenDone)
{
	super("QuadeVel MultiTouch Utilities");
	this.firmwareFiles = files;
	this.fileCount=fileCount;
	this.backupKonfig=backupKonfig;
	this.closeWhenDone=closeWhenDone;
    // Closing the launcher exits the JVM, taking any tool windows it opened with it.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 

	try
    {
	 	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
  catch(Exception e) 
            {
	      		e.printStackTrace();
            }
	 
    getToolkit();
    // instantiate the application icon
    URL iconURL  = getClass().getResource("images/handicon.gif");
    if (iconURL != null)
    {
      ImageIcon mainImage = new ImageIcon(iconURL);
      Image imageIcon = mainImage.getImage();
      setIconImage( imageIcon );
    } else
	{
	  System.out.println("Could not find frame icon");
    }

	try
	{
	  initButtons();
    }
	catch(Exception e)
    {
      e.printStackTrace();
    }

	setVisible(true);
  pack();
  
    instance = this;
		try
    {
			// Opened last, so the window is already on screen before the device search; an
			// IOException leaves deviceSession null, and the buttons then pass null to their
			// windows.
			deviceSession = new DeviceComboBox( Upgrader.VENDOR_ID );
		}
		catch(IOException e)
		{
			e.printStackTrace();
    }
}
}
