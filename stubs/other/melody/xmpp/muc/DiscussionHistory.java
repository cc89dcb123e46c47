// Stand-in for the product's fork of an XMPP client library (not served by any registry): the room history asked
// for on join (the chat-server stand-in sends none).
package other.melody.xmpp.muc;

public class DiscussionHistory {
    int maxStanzas = -1;

    public void setMaxStanzas(int maxStanzas) {
        this.maxStanzas = maxStanzas;
    }
}
