// Stand-in for the product's fork of an XMPP client library (not served by any registry): packets with one id.
package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

public class PacketIDFilter implements PacketFilter {
    private final String packetID;

    public PacketIDFilter(String packetID) {
        this.packetID = packetID;
    }

    public boolean accept(Packet packet) {
        return packetID.equals(packet.getPacketID());
    }
}
