// Stand-in for the product's fork of an XMPP client library (not served by any registry): the muc#user element of
// an occupant's presence.
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;

/**
 * Holds one Item, set at construction, and writes it as a single item element inside the muc#user
 * x element, passing affiliation, role, jid and nick to Packet.attr.
 */
public class MUCUser implements PacketExtension {
    private final Item item;

    public MUCUser(Item item) {
        this.item = item;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/muc#user";
    }

    public Item getItem() {
        return item;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<x xmlns=\"").append(getNamespace()).append("\"><item");
        Packet.attr(sb, "affiliation", item.affiliation);
        Packet.attr(sb, "role", item.role);
        Packet.attr(sb, "jid", item.jid);
        Packet.attr(sb, "nick", item.nick);
        return sb.append("/></x>").toString();
    }

    public static class Item {
        private final String affiliation;
        private final String role;
        private final String jid;
        private final String nick;

        public Item(String affiliation, String role, String jid, String nick) {
            this.affiliation = affiliation;
            this.role = role;
            this.jid = jid;
            this.nick = nick;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getRole() {
            return role;
        }

        public String getJid() {
            return jid;
        }

        public String getNick() {
            return nick;
        }
    }
}
