/*
 * Checks firmware and configuration images against the attached device and drives the command-line
 * upgrade. checkUpgradeFile reads a file's DFU suffix and compares its vendor, product and version
 * fields with what the device reports. It keeps the file in upgradeFile only when every check
 * passes, and selectFirmware and parseFirmware then work on that field. Device identity comes from
 * getImagerVersion, which returns null in this class. Progress goes to a JProgressBar when one is
 * set and to standard output otherwise, and main runs version report, checks, downloads, revert
 * and reboots in that order.
 */
package quadevel.firmup;

import quadevel.hid.SurfaceConfig;
import quadevel.imager.ImagerSerialManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class Upgrader 
{
  public static final String COPYRIGHT = "(C) Copyright QuadeVel, Inc. 2000.  All rights reserved.";

  static final boolean LEGACY_FLAG = false;

  // DEBUG only.  bypasses hardware-version matching and lets you force invalid upgrade!
  protected static boolean overrideMatching = false;

  /**
   * Set once and never cleared here; because it is static, it affects every Upgrader in the JVM.
   */
  protected static void setOverrideMatching() { overrideMatching = true; }

  public static final int VENDOR_ID			= 0x0E97 ;
  public static final int PRODUCT_ID 		= 0x068E ;

  public static final int KONFIG_FLASH_ADDRESS = 0x940000;
  public static final int FIRMWARE_FLASH_ADDRESS = 0x900000;

  public static final int BLOCK_SIZE = 0x40;

  DfuSuffix firmwareImage;
  FirmwareChecksum firmwareChecksum;
  File upgradeFile;							// selected upgrade file, once it has passed the checks

  JProgressBar progressBar;
  UpgradeChooser chooser;

  
  public void setUpgradeChooser(UpgradeChooser chooser)
  { this.chooser=chooser; }
  
   public void setProgressBar(JProgressBar progressBar)
  { this.progressBar=progressBar; }
  
  
  /**
   * Replaces every forward slash with a backslash, so a/b/c becomes a\b\c; other characters are
   * kept.
   */
  public static String replaceSlashes(String cmd)
  {
	  StringBuffer msg = new StringBuffer(cmd);
	  for (int i=0; i < msg.length(); i++)
	  {
		  if (msg.charAt(i) == '/')
			  msg.setCharAt(i, '\\');
	  }
	  return msg.toString();
  }

  // check the named file and return it if it was accepted
  File selectFirmware(String firmwarePath) throws IOException, FileNotFoundException
  {
	  if (firmwarePath != null)
	  {
	  	indicateProgress("\n\nChecking firmware upgrade file: " + firmwarePath);
	  	checkUpgradeFile( new File(firmwarePath) );
		// An unaccepted file never reaches this return because checkUpgradeFile throws instead; a
		// null path returns null and leaves the earlier upgradeFile untouched.
		return upgradeFile;
	  }
      return null;
  }
	
  // read the file's DFU suffix and check it against the attached device
  void checkUpgradeFile(File file) throws IOException, FileNotFoundException
  {
  	upgradeFile = null;		// forget any previously accepted file
  	// A null file returns without error and leaves upgradeFile null.
  	if (file != null)
  	{
	  if (!file.canRead())
		throw new FileNotFoundException("Cannot find or read file:  " + file);
	  RandomAccessFile rawFile = new RandomAccessFile(file, "r");
	  firmwareImage = new DfuSuffix(rawFile);
      rawFile.close();

      if (!firmwareImage.isSuffixFound())
      	throw new IOException("Corrupt upgrade binary:  " + file.getCanonicalPath());
      if (!overrideMatching)		// bypass version matching, if desired
      {
      	int hwProductID = getDeviceProductId(); 
      	// Splits the 16-bit product id into a generation byte and a type byte: 0x0608 gives
      	// generation 0x06 and type 0x08.
      	int hwProductGen  = (hwProductID & 0xff00) >> 8; 	
      	int hwProductType = (hwProductID & 0x00ff);
      	int imageProductID = firmwareImage.getIdProduct(); 
      	int imageProductGen  = (imageProductID & 0xff00) >> 8; 	
      	int imageProductType = (imageProductID & 0x00ff);
      	if (firmwareImage.getIdVendor() != getVendorId())
      		throw new IOException("VendorID mismatch between device hardware (0x" + Integer.toHexString(getVendorId()) + 
      							  ") and selected upgrade binary (0x" + Integer.toHexString(firmwareImage.getIdVendor()) +
      							  "): " + file.getCanonicalPath());
      	// Generations match when equal, or when the device is generation 0x06 and the image
      	// generation 0x05; the reverse pairing does not count.
      	boolean productFamilyMatch = ((hwProductGen == imageProductGen) ||
      				((hwProductGen == 0x06) && (imageProductGen == 0x05)));
      	// Files whose names start with konfig or custom are treated as auxiliary images, which get
      	// looser matching below.
      	boolean auxImageMatch = (file.getName().startsWith("konfig") ||
      							 file.getName().startsWith("custom"));
      	// A differing product id is rejected unless one exception holds. Either the device type is
      	// 0x00 and the generation or name rule matches. Or the generations match, the device type
      	// is below 0x0a and the image type is 0x0a. Or the image is auxiliary and its type equals
      	// the device's, or a generation 0x04 device and the image have types 0x08 and 0x09 either
      	// way round. Example: device 0x0608 with image 0x050a passes the second rule.
      	if ((imageProductID != hwProductID) &&			// mismatch and none of the allowed exceptions
      		!((hwProductType == 0x00)
      		  && (productFamilyMatch || auxImageMatch)) &&
      		!(productFamilyMatch &&
      		  (hwProductType < 0x0a) && (imageProductType == 0x0a)) &&
      		!(auxImageMatch &&
      		  ((hwProductType == imageProductType) ||
      		   ((hwProductGen == 0x04) && (((imageProductType == 0x09) && (hwProductType == 0x08)) ||
      		   							   ((imageProductType == 0x08) && (hwProductType == 0x09))))))
      	   )
      	{
      		throw new IOException("ProductID mismatch between device hardware (0x" + Integer.toHexString(hwProductID) + 
      							  ") and selected upgrade binary (0x" + Integer.toHexString(imageProductID) +
      							  "): " + file.getCanonicalPath());
      	}
      }
      // Only a strictly lower image version triggers the warning, and an equal version passes
      // silently. The override skips the vendor and product checks above, but not this one.
      if (firmwareImage.getIdDevice() < getDeviceVersion())
      {
      	String msg = "Warning:  Selected Upgrade File has lower version (" + 
      				  SurfaceConfig.formatVersion(firmwareImage.getIdDevice()) + " ) than existing device firmware (" +
      				  SurfaceConfig.formatVersion(getDeviceVersion()) + ")";
		// Without a chooser, as on the command line, the warning is printed and the downgrade goes
		// ahead.
		if (chooser == null)
        {
		  System.out.println("\nWarning:  " + msg);
        }
        else
        {
		  Object[] options = { "Cancel",  "Continue" };
		  // Index 0 is Cancel, which throws; Continue, or closing the dialog (-1), accepts the
		  // file.
		  if (JOptionPane.showOptionDialog(this.chooser, msg, "Warning:",
			  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 0)
			throw new IOException("Downgrade canceled");
        }
      }
      upgradeFile = file;
  	}
  }
  // default vendor id; subclasses may override
  int getVendorId() { return VENDOR_ID; }
  // Combined ProductGeneration and ProductType
  int getDeviceProductId() 
  { 
  	// The byte order depends on gestureMode: gestureMode 0x02 with surfaceType 0x06 gives 0x0602,
  	// while gestureMode 0x05 with surfaceType 0x0a gives 0x050a.
  	if (getImagerVersion().gestureMode < 0x04)
      return getImagerVersion().gestureMode | (getImagerVersion().surfaceType << 8); 
  	else
      return getImagerVersion().surfaceType | (getImagerVersion().gestureMode << 8); 
  }
  int getDeviceVersion() { return getImagerVersion().firmwareVersion; }
  String getDeviceVersionString() 
  { return SurfaceConfig.formatVersion(getImagerVersion().firmwareVersion); }
  public SurfaceConfig getImagerVersion()
  { return null; }
  
  public void indicateProgress(String msg)
  {
	if (progressBar == null)
    {
	  if (msg != null)
		System.out.println(msg);
    }
	else
	  progressBar.setString(msg);
  }

	// show the message and update the progress bar, if there is one
 public void indicateProgress(String msg, int position, int max)
  {
	  if (msg != null)
		  indicateProgress(msg);
	  if (progressBar != null)
      {
		  // The maximum is reset only when it differs, so UpgradePanel's initial 0 to 3 range is
		  // replaced by the first range a caller passes.
		  if (max != progressBar.getMaximum())
			  progressBar.setMaximum(max);
		  progressBar.setValue(position);
      }
  }

  // compute the checksum of the selected file
  void parseFirmware()  throws IOException
  {
	  firmwareChecksum = new FirmwareChecksum();
	  // Reads the accepted upgradeFile, so selectFirmware must run first; main calls this right
	  // after it.
	  firmwareChecksum.computeCrc(upgradeFile);
  }

  // start address from the checksum pass, or 0 if none was done
  int getFirmwareStartAddress()  
  {
	  // Returns 0 until parseFirmware has run at least once, and afterwards reflects the last file
	  // checksummed.
	  if (firmwareChecksum != null)
		  return firmwareChecksum.getStartAddress();
	  else
		  return 0;
  }

	/**
    * Command-line firmware upgrader.
    * @param args an array of command-line arguments
    */
	public static void main(String args[])
	{
    String portName = null;
    // Sized to the argument count, so fileCount cannot run past the end even if every argument is
    // a file name.
    String firmwareFiles[] = new String[args.length];
	int fileCount = 0;
		
	boolean dlFlag = false;
	boolean rbtFlag = false;
	boolean rvtFlag = false;
	boolean rstFlag = false;
	boolean crcFlag = false; 
	boolean vrsnFlag = false;
	boolean monFlag = false;
	boolean overrideFlag = false;
		
	boolean okFlag = true;
		
    // Help is shown only for exactly one argument containing a question mark. A question mark
    // among other arguments is read as an option letter or a file name.
    boolean helpFlag = (args.length == 1) && (args[0].indexOf('?') != -1);
		
	if (!helpFlag)
	{
		for (int i=0; (i<args.length); ++i)
		{
 	        if (args[i].startsWith("-"))
            {   // option, so look at its letters
    			// An option containing p takes the next argument as the port and skips its own
    			// other letters, so "-dp COM1" sets the port but not the download flag.
    			if ((args[i].indexOf('p') != -1) || (args[i].indexOf('P') != -1))
                {
				  ++i;
                  if (i < args.length)
                  {
                    portName = args[i];
                    continue;
                  }
                  System.out.println("Missing PORTNAME argument");
                  continue;
                }
                if (args[i].indexOf('v') != -1)
                  vrsnFlag = true;
                if (args[i].indexOf('d') != -1)
                  dlFlag = true;
    
			// -r means reboot...
                if (args[i].indexOf('r') != -1)
                {
                  // -r sets both reboot flags, so main reboots to the firmware address and then to
                  // the konfig address.
                  rstFlag = true;
                  rbtFlag = true;
                }
                if (args[i].indexOf('R') != -1)
                  rvtFlag = true;
			// -i (=ids) means compute CRC but don't download
                if (args[i].indexOf('i') != -1)
                  crcFlag = true;
                if (args[i].indexOf('O') != -1)
                  overrideFlag = true;
    
			// -m means report messages from gesture imager...
        		if (args[i].indexOf('m') != -1)
                  monFlag = true;
			// -M means interpret ANSI codes to set fore/backgound color...
                if (args[i].indexOf('M') != -1)
                {
				  monFlag = true;
				  SurfaceConfig.ansiEnabled = true;
                }
			} else
            {
            // Any argument not starting with a dash is a file, kept in command-line order.
            firmwareFiles[fileCount++] = new String(args[i]);
            }
		}
	} else
	{
		System.out.println("Usage:  \n\tjava [-classpath ?] quadevel.firmup.Upgrader [-options] firmwarefile configfileA configfileB ...");
		System.out.println("\tOptions:");
		System.out.println("\t\t-p PORTNAME\t (must resemble:  COM#, /dev/?, usb-?, or socket#)");
		System.out.println("\t\t-d\tDownload firmware to gesture processor (GP) FLASH");
		System.out.println("\t\t-r\tReboot gesture processor (GP) with upgraded firmware");
		System.out.println("\t\t-R\tRevert GP to Golden Master firmware");
		System.out.println("\t\t-i\tCompute firmware image CRC32 without downloading");
		System.out.println("\t\t-m\tMonitor print/error/warning messages from GP");
		System.out.println("\t\t-M\tMonitor ANSI-color-coded print/error/warning messages from GP");
		System.out.println("\t\t-v\tReport imager version info");
		System.out.println("\t\t-O\tOverride hardware version matching");
		System.out.println("\t\t-?\tPrint this usage info");
	}

    try
    {
	        USBupgrader upgrader = new USBupgrader(portName);
			if (vrsnFlag)
			{
			  upgrader.getImagerVersion().printSummary();
			}
			if (overrideFlag)  // DEBUG code to allow override of hardware matching
			{
			  setOverrideMatching();
			}
			if (dlFlag || crcFlag)		// Download and/or CRC firmware files
			{
				// okFlag stops the loop at the first download that returns false, and also blocks
				// the reboots below; with -i alone, files are only checksummed.
				for (int i=0; (i<fileCount && okFlag); ++i)
				{
					// The return value is unused here; a rejected file throws to the catch,
					// skipping the remaining files, the revert and the reboots.
					upgrader.selectFirmware(firmwareFiles[i]);
			  		if (crcFlag)
			  			upgrader.parseFirmware();
			  		if (dlFlag)
			   			okFlag = upgrader.send2GestureProcessor(0);
				}
			}
			if (rvtFlag)
			{
			  upgrader.revertFirmware(0);
			}
			if (okFlag)
			{
				if (rstFlag)
				  upgrader.rebootAndWait(0, FIRMWARE_FLASH_ADDRESS, 10000);
				if (rbtFlag)
				  upgrader.rebootAndWait(0, KONFIG_FLASH_ADDRESS, 10000);
			}
			// -m/-M: the device's messages are read from its port and printed
			if (monFlag && portName != null)
			  new ImagerSerialManager(portName, null);
    }
    catch (SecurityException se)
    { 
      System.err.println("USB permissions problem:");
      System.err.println(se.getMessage());
    }
    catch (Exception ex)
    {
      System.out.println("ABORTING Upgrade:  " + ex.getMessage());
      ex.printStackTrace();
    }
		
		// With -m or -M the JVM is not forced to exit here, so it keeps running while other
		// non-daemon threads remain.
		if (!monFlag)
		{
			System.exit(0);
		}
	}

  public Upgrader()
  {
  }

  /**
   * Takes a port name but ignores it; the fields keep their defaults.
   */
  public Upgrader(String portName) throws IOException
  {
  }
}
