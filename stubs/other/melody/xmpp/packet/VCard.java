// Stand-in for the product's fork of an XMPP client library (not served by any registry): a user's vCard, loaded
// from the in-process chat server (for room/nick: the occupant's own vCard).
package other.melody.xmpp.packet;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import chatserver.ChatServer;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

public class VCard {
    private Map<String, String> fields = new HashMap<String, String>();

    public void load(XMPPConnection connection, String user) throws XMPPException {
        fields = ChatServer.get().loadVCard(connection, user);
    }

    public String getField(String name) {
        return fields.get(name);
    }

    public String getNickName() {
        return fields.get("NICKNAME");
    }

    public String getAddressHomex() {
        return fields.get("HOME_ADR");
    }

    public String getOrganization() {
        return fields.get("ORGNAME");
    }

    public byte[] getAvatar() {
        String photo = fields.get("PHOTO");
        return photo == null ? null : Base64.getMimeDecoder().decode(photo);
    }
}
