// Stand-in for the product's fork of an XMPP client library (not served by any registry): one row of a room's
// member list (nick and role only while that user is in the room).
package other.melody.xmpp.muc;

public class Affiliate {
    private final String jid;
    private final String affiliation;
    private final String role;
    private final String nick;

    public Affiliate(String jid, String affiliation, String role, String nick) {
        this.jid = jid;
        this.affiliation = affiliation;
        this.role = role;
        this.nick = nick;
    }

    public String getJid() {
        return jid;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getRole() {
        return role;
    }

    public String getNick() {
        return nick;
    }
}
