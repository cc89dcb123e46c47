// Stand-in for the product's chat server (not to be had here): serves the domain chat.example and its room service
// conference.chat.example inside this JVM. Every XMPPConnection of stubs/other/melody talks to the one instance
// ChatServer.get(). Users and passwords, rosters, rooms (name, points, owner, password, subject) and vCards come from
// stubs/chat-server.properties, read by file path from the working directory (the project root for the tests and
// the launcher). Packets are stamped with the sender's address and handed to the receiving connections on the
// sending thread, after the server's own state has been updated.
package chatserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.GenericExtension;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.XMPPError;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.packet.DiscoverItems;
import other.melody.xmpp.packet.MUCUser;

/**
 * Unlike a networked XMPP server, it answers IQ stanzas with nothing but errors: rosters, vCards,
 * service discovery and room roles, affiliations and member lists are plain method calls here, and
 * all its state stays in memory until reset() builds a new instance from the file.
 */
public class ChatServer {
    public static final String DOMAIN = "chat.example";
    public static final String CONFERENCE = "conference." + DOMAIN;
    private static final String MUC = "http://jabber.org/protocol/muc";
    private static ChatServer instance;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Map<String, RosterEntry>> rosters = new HashMap<String, Map<String, RosterEntry>>();
    private final Map<String, Map<String, String>> vCards = new HashMap<String, Map<String, String>>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, XMPPConnection> sessions = new LinkedHashMap<String, XMPPConnection>();
    private final Map<String, Presence> presences = new HashMap<String, Presence>();
    private final List<Message> serverMessages = new CopyOnWriteArrayList<Message>();
    private int resources;

    private static class Room {
        String jid;
        String name;
        String points = "0";
        String password;
        String subject;
        final Map<String, String> affiliations = new LinkedHashMap<String, String>();
        final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();

        Occupant occupantOf(String fullJid) {
            for (Occupant o : occupants.values()) {
                if (o.jid.equals(fullJid)) {
                    return o;
                }
            }
            return null;
        }

        String affiliation(String jid) {
            String a = affiliations.get(StringUtils.parseBareAddress(jid).toLowerCase());
            return a == null ? "none" : a;
        }
    }

    private static class Occupant {
        XMPPConnection connection;
        String jid;
        String nick;
        String role;
        Presence presence;
    }

    public static synchronized ChatServer get() {
        if (instance == null) {
            instance = new ChatServer();
        }
        return instance;
    }

    // Starts a fresh server from the file; every session of the old one is disconnected.
    public static void reset() {
        ChatServer old;
        synchronized (ChatServer.class) {
            old = instance;
            instance = new ChatServer();
        }
        if (old != null) {
            List<XMPPConnection> connections;
            synchronized (old) {
                connections = new ArrayList<XMPPConnection>(old.sessions.values());
            }
            for (XMPPConnection c : connections) {
                c.disconnect();
            }
        }
    }

    private ChatServer() {
        Properties p = new Properties();
        String file = System.getProperty("user.dir") + "/stubs/chat-server.properties";
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            String value = p.getProperty(key).trim();
            String[] k = key.split("\\.", 3);
            if (k[0].equals("user")) {
                passwords.put(k[1], value);
            } else if (k[0].equals("roster")) {
                String[] typeAndName = value.split(",", 2);
                rosterOfUser(k[1]).put(k[2], new RosterEntry(k[2], typeAndName[1], RosterEntry.ItemType.valueOf(typeAndName[0])));
            } else if (k[0].equals("vcard")) {
                if (!vCards.containsKey(k[1])) {
                    vCards.put(k[1], new HashMap<String, String>());
                }
                vCards.get(k[1]).put(k[2], value);
            } else if (k[0].equals("room")) {
                String jid = k[1] + "@" + CONFERENCE;
                Room room = rooms.get(jid);
                if (room == null) {
                    room = new Room();
                    room.jid = jid;
                    rooms.put(jid, room);
                }
                if (k[2].equals("name")) {
                    room.name = value;
                } else if (k[2].equals("points")) {
                    room.points = value;
                } else if (k[2].equals("owner")) {
                    room.affiliations.put(value, "owner");
                } else if (k[2].equals("password")) {
                    room.password = value;
                } else if (k[2].equals("subject")) {
                    room.subject = value;
                }
            }
        }
    }

    // The messages sent to the server's own address (chat.example), oldest first.
    public List<Message> getServerMessages() {
        return serverMessages;
    }

    /**
     * The password is compared as plain text with the file's value after the user name is
     * lowercased; there is no SASL or TLS exchange, which RFC 6120 requires of a real XMPP server.
     */
    public String login(XMPPConnection connection, String username, String password, String resource) throws XMPPException {
        String name = username.toLowerCase();
        if (password == null || !password.equals(passwords.get(name))) {
            throw new XMPPException(new XMPPError(401, "not-authorized", "Wrong user name or password"));
        }
        String jid;
        XMPPConnection old;
        synchronized (this) {
            jid = name + "@" + DOMAIN + "/" + (resource == null || resource.isEmpty() ? "res" + (++resources) : resource);
            old = sessions.get(jid);
        }
        if (old != null) {
            old.disconnect();
        }
        synchronized (this) {
            sessions.put(jid, connection);
        }
        return jid;
    }

    public void logout(XMPPConnection connection) {
        List<Object[]> out = new ArrayList<Object[]>();
        synchronized (this) {
            String jid = connection.getUser();
            if (jid == null || sessions.get(jid) != connection) {
                return;
            }
            for (Room room : rooms.values()) {
                Occupant o = room.occupantOf(jid);
                if (o != null) {
                    leave(room, o, new Presence(Presence.Type.unavailable), out);
                }
            }
            if (presences.containsKey(jid)) {
                Presence p = new Presence(Presence.Type.unavailable);
                p.setFrom(jid);
                broadcast(connection, jid, p, out);
            }
            sessions.remove(jid);
        }
        deliver(out);
    }

    public void route(XMPPConnection connection, Packet packet) {
        List<Object[]> out = new ArrayList<Object[]>();
        synchronized (this) {
            String from = connection.getUser();
            if (from == null || sessions.get(from) != connection) {
                return;
            }
            Packet p = packet.copy();
            p.setFrom(from);
            if (p.getTo() != null) {
                p.setTo(normalize(p.getTo()));
            }
            if (p instanceof Message) {
                message(from, (Message) p, out);
            } else if (p instanceof Presence) {
                presence(connection, from, (Presence) p, out);
            } else if (p.getTo() != null && sessions.containsKey(p.getTo())) {
                send(out, sessions.get(p.getTo()), p);
            } else if (((IQ) p).getType() == IQ.Type.GET || ((IQ) p).getType() == IQ.Type.SET) {
                bounce(out, from, p, 503, "service-unavailable", "Nobody answers at " + p.getTo());
            }
        }
        deliver(out);
    }

    private void message(String from, Message m, List<Object[]> out) {
        String to = m.getTo();
        if (to == null) {
            return;
        }
        String domain = StringUtils.parseServer(to);
        if (to.equals(DOMAIN)) {
            serverMessages.add(m);
        } else if (domain.equals(CONFERENCE)) {
            roomMessage(from, m, out);
        } else if (!domain.equals(DOMAIN)) {
            bounce(out, from, m, 404, "remote-server-not-found", "No server for " + domain);
        } else if (!passwords.containsKey(StringUtils.parseName(to))) {
            bounce(out, from, m, 503, "service-unavailable", "User " + StringUtils.parseBareAddress(to) + " does not exist");
        } else if (sessions.containsKey(to)) {
            send(out, sessions.get(to), m);
        } else if (sessionsOf(to).isEmpty()) {
            if (m.getType() == Message.Type.chat || m.getType() == Message.Type.normal) {
                bounce(out, from, m, 503, "service-unavailable", "User " + StringUtils.parseBareAddress(to) + " is not online");
            }
        } else {
            // Messages to a bare address, or to a resource that is not connected, go to every
            // session of the user whatever its presence or priority, while RFC 6121 delivers only
            // to available resources and never to one with negative priority.
            for (XMPPConnection c : sessionsOf(to)) {
                send(out, c, m);
            }
        }
    }

    private void roomMessage(String from, Message m, List<Object[]> out) {
        Room room = rooms.get(StringUtils.parseBareAddress(m.getTo()));
        Occupant sender = room == null ? null : room.occupantOf(from);
        String nick = StringUtils.parseResource(m.getTo());
        if (room == null) {
            bounce(out, from, m, 404, "item-not-found", "No room " + m.getTo());
        } else if (sender == null) {
            bounce(out, from, m, 406, "not-acceptable", "You are not in the room " + room.jid);
        } else if (nick.isEmpty() && sender.role.equals("visitor")) {
            bounce(out, from, m, 403, "forbidden", "You have no voice in the room " + room.jid);
        } else if (nick.isEmpty()) {
            m.setType(Message.Type.groupchat);
            m.setFrom(room.jid + "/" + sender.nick);
            if (m.getSubject() != null && m.getBody() == null) {
                room.subject = m.getSubject();
            }
            for (Occupant o : room.occupants.values()) {
                m.setTo(o.jid);
                send(out, o.connection, m);
            }
        } else if (!room.occupants.containsKey(nick)) {
            bounce(out, from, m, 404, "item-not-found", "Nobody is called " + nick + " in the room " + room.jid);
        } else {
            m.setFrom(room.jid + "/" + sender.nick);
            m.setTo(room.occupants.get(nick).jid);
            send(out, room.occupants.get(nick).connection, m);
        }
    }

    private void presence(XMPPConnection connection, String from, Presence p, List<Object[]> out) {
        String to = p.getTo();
        if (to == null) {
            broadcast(connection, from, p, out);
        } else if (StringUtils.parseServer(to).equals(CONFERENCE)) {
            roomPresence(connection, from, p, out);
        } else {
            // Only subscribed changes rosters here; subscribe, unsubscribe and unsubscribed are
            // just forwarded to the sessions online at that moment, so a request to an offline
            // contact is dropped, while RFC 6121 has the server store such a request and update
            // the rosters involved.
            if (p.getType() == Presence.Type.subscribed) {
                subscribed(StringUtils.parseBareAddress(from), StringUtils.parseBareAddress(to), out);
            }
            for (XMPPConnection c : sessions.containsKey(to) ? Collections.singletonList(sessions.get(to)) : sessionsOf(to)) {
                send(out, c, p);
            }
        }
    }

    // Available/unavailable presence without an address: to the sender's sessions, the sending one included (RFC 6121),
    // and to the sessions of users subscribed to the sender. A session's first available presence also brings it the
    // presences it may see.
    private void broadcast(XMPPConnection connection, String from, Presence p, List<Object[]> out) {
        String bare = StringUtils.parseBareAddress(from);
        boolean first = false;
        if (p.isAvailable()) {
            first = presences.put(from, (Presence) p.copy()) == null;
        } else if (p.getType() == Presence.Type.unavailable) {
            presences.remove(from);
        } else {
            return;
        }
        // Each session of the sender or of a subscriber gets the presence, including sessions that
        // have sent no available presence themselves, whereas RFC 6121 broadcasts only to
        // available resources.
        for (Map.Entry<String, XMPPConnection> s : sessions.entrySet()) {
            String user = StringUtils.parseBareAddress(s.getKey());
            if (user.equals(bare) || subscribedTo(user, bare)) {
                p.setTo(s.getKey());
                send(out, s.getValue(), p);
            }
        }
        if (first) {
            for (Map.Entry<String, Presence> e : presences.entrySet()) {
                String user = StringUtils.parseBareAddress(e.getKey());
                if (!e.getKey().equals(from) && (user.equals(bare) || subscribedTo(bare, user))) {
                    Presence copy = (Presence) e.getValue().copy();
                    copy.setTo(from);
                    out.add(new Object[]{connection, copy});
                }
            }
        }
    }

    private boolean subscribedTo(String user, String contact) {
        RosterEntry e = rosterOfUser(StringUtils.parseName(user)).get(contact);
        return e != null && (e.getType() == RosterEntry.ItemType.to || e.getType() == RosterEntry.ItemType.both);
    }

    // contact approved user's request: user now sees contact's presence.
    private void subscribed(String contact, String user, List<Object[]> out) {
        if (!StringUtils.parseServer(user).equals(DOMAIN) || !passwords.containsKey(StringUtils.parseName(user))) {
            return;
        }
        // Both rosters change here without a roster push, which RFC 6121 requires for every roster
        // change; the new subscription shows only in later rosterOf results.
        addSubscription(user, contact, RosterEntry.ItemType.to);
        addSubscription(contact, user, RosterEntry.ItemType.from);
        for (Map.Entry<String, Presence> e : presences.entrySet()) {
            if (StringUtils.parseBareAddress(e.getKey()).equals(contact)) {
                for (XMPPConnection c : sessionsOf(user)) {
                    send(out, c, e.getValue());
                }
            }
        }
    }

    private void addSubscription(String owner, String contact, RosterEntry.ItemType added) {
        Map<String, RosterEntry> roster = rosterOfUser(StringUtils.parseName(owner));
        RosterEntry e = roster.get(contact);
        RosterEntry.ItemType type = e == null ? RosterEntry.ItemType.none : e.getType();
        if (type == RosterEntry.ItemType.none) {
            type = added;
        } else if (type != added) {
            type = RosterEntry.ItemType.both;
        }
        roster.put(contact, new RosterEntry(contact, e == null ? null : e.getName(), type));
    }

    private void roomPresence(XMPPConnection connection, String from, Presence p, List<Object[]> out) {
        Room room = rooms.get(StringUtils.parseBareAddress(p.getTo()));
        String nick = StringUtils.parseResource(p.getTo());
        Occupant me = room == null ? null : room.occupantOf(from);
        if (p.getType() == Presence.Type.unavailable) {
            if (me != null) {
                leave(room, me, p, out);
            }
            return;
        }
        if (p.getType() != Presence.Type.available) {
            return;
        }
        if (room == null) {
            bounce(out, from, p, 404, "item-not-found", "No room " + p.getTo());
            return;
        }
        if (nick.isEmpty()) {
            bounce(out, from, p, 400, "jid-malformed", "A nick is needed to enter the room");
            return;
        }
        Occupant other = room.occupants.get(nick);
        if (other != null && other != me) {
            bounce(out, from, p, 999, "conflict", "The nick " + nick + " is in use in the room");
            return;
        }
        PacketExtension join = p.getExtension("x", MUC);
        // A nick change is handled as a departure and a fresh entry: the role is set again from
        // the affiliation and all entry presences and the subject are sent again, whereas XEP-0045
        // keeps the occupant with its role and marks the change with status code 303.
        if (me != null && !me.nick.equals(nick)) {
            leave(room, me, new Presence(Presence.Type.unavailable), out);
            me = null;
        }
        boolean entering = me == null || join != null;
        if (me == null) {
            String password = join == null ? null : ((GenericExtension) join).getAttribute("password");
            if (room.password != null && !room.password.equals(password)) {
                bounce(out, from, p, 401, "not-authorized", "Wrong password for the room " + room.jid);
                return;
            }
            me = new Occupant();
            me.connection = connection;
            me.jid = from;
            me.nick = nick;
            me.role = roleFor(room.affiliation(from));
        }
        for (PacketExtension e : p.getExtensions()) {
            if (e.getNamespace().startsWith(MUC)) {
                p.removeExtension(e);
            }
        }
        me.presence = p;
        if (entering) {
            for (Occupant o : room.occupants.values()) {
                if (o != me) {
                    out.add(new Object[]{connection, occupantPresence(room, o, me)});
                }
            }
        }
        room.occupants.put(nick, me);
        for (Occupant o : room.occupants.values()) {
            out.add(new Object[]{o.connection, occupantPresence(room, me, o)});
        }
        // Only the subject follows the entry presences; no discussion history is sent, which
        // XEP-0045 lets a room send before the subject.
        if (entering && room.subject != null) {
            Message subject = new Message(from, Message.Type.groupchat);
            subject.setFrom(room.jid);
            subject.setSubject(room.subject);
            out.add(new Object[]{connection, subject});
        }
    }

    private void leave(Room room, Occupant o, Presence p, List<Object[]> out) {
        p.setType(Presence.Type.unavailable);
        o.presence = p;
        o.role = "none";
        for (Occupant x : room.occupants.values()) {
            out.add(new Object[]{x.connection, occupantPresence(room, o, x)});
        }
        room.occupants.remove(o.nick);
    }

    // The presence of occupant o as recipient r sees it: from room/nick, with the muc#user item
    // (the real jid only to moderators and to the occupant itself).
    private Presence occupantPresence(Room room, Occupant o, Occupant r) {
        Presence p = (Presence) o.presence.copy();
        p.setFrom(room.jid + "/" + o.nick);
        p.setTo(r.jid);
        boolean showJid = r == o || r.role.equals("moderator");
        p.addExtension(new MUCUser(new MUCUser.Item(room.affiliation(o.jid), o.role, showJid ? o.jid : null, o.nick)));
        return p;
    }

    private static String roleFor(String affiliation) {
        return affiliation.equals("owner") || affiliation.equals("admin") ? "moderator" : "participant";
    }

    private static int rank(String affiliation) {
        return affiliation.equals("owner") ? 3 : affiliation.equals("admin") ? 2 : affiliation.equals("member") ? 1 : 0;
    }

    private static XMPPException error(int code, String condition, String text) {
        return new XMPPException(new XMPPError(code, condition, text));
    }

    private Room room(XMPPConnection connection, String roomJid) throws XMPPException {
        String user = connection.getUser();
        if (user == null || sessions.get(user) != connection) {
            throw error(401, "not-authorized", "Not logged in");
        }
        Room room = rooms.get(StringUtils.parseBareAddress(roomJid).toLowerCase());
        if (room == null) {
            throw error(404, "item-not-found", "No room " + roomJid);
        }
        return room;
    }

    // Voice: moderators may grant and revoke it; an admin's or owner's voice cannot be revoked.
    public void changeRole(XMPPConnection connection, String roomJid, String nick, String role) throws XMPPException {
        List<Object[]> out = new ArrayList<Object[]>();
        synchronized (this) {
            Room room = room(connection, roomJid);
            Occupant actor = room.occupantOf(connection.getUser());
            Occupant target = room.occupants.get(nick);
            if (actor == null || !actor.role.equals("moderator")) {
                throw error(403, "forbidden", "Only moderators may change voice");
            }
            if (target == null) {
                throw error(404, "item-not-found", "Nobody is called " + nick + " in the room");
            }
            if (role.equals("visitor") && rank(room.affiliation(target.jid)) >= 2) {
                throw error(405, "not-allowed", "The voice of an admin or owner cannot be revoked");
            }
            if (!(role.equals("participant") && target.role.equals("moderator"))) {
                target.role = role;
            }
            for (Occupant o : room.occupants.values()) {
                out.add(new Object[]{o.connection, occupantPresence(room, target, o)});
            }
        }
        deliver(out);
    }

    // Membership: admins and owners; admin and ownership (and any change to an admin or owner): owners only.
    public void changeAffiliation(XMPPConnection connection, String roomJid, String jid, String affiliation) throws XMPPException {
        List<Object[]> out = new ArrayList<Object[]>();
        synchronized (this) {
            Room room = room(connection, roomJid);
            String actor = room.affiliation(connection.getUser());
            String target = StringUtils.parseBareAddress(jid).toLowerCase();
            String old = room.affiliation(target);
            if (rank(actor) < 2 || (rank(affiliation) >= 2 || rank(old) >= 2) && rank(actor) < 3) {
                throw error(403, "forbidden", "You may not change the affiliation of " + target);
            }
            if (old.equals("owner") && !affiliation.equals("owner") && Collections.frequency(room.affiliations.values(), "owner") == 1) {
                throw error(409, "conflict", "The room needs an owner");
            }
            if (affiliation.equals("none")) {
                room.affiliations.remove(target);
            } else {
                room.affiliations.put(target, affiliation);
            }
            for (Occupant t : room.occupants.values()) {
                if (StringUtils.parseBareAddress(t.jid).equals(target)) {
                    t.role = roleFor(affiliation);
                    for (Occupant o : room.occupants.values()) {
                        out.add(new Object[]{o.connection, occupantPresence(room, t, o)});
                    }
                }
            }
        }
        deliver(out);
    }

    // The room's owners, admins and members, then the other occupants; admins and owners only.
    public synchronized List<Affiliate> getMembers(XMPPConnection connection, String roomJid) throws XMPPException {
        // One call yields every affiliation plus the unaffiliated occupants, while XEP-0045 has
        // admins and owners fetch each list (members, admins, owners, outcasts, moderators) by its
        // own admin query.
        Room room = room(connection, roomJid);
        if (rank(room.affiliation(connection.getUser())) < 2) {
            throw error(403, "forbidden", "Only admins and owners may see the members");
        }
        List<Affiliate> members = new ArrayList<Affiliate>();
        for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
            Occupant in = null;
            for (Occupant o : room.occupants.values()) {
                if (in == null && StringUtils.parseBareAddress(o.jid).equals(a.getKey())) {
                    in = o;
                }
            }
            members.add(new Affiliate(a.getKey(), a.getValue(), in == null ? null : in.role, in == null ? null : in.nick));
        }
        for (Occupant o : room.occupants.values()) {
            if (room.affiliation(o.jid).equals("none")) {
                members.add(new Affiliate(StringUtils.parseBareAddress(o.jid), "none", o.role, o.nick));
            }
        }
        return members;
    }

    public synchronized DiscoverItems discoverItems(XMPPConnection connection, String jid) throws XMPPException {
        if (connection.getUser() == null || sessions.get(connection.getUser()) != connection) {
            throw error(401, "not-authorized", "Not logged in");
        }
        DiscoverItems items = new DiscoverItems();
        items.setType(IQ.Type.RESULT);
        items.setFrom(jid);
        items.setTo(connection.getUser());
        if (jid.equalsIgnoreCase(DOMAIN)) {
            items.addItem(new DiscoverItems.Item(CONFERENCE, "الغرف", null, null));
        } else if (jid.equalsIgnoreCase(CONFERENCE)) {
            for (Room room : rooms.values()) {
                items.addItem(new DiscoverItems.Item(room.jid, room.name + " (" + room.occupants.size() + ")", null, room.points));
            }
        } else {
            throw error(404, "item-not-found", "No items at " + jid);
        }
        return items;
    }

    // The vCard fields of a user; for room/nick, those of the occupant's own account.
    public synchronized Map<String, String> loadVCard(XMPPConnection connection, String jid) throws XMPPException {
        String bare = StringUtils.parseBareAddress(jid).toLowerCase();
        if (StringUtils.parseServer(jid).equalsIgnoreCase(CONFERENCE)) {
            Room room = room(connection, jid);
            Occupant o = room.occupants.get(StringUtils.parseResource(jid));
            if (o == null) {
                throw error(404, "item-not-found", "Nobody is called " + StringUtils.parseResource(jid) + " in the room");
            }
            bare = StringUtils.parseBareAddress(o.jid);
        }
        if (!StringUtils.parseServer(bare).equals(DOMAIN) || !passwords.containsKey(StringUtils.parseName(bare))) {
            throw error(404, "item-not-found", "No user " + bare);
        }
        Map<String, String> fields = vCards.get(StringUtils.parseName(bare));
        return fields == null ? new HashMap<String, String>() : new HashMap<String, String>(fields);
    }

    public synchronized Map<String, RosterEntry> rosterOf(String user) {
        return new LinkedHashMap<String, RosterEntry>(rosterOfUser(StringUtils.parseName(user)));
    }

    public synchronized void addRosterEntry(String user, RosterEntry entry) {
        Map<String, RosterEntry> roster = rosterOfUser(StringUtils.parseName(user));
        // An entry for a contact already on the roster is ignored, whereas an RFC 6121 roster set
        // updates the existing item; no roster push reaches the user's sessions either.
        if (!roster.containsKey(entry.getUser())) {
            roster.put(entry.getUser(), entry);
        }
    }

    private Map<String, RosterEntry> rosterOfUser(String name) {
        if (!rosters.containsKey(name)) {
            rosters.put(name, new LinkedHashMap<String, RosterEntry>());
        }
        return rosters.get(name);
    }

    private List<XMPPConnection> sessionsOf(String jid) {
        String bare = StringUtils.parseBareAddress(jid);
        List<XMPPConnection> list = new ArrayList<XMPPConnection>();
        for (Map.Entry<String, XMPPConnection> s : sessions.entrySet()) {
            if (StringUtils.parseBareAddress(s.getKey()).equals(bare)) {
                list.add(s.getValue());
            }
        }
        return list;
    }

    private static String normalize(String jid) {
        String resource = StringUtils.parseResource(jid);
        return StringUtils.parseBareAddress(jid).toLowerCase() + (resource.isEmpty() ? "" : "/" + resource);
    }

    private static void send(List<Object[]> out, XMPPConnection to, Packet p) {
        out.add(new Object[]{to, p.copy()});
    }

    // An error stanza back to the sender, from the address it was sent to. Errors are not answered.
    private void bounce(List<Object[]> out, String from, Packet p, int code, String condition, String text) {
        Packet e = p.copy();
        if (e instanceof Message && ((Message) e).getType() != Message.Type.error) {
            ((Message) e).setType(Message.Type.error);
        } else if (e instanceof Presence && ((Presence) e).getType() != Presence.Type.error) {
            ((Presence) e).setType(Presence.Type.error);
        } else if (e instanceof IQ) {
            ((IQ) e).setType(IQ.Type.ERROR);
        } else {
            return;
        }
        e.setFrom(p.getTo());
        e.setTo(from);
        e.setError(new XMPPError(code, condition, text));
        out.add(new Object[]{sessions.get(from), e});
    }

    private static void deliver(List<Object[]> out) {
        for (Object[] d : out) {
            ((XMPPConnection) d[0]).deliver((Packet) d[1]);
        }
    }
}
