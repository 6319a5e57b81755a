package quadevel.firmup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import usb.core.Device;

/**
 * Chooser panel that swaps itself for the next view once a device is picked; the last one
 * constructed is kept in the static instance.
 */
public class UpgradeSelectPanel extends JPanel implements ActionListener {
	public static final String COPYRIGHT = "(C) Copyright ExampleCo, Inc. 2002.  All rights reserved."; //$NON-NLS-1$
	static DeviceComboBox deviceChooser;
	static String continueText = "Continue..."; //$NON-NLS-1$
	static UpgradeSelectPanel instance;
	private JComponent nextView;

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Null means the "no devices" label is selected, or no chooser could be made, so there is
		// nothing to upgrade yet.
		Device chosen = deviceChooser == null ? null : deviceChooser.getSelectedDevice();
		if(chosen == null) {
			JOptionPane.showMessageDialog(this, "Try replugging your unit's USB cable, or try a different USB port.", "No ExampleCo Devices Detected", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$			
		} else {
			String osname = System.getProperty("os.name"); //$NON-NLS-1$
			if(osname != null && osname.startsWith("Windows")) { //$NON-NLS-1$
				int productIdLowByte = DeviceComboBox.getProductIdLowByte(chosen);
				// Only these two product ID low bytes trigger the spare-keyboard warning, and only
				// on Windows.
				if(productIdLowByte == 0x0B || productIdLowByte == 0x0A) {
					JOptionPane.showMessageDialog(null, "<html><b><i>Make sure you have an extra keyboard\n<html><b><i>or mouse plugged in before proceeding!\n\nYou may need it to confirm installation of new drivers, since\nthe TouchStream will be inoperative during the upgrade process.", "Alert!", JOptionPane.WARNING_MESSAGE);     //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			Container parent = getParent();
			// Without a parent there is nothing to swap into, so the click does nothing further.
			if (parent != null)  { 
				setVisible(false);
				parent.remove(this);

				// The panel removes itself before adding nextView, so the container holds one view
				// at a time; validate lays out the new one.
				parent.add(nextView);
				nextView.setVisible(true);
				parent.validate();
			}
		}
	}
	/**
	 * Shows a message that the connection to USB failed.
	 * @param e
	 */
	public void showConnectionError(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage(), "Connection to USB Failed", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

	}
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// The upgrade panel and its completion dialog work in the current UpgradeFrame.
		JFrame frame = new UpgradeFrame(new UpgradeSelectPanel(new UpgradeChooser(null, 0, false, true)));
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});        
		frame.setVisible(true);

	}
	public UpgradeSelectPanel(JComponent nextView) {
		this.nextView = nextView;
		instance = this;
		try {
			// Failure here leaves deviceChooser unset (or stale from an earlier instance); the
			// bottom panel is still built, with no chooser when it is unset.
			deviceChooser = new DeviceComboBox(0x0E97);
		} catch (IOException e) {
			showConnectionError(e);
			e.printStackTrace();
		} catch (SecurityException se) {
			showConnectionError(se);
			se.printStackTrace();
		}

		JButton continueButton = new JButton(continueText);
		continueButton.setMnemonic(KeyEvent.VK_C);		
		continueButton.setActionCommand(continueText);
		continueButton.addActionListener(this);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		if (deviceChooser != null)
			bottomPanel.add(deviceChooser, BorderLayout.CENTER);
		bottomPanel.add(continueButton, BorderLayout.EAST);
		bottomPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Select a ExampleCo device to upgrade:")); //$NON-NLS-1$
		setLayout(new BorderLayout());
//		 Logo & icon
		URL url = getClass().getResource("images/quadevel_logo.gif");  //$NON-NLS-1$
		if (url != null) {
			ImageIcon imageIcon = new ImageIcon(url);
			JLabel imageLabel = new JLabel(imageIcon);
		    add(imageLabel,BorderLayout.CENTER);
		} else {
			System.out.println("Could not find logo image"); //$NON-NLS-1$
		}
	    add(bottomPanel, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	}

}
