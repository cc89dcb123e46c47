// Stand-in for the product's fork of an XMPP client library (not served by any registry): one room of the chat
// server for one connection. Joining and leaving are presences to room/nick; role and affiliation changes and
// the member list are asked of the in-process chat server, which sends the new occupant presences to all.
package other.melody.xmpp.muc;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import chatserver.ChatServer;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.GenericExtension;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;

public class MultiUserChat {
    private static final String[] AFFILIATIONS = {"owner", "admin", "member"};

    private final XMPPConnection connection;
    private final String room;
    private volatile String nickname;
    private volatile boolean joined;
    private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
    private final List<ParticipantStatusListener> listeners = new CopyOnWriteArrayList<ParticipantStatusListener>();
    private final PacketListener presenceListener = new PacketListener() {
        public void processPacket(Packet packet) {
            occupantPresence((Presence) packet);
        }
    };

    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    public String getRoom() {
        return room;
    }

    public String getNickname() {
        return nickname;
    }

    public void addParticipantStatusListener(ParticipantStatusListener listener) {
        listeners.add(listener);
    }

    public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout,
                                  Presence presence, SharedPreferences prefs) throws XMPPException {
        if (joined) {
            leave();
        }
        final String occupantJid = room + "/" + nickname;
        Presence joinPresence = (Presence) presence.copy();
        joinPresence.setTo(occupantJid);
        GenericExtension x = new GenericExtension("x", "http://jabber.org/protocol/muc");
        x.setAttribute("password", password);
        if (history != null && history.maxStanzas >= 0) {
            x.setAttribute("maxstanzas", String.valueOf(history.maxStanzas));
        }
        joinPresence.addExtension(x);
        PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Presence && packet.getFrom() != null && key(packet.getFrom()).equals(key(occupantJid));
            }
        });
        this.nickname = nickname;
        connection.addPacketListener(presenceListener, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Presence && packet.getFrom() != null
                        && StringUtils.parseBareAddress(packet.getFrom()).equalsIgnoreCase(room);
            }
        });
        connection.sendPacket(joinPresence);
        Presence answer = (Presence) collector.nextResult(timeout);
        collector.cancel();
        if (answer == null || answer.getType() == Presence.Type.error) {
            connection.removePacketListener(presenceListener);
            occupants.clear();
            if (answer == null) {
                throw new XMPPException("No response from server.");
            }
            throw new XMPPException(answer.getError());
        }
        joined = true;
    }

    public synchronized void leave() {
        if (!joined) {
            return;
        }
        joined = false;
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        connection.sendPacket(presence);
        connection.removePacketListener(presenceListener);
        occupants.clear();
    }

    public Occupant getOccupant(String user) {
        Presence presence = getOccupantPresence(user);
        return presence == null ? null : new Occupant(presence);
    }

    public Presence getOccupantPresence(String user) {
        return occupants.get(key(user));
    }

    public Collection<Affiliate> getMembers() throws XMPPException {
        return ChatServer.get().getMembers(connection, room);
    }

    public void grantVoice(String nickname) throws XMPPException {
        ChatServer.get().changeRole(connection, room, nickname, "participant");
    }

    public void revokeVoice(String nickname) throws XMPPException {
        ChatServer.get().changeRole(connection, room, nickname, "visitor");
    }

    public void grantMembership(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "member");
    }

    public void revokeMembership(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "none");
    }

    public void grantAdmin(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "admin");
    }

    public void revokeAdmin(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "member");
    }

    public void grantOwnership(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "owner");
    }

    public void revokeOwnership(String jid) throws XMPPException {
        ChatServer.get().changeAffiliation(connection, room, jid, "admin");
    }

    private static String key(String occupantJid) {
        return StringUtils.parseBareAddress(occupantJid).toLowerCase() + "/" + StringUtils.parseResource(occupantJid);
    }

    private void occupantPresence(Presence presence) {
        String from = presence.getFrom();
        if (presence.getType() == Presence.Type.unavailable) {
            occupants.remove(key(from));
            if (joined) {
                for (ParticipantStatusListener l : listeners) {
                    l.left(from);
                }
            }
            if (key(from).equals(key(room + "/" + nickname))) {
                joined = false;
                occupants.clear();
                connection.removePacketListener(presenceListener);
            }
            return;
        }
        if (presence.getType() != Presence.Type.available) {
            return;
        }
        Presence old = occupants.put(key(from), presence);
        if (!joined) {
            return;
        }
        if (old == null) {
            for (ParticipantStatusListener l : listeners) {
                l.joined(from);
            }
            return;
        }
        MUCUser.Item was = ((MUCUser) old.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem();
        MUCUser.Item now = ((MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem();
        boolean hadVoice = !was.getRole().equals("visitor");
        boolean hasVoice = !now.getRole().equals("visitor");
        for (ParticipantStatusListener l : listeners) {
            if (!hadVoice && hasVoice) {
                l.voiceGranted(from);
            } else if (hadVoice && !hasVoice) {
                l.voiceRevoked(from);
            }
            for (String a : AFFILIATIONS) {
                if (a.equals(was.getAffiliation()) && !a.equals(now.getAffiliation())) {
                    affiliationChanged(l, a, false, from);
                }
            }
            for (String a : AFFILIATIONS) {
                if (a.equals(now.getAffiliation()) && !a.equals(was.getAffiliation())) {
                    affiliationChanged(l, a, true, from);
                }
            }
        }
    }

    private static void affiliationChanged(ParticipantStatusListener l, String affiliation, boolean granted, String from) {
        if (affiliation.equals("owner") && granted) {
            l.ownershipGranted(from);
        } else if (affiliation.equals("owner")) {
            l.ownershipRevoked(from);
        } else if (affiliation.equals("admin") && granted) {
            l.adminGranted(from);
        } else if (affiliation.equals("admin")) {
            l.adminRevoked(from);
        } else if (granted) {
            l.membershipGranted(from);
        } else {
            l.membershipRevoked(from);
        }
    }
}
