// Stand-in for the product's fork of an XMPP client library (not served by any registry): told of incoming packets.
package other.melody.ejabberd;

import other.melody.ejabberd.packet.Packet;

public interface PacketListener {
    void processPacket(Packet packet);
}
