/*
 * Buffers decoded device packets between a reader thread and the threads that consume them. run()
 * calls the subclass's readPacket over and over, passing back each call's return value. The
 * subclass calls enqueue for each decoded packet, and other threads take packets with dequeue. The
 * queue is a fixed ring guarded by its own monitor, so the producer blocks while it is full and
 * consumers block while it is empty. Subclasses supply port opening, packet output and the
 * connection check, and stopReading ends the loop once the current read returns.
 */
package quadevel.hid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public abstract class BufferedReaderThread extends Thread implements PacketHandler {

	
	public static final String COPYRIGHT = "(C) Copyright Example Devices, Inc. 2000.  All rights reserved.";


	/**
	 * Capacity must stay a power of two because slots are picked with & queueMask: with 4 and mask
	 * 3, putIndex 5 maps to slot 1.
	 */
	protected int queueCapacity = 4;
	protected int queueMask = queueCapacity -1;
	protected Packet[] queue = new Packet[queueCapacity];
	/**
	 * Both indices only grow, and their difference is the number of queued packets, which stays
	 * correct when they wrap past Integer.MAX_VALUE.
	 */
	protected int putIndex = 0;
	protected int takeIndex = 0;

	protected int lastSeq = 0;
	protected boolean flushing = false;
	protected int randomSeed = new Random().nextInt();
    protected Packet lastPacket;
    protected SurfaceConfig settings = new SurfaceConfig();
	protected InputStream inStream;
	protected OutputStream outStream;

    int headerWord = 0;
	protected boolean running = true;

	protected int shortTimeoutMs = 1000;
	protected int longTimeoutMs = 5000;

	/** Open the fingerboard.  Will throw an IOException if the port is not available. */
	protected abstract void openPort() throws IOException;

	/** Close all resources */
	public void close() throws IOException {
		// Clearing running makes run() exit once the current readPacket call returns.
		stopReading();
		if (inStream != null) inStream.close();
		if (outStream != null) outStream.close();
	}

	/** read-loop thread interface */
	protected abstract int readPacket (int lastChecksum);

	/** Write a Packet to the device.
	 * @param packet Outbound packet.
	 * @throws IOException if USB driver or connection goes bad. */
	public abstract void writePacket (Packet packet) throws IOException;

	/** Send a packet; returns true once it has been written.
	 * @param packet Outbound packet. */
	public boolean sendPacket(Packet packet) throws IOException {
		writePacket(packet);
		return true;
	}

	abstract public boolean isConnected();

	public abstract SurfaceConfig getSettings (int connectTry);

	public void stopReading() {
		running = false;
	}


	public void run() {
		int chkSum = -1;
		while (running) {
			// The previous result is fed back in; in the USB subclass it is a byte count, a
			// checksum or -1.
			chkSum =  readPacket(chkSum);
		}
	}


	protected int readBytes (byte[] readBuffer) throws IOException {

		return inStream.read(readBuffer);
	}


	protected void enqueue(Packet p) {
		synchronized (queue) {
			// Waits while four packets are already queued, since adding one more would exceed the
			// capacity.
			while( (putIndex - takeIndex + 1) > queue.length) {
				try {
					queue.wait();
				} catch (Exception e) { e.printStackTrace(); }
			}
			queue[putIndex++ & queueMask] = p;
			// Wakes consumers blocked in dequeue.
			queue.notifyAll();
		}
	}

	public Packet dequeue() {
		synchronized (queue) {
			while(putIndex==takeIndex){ // indices may wrap through zero
				try {
					queue.wait();
				} catch (Exception e) {}
			}
			// Notifying before the read does no harm because the monitor is held until the return,
			// and it frees an enqueue that is waiting for this slot.
			queue.notifyAll();
			return queue[takeIndex++ & queueMask];
		}

	}

    /**
     * Closes and reopens the port, sleeping two seconds after each failure, and returns false once
     * maxretries attempts have failed; maxretries 1 gives up after the first failure.
     */
    protected boolean reopenPort(int maxretries) {
        int retries = 0;
        boolean success = false;
        while (!success) {
            try {
                close();
                openPort();
                success = true;
            }  catch (IOException e) {
                retries++;
                SurfaceConfig.logInfo("initPort() retry "+retries+" failed: "+e.getMessage());
                try {
                    Thread.sleep(2000);         
                } catch (InterruptedException e2) {  e2.printStackTrace(); }
                if (retries >= maxretries) {
                    return false;
                }
            }
        }
        return true;
    }
    
    
}
