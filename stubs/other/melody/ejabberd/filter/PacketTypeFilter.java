// Stand-in for the product's fork of an XMPP client library (not served by any registry): packets of one class.
package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

public class PacketTypeFilter implements PacketFilter {
    private final Class<?> packetType;

    public PacketTypeFilter(Class<?> packetType) {
        this.packetType = packetType;
    }

    public boolean accept(Packet packet) {
        return packetType.isInstance(packet);
    }
}
