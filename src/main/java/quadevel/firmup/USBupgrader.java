/*
 * Upgrades a USB device's firmware over DFU. It finds the device in application mode and asks it
 * to detach and reset into DFU mode. It then waits for the host's hot-plug callbacks to report the
 * DFU device, sends an S-record file as numbered DFU download blocks, and polls status until the
 * device has manifested the image. The listener callbacks and the upgrade steps share
 * appModeDevice, dfuDevice and the two awaiting flags, and synchronize on this object so that
 * deviceAdded() can notify() a thread parked in wait() inside ensureDfuMode() or rebootAndWait().
 * send2GestureProcessor() runs parseFirmware(), then downloadFirmwareFile() (which calls
 * ensureDfuMode() and downloadRecords()), then the manifest poll; rebootAndWait() returns the
 * device to application mode.
 */
package quadevel.firmup;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import quadevel.hid.SurfaceConfig;

import usb.core.Bus;
import usb.core.Configuration;
import usb.core.ControlMessage;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.Host;
import usb.core.Hub;
import usb.core.Interface;
import usb.core.USBException;
import usb.core.USBListener;
import usb.linux.DeviceImpl;

/**
 * Upgrades the firmware of USB devices through the DFU protocol, following
 * the device as it switches between application mode and DFU mode.
 */
public class USBupgrader extends Upgrader implements USBListener
{
/* DFU device states */
    static final byte appIdle = 0;
    static final byte appDetach = 1;
    /**
     * Values compared with DfuStatusResponse.state; recoverDfu() tests dfuIdle and dfuDnBusy
     * directly, while other checks go through the status object's predicates.
     */
    static final byte dfuIdle = 2;
    static final byte dfuDnloadSync = 3;
    static final byte dfuDnBusy = 4;
    static final byte dfuDnloadIdle = 5;
    static final byte dfuManifestSync = 6;
    static final byte dfuManifest = 7;

    /**
     * wIndex for the class requests sent to the DFU interface: clear status, abort, reset and
     * download.
     */
    static final int defaultIndex     =    0x00;
    /**
     * 8000 ms, used as the detach wValue, as the Linux wait for re-enumeration, and as the
     * download status-poll limit; downloadRecord() also derives 200 ms (timeoutMs/40) and 20 ms
     * (timeoutMs/400) from it.
     */
    static final short timeoutMs        = 8000;
    static final short pollDelayMs      = 100;

    Host host;                   /* the host object from usb.* library       */
    Device appModeDevice;        /* used to start upgrade from appmode       */
    Device dfuDevice;            /* device found in DFU mode                 */
    /**
     * Set by findAppModeInterface(); while it stays -1, sendDetach() uses the vendor request 0x70
     * instead of the class detach addressed to this interface.
     */
    int dfuInterfaceIndex = -1;  /* DFU interface index or -1 for the vendor detach request */
    DeviceComboBox usbHelper = null;
    /**
     * Set by resetDevice(dev, appMode) before the reset is issued; deviceAdded() reads them to
     * decide whether the arriving device should wake the waiting thread.
     */
    boolean awaitingDfu = false,
            awaitingAppMode = false;
    /**
     * Overwritten by every status read; recoverDfu()'s loop condition reads the last value.
     */
    DfuStatusResponse dfuStatus;        /* last status read from the device */

    /**
     * Walks the configuration's interfaces at alternate setting 0 and keeps the first one with
     * class 0xFE, subclass 1, protocol 0. When none matches, an IOException is thrown and
     * dfuInterfaceIndex keeps its old value.
     */
    void findAppModeInterface() throws IOException
    {
        Configuration config = appModeDevice.getConfiguration();
        Interface intf;
        for(int i=0; i<config.getNumInterfaces(); i++)
        {
            intf = config.getInterface(i, 0);
            appModeDevice.getString(intf.getInterfaceStringId(), 0);
            if(intf.getInterfaceClass() == 0xfe
               && intf.getInterfaceSubClass() == 1
               && intf.getInterfaceProtocol() == 0)
            {
                dfuInterfaceIndex = i;
                return;     // Found it
            }
        }
        throw new IOException("Never encountered 'dfu-appmode' interface.");
    }

    /**
     * Reads the version information of the application-mode device.
     */
    public SurfaceConfig getImagerVersion()
    {
        return quadevel.hid.UsbSerialReader.loadSettings(appModeDevice);
    }

    /**
     * Prefers the application-mode device and falls back to the DFU device, so it keeps answering
     * across the mode switch; 0 when neither is attached. The next three getters follow the same
     * order.
     */
    int getVendorId()
    {
        if (appModeDevice!=null) {
            return DeviceComboBox.getVendorId(appModeDevice);
        }
        else if (dfuDevice!=null) {
            return DeviceComboBox.getVendorId(dfuDevice);
        }
        return 0;
    }

    int getDeviceProductId()
    {
        if (appModeDevice!=null)
            return DeviceComboBox.getProductId(appModeDevice);
        else if (dfuDevice!=null)
            return DeviceComboBox.getProductId(dfuDevice);
        return 0;
    }

    int getDeviceVersion()
    {
        if (appModeDevice!=null)
            return DeviceComboBox.getBcdVersion(appModeDevice);
        else if (dfuDevice!=null)
            return DeviceComboBox.getBcdVersion(dfuDevice);
        return 0;
    }

    String getDeviceVersionString()
    {
        if (appModeDevice!=null)
            return DeviceComboBox.getDeviceIdString(appModeDevice);
        else if (dfuDevice!=null)
            return DeviceComboBox.getDeviceIdString(dfuDevice);
        // Null rather than an empty string when no device is known.
        return null;
    }

    /**
     * Zero-length DFU clear-status request; recoverDfu() uses it when the device reports the error
     * state or download-busy.
     */
    void clearStatus(Device dfuDev) throws IOException
    {
        ControlMessage m = new ControlMessage();

        //* clear status request *//
        m.setRequestType ((byte)0x21); // DFU Set Request on Interface
        m.setRequest ((byte)0x04);     // DFU Clear Status Request

        m.setValue ((short)0);
        m.setIndex ((short)defaultIndex);
        m.setBuffer (new byte[0]);
        dfuDev.control(m);
    }

    /**
     * Zero-length DFU abort request; recoverDfu() uses it for states other than idle, error and
     * download-busy.
     */
    void abortDfu(Device dfuDev) throws IOException
    {
        ControlMessage m = new ControlMessage();

        //* abort device request *//
        m.setRequestType ((byte)0x21); // DFU Set Request on Interface
        m.setRequest ((byte)0x06);     // DFU Abort Request

        m.setValue ((short)0);
        m.setIndex ((short)defaultIndex);
        m.setBuffer (new byte[0]);
        dfuDev.control(m);
    }

    /**
     * In application mode it sends vendor request 0x77; in DFU mode it sends class request 0x07 on
     * the DFU interface. A USBException is swallowed, so the caller goes on as if the reset was
     * sent.
     */
    static void sendReset (Device device, boolean appMode) throws IOException
    {
        try {
            ControlMessage m = new ControlMessage();
            m.setValue ((short)0);
            m.setBuffer (new byte[0]);
            if (appMode) {
                m.setRequestType ((byte)0x40); // vendor-specific request
                m.setRequest     ((byte)0x77); // Request device reset 
            }
            else {
                m.setRequestType ((byte)(0x21)); // class request on interface
                m.setRequest     ((byte)0x07);   // Reset request
                m.setIndex ((short)defaultIndex);
            }
            device.control(m);
        } catch (USBException e) {
            // a failed reset request is ignored
        }
    }

    /**
     * Resets the device and records which mode the device is expected to
     * come back in, so that deviceAdded() can wake the waiting thread.
     * @param appMode -- true to wait for the device in DFU mode,
     *        false to wait for it in application mode
     */
    public void resetDevice (Device dev, boolean appMode) throws IOException
    {
        if (appMode) {
            awaitingDfu = true;
            awaitingAppMode = false;
        }
        else {
            awaitingDfu = false;
            awaitingAppMode = true;
        }
        // The flags are written before the reset. Callers such as ensureDfuMode() and
        // rebootAndWait() hold the monitor, so deviceAdded() cannot run until they call wait(),
        // and its notify() is not lost.
        resetDevice(dev);
    }

    /**
     * Null is ignored. A device behind a hub gets a port reset through the Hub. Otherwise a reset
     * request is sent, in vendor form when the product id's low byte (per DeviceComboBox) is
     * nonzero and in class form when it is zero.
     */
    public static void resetDevice(Device dev) throws IOException
    {
        if (dev != null) {
            Device hub = dev.getHub();
            if (hub!=null) {
                Hub hubDev = new Hub(hub);
                hubDev.reset(dev.getHubPortNum());
            }
            else if (DeviceComboBox.getProductIdLowByte(dev)!=0)
                sendReset(dev,true);
            else
                sendReset(dev,false);
        }
    }

    public void busAdded (Bus added) throws IOException { }
    public void busRemoved (Bus removed) throws IOException { }

    /**
     * Compares by reference, so only the exact tracked objects are cleared; the getters and the
     * ensureDfuMode() loop then see the device as gone.
     */
    public synchronized void deviceRemoved (Device removed) throws IOException
    {
        if (removed == appModeDevice)
            appModeDevice = null;
        if (removed == dfuDevice)
            dfuDevice = null;
    }

    /**
     * Only vendor 0x0e97 is tracked. chk4DfuDevice() records dfuDevice as a side effect. Any other
     * device from that vendor replaces appModeDevice, and notify() wakes one waiter only when that
     * mode was requested.
     */
    public synchronized void deviceAdded (Device added) throws IOException
    {
        if (DeviceComboBox.getVendorId(added) != 0x0e97)
            return;
        if (chk4DfuDevice(added)) {
            if (awaitingDfu)
                notify();
            return;
        }
               
        appModeDevice = added;
        if (awaitingAppMode)
            notify();
    }

    /* low byte of the product id */
    public static int getSurfaceVersionFromDescriptor(DeviceDescriptor desc)
    {
        // For product id 0x1203 this gives 0x03; a zero low byte marks the DFU-mode form in
        // chk4DfuDevice().
        return desc.getProductId() & 0xff;
    }

    /* high byte of the product id */
    public static int getProcessorVersionFromDescriptor(DeviceDescriptor desc)
    {
        // For product id 0x1203 this gives 0x12.
        return (desc.getProductId() >> 8) & 0xff;
    }

    /**
     * A vendor-0x0e97 device with a nonzero low byte is rejected at once. Any other device passes
     * when its first interface has class 0xFE, subclass 1, protocol 0, and is then stored in
     * dfuDevice. A SecurityException is printed and counted as not DFU.
     */
    public boolean chk4DfuDevice (Device added) throws IOException
    {
        try {
            DeviceDescriptor desc = added.getDeviceDescriptor();
            if(desc.getVendorId()==0x0e97 && getSurfaceVersionFromDescriptor(desc)!=0) // only dfu-mode touchstreams allowed
                return false;

            Configuration config = added.getConfiguration();
            Interface intf = config.getInterface(0,0);
            if (intf.getInterfaceClass() == 0xfe     // dfu class
                && intf.getInterfaceSubClass() == 1  // subclass
                && intf.getInterfaceProtocol() == 0) // protocol
            {
                dfuDevice = added;
                return true;
            }
        } catch (SecurityException se) {
            System.err.println("USB permissions problem:");
            System.err.println(se.getMessage());
        }
        return false;
    }

    /**
     * Asks the application-mode device to detach into DFU mode.
     */
    void sendDetach (Device dev) throws IOException, USBException, InterruptedException
    {
        ControlMessage m = new ControlMessage();
        if (dfuInterfaceIndex < 0) {
            m.setRequestType ((byte)0x40); // vendor-specific request
            m.setRequest     ((byte)0x70); // Request Mode Detach (vendor)
        }
        else {
            m.setRequestType ((byte)0x21);      // class-specific request
            m.setRequest     ((byte)0x00);      // Request Mode Detach (class)
            m.setIndex       ((short)dfuInterfaceIndex);
        }
        // wValue carries the 8000 ms detach timeout in both request forms.
        m.setValue ((short)timeoutMs);
        m.setBuffer (new byte[0]);

        dev.control (m);
    }


    /**
     * Reads the status up to retries+1 times and returns true on dfuIdle. An error or
     * download-busy state gets clear status; any other state gets abort, and the next pass reads
     * again. Because the loop condition sees the status read before the correction, a correction
     * always costs one more read. With retries=5 there are at most 6 reads before false is
     * returned; a missing dfuDevice returns false at once.
     */
    boolean recoverDfu(int retries) throws IOException, InterruptedException
    {

        if (dfuDevice == null)
            return false;

        int tries = 0;

        do
        {
        // Cleared first, so a read that fails leaves no earlier status to end the retries.
        dfuStatus = null;
        try {
            dfuStatus = new DfuStatusResponse(dfuDevice);

            if (dfuStatus.state == dfuIdle)
                return true;
            // state 10 is the DFU error state
            if (dfuStatus.state != DfuStatusResponse.DFU_ERROR && dfuStatus.state != dfuDnBusy)
                abortDfu(dfuDevice);
            else
                clearStatus(dfuDevice);
        } catch (USBException e) {
            // A failed status read or request leaves dfuStatus null and the loop keeps trying.
            e.printStackTrace();
        }
        } while ((dfuStatus == null || dfuStatus.state != dfuIdle) && (tries++ < retries));

        return false;
    }

    /**
     * If the selected device already has the DFU form, it is dropped. Otherwise it is sent detach
     * plus reset until deviceAdded() fills dfuDevice, deviceRemoved() clears appModeDevice, or
     * retries run out. Only vendor 0x0e97 or 0x068e with a nonzero product-id low byte qualify.
     * The device then goes through recoverDfu() to reach dfuIdle.
     */
    synchronized boolean ensureDfuMode (int retries)
    throws IOException, InterruptedException
    {

        if (appModeDevice != null)
        {
            if (chk4DfuDevice (appModeDevice)) {
                appModeDevice = null;
            }
            else {
                int tries = 0;
                while (appModeDevice != null && dfuDevice == null
                       && (tries++ < retries)
                       && (DeviceComboBox.getVendorId(appModeDevice) == 0x0e97
                           || DeviceComboBox.getVendorId(appModeDevice) == 0x068e)
                       && DeviceComboBox.getProductIdLowByte(appModeDevice) != 0)
                {
                  try {
                    boolean isLinuxDevice = appModeDevice instanceof DeviceImpl;
                    sendDetach(appModeDevice);
                    resetDevice(appModeDevice, true);
                    // wait() releases the monitor so the listener callbacks can run; it waits 8 s
                    // for the Linux DeviceImpl and 80 s otherwise, returning early on notify().
                    if (isLinuxDevice)
                        wait(timeoutMs);
                    else
                        wait(timeoutMs*10);
                    Thread.sleep(pollDelayMs);
                  } catch (USBException e) {
                    e.printStackTrace();
                  }
                }
            }
        }

        if (dfuDevice == null)
            return false;

        return recoverDfu(retries);
    }

    /**
     * Attempts are counted from 1, so retries=4 allows at most four control transfers 10 ms apart,
     * and the last USBException is rethrown. Retries of 1 or less give a single attempt.
     */
    static void controlWithRetry( Device device,
                                  ControlMessage message,
                                  int retries )
        throws IOException, InterruptedException
    {
        for(int tries=1; ; tries++)
            try
            {
                device.control(message);
                break;
            }
            catch ( USBException e )
            {
                if(tries < retries)
                {
                    Thread.sleep(10);
                    System.out.println("Retrying after USB Exception: " +
                                        e.getMessage());
                }
                else {
                    throw e;
                }
            }
    }

    /**
     * Sends one record (or the empty closing record when record is null)
     * and polls the device status until it is ready for more data.
     */
    void downloadRecord (Device dfuDev, SRecord record, int recordIndex)
    throws IOException, InterruptedException
    {
        // Polls status after sending one block. Error or non-OK status throws IOException;
        // dnload-idle or manifest-sync returns. Busy or manifest sleeps pollTimeout+1 ms, raised
        // to at least 20 ms once more than 200 ms have passed; with pollTimeout 5 the wait is 6 ms
        // early and 20 ms later. Over 8000 ms it throws an InterruptedException, which
        // downloadFirmwareFile() treats as a retryable failure.
        int extraWaitMs = 0, downloads = 0;
        ControlMessage m = new ControlMessage();

        m.setRequestType ((byte)0x21); // DFU Set Request on Interface
        m.setRequest ((byte)0x01);     // DFU Download Request
        m.setIndex ((short)defaultIndex);
        if(record != null) {
            m.setBuffer (record.format().getBytes());
        }
        else {
            // A zero-length download tells the DFU device that the transfer has ended.
            m.setBuffer (new byte[0]);
        }

            if(super.chooser != null)
               System.out.print("Downloading record " + recordIndex +
                                " len " + m.getLength());
        // wValue is the DFU block number; the increment changes only this method's copy.
        m.setValue ((short)recordIndex++);
        controlWithRetry(dfuDev,m,4 /* tries */);
        int totalExtraWaitMs = 0;
        while(true)
        {
            Thread.sleep (4);
           
            totalExtraWaitMs += 4;
            if (super.chooser != null)
                System.out.println("... getting status " +
                                    "(wait " + totalExtraWaitMs + " ms)");
            dfuStatus = new DfuStatusResponse(dfuDev);
            if (dfuStatus.isDfuError() || dfuStatus.status != DfuStatus.OK) {
                throw new IOException( "DFU_ERROR "
                        + dfuStatus.status.getCode() + ": "
                        + dfuStatus.status.getMessage() );
            }
            if (dfuStatus.isDfuDnloadIdle() || dfuStatus.isDfuManifestSync()) {
                break;
            }
            else if (dfuStatus.isDfuDnbusy() || dfuStatus.isDfuManifest()) {
                extraWaitMs = dfuStatus.pollTimeout + 1;
                if (totalExtraWaitMs > (timeoutMs/40) && extraWaitMs < (timeoutMs/400))
                    extraWaitMs = (timeoutMs/400);
                Thread.sleep (extraWaitMs);
                totalExtraWaitMs += extraWaitMs;
            }
            else if (++downloads > 10) {
                throw new IOException("Unexpected download state: " + dfuStatus.state);
            }
           
            if(totalExtraWaitMs > timeoutMs)
                throw new InterruptedException(
                        "Download getStatus() timed out.  Retrying file...");
            // Only download-busy keeps polling; every other state leaves after one pass.
            if(!dfuStatus.isDfuDnbusy()) {
                break;
            }
        }
    }

    /**
     * Reads the S0 header, then reads lines and offers each to current.merge() with a 240-byte
     * limit. When a merge is refused, current is sent and the new record takes its place.
     * recordIndex numbers the sent blocks from 0, and progress is reported per line against the
     * checksum's record count.
     */
    void downloadRecords (Device dfuDev, int linesRead,
                          BufferedReader fileReader) throws IOException, InterruptedException
    {
        SRecord current,next;
        int lineCount = 0;
        int recordIndex = 0;
        int maxBlockLength = 240;
       
        String line = fileReader.readLine();

        indicateProgress(null, lineCount++, super.firmwareChecksum.getRecordCount());
        // The file must open with an S0 header record; a file with no lines fails here on a null
        // line.
        if(!line.startsWith("S0"))
            throw new IOException("Invalid file header (should be Motorola S0-record): " + line);
        current = new SRecord(line);
       
        do {
            line = fileReader.readLine();
            indicateProgress(null, lineCount++, super.firmwareChecksum.getRecordCount());
            next = new SRecord(line);
            if(!current.merge (next, maxBlockLength))
            {
               downloadRecord(dfuDev,current, recordIndex++);
               current = next;
            }
        } while (line.startsWith ("S2"));

        downloadRecord (dfuDev, current, recordIndex++);

        downloadRecord (dfuDev, null, recordIndex++);
    }


    /**
     * Builds a fresh FirmwareChecksum whose record count supplies the progress totals, so it must
     * run before downloadFirmwareFile().
     */
    void parseFirmware() throws IOException
    {
        super.firmwareChecksum = new FirmwareChecksum();
        super.firmwareChecksum.computeCrc(super.upgradeFile);
    }

    /**
     * Each attempt reopens the file from the start, secures DFU mode with 5 retries and resends
     * every block from number 0. A USBException or InterruptedException counts one failed attempt;
     * after `tries` failures an IOException ends the upgrade.
     */
    public void downloadFirmwareFile (int linesRead, int tries)
        throws IOException, FileNotFoundException, InterruptedException
    {
        int tried = 0;

        do {
            FileInputStream diskFile = new FileInputStream (upgradeFile);
            InputStreamReader streamReader = new InputStreamReader (diskFile);
            BufferedReader fileReader = new BufferedReader	(streamReader);
           
            indicateProgress("Sending " + upgradeFile.getCanonicalPath() + " to Device...",
                              0,
                              super.firmwareChecksum.getRecordCount());
            // The file is closed here by hand because this call sits outside the try with the
            // finally block.
            if(!ensureDfuMode (5)) {
                diskFile.close();
                throw new IOException("Failed to acquire DFU Mode device!"
                                        + "\nTry restarting the upgrade utility.");
            }
            try {
                downloadRecords(dfuDevice,linesRead,fileReader);
                return;
            } catch (USBException e) {
                indicateProgress(e.getMessage(), 0, super.firmwareChecksum.getRecordCount());
                // Only the USB and timeout failures retry; other IOExceptions propagate.
                tried++;
            } catch (InterruptedException e) {
                indicateProgress(e.getMessage(), 0, super.firmwareChecksum.getRecordCount());
                tried++;
            } finally {
                diskFile.close();
            }
        } while (tried < tries);

        throw new IOException ("Repeated partial download failures.  Aborting!");
    }

    /**
     * Returns false when no upgrade file is set. Otherwise it downloads with up to 10 attempts,
     * then polls until manifest-sync, idle or manifest-wait-reset, and any state other than
     * manifest throws. Each manifest pass adds pollTimeout+2 ms toward a 3000 ms limit; with
     * pollTimeout 100 that is 102 ms per pass, and the 30th pass reaches 3060 and times out.
     */
    public synchronized boolean send2GestureProcessor (int linesRead)
    throws IOException, FileNotFoundException, InterruptedException
    {
        if (upgradeFile == null)
            return false;

        parseFirmware();
        downloadFirmwareFile(linesRead,10);
       
        indicateProgress("Waiting for Gesture Processor to verify download...");

        int totalWaitMs = 0;
        while(true)
        {
            dfuStatus = new DfuStatusResponse(dfuDevice);
            if (dfuStatus.isDfuError() || dfuStatus.status != DfuStatus.OK) {
                throw new IOException( "DFU_ERROR "
                        + dfuStatus.status.getCode() + ": "
                        + dfuStatus.status.getMessage() );
            }
            if(dfuStatus.isDfuManifestSync()
               || dfuStatus.isDfuIdle()
               || dfuStatus.isDfuManifestWaitReset()) {
                break;
            }
            else if(!dfuStatus.isDfuManifest()) {
                throw new IOException("Unexpected manifest state: " + dfuStatus.state);
            }
            Thread.sleep(dfuStatus.pollTimeout);
            totalWaitMs += dfuStatus.pollTimeout + 2;
            if(!dfuStatus.isDfuManifest() || totalWaitMs >= 3000)
                throw new InterruptedException(
                        "Firmware verify by Gesture Processor timed out!");
        }
       
        indicateProgress("...Firmware Upgrade Verified!");
        return true;
    }

    /**
     * Resets the application-mode device if present, else the DFU device, and flags that
     * application mode is awaited. It then waits up to waitForRebootMs or until deviceAdded()
     * notifies, and reports whether an application-mode device is now known.
     */
    synchronized boolean rebootAndWait( int retries, int firmwareStart,
                                        int waitForRebootMs )
        throws IOException, InterruptedException
    {
        if (appModeDevice != null) {
            resetDevice(appModeDevice, false);
        }
        else if (dfuDevice != null) {
            resetDevice (dfuDevice, false);
        }

        // Integer division shows whole seconds, so 8000 ms prints 8 and 2500 ms prints 2.
        indicateProgress("Waiting " + (waitForRebootMs/1000)
                + " seconds for gesture processor to reboot upgraded firmware from 0x"
                + Integer.toHexString(firmwareStart));
        wait (waitForRebootMs);
        return (appModeDevice != null);
    }

    synchronized boolean revertFirmware (int tries) throws IOException, InterruptedException
    {
        final int waitMs = 8000,
                  firmwareOffset = 0;

        indicateProgress("Reversion not yet supported.  Resetting device instead.");
        // Reversion amounts to a reset with an 8 s wait; the 0 offset is used only in the progress
        // message.
        return rebootAndWait (tries,firmwareOffset,waitMs);
       
    }

    public static void main (String [] args)
    {
        // Sized for the worst case of every argument being a file; fileCount tells how many
        // entries are filled.
        String[] firmwareFiles = new String[args.length];
        int fileCount = 0;
        boolean backupKonfig = false;
        boolean exitOnFinish = true;

        // Usage is printed only for a single argument containing '?', and the frame is still
        // created afterwards with no files.
        if(args.length == 1 && args[0].indexOf('?') != -1)
        {
            System.out.println("Usage:  \n\tjava [-classpath ?] " +
                                "quadevel.firmup.Upgrader [-options] " +
                                "firmwarefile configfileA configfileB ...");
            System.out.println("\tOptions:");
            System.out.println("\t\t-b\tUpgrade Backup Konfig & Exec too");
            System.out.println("\t\t-q\tClose window when upgrade done");
            System.out.println("\t\t-O\tOverride hardware version matching");
            System.out.println("\t\t-?\tPrint this usage info");
        }
        else for(int arg = 0; arg < args.length; arg++)
        {
            // Each letter is searched anywhere in a dash argument, so combined flags such as -bq
            // set both options.
            if(args[arg].startsWith("-")) {
                if (args[arg].indexOf('b') != -1) {
                    backupKonfig = true;
                }
                if(args[arg].indexOf('q') != -1) {
                    exitOnFinish = false;
                }
                if(args[arg].indexOf('O') != -1) {
                    Upgrader.setOverrideMatching();
                }
            }
            else {
                firmwareFiles[fileCount++] = new String(args[arg]);
            }
        }
        new UpgradeFrame(firmwareFiles,fileCount,backupKonfig,exitOnFinish);
    }

    /**
     * An IOException is thrown when the combo box has no host. The listener is registered before
     * the selected device is read, so hot-plug events from then on update the shared fields.
     */
    public USBupgrader (DeviceComboBox cmb) throws IOException
    {
        usbHelper = cmb;
        host = usbHelper.getHost();
        if (host==null) {
        	throw new IOException("USB is unavailable, can't run.");
        }
        host.addUSBListener (this);
        appModeDevice = usbHelper.getSelectedDevice();
    }

    public USBupgrader (String portName)
    throws IOException, SecurityException
    {
        // Builds a device list for vendor 0xe97 and prints the host and the device inside <!-- -->
        // markers on standard output. A null portName leaves appModeDevice null until
        // deviceAdded() supplies one.
        usbHelper = new DeviceComboBox(0xe97);
        host = usbHelper.getHost();
        if (host==null) {
        	throw new IOException("USB is unavailable, can't run.");
        }
        System.out.println("<!-- "+host+" -->");
        host.addUSBListener (this);

        if (portName != null)
        {
            appModeDevice = host.getDevice(portName);
            if (appModeDevice==null) {
            	throw new IOException("app_mode_device missing or bad port identifier string.");
            }
            System.out.println("<!-- "+appModeDevice+" -->");
            DeviceComboBox.verifyDevice(appModeDevice,true,true,false);
            usbHelper.setSelectedItem(appModeDevice);
            // Only a device that is not vendor 0xe97, or has a zero low byte, is scanned for a DFU
            // runtime interface; otherwise dfuInterfaceIndex stays -1 and the vendor detach is
            // used.
            if( DeviceComboBox.getVendorId(appModeDevice)!=0xe97
                || DeviceComboBox.getProductIdLowByte(appModeDevice)==0 )
               findAppModeInterface();
        }

    }

}
