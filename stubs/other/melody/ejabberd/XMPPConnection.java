// Stand-in for the product's fork of an XMPP client library (not served by any registry): a session with the
// in-process chat server stubs/chatserver/ChatServer.java. Packets for this session are handed to its collectors
// and listeners on the sending thread; a listener's exception is logged, as a reader thread would. As a client
// library's caps manager does, the caps element the client advertised goes on each presence it sends after that.
package other.melody.ejabberd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import chatserver.ChatServer;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.XMPPError;

public class XMPPConnection {
    private final String serviceName;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
    private volatile ChatServer server;
    private volatile String user;
    private Roster roster;
    private PacketExtension caps;

    public XMPPConnection(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Opens no socket: it only checks the service name against the in-process server's domain and
     * throws a 404 remote-server-not-found error for any other name, whereas the real library's
     * connect reaches the named service over the network.
     */
    public void connect() throws XMPPException {
        if (!ChatServer.DOMAIN.equals(serviceName)) {
            throw new XMPPException(new XMPPError(404, "remote-server-not-found", "No chat server for " + serviceName));
        }
        server = ChatServer.get();
    }

    public boolean isConnected() {
        return server != null;
    }

    public boolean isAuthenticated() {
        return user != null;
    }

    public String getUser() {
        return user;
    }

    public synchronized void login(String username, String password, String resource) throws XMPPException {
        if (server == null) {
            throw new IllegalStateException("Not connected to server.");
        }
        user = server.login(this, username, password, resource);
        roster = new Roster(this);
    }

    public Roster getRoster() {
        return roster;
    }

    public void sendPacket(Packet packet) {
        ChatServer s = server;
        if (s == null) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (packet instanceof Presence) {
            if (packet.getExtension("c", "http://jabber.org/protocol/caps") != null) {
                caps = packet.getExtension("c", "http://jabber.org/protocol/caps");
            } else if (caps != null) {
                packet.addExtension(caps);
            }
        }
        s.route(this, packet);
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.add(new Object[]{listener, filter});
    }

    public void removePacketListener(PacketListener listener) {
        for (Object[] l : listeners) {
            if (l[0] == listener) {
                listeners.remove(l);
            }
        }
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void deliver(Packet packet) {
        for (PacketCollector c : collectors) {
            c.processPacket(packet);
        }
        for (Object[] l : listeners) {
            try {
                if (l[1] == null || ((PacketFilter) l[1]).accept(packet)) {
                    ((PacketListener) l[0]).processPacket(packet);
                }
            } catch (Exception e) {
                System.err.println("XMPPConnection " + user + ": packet listener failed on " + packet.toXML());
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        ChatServer s = server;
        if (s != null) {
            s.logout(this);
        }
        server = null;
        user = null;
        if (roster != null) {
            roster.clearPresences();
        }
    }
}
