// Stand-in for the product's fork of an XMPP client library (not served by any registry): JID parsing and XML escaping.
package other.melody.ejabberd.util;

public class StringUtils {

    public static String parseName(String jid) {
        int at = jid.indexOf('@');
        return at <= 0 ? "" : jid.substring(0, at);
    }

    public static String parseServer(String jid) {
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        return slash < 0 ? jid.substring(at + 1) : jid.substring(at + 1, slash);
    }

    public static String parseResource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 || slash == jid.length() - 1 ? "" : jid.substring(slash + 1);
    }

    public static String parseBareAddress(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    public static String escapeForXML(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
