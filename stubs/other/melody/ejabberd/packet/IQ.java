// Stand-in for the product's fork of an XMPP client library (not served by any registry): an info/query stanza.
package other.melody.ejabberd.packet;

public class IQ extends Packet {
    public enum Type { GET, SET, RESULT, ERROR }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getChildElementXML() {
        return "";
    }

    public String toXML() {
        return open("iq", type.name().toLowerCase()) + getChildElementXML() + close("iq");
    }
}
