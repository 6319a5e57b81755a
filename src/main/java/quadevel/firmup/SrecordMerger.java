package quadevel.firmup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Merges one or more S-record files into a destination file.
 */

public class SrecordMerger {

  /**
   * File copyright statement
   */
  public static final String COPYRIGHT =
      "(C) Copyright Acme Devices, Inc. 2000.  All rights reserved.";

  /**
   * Address mask applied to verify header addresses; -fivrange crops it
   * from 24 to 20 bits.
   */
    static int addressMask = 0x00ffffff;

  /**
   * Output stream for the merged file; writer wraps it, and close() and flush() act on both,
   * writer first.
   */
  private FileWriter fileWriter;
  private BufferedWriter writer;
  /**
   * Running totals over every S2 record written to the merged file, including fill, header and
   * copied records.
   */
  FirmwareChecksum checksum;
  /**
   * When set, records are written relative to the first written record's address, so the merged
   * image starts at 0.
   */
  boolean shiftOrigin;

  public int getByteCount() {
      return checksum.byteCount;
  }

  public int getStartAddress() {
      return checksum.getStartAddress();
  }

  public void addFileByName(String fileName, boolean insertHeader, FirmwareHeader opts)
  throws IOException{
	  addFile(new File(fileName), insertHeader, opts);
  }

  /**
   * Adds a file to the output file for merging the S-records 
   * @param file input file
   **/
  public void addFile(File file, boolean insertHeader, FirmwareHeader opts)
      throws IOException {

    // The null test fails first, but the message then calls getCanonicalPath on null, so a null
    // file ends in a NullPointerException.
    if(file == null || !file.canRead()){
        throw new FileNotFoundException("Cannot find or read file:  "+
        file.getCanonicalPath());
    }
    // The header goes in before the file's own records, so it occupies the 64 bytes just below the
    // image start.
    if(insertHeader) {
        insertVerifyHeader(file, opts);
    }
    copyRecords(file);
  }

  void copyRecords(File file)
    throws IOException {

    FileInputStream stream = new FileInputStream(file);
    InputStreamReader streamReader = new InputStreamReader(stream);
    BufferedReader reader = new BufferedReader(streamReader);

    String line = reader.readLine();
    if(line == null || !line.startsWith("S0")) {
        throw new IOException("Invalid file header (should be Motorola S0-record): "+line);
    }
    // Copies the run of S2 records after the S0 header and stops at the first S8, at any other
    // record type, or at end of file when no S8 appears.
    for(;;) {
        if(line.startsWith("S2")) {
            SRecord rec = new SRecord(line);
            // Adding before formatting matters: the first record added sets the start address that
            // the offset form subtracts.
            checksum.addRecord(rec);
            if(!shiftOrigin){
                writer.write(rec.format());
            } else {
                writer.write(rec.formatWithOffset(checksum.getStartAddress()));
            }
        }
        if(line.startsWith("S8")) {
            break;
        }
        line = reader.readLine();
        if(line == null || !line.startsWith("S2")&&!line.startsWith("S8")) {
            break;
        }
    }
    System.out.println("...finished merging "+file);

    reader.close();
    stream.close();
  }

  /**
   * Writes S2 records of fillByte from the current end of written data up to voidEndAddress,
   * exclusive, in chunks of at most 32 bytes.
   */
  void fillVoid(int voidEndAddress, int fillByte)
  throws IOException {
      //the byte count tracks the empty space between origin and here
      int voidStartAddress = checksum.getByteCount();
      //increment voidStart by file StartAddress if not for origin shift
      if(!shiftOrigin) {
          // Without an origin shift the byte count is relative to the start, so the absolute
          // address is start plus count. This assumes everything written so far is contiguous from
          // the start address.
          voidStartAddress += checksum.getStartAddress();
      }
      if(shiftOrigin) {
          // With an origin shift, output addresses are relative, so the end is moved into the same
          // frame.
          voidEndAddress -= checksum.getStartAddress();
      }
      System.out.println("Filling void 0x"+Integer.toHexString(voidStartAddress)
                         +"-0x"+Integer.toHexString(voidEndAddress)
                         +" with 0x"+Integer.toHexString(fillByte));
      int[] fillData = new int[32];
      for(int i = 0; i<fillData.length; i++) {
          fillData[i] = fillByte;
      }
      // Nothing is written when the end is at or below the current position. Example: start 0x100,
      // end 0x145 gives records of 32, 32 and 5 bytes.
      while(voidStartAddress < voidEndAddress) {
          int dataLength = fillData.length;
          if(dataLength > (voidEndAddress - voidStartAddress)){
              dataLength = voidEndAddress - voidStartAddress;
          }
          SRecord fillRec = new SRecord("S2", voidStartAddress, fillData, dataLength);
          writer.write(fillRec.format());
          checksum.addRecord(fillRec);
          voidStartAddress += dataLength;
      }
  }

  /**
   * Inserts a verify header into this firmup S-record download,
   * followed by 32 zeroed bytes which are reserved for the rest of the header.
   * @param file - the file for which this header is written
   */
  void insertVerifyHeader(File file, FirmwareHeader opts)
      throws IOException {
    // A separate checksum scans the whole input file first, so the header can carry that image's
    // CRC and size before its records are copied.
    FirmwareChecksum certChecksum = new FirmwareChecksum();
    certChecksum.computeCrc(file);
    // The header sits 64 bytes below the image, masked to 24 or 20 bits. Example: an image at
    // 0x10040 puts the header at 0x10000.
    int certStartAddress = (certChecksum.getStartAddress()-64)&addressMask;
    if(opts.padWithFF){
        // Padding must happen before the shift adjustment below, because fillVoid applies its own
        // shift.
        fillVoid(certStartAddress, 0xff);
    }
    // With an origin shift the header is written relative to the first record, which is this
    // header itself when nothing has been written yet.
    int origin = 0;
    if(shiftOrigin) {
        origin = checksum.getByteCount()==0 ? certStartAddress : checksum.getStartAddress();
    }
    // The header address must sit on a 2 KiB boundary, meaning its low 11 bits are zero.
    if(((certStartAddress-origin)&0x7ff)!=0) {
        throw new IOException("ERROR: Firmware image "+file+" starts at 0x"
                              +Integer.toHexString(certChecksum.getStartAddress())
                              +" and is not aligned for insertion of a 64-byte verify header!!");
    }
    // buildHeader reads the CRC and counts from opts.checksum, so this assignment must come before
    // the call.
    opts.checksum = certChecksum;
    int[] certData = opts.buildHeader(8);
    // Only the first 32 of the header's 64 bytes carry data. The next record writes the remaining
    // 32 as zeros.
    SRecord certRec = new SRecord("S2", certStartAddress, certData, 32);
    writer.write(certRec.formatWithOffset(origin));
    checksum.addRecord(certRec);
    //insert empty record for the rest of the header
    int[] emptyData = new int[32];
    SRecord emptyRec = new SRecord("S2", certStartAddress+32, emptyData, emptyData.length);
    writer.write(emptyRec.formatWithOffset(origin));
    checksum.addRecord(emptyRec);
    System.out.println("Inserted verify header for '"+file.getName()
                       +"' at: 0x"+Integer.toHexString(certStartAddress-origin));
  }

  /**
   * Ends the file with either a fixed S8 record or an S8 record carrying the totals for the whole
   * merged image, then closes the merger, so no records can be added after this.
   */
  public void writeTrailer(boolean withTrailer, FirmwareHeader opts)
      throws IOException {
    //add trailer
    flush();
    if(!withTrailer){
      writer.write("S804000000FB");
    } else {
        //insert FlashUpInfo
        opts.checksum = checksum;
        int[] flashupInfoData = opts.buildHeader(8);
        // The S8 record is not added to the checksum, so the reported totals count S2 data only.
        SRecord flashupInfoRec = new SRecord("S8", 0, flashupInfoData, 32);
        writer.write(flashupInfoRec.format());
        System.out.println("S8 Terminated with FLASH image CRC32: 0x"
                               +Integer.toHexString(checksum.getCrc()));
    }
    writer.newLine();
    flush();
    close();
  }

  public void close()
      throws IOException {
    writer.close();
    fileWriter.close();
  }
  
  public void flush()
    throws IOException {
    writer.flush();
    fileWriter.flush();
  }

  /**
   * Parses a decimal or 0x-prefixed hexadecimal number.
   * @param us text to parse
   * @return parsed value
   */
  static int parseNumber(String us) {
      int num = 0;
      if(us.startsWith("0x")) {
          num = Integer.parseInt(us.substring(2),16);
      } else {
          num = Integer.parseInt(us,10);
      }
      return num;
  }

  /**
   * Must run after writeTrailer has closed the merged file. An existing suffix ends the whole
   * process without changing the file.
   */
  public static void appendDfuSuffix(String fileName, FirmwareHeader opts)
  throws IOException {
      //let's tack on the USB DFU suffix info while we have the file open:
      RandomAccessFile aFile = new RandomAccessFile(fileName, "rw");
      DfuSuffix dfuSuffix = new DfuSuffix(aFile);
      if(dfuSuffix.isSuffixFound()){
          System.out.println("valid dfu suffix found\n");
          System.out.println("delete suffix before making changes\n");
          System.exit(0);
      }
      dfuSuffix.setIdProduct(opts.idProduct);
      dfuSuffix.setIdVendor(opts.idVendor);
      dfuSuffix.setIdDevice(opts.idDevice);
      dfuSuffix.appendSuffix(aFile);
      System.out.println("USB DFU suffix appended to: "+fileName);
      aFile.close();
  }

  /**
   * Command-line entry point; run without arguments or with -? for usage.
   * @param args
   */
  public static void main(String[] args) {
      String[] mergeFiles = new String[args.length];
      boolean[] addHeader = new boolean[args.length];
      FirmwareHeader[] headerOpts = new FirmwareHeader[args.length];
      // ops holds the -t options, all zero without -t. lastOpts points at the most recent -h or -t
      // options, and the value flags that follow apply to that set.
      FirmwareHeader ops = new FirmwareHeader();
      FirmwareHeader lastOpts = null;
      String resultFile = null;
      int fileIndex = 0;
      boolean addTrailer = false;
      boolean addDfuSuffix = false;
      boolean shiftOrigin = false;
      if(args.length==0||(args.length==1&&args[0].indexOf('?')!=-1)){
          System.out.println("Usage:  \n\tjava [-classpath ?] quadevel.firmup.SrecordMerger " 
                             + "mergeFile [-options name8] sourcefileA [-options name8] sourcefileB [-options name8] sourceFileC ...");
          System.out.println("\tOptions:");
          System.out.println("\t\t-h name8\tInsert Firmware Verify Header with given name");
          System.out.println("\t\t-t name8\tAppend Verify Trailer to S8 record");
          System.out.println("\t\t-sur ###\tOverride surface dielectric strength");
          System.out.println("\t\t-key ###\tSpecify Key Matrix/Arrangement Version ");
          System.out.println("\t\t-loc ###\tSpecify Country Code for USB Localization ");
          System.out.println("\t\t-pid ###\tSpecify USB Product ID");
          System.out.println("\t\t-did ###\tSpecify USB Device ID (firmware version)");
          System.out.println("\t\t-vid ###\tSpecify USB Vendor ID for USB DFU suffix");
          System.out.println("\t\t-dfu ###\tApply USB DFU suffix to mergeFile");   
          System.out.println("\t\t-org0   \tShift address origin of merged file to 0");   
          System.out.println("\t\t-fivrange   \tCrop merged addresses from 24 to 20 bits for FIV serial flash forwards compatibility");    
          System.out.println("\t\t-?\tPrint this usage info");           
          System.exit(0);                                          
      }else{
          //look for arguments
          for(int index = 0;index < args.length;index++) {
              if(args[index].startsWith("-")){
                    if(index == 0){
                    System.out.println("WARNING:  First command-line argument must be filename for merged S-records\n");
                       System.exit(0);
                    }else{
                        if(args[index].equals("-h")) {
                            // fileIndex is the index of the next source file, so -h applies to the
                            // file that follows it.
                            addHeader[fileIndex] = true;
                            lastOpts = new FirmwareHeader();
                            headerOpts[fileIndex] = lastOpts;
                            if(++index < args.length) lastOpts.name = args[index];
                        } else if(args[index].equals("-t")) {
                            addTrailer = true;
                            lastOpts = new FirmwareHeader();
                            ops = lastOpts;
                            if(++index < args.length) lastOpts.name = args[index];
                        } else if(args[index].equals("-pid")) {
                            // A value flag given before any -h or -t leaves lastOpts null and throws
                            // a NullPointerException. The same holds for -FF.
                            if(++index < args.length) lastOpts.idProduct = parseNumber(args[index]);
                        } else if(args[index].equals("-did")) {
                            if(++index < args.length) lastOpts.idDevice = parseNumber(args[index]);
                        } else if(args[index].equals("-vid")) {
                            if(++index < args.length) lastOpts.idVendor = parseNumber(args[index]);
                        } else if(args[index].equals("-sur")) {
                            if(++index < args.length) lastOpts.dfuVersion = parseNumber(args[index]);
                        } else if(args[index].equals("-key")) {
                            if(++index < args.length) lastOpts.bcdDevice = parseNumber(args[index]);
                        } else if(args[index].equals("-loc")) {
                            if(++index < args.length) lastOpts.dfuFlags = parseNumber(args[index]);
                        } else if(args[index].equals("-FF")) {
                            lastOpts.padWithFF = true;
                        } else if(args[index].equals("-dfu")) {
                            addDfuSuffix = true;
                        } else if(args[index].equals("-org0")) {
                            shiftOrigin = true;
                        } else if(args[index].equals("-fivrange")) {
                            // The mask is static, so it applies to every header computed after
                            // this, whatever its position on the command line.
                            addressMask = 0xfffff;
                        } else {
                            System.out.println("Unrecognized option:  "+args[index]);
                        }
                    }
              }else{
                  if(index == 0){
                      resultFile = new String(args[index]);
                  }else{
                      mergeFiles[fileIndex++] = new String(args[index]);
                  }
              }
          }
      }
      // The first argument must be the output file and at least one source file must follow.
      if(resultFile!=null&&fileIndex > 0){
          try {
              SrecordMerger merger = new SrecordMerger(resultFile, shiftOrigin);
              //merge all the files, with [optional] headers if they were specified
              for(int index = 0;index < fileIndex;index++) {
                  merger.addFileByName(mergeFiles[index], addHeader[index], headerOpts[index]);
              }
              //use the trailer options for writing final trailer
              merger.writeTrailer(addTrailer, ops);
              System.out.println("Files above merged into: "+resultFile
                                 +" with checksum 0x"+Integer.toHexString(merger.checksum.getSum())
                                 +" & total bytecount 0x"+Integer.toHexString(merger.checksum.getByteCount()));
              if(addDfuSuffix){
                  //uses the trailer options
                  appendDfuSuffix(resultFile, ops);
              }
          } catch(IOException ioe) {
              ioe.printStackTrace();
          }
      }else{
          System.out.println("Couldn't find anything to do!\n");
      }
  }

  public SrecordMerger(String fileName, boolean shift)
  throws IOException {
    shiftOrigin = shift;
    // Creates or truncates the output file and writes the fixed S0 header line at once.
    fileWriter = new FileWriter(fileName);
    writer = new BufferedWriter(fileWriter);
    //add header
    writer.write("S004000000FB");
    writer.newLine();
    checksum = new FirmwareChecksum();
  }
}
