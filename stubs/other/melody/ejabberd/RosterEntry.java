// Stand-in for the product's fork of an XMPP client library (not served by any registry): one contact of a roster.
package other.melody.ejabberd;

public class RosterEntry {
    public enum ItemType { none, to, from, both, remove }

    private final String user;
    private final String name;
    private final ItemType type;

    public RosterEntry(String user, String name, ItemType type) {
        this.user = user;
        this.name = name;
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public ItemType getType() {
        return type;
    }
}
