package quadevel.hid;

import java.io.IOException;

/**
 * Outbound half of the device link.
 */
public interface PacketHandler {

	/** Write a Packet to the device.
	 * @param packet Outbound packet.
	 * @throws IOException if USB driver or connection goes bad. */
	public void writePacket (Packet packet) throws IOException;

	/** Send a packet; returns true once it has been written.
	 * @param packet Outbound packet. */
	public boolean sendPacket(Packet packet) throws IOException;
}
