// Stand-in for the product's fork of an XMPP client library (not served by any registry): disco#items, whose items
// carry the product's room points as getNumber().
package other.melody.xmpp.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.packet.IQ;

/**
 * Keeps disco#items entries in the order they were added, and writes each one as a single item
 * element with jid, name, node and number attributes, using the inherited attr helper.
 */
public class DiscoverItems extends IQ {
    private final List<Item> items = new ArrayList<Item>();

    public void addItem(Item item) {
        items.add(item);
    }

    public Iterator<Item> getItems() {
        return items.iterator();
    }

    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/disco#items\">");
        for (Item item : items) {
            sb.append("<item");
            attr(sb, "jid", item.entityID);
            attr(sb, "name", item.name);
            attr(sb, "node", item.node);
            attr(sb, "number", item.number);
            sb.append("/>");
        }
        return sb.append("</query>").toString();
    }

    public static class Item {
        private final String entityID;
        private final String name;
        private final String node;
        private final String number;

        public Item(String entityID, String name, String node, String number) {
            this.entityID = entityID;
            this.name = name;
            this.node = node;
            this.number = number;
        }

        public String getEntityID() {
            return entityID;
        }

        public String getName() {
            return name;
        }

        public String getNode() {
            return node;
        }

        public String getNumber() {
            return number;
        }
    }
}
