/*
 * Starts the utility: main turns command-line flags and file names into settings and opens a frame
 * of three image buttons. The frame keeps the files, their count and the two flags only to hand
 * them, on each press of the upgrade button, to a new UpgradeChooser wrapped in an
 * UpgradeSelectPanel inside a new UpgradeFrame. The other two buttons open the USB options and
 * diagnostics windows.
 */
package quadevel.firmup;

import quadevel.evmaps.options.OptionsPanel;
import quadevel.evmaps.options.USBOptionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;


/**
 * Presents three buttons on the main window to invoke upgrade,
 * features, and diagnostics.
 */
public class UpgradeMainFrame extends JFrame implements ActionListener
{
	JPanel buttonPanel = new JPanel();
	JButton upgradeButton = new JButton();
	JButton featureButton = new JButton();
	JButton diagnosticsButton = new JButton();
	 /**
	 * Command line file names: a firmware file, followed by config files.
	 */
	String[] firmwareFiles;
	/**
	 * Number of leading slots of firmwareFiles that hold names; the remaining slots are null.
	 */
	int fileCount;
	boolean backupKonfig;
	boolean promptRepeat;
	
	/**
	 * Each image is looked up relative to this class's package; when one is missing only a message
	 * is printed and that button shows its text alone, which the text positions otherwise place
	 * under the icon.
	 */
	private void buildButtons() throws Exception 
	{
		upgradeButton.setText("Device Firmware Upgrade");
	 	upgradeButton.setVerticalTextPosition(SwingConstants.BOTTOM);
	 	upgradeButton.setHorizontalTextPosition(SwingConstants.CENTER);
	 	upgradeButton.setToolTipText("Upgrade your unit with new features and bug fixes.");
	 	upgradeButton.setMnemonic(KeyEvent.VK_U);
		upgradeButton.addActionListener(this);
		
		getToolkit();
		URL imgUrl = this.getClass().getResource("images/DeviceUpgrade.jpg"); //$NON-NLS-1$
		if (imgUrl != null) {
			ImageIcon image = new ImageIcon(imgUrl);
			upgradeButton.setIcon(image);
		} else {
			System.out.println("Could not find DeviceUpgrade icon"); //$NON-NLS-1$
		}

		featureButton.setText("Feature Selector");
		featureButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		featureButton.setHorizontalTextPosition(SwingConstants.CENTER);
		featureButton.setToolTipText("Select OS mode, gesture set, and typing options.");
		featureButton.setMnemonic(KeyEvent.VK_F);
		featureButton.addActionListener(this);

		imgUrl = this.getClass().getResource("images/RainbowCheck.jpg"); //$NON-NLS-1$
		if (imgUrl != null) {
			ImageIcon image = new ImageIcon(imgUrl);
			featureButton.setIcon(image);
		} else {
			System.out.println("Could not find RainbowCheck icon"); //$NON-NLS-1$
		}

		diagnosticsButton.setToolTipText("Test for hardware failures.");
		diagnosticsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		diagnosticsButton.setHorizontalTextPosition(SwingConstants.CENTER);
		diagnosticsButton.setText("System Diagnostics");
		diagnosticsButton.setMnemonic(KeyEvent.VK_D);
		diagnosticsButton.addActionListener(this);
		imgUrl = this.getClass().getResource("images/PassFail.jpg"); //$NON-NLS-1$
		if (imgUrl != null) {
			ImageIcon image = new ImageIcon(imgUrl);
			diagnosticsButton.setIcon(image);
		} else {
			System.out.println("Could not find PassFail icon"); //$NON-NLS-1$
		}

 		this.getContentPane().add(buttonPanel, BorderLayout.CENTER);
		buttonPanel.add(upgradeButton, null);
		buttonPanel.add(featureButton, null);
		buttonPanel.add(diagnosticsButton, null);
	}

	/**
	 * Any throwable, checked ones included, is rethrown unchanged through sneakyThrow, since this
	 * listener method may declare none.
	 */
	public void actionPerformed(ActionEvent ae) {
		try {
			Object source = ae.getSource();
			if(source == upgradeButton) {
				// A new chooser, panel and frame are built on every press, so each upgrade starts
				// again from the command-line settings.
				UpgradeChooser ucm = new UpgradeChooser(firmwareFiles, fileCount, backupKonfig, promptRepeat);
				UpgradeSelectPanel usp = new UpgradeSelectPanel(ucm);
				new UpgradeFrame(usp);
			} else if (source == featureButton) {
				USBOptionsPanel.showFWindow(null);
			} else if (source == diagnosticsButton) {				
				DiagnosticsWindow.showFWindow(null);
			}
		} catch (Throwable tex) {
			throw sneakyThrow(tex);
		}
	}

	public static void main(String[] argv) {
		String[] files = new String[argv.length];
		int fileCount = 0;
		boolean backupKonfig = false;
		boolean promptRepeat = false;
		// Usage is printed when the single argument contains a question mark anywhere; the frame
		// still opens afterwards, with no files.
		if(argv.length == 1 && argv[0].indexOf('?') != -1) {
			System.out.println("Usage:  \n\tjava [-classpath ?] quadevel.firmup.Upgrader [-options] firmwarefile configfileA configfileB ..."); //$NON-NLS-1$
			System.out.println("\tOptions:"); //$NON-NLS-1$
			System.out.println("\t\t-b"+"\t"+"Upgrade Backup Konfig & Exec too"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("\t\t-B"+ "\t" + "Prompt to repeat downloads"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("\t\t-O"+"\t"+"Override hardware version matching"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("\t\t-?\tPrint this usage info"); //$NON-NLS-1$
		} else {
			for(int i = 0; i < argv.length; i++) {
				// Flags may be combined and are case-sensitive: '-bO fw.hex cfg.txt' sets
				// backupKonfig and override matching, and gives files {fw.hex, cfg.txt, null} with
				// fileCount 2.
				if(argv[i].startsWith("-") ) { //$NON-NLS-1$
					if(argv[i].indexOf('b') != -1) {
						backupKonfig = true;
					}
					if(argv[i].indexOf('B') != -1) {
						promptRepeat = true;
					}
					if(argv[i].indexOf('O') != -1) {
						Upgrader.setOverrideMatching();
					}
				} else {
					// files has argv.length slots, so every non-flag argument fits.
					files[fileCount++] = new String(argv[i]);
				}
			}
		}

		new UpgradeMainFrame(files, fileCount, backupKonfig, promptRepeat);
	}

	public UpgradeMainFrame(String[] files, int fileCount, boolean backupKonfig, boolean promptRepeat)
	{
		super("ExampleCo MultiTouch Utilities"); //$NON-NLS-1$
		firmwareFiles = files;
		this.fileCount = fileCount;
		this.backupKonfig = backupKonfig;
		this.promptRepeat = promptRepeat;

		// Closing this window ends the whole program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			// A failure is only printed, leaving the current look and feel in place.
			javax.swing.UIManager.setLookAndFeel(
				javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.getToolkit();
		URL imgUrl = this.getClass().getResource("images/handicon.gif");
		if (imgUrl != null) {
			ImageIcon image = new ImageIcon(imgUrl);
			this.setIconImage(image.getImage());
		} else {
			System.out.println("Could not find frame icon"); //$NON-NLS-1$
		}
		
		try {
			buildButtons();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		setVisible(true);	
		pack();
	}

	// Rethrows any throwable without having to declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and unchecked, so the throwable passes the compiler as
		// unchecked; the RuntimeException return type only lets callers write 'throw
		// sneakyThrow(x)', and the method never returns.
		throw (T) thrown;
	}
		
}
