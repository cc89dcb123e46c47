// Stand-in for the product's fork of an XMPP client library (not served by any registry): told of changes of a
// room's occupants; each call names the occupant as room/nick.
package other.melody.xmpp.muc;

public interface ParticipantStatusListener {
    void joined(String participant);

    void left(String participant);

    void voiceGranted(String participant);

    void voiceRevoked(String participant);

    void membershipGranted(String participant);

    void membershipRevoked(String participant);

    void adminGranted(String participant);

    void adminRevoked(String participant);

    void ownershipGranted(String participant);

    void ownershipRevoked(String participant);
}
