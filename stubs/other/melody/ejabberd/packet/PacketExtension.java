// Stand-in for the product's fork of an XMPP client library (not served by any registry): a stanza's child element.
package other.melody.ejabberd.packet;

public interface PacketExtension {
    String getElementName();

    String getNamespace();

    String toXML();
}
