/*
 * Callbacks reporting an error or an acknowledgement, each with its exception and packet.
 */
package quadevel.hid;

public interface KonfigListener {

    public void handleKonfigError(Exception e, Packet p);
    public void handleKonfigAck(Exception e, Packet p);    

}
