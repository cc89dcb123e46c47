// Stand-in for the product's fork of an XMPP client library (not served by any registry): selects packets.
package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

public interface PacketFilter {
    boolean accept(Packet packet);
}
