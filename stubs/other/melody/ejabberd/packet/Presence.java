// Stand-in for the product's fork of an XMPP client library (not served by any registry): a presence stanza,
// with the product's own xmls value.
package other.melody.ejabberd.packet;

public class Presence extends Packet {
    public enum Type { available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error }

    public enum Mode { chat, available, away, xa, dnd }

    private Type type;
    private Mode mode = Mode.available;
    private String status;
    private int priority;
    private String xmls;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isAvailable() {
        return type == Type.available;
    }

    public void setxmls(String xmls) {
        this.xmls = xmls;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder(open("presence", type == Type.available ? null : type.name()));
        elem(sb, "status", status);
        if (priority != 0) {
            elem(sb, "priority", String.valueOf(priority));
        }
        if (mode != null && mode != Mode.available) {
            elem(sb, "show", mode.name());
        }
        elem(sb, "xmls", xmls);
        return sb.append(close("presence")).toString();
    }
}
