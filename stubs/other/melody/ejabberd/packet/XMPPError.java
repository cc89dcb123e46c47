// Stand-in for the product's fork of an XMPP client library (not served by any registry): a stanza error.
package other.melody.ejabberd.packet;

public class XMPPError {
    private final int code;
    private final String condition;
    private final String message;

    public XMPPError(int code, String condition, String message) {
        this.code = code;
        this.condition = condition;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<error");
        Packet.attr(sb, "code", String.valueOf(code));
        sb.append("><").append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
        Packet.elem(sb, "text", message);
        return sb.append("</error>").toString();
    }

    public String toString() {
        return condition + "(" + code + ")" + (message != null ? " " + message : "");
    }
}
