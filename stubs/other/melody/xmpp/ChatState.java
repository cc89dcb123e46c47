// Stand-in for the product's fork of an XMPP client library (not served by any registry): chat states (XEP-0085).
package other.melody.xmpp;

public enum ChatState { active, composing, paused, inactive, gone }
