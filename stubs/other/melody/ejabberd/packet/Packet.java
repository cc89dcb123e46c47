// Stand-in for the product's fork of an XMPP client library (not served by any registry): the base of every stanza.
package other.melody.ejabberd.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import other.melody.ejabberd.util.StringUtils;

public abstract class Packet implements Cloneable {
    private static final String PREFIX = Long.toString(Math.floorMod(System.nanoTime(), 46656L), 36) + "-";
    private static final AtomicLong COUNTER = new AtomicLong();

    private String packetID = PREFIX + COUNTER.incrementAndGet();
    private String to;
    private String from;
    private XMPPError error;
    private List<PacketExtension> extensions = new ArrayList<PacketExtension>();

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public synchronized List<PacketExtension> getExtensions() {
        return new ArrayList<PacketExtension>(extensions);
    }

    public PacketExtension getExtension(String namespace) {
        return getExtension(null, namespace);
    }

    public synchronized PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : extensions) {
            if ((elementName == null || elementName.equals(ext.getElementName())) && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public synchronized void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public synchronized void removeExtension(PacketExtension extension) {
        extensions.remove(extension);
    }

    public Packet copy() {
        try {
            Packet p = (Packet) super.clone();
            p.extensions = getExtensions();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public abstract String toXML();

    protected String open(String element, String type) {
        StringBuilder sb = new StringBuilder("<").append(element);
        attr(sb, "id", packetID);
        attr(sb, "to", to);
        attr(sb, "from", from);
        attr(sb, "type", type);
        return sb.append('>').toString();
    }

    protected String close(String element) {
        StringBuilder sb = new StringBuilder();
        for (PacketExtension ext : getExtensions()) {
            sb.append(ext.toXML());
        }
        if (error != null) {
            sb.append(error.toXML());
        }
        return sb.append("</").append(element).append('>').toString();
    }

    public static void attr(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    public static void elem(StringBuilder sb, String name, String text) {
        if (text != null) {
            sb.append('<').append(name).append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
        }
    }
}
