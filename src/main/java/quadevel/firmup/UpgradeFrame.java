/*
 * Builds the upgrader's top-level window in one of three ways: from command-line file names
 * through an UpgradeChooser and UpgradeSelectPanel, as a direct transfer to an already selected
 * USB device through USBupgrader and UpgradePanel, or around a selection panel the caller built.
 * Every constructor first stores itself in the static current field, which UpgradePanel later uses
 * to dispose or repack the window. Each then applies the system look and feel, the icon and a
 * centred 450 by 230 size before adding its panel. Only the command-line constructor exits the JVM
 * on close; the other two just dispose the window.
 */
package quadevel.firmup;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import usb.core.Device;

/**
 * Frame hosting the upgrade selection and progress panels.
 */
public class UpgradeFrame extends JFrame
{
	private static final String NEWLINE = "\n";
    /**
     * Overwritten by each constructor, even when the direct-transfer constructor fails its device
     * check and never shows the window, so it names the newest frame rather than the visible one.
     */
    static UpgradeFrame current;  // most recently created frame

    
   /**
    * Passes the file array, count and both flags straight to UpgradeChooser; the frame itself
    * never reads them.
    */
   public UpgradeFrame(String[] files, int fileCount, boolean backupKonfig, boolean closeWhenDone)
   {
	  super("QuadeVel MultiTouch Upgrader");
      UpgradeFrame.current = this;
	  this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
	  // A failing look-and-feel switch is only logged, and the window still opens with the default
	  // look.
	  try
      {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	   }
      catch(Exception e) 
      			{
	           		e.printStackTrace();
            	}
       Toolkit toolkit = getToolkit();
       URL iconURL  = getClass().getResource("images/handicon.gif");
       if (iconURL!=null)
       {
          ImageIcon icon = new ImageIcon(iconURL);
          Image image = icon.getImage();
          setIconImage( image );
       } else
          System.out.println("Could not find frame icon");
       Dimension screen = toolkit.getScreenSize();
       Dimension size = new Dimension(450, 230);
       // Centres the window: on a 1920 by 1080 screen, x is 960 - 225 = 735 and y is 540 - 115 =
       // 425.
       setBounds(
          screen.width/2-size.width/2,
          screen.height/2-size.height/2,
          size.width,
          size.height);
	  UpgradeChooser upgradeChooser = new UpgradeChooser(files, fileCount, backupKonfig, closeWhenDone);  // rather than JFileChooser
      UpgradeSelectPanel upgradePanel = new UpgradeSelectPanel(upgradeChooser);
      getContentPane().add(upgradePanel);
      setVisible(true);
   }

   /**
    * Direct transfer: the files go to whatever device the selector currently shows, so that device
    * is compared by identity with dev first, to catch a selection that changed since dev was
    * obtained.
    */
   public UpgradeFrame(File[] _files, DeviceComboBox _deviceSelector, Device dev)
   {
	  super("QuadeVel MultiTouch Upgrader");
      UpgradeFrame.current = this;
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); 
	  try
      {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
       }
      catch(Exception e) 
      			{
	           		e.printStackTrace();
            	}
       Toolkit toolkit = getToolkit();
       URL iconURL  = getClass().getResource("images/handicon.gif");
       if (iconURL!=null)
       {
          ImageIcon icon = new ImageIcon(iconURL);
          Image image = icon.getImage();
          setIconImage( image );
       } else
          System.out.println("Could not find frame icon");
       Dimension screen = toolkit.getScreenSize();
       Dimension size = new Dimension(450, 230);
       setBounds(
          screen.width/2-size.width/2,
          screen.height/2-size.height/2,
          size.width,
          size.height);
      
      // Any IOException in this block ends in the error dialog below, and this frame is then never
      // made visible.
      try
      {
	    if (_deviceSelector.getSelectedDevice() != dev)
        {
		  throw new IOException("Device disappeared prematurely!");
		}
		USBupgrader upgrader = new USBupgrader(_deviceSelector);
        // launchSelector is false, so after a successful reboot UpgradePanel disposes this frame
        // instead of offering the Feature Selector.
        UpgradePanel upgradePanel = new UpgradePanel(upgrader, _files,false);
        getContentPane().add(upgradePanel);
        setVisible(true);
	  } catch (IOException e)
      {
	    JOptionPane.showMessageDialog(_deviceSelector, e.getMessage(),
			"Cannot start transfer!", JOptionPane.ERROR_MESSAGE);
      }
      return;
   }


   /**
    * Wraps a panel the caller already built, as UtilityLauncher does; the panel is added as it is,
    * with no device check.
    */
   public UpgradeFrame(UpgradeSelectPanel upgradePanel)
   {
	  super("QuadeVel MultiTouch Upgrader");
      UpgradeFrame.current = this;
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); 

	  try
        {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	   }
      catch(Exception e) 
            {
	           		e.printStackTrace();
            }
    
      Toolkit toolkit = getToolkit();
      URL iconURL  = getClass().getResource("images/handicon.gif");
      if (iconURL!=null)
      {
        ImageIcon icon = new ImageIcon(iconURL);
        Image image = icon.getImage();
        setIconImage( image );
      } else
      {
        System.out.println("Could not find frame icon");
      }
       
       Dimension screen = toolkit.getScreenSize();
       Dimension size = new Dimension(450, 230);
       setBounds(
          screen.width/2-size.width/2,
          screen.height/2-size.height/2,
          size.width,
          size.height);
      getContentPane().add(upgradePanel);

      setVisible(true);
   }
}
