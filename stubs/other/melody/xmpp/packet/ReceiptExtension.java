// Stand-in for the product's fork of an XMPP client library (not served by any registry): a delivery receipt
// (XEP-0184), element "request" or "received".
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;

public class ReceiptExtension implements PacketExtension {
    private final String elementName;
    private final String id;

    public ReceiptExtension(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    public String getId() {
        return id;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<").append(elementName);
        Packet.attr(sb, "xmlns", getNamespace());
        Packet.attr(sb, "id", id);
        return sb.append("/>").toString();
    }
}
