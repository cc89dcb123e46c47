// Stand-in for the product's fork of an XMPP client library (not served by any registry): the account's contacts
// (the server's roster of this user) and the presences the connection has received from them.
package other.melody.ejabberd;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import chatserver.ChatServer;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

public class Roster {
    private final XMPPConnection connection;
    private final String user;
    private final Map<String, Map<String, Presence>> presences = new ConcurrentHashMap<String, Map<String, Presence>>();
    private final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();

    Roster(XMPPConnection connection) {
        this.connection = connection;
        this.user = StringUtils.parseBareAddress(connection.getUser());
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Presence p = (Presence) packet;
                boolean fromRoom = p.getExtension("x", "http://jabber.org/protocol/muc#user") != null;
                if (!fromRoom && p.getFrom() != null && (p.isAvailable() || p.getType() == Presence.Type.unavailable)) {
                    String bare = StringUtils.parseBareAddress(p.getFrom()).toLowerCase();
                    Map<String, Presence> resources = presences.get(bare);
                    if (resources == null) {
                        resources = new ConcurrentHashMap<String, Presence>();
                        presences.put(bare, resources);
                    }
                    resources.put(StringUtils.parseResource(p.getFrom()), p);
                }
            }
        }, new PacketTypeFilter(Presence.class));
    }

    void clearPresences() {
        presences.clear();
    }

    public RosterEntry getEntry(String jid) {
        return ChatServer.get().rosterOf(user).get(StringUtils.parseBareAddress(jid).toLowerCase());
    }

    public Collection<RosterEntry> getEntries() {
        return ChatServer.get().rosterOf(user).values();
    }

    public int getEntryCount() {
        return getEntries().size();
    }

    public void createEntry(String jid, String name, String[] groups) {
        String bare = StringUtils.parseBareAddress(jid).toLowerCase();
        ChatServer.get().addRosterEntry(user, new RosterEntry(bare, name, RosterEntry.ItemType.none));
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(bare);
        connection.sendPacket(subscribe);
    }

    public Presence getPresence(String jid) {
        Map<String, Presence> resources = presences.get(StringUtils.parseBareAddress(jid).toLowerCase());
        String resource = StringUtils.parseResource(jid);
        Presence best = null;
        if (resources != null) {
            for (Map.Entry<String, Presence> e : resources.entrySet()) {
                Presence p = e.getValue();
                if (resource.length() > 0 ? e.getKey().equals(resource) : p.isAvailable() && (best == null || p.getPriority() > best.getPriority())) {
                    best = p;
                }
            }
        }
        if (best == null) {
            best = new Presence(Presence.Type.unavailable);
            best.setFrom(jid);
        }
        return best;
    }

    public Iterator<Presence> getPresences(String jid) {
        Map<String, Presence> resources = presences.get(StringUtils.parseBareAddress(jid).toLowerCase());
        return resources == null || resources.isEmpty() ? null : resources.values().iterator();
    }

    public void setChatState(String jid, ChatState state) {
        chatStates.put(StringUtils.parseBareAddress(jid).toLowerCase(), state);
    }
}
