// Stand-in for the product's fork of an XMPP client library (not served by any registry): a failed request.
package other.melody.ejabberd;

import other.melody.ejabberd.packet.XMPPError;

public class XMPPException extends Exception {
    private XMPPError error;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(XMPPError error) {
        super(error.toString());
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
