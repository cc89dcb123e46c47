// Stand-in for the product's fork of an XMPP client library (not served by any registry): a generic child element
// with attributes (caps, chat states, img, ved, file, ply, reding, jabber:x:conference, muc join).
package other.melody.ejabberd.packet;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public GenericExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public synchronized String getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public synchronized String toXML() {
        StringBuilder sb = new StringBuilder("<").append(elementName);
        Packet.attr(sb, "xmlns", namespace);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            Packet.attr(sb, e.getKey(), e.getValue());
        }
        return sb.append("/>").toString();
    }
}
