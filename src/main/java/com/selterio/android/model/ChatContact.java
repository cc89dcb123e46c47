/*
 * Plain mutable contact record holding jid, name, subscription, status, presence code and chat
 * type.
 */
package com.selterio.android.model;

public class ChatContact {
    public String jid;
    public String name;
    public String subscription;
    public String statusMessage;
    public int presenceType;
    public ChatType type;

    public enum ChatType {
        room, chatroom
    }
}
