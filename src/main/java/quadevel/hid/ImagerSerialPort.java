/*
 * Serves a single TCP client as the byte stream for the inherited reader thread: the constructor
 * binds a server socket, blocks until a client connects, then starts the thread, and the accepted
 * socket's streams become inStream and outStream. readPacket finds the 0xAA 0x55 sync pair,
 * decodes a 9-byte header and an optional data sub-packet, checks both checksums and passes good
 * packets to enqueue. enqueue hands ACKs to the sender waiting on lastPacket and puts every other
 * packet in a bounded ring queue that is indexed by putIndex and takeIndex. A lost connection, on
 * read or on write, makes the code wait for a new client on the same server socket.
 */
package quadevel.hid;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ImagerSerialPort extends BufferedReaderThread {

	private int port;
	private int backlog;
	private ServerSocket serverSocket;
	/**
	 * Only the latest accepted client is kept; each new accept replaces it.
	 */
	private Socket clientSocket;
	/**
	 * Holds the 9 header bytes that follow the sync pair: type, flags, sequence (4 bytes,
	 * little-endian), data length (2 bytes, little-endian) and header checksum.
	 */
	private byte[] headerBuffer = new byte[9];
	/**
	 * Kept as ints so they compare directly with read() results, which are 0 to 255 rather than
	 * signed bytes.
	 */
	private int[] syncPattern = { 0xAA, 0x55 };
	
	/**
	 * Blocks until a client connects, then swaps in its streams so later reads and writes use the
	 * new connection; any failure ends the process with status -1.
	 */
	private void acceptClient() {
		try {
			SurfaceConfig.logInfo("Waiting for connection from remote client...");
			clientSocket = serverSocket.accept();
			SurfaceConfig.logInfo(clientSocket.toString());
			inStream = clientSocket.getInputStream();
			outStream = clientSocket.getOutputStream();
		} catch (Exception e) {
			SurfaceConfig.logInfo("Error accepting socket on port " + port);
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Binds the server socket, with backlog as the length of the pending-connection queue, then
	 * waits for the first client, so it does not return until one connects.
	 */
	protected void openPort() throws IOException {
        serverSocket = new ServerSocket(port, backlog);
        SurfaceConfig.logInfo(serverSocket.toString()); 
        acceptClient();
    }
    
    /**
     * Reports only whether the server socket exists, not whether a client is currently connected.
     */
    public boolean isConnected() {
        if (serverSocket != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Holds the outStream lock so concurrent writers cannot interleave frames. On SocketException
     * it waits for a new client, and the packet that failed is not written again; other
     * IOExceptions reach the caller.
     */
    public void writePacket(Packet p) throws IOException {
		try {
			synchronized(outStream) {
				p.writeTo(outStream);
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
			SurfaceConfig.logInfo("Trying to accept another connection from remote client...\n");
			acceptClient();
		}
	}
    
	 /**
	  * Reads one framed packet. Returns -1 when a packet was enqueued or when no sync pair was
	  * found before end of stream; otherwise it returns a checksum byte taken from the rejected
	  * frame.
	  */
	 protected int readPacket(int lastByte) {
	     int result = -1;
	    try {
			synchronized(inStream) {
			    if (syncToHeader(lastByte)) {
					Packet p = new Packet();                     
					int n = readBytes(headerBuffer);
					if (n >= 0 && n == headerBuffer.length) {
					    p.setMsgType(headerBuffer[0]);
					    p.setMsgFlags(headerBuffer[1]);
					    // Sequence is little-endian, so bytes 01 02 00 00 give 0x201 (513). Each
					    // byte is masked first so that sign extension of bytes at or above 0x80
					    // does not spill into higher bits.
					    headerWord = (0xFF & (int)headerBuffer[2]) 
							| ((0xFF & (int)headerBuffer[3]) << 8) 
							| ((0xFF & (int)headerBuffer[4]) << 16)
							| ((0xFF & (int)headerBuffer[5]) << 24);
					    p.setSequence(headerWord);
					    // Length is a 16-bit little-endian value, so 0x10 0x00 gives 16. Values up
					    // to 65535 can arrive here; allocateData below throws for any above
					    // MAX_DATA_LENGTH, and the catch at the end handles it.
					    p.setDataLength((0xFF & (int)headerBuffer[6]) 
								        | (
								          (0xFF & (int)headerBuffer[7]) << 8
									     )
									  );
					    int headerChecksum = (int)(headerBuffer[8]) & 0xFF;
						int expectedChecksum = p.computeHeaderChecksum();
						// A header checksum mismatch drops the frame without reading any data
						// bytes, and the next call resyncs on 0xAA 0x55 from wherever the stream
						// now stands.
						if (headerChecksum != expectedChecksum) {
					    	SurfaceConfig.logInfo("\tHost got header checksum 0x" + Integer.toHexString(headerChecksum) + " expected 0x" + Integer.toHexString(expectedChecksum));
					    	String hexbytes = "\tHeader bytes ";
							for (int byteCount = 0; byteCount < headerBuffer.length; byteCount++) {
								hexbytes += Integer.toHexString(0xFF & (int)headerBuffer[byteCount]) + " ";
							}
							SurfaceConfig.logInfo(hexbytes);
					    	result = headerChecksum;
						}
					    else {
					    	if (p.getDataLength() > 0) {
								p.allocateData();
								int numBytes = readBytes(p.getData());
								if (numBytes >= 0 && numBytes == p.getDataLength()) {
								    // The data checksum is the single byte after the data; read()
								    // returns -1 at end of stream, which never equals a computed
								    // checksum (0 to 255).
								    int cksum = inStream.read();
								    if (cksum != p.computeDataChecksum()) {
										SurfaceConfig.logInfo("\tHost got data checksum 0x" + Integer.toHexString(cksum) + " expected 0x" + Integer.toHexString(p.computeDataChecksum()) + " msgtype 0x" + Integer.toHexString(0xFF & p.getMsgType()));
										result = cksum;
								    }
								    else {
								    	enqueue(p);
										result = -1;
								    }
								}
								else {
								    SurfaceConfig.logInfo(numBytes + "/" + p.getDataLength() + "\tTime-out or EOF reading data sub-packet\n");
								    result = headerChecksum;
								}
							}
							else { // Data length == 0
								// With no data, no data checksum byte follows, so the packet is
								// complete after the header.
								enqueue(p);
								result = -1;
							}
					    }
					}
					else {
					    SurfaceConfig.logInfo(n + "/" + headerBuffer.length + "Packet header read timed out!\n");
					    result = (int)headerBuffer[8];
					}
			    }
			}
	    } catch(IOException ioe) {
			// Errors whose message starts with readBulk are handled as USB read errors. A
			// non-responding device is only reported; other such errors reopen the port, and the
			// process exits if reopening fails.
			if (ioe.getMessage().startsWith("readBulk")) {
			    if (ioe.getMessage().startsWith("readBulk -- USB device not responding")) {
				System.out.println(ioe.getMessage());
			    }
			    else {
				ioe.printStackTrace();
				if (!reopenPort(100)) {
				    System.exit(-1);
				}
			    }				
			}
			else if (isConnected()) {
			    ioe.printStackTrace();
			    // The connection is lost (for example reset): wait for another client, as
			    // writePacket does, unless the port is being closed.
			    if (running) acceptClient();
			}
	    }

	    return result;
	}

	 /**
	  * Consumes bytes until 0xAA 0x55 has been seen, then leaves the stream at the first header
	  * byte; returns false on end of stream, once another client has connected.
	  */
	 boolean syncToHeader(int lastByte) throws IOException {
	    // matchIndex tracks the usual prefix match, while matchIndex2 restarts a match on the byte
	    // after a partial one, so a repeated 0xAA is not lost. For AA AA 55: the first AA sets
	    // matchIndex to 1, the second fails matchIndex but sets matchIndex2 to 1, and 55 completes
	    // matchIndex2.
	    int matchIndex = 0;
	    int matchIndex2 = 0;
	    int cycles = 0;
	    // A 0xAA left over from the caller counts as an already-read first sync byte, so with
	    // lastByte 0xAA a following 0x55 completes sync with cycles at 2.
	    if (lastByte == syncPattern[0]) {
			matchIndex = 1;
			cycles = 1;
	    }

	    int tempByte;
	    while ((tempByte = inStream.read()) >= 0) {
			cycles++;
			if (matchIndex > 0 || matchIndex2 > 0) {
				if (tempByte == syncPattern[matchIndex2]) {
					matchIndex2++;
					if (matchIndex2 == syncPattern.length) {
						// cycles counts consumed bytes, so the minimal AA 55 gives 2, and only
						// extra bytes trigger the warning.
						if (cycles > 2) {
							SurfaceConfig.logInfo("\t\tWarning: Wasted " + cycles + " bytes to reacquire sync!");
						}
						return true;
					}
				}
				else {
					matchIndex2 = 0;
				}
			}
			if (tempByte == syncPattern[matchIndex]) {
				matchIndex++;
				if (matchIndex == syncPattern.length) {
					if (cycles > 2) {
						SurfaceConfig.logInfo("\t\tWarning: Wasted " + cycles + " bytes to reacquire sync!");
					}
					return true;
				}
			}
			else {
				matchIndex = 0;
			}
	    }
	    
	     SurfaceConfig.logInfo("\t\tSync byte read EOF or timed out!\n");
	     // The client has gone: wait for another one, as writePacket does.
	     acceptClient();
	     return false;
	 }

	
	// ACKs wake the sender waiting on the last packet; all other packets go to the receive queue
	protected void enqueue(Packet p) {
		if (p.getMsgType() == Packet.MSG_ACK || p.getMsgType() == Packet.MSG_ACK_RETRY) {
			// Reads lastPacket once into a local so the comparison, the update and the notify all
			// use the same packet even if the field changes meanwhile.
			Packet lastp = this.lastPacket;
			int ackId = p.getSequence();
			// An ACK whose sequence does not match lastPacket.ackId is dropped; it is logged only
			// when some packet is waiting.
			if (lastp == null || ackId != lastp.ackId) {
				if (lastp != null) {
					SurfaceConfig.logInfo("Warning:  got ACK " + Integer.toHexString(ackId) + " which doesn't match packet waiting for ACK: " + Integer.toHexString(lastp.ackId));
				}
			}
			else {
				// The update happens under the packet's own monitor, which notify requires the
				// caller to hold.
				synchronized(lastp) {
					if (lastp.ackReceived == ackId) {
						SurfaceConfig.logInfo("Got Extra ACK for packet:  " + Integer.toHexString(lastp.ackReceived));
					}
					else {
						lastp.ackReceived = ackId;
					}
					if (p.getMsgType() == Packet.MSG_ACK_RETRY) {
						lastp.ackRetry = true;
					}
					lastp.notify(); // wake up this.lastPacket sender if waiting for response
				}
			}
		} 
		else {
			synchronized(queue) {				/* wait for room in queue: */
				// The ring is full when putIndex is queue.length ahead of takeIndex. With length
				// 8, putIndex 8 and takeIndex 0 give 9 > 8, so the reader waits here until queue
				// is notified.
				while ((putIndex - takeIndex) + 1 > queue.length) {
					try {
						queue.wait();
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				  // A settings packet also replaces settings, which getSettings polls, and it is
				  // still queued like any other packet.
				  if (p.getMsgType() == Packet.MSG_SETTINGS) {
					settings = new SurfaceConfig(p);
				}
				// Indices only grow; the slot is the index masked with queueMask.
				queue[(putIndex & queueMask)] = p;
				putIndex++;
				queue.notifyAll();
			}
		}
	}

	/**
	 * Requests settings until the reader thread has stored an initialized SurfaceConfig, pausing
	 * 100 ms between requests. With maxRetries 2 it sends three requests (retries 0, 1, 2) before
	 * returning the uninitialized settings; an IOException or an interrupt returns the current
	 * settings at once.
	 */
	public SurfaceConfig getSettings(int maxRetries) {
	    if (settings.initialized) return settings;
	    int retries = 0;
	    while (!settings.initialized) {
			if (retries > maxRetries) {
				System.out.println("Too many retries (" + retries + ") getting imager version.  Using default.");
				return settings;
			}
			try {
				SurfaceConfig.requestSettings(this);
				Thread.sleep(100);
				retries++;
			}
			catch(IOException e) {
				e.printStackTrace();
				return settings;
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				return settings;
			}
	    }
	    return settings;
	}

	/**
	 * openPort runs first, so construction blocks until a client connects. The thread gets
	 * below-normal priority and shortTimeoutMs before start, so it begins with both; any failure
	 * clears serverSocket and exits with -1.
	 */
	public ImagerSerialPort(int port, int backlog) {
		try {
			this.port = port;
			this.backlog = backlog;
			openPort();
	       	this.setPriority(Thread.NORM_PRIORITY - 1);
			shortTimeoutMs = 10000;
			this.start();
		}
		catch(Exception e) {
			SurfaceConfig.logInfo("Error initializing ImagerSerialPort socket/thread");
			e.printStackTrace();
			serverSocket = null;
			System.exit(-1);
		}
	}
}
