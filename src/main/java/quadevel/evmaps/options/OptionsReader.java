/*
 * Sends vendor USB control transfers to a device to read its 64-byte configuration, send or store
 * settings taken from a GlobalFeatureSelector, trigger default handling, and poll its status. Each
 * method builds a fresh ControlMessage, sets the request fields and a buffer, then calls
 * device.control. Reads return data through the same buffer, which the transfer fills in place.
 * The two wait methods loop over isBusy or the imager diagnostics, sleeping a fixed step between
 * checks.
 */
package quadevel.evmaps.options;

import quadevel.firmup.ConfigBlock;
import quadevel.firmup.Diagnostics;
import quadevel.hid.Packet;

import java.io.IOException;

import usb.core.ControlMessage;
import usb.core.Device;

public class OptionsReader {

  /**
   * Wraps the message's buffer, as it stands after the transfer, in a new Packet.
   */
  public static Packet readConfiguration(Device device) throws IOException {
    ControlMessage message = new ControlMessage();
    Packet result = null;
    // 0xC0 marks a device-to-host vendor request to the device; the 0x40 used by the other write
    // methods marks host-to-device.
    message.setRequestType((byte)0xC0);
    message.setRequest((byte)0x31);
    message.setIndex((short)0x00);
    message.setValue((short)0x00);
    message.setBuffer(new byte[64]);
    device.control(message);
    result = new Packet();
    result.setData(message.getBuffer());
    return result;
  }

  public static void writeSettings(Device device, GlobalFeatureSelector feature) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0x40);
    message.setRequest((byte)0x30);
    message.setIndex((short)0x00);
    message.setValue((short)0x00);
    // The payload is whatever the selector saves; this and storeSettings differ only in request
    // code, 0x30 versus 0x34.
    message.setBuffer(feature.save().getData());
    device.control(message);
  }

  public static void storeSettings(Device device, GlobalFeatureSelector feature) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0x40);
    message.setRequest((byte)0x34);
    message.setIndex((short)0x00);
    message.setValue((short)0x00);
    message.setBuffer(feature.save().getData());
    device.control(message);
  }

  public static void revertSettings(Device device) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0x40);
    message.setRequest((byte)0x35);
    message.setValue((short)0x00);
    // A zero-length buffer means the request carries no data stage.
    message.setBuffer(new byte[0]);
    device.control(message);
  }

  public static void makeDefault(Device device) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0x40);
    message.setRequest((byte)0x38);
    // Index is 1 here and in restoreDefaults, while the other requests use 0.
    message.setIndex((short)0x01);
    message.setValue((short)0x00);
    message.setBuffer(new byte[0]);
    device.control(message);
  }

  public static void restoreDefaults(Device device) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0x40);
    message.setRequest((byte)0x39);
    message.setIndex((short)0x01);
    message.setValue((short)0x00);
    message.setBuffer(new byte[0]);
    device.control(message);
  }

  public static boolean isBusy(Device device) throws IOException {
    ControlMessage message = new ControlMessage();
    message.setRequestType((byte)0xC0);
    message.setRequest((byte)0x3F);
    message.setIndex((short)0x00);
    message.setValue((short)0x00);
    // The buffer is held in a local so the byte the device writes can be read after control
    // returns; any nonzero byte counts as busy.
    byte[] buffer = new byte[1];
    message.setBuffer(buffer);
    device.control(message);
    return (buffer[0] != 0);
  }

  // Polls the imager diagnostics every 250 ms until the device reports a usable state or the timeout (ms) passes.
  public static boolean waitReady(Device device, int timeout) throws IOException, InterruptedException{
    Packet report;
    // Count adds up sleep time only, so time spent in the diagnostics call is not counted; with a
    // timeout of 1000 there are four reads (count 250, 500, 750, 1000). The do-while reads once
    // even for a zero timeout.
    int count = 0;
    do {
      report = Diagnostics.getImagerDiagnostics(device);
      ConfigBlock config = new ConfigBlock(report);
      boolean ready = config.isUsable();
      if (ready) return true;
      Thread.sleep(250);
      count += 250;
    } while (count < timeout);
    return false;
  }

  // Polls the busy flag every 100 ms until it clears or the timeout (ms) passes; errors are printed and count as a timeout.
  public static boolean waitNotBusy(Device device, int timeout) {
    // With a timeout of 350, checks run at count 0, 100, 200 and 300, then the loop ends at 400.
    int count = 0;
    try {
      do {
        boolean busy = isBusy(device);
        if (busy == false) return true;
        Thread.sleep(100);
        count += 100;
      } while (count < timeout);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

}
