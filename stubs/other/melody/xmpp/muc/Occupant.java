// Stand-in for the product's fork of an XMPP client library (not served by any registry): a room occupant as its
// presence shows it (the real jid only when the room shows it to this user).
package other.melody.xmpp.muc;

import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;

public class Occupant {
    private final MUCUser.Item item;
    private final String nick;

    Occupant(Presence presence) {
        item = ((MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem();
        nick = StringUtils.parseResource(presence.getFrom());
    }

    public String getAffiliation() {
        return item.getAffiliation();
    }

    public String getRole() {
        return item.getRole();
    }

    public String getJid() {
        return item.getJid();
    }

    public String getNick() {
        return nick;
    }
}
