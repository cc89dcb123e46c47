// Stand-in for the product's fork of an XMPP client library (not served by any registry): queues the incoming
// packets a filter accepts until the caller takes them.
package other.melody.ejabberd;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.Packet;

public class PacketCollector {
    private final XMPPConnection connection;
    private final PacketFilter filter;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

    PacketCollector(XMPPConnection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    void processPacket(Packet packet) {
        if (filter == null || filter.accept(packet)) {
            queue.add(packet);
        }
    }

    public Packet nextResult(long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void cancel() {
        connection.removePacketCollector(this);
    }
}
