/*
 * Runs a firmware upgrade off the event thread and reports the outcome. The constructor lays out a
 * splash image over a progress bar and starts a thread on run. That thread hands the bar to the
 * USBupgrader, records the old version, and checks and sends each non-null file in turn. It then
 * starts UpgradeTask, which reboots the device, stores the result in success and queues
 * CompletionDialog on the Swing event thread. The dialog then disposes UpgradeFrame.current, opens
 * a USBOptionsPanel in its place, or puts the shared UpgradeSelectPanel back.
 */
package quadevel.firmup;

import quadevel.evmaps.options.USBOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Panel showing upgrade progress; downloads the selected files, then reboots the device.
 */
public class UpgradePanel extends JPanel implements Runnable
{
  public static final String COPYRIGHT = "(C) Copyright QuadeVel, Inc. 2000,2002.  All rights reserved.";

	private JProgressBar progressBar;
	private USBupgrader upgrader;
	private File[] files;
    private boolean launchSelector;
	String oldVersion;
	
	/**
	 * Written by the UpgradeTask thread and read by CompletionDialog on the event thread after
	 * invokeLater; it stays false if the reboot throws.
	 */
	boolean  success  =  false ;

	public void run()
	{
		
		upgrader.setProgressBar(progressBar);
        // Read before any file is sent, so the success message can show the version the device
        // started from.
        oldVersion = upgrader.getDeviceVersionString();
	      try 
		   {
			   if(files == null)
			   {
				   System.out.println("upgrade_files == null ");
				   throw new FileNotFoundException("No Files Selected!");
			   }
			   // Null entries are skipped. Each file is checked against the device before it is
			   // sent, and the first exception stops the loop.
			   for(int i = 0; i < files.length; ++i)
			   {
				   if (files[i] != null)
				   {
					   upgrader.checkUpgradeFile(files[i]);
					   upgrader.send2GestureProcessor(0);
				   }
			   }   
		   }
		   catch(Exception ex)
		   {
			   showError(ex);
			   JOptionPane.showMessageDialog(this,"Upgrade Aborted.\nDevice may revert to original firmware upon reset/replugging.\nBye now.",
					    "Could not continue...",
						JOptionPane.ERROR_MESSAGE);
			   // Any failure here, including a rejected file or a cancelled downgrade, ends the
			   // whole JVM after the two dialogs, so no reboot is tried.
			   System.exit(0);
		   }
			Thread thread = new Thread(new UpgradeTask());
			thread.start();  // separate thread, so it can wait for the device
  }
	
	public void showError(Exception ex)
	{
		ex.printStackTrace();
		JOptionPane.showMessageDialog(this,
								ex.getMessage(),
								ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
	}

	public UpgradePanel(USBupgrader _upgrader, File[] _files, boolean _launchSelector)
	{
		upgrader = _upgrader;
		files = _files;
		launchSelector = _launchSelector;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("images/half_splash.jpg")));
		add(label, BorderLayout.CENTER);
		// Initial range is 0 to 3, but Upgrader.indicateProgress resets the maximum whenever it is
		// given a different one.
		progressBar = new JProgressBar(0,3);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		add(progressBar, BorderLayout.SOUTH);
		// The transfer starts from the constructor, before the panel has been added to any frame.
		Thread thread = new Thread(this);
		thread.start();
	}
	
  class UpgradeTask implements Runnable
	{
		public void run()
		{
			try
			{
				// Waits up to 10 s, as the command-line reboot does.
				success = upgrader.rebootAndWait(0, Upgrader.FIRMWARE_FLASH_ADDRESS, 10000);				
			}
			catch(Exception ex)
			{
				showError(ex);
			}
			SwingUtilities.invokeLater(new CompletionDialog());
		}
	}

	class CompletionDialog implements Runnable
	{
		public void run()
		{
			// Stays 0 until a dialog sets it. Closing a dialog with the window button gives -1,
			// which takes the same path as No.
			int option = 0;
			if(success)
			{
			  if(launchSelector)
			  {
				String vers = upgrader.getDeviceVersionString();
				option = JOptionPane.showConfirmDialog(UpgradePanel.this,
                                                          "Upgrade from Version " + oldVersion + " to " + vers + " complete. \n\n"
                                                          +
														 "Run the Feature Selector now to re-customize your unit?\n",
														 "Upgrade Successful...",
														 JOptionPane.YES_NO_OPTION,
														 JOptionPane.INFORMATION_MESSAGE);
			  }
			  else
			  {
			  	// Success with launchSelector false, as in the direct-transfer frame, closes the
			  	// window with no further dialog.
			  	UpgradeFrame.current.dispose();
			  	return;
			  }
		}
		else
		{
				option = JOptionPane.showConfirmDialog(UpgradePanel.this,
													   ("Upgrade complete,\nBut device may not have automatically reset itself."
												      	+ "\n\nYou may need to replug the USB cable to restart with upgraded firmware."
												    	+ "\n\nRun the Feature Selector now to re-customize your unit?\n"),
														 "Sorry...",
												      	 JOptionPane.YES_NO_OPTION,
												      	 JOptionPane.WARNING_MESSAGE);
		}
		Container parent = UpgradePanel.this.getParent();
		// 0 is YES, so this opens the Feature Selector; a success without launchSelector has already
		// disposed the frame and returned.
		if (option == 0)
		{
		  if (parent != null)
		  {
			UpgradePanel.this.setVisible(false);
			parent.remove(UpgradePanel.this);
			USBOptionsPanel newPanel;
			if(UpgradeSelectPanel.instance != null)
			{	
				// Takes the shared device chooser out of the select panel so the new options panel
				// can hold it, since a component has only one parent.
				UpgradeSelectPanel.instance.remove(UpgradeSelectPanel.deviceChooser);
				newPanel = new USBOptionsPanel(UpgradeSelectPanel.deviceChooser,UpgradeFrame.current);				
			}
			else newPanel = new USBOptionsPanel(null,UpgradeFrame.current);	
			parent.add(newPanel);
			parent.validate();
			// Resizes the frame to fit the options panel instead of keeping the upgrade panel's
			// bounds.
			UpgradeFrame.current.pack();
		  }
		}
		else
		{
			if(parent != null)
			{
				UpgradePanel.this.setVisible(false);
				parent.remove(UpgradePanel.this);
				// On No, the select panel is shown again for another try; if there is no select
				// panel, the frame is closed.
				if(UpgradeSelectPanel.instance != null)
				{
					UpgradeSelectPanel.instance.setVisible(true);
					parent.add(UpgradeSelectPanel.instance);
					parent.validate();
				}
				else
				{
					UpgradeFrame.current.dispose();
				}
			}
		}
	}
  }
}
