/*
 * Plain mutable record of one chat message. The constructor copies each argument, and
 * MessageStore.add writes the fields into the messages table column by column.
 */
package com.selterio.android.Chats;

import com.selterio.android.model.ChatContact;

public class ChatEvent {
    public String packetId;
    public long localId;
    public ChatContact contact;
    public String body;
    public boolean fromMe;
    public String msgType;
    public MessageStatus status;
    public boolean read;
    public boolean groupchat;
    public String thread;
    public String nick;
    public String file;
    public int progress;

    /**
     * MessageStore saves a status by its constant name, so renaming a constant stops it from
     * matching rows already stored.
     */
    public enum MessageStatus {
        none, stlam, red
    }

    public ChatEvent(String packetId, long localId, ChatContact contact, String body, boolean fromMe, String msgType,
            MessageStatus status, boolean read, boolean groupchat, String thread, String nick, String file, int progress) {
        this.packetId = packetId;
        this.localId = localId;
        this.contact = contact;
        this.body = body;
        this.fromMe = fromMe;
        this.msgType = msgType;
        this.status = status;
        this.read = read;
        this.groupchat = groupchat;
        this.thread = thread;
        this.nick = nick;
        this.file = file;
        this.progress = progress;
    }
}
