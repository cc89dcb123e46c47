// Stand-in for the product's fork of an XMPP client library (not served by any registry): service discovery,
// answered by the in-process chat server.
package other.melody.xmpp;

import chatserver.ChatServer;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.packet.DiscoverItems;

public class ServiceDiscoveryManager {
    private final XMPPConnection connection;

    private ServiceDiscoveryManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static ServiceDiscoveryManager getInstanceFor(XMPPConnection connection) {
        return new ServiceDiscoveryManager(connection);
    }

    public DiscoverItems discoverItems(String entityID) throws XMPPException {
        return ChatServer.get().discoverItems(connection, entityID);
    }
}
