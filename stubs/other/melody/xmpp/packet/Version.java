// Stand-in for the product's fork of an XMPP client library (not served by any registry): a software version query.
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.IQ;

public class Version extends IQ {
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:version\"/>";
    }
}
