/*
 * Saves chat messages through the app's content provider. add writes one ChatEvent as a row in the
 * messages table and announces it with a NEW_MESSAGE broadcast. updateStatus rewrites the status
 * of the rows that match a jid and packet id.
 */
package com.selterio.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.Chats.ChatEvent.MessageStatus;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.talk.MeloDyTalkApp;

public class MessageStore {

    public static void add(ChatEvent event) {
        Context context = MeloDyTalkApp.getInstance();
        ContentValues values = new ContentValues();
        values.put("packet_id", event.packetId);
        values.put("local_id", event.localId);
        // A message with no contact is stored with a null jid, which updateStatus can never match,
        // because SQL's = is never true for NULL.
        values.put("jid", event.contact != null ? event.contact.jid : null);
        values.put("body", event.body);
        values.put("from_me", event.fromMe ? 1 : 0);
        values.put("msg_type", event.msgType);
        // status must be non-null, or this throws NullPointerException. It is stored by its enum
        // name, so MessageStatus.red becomes the text red.
        values.put("status", event.status.name());
        values.put("read", event.read ? 1 : 0);
        values.put("groupchat", event.groupchat ? 1 : 0);
        values.put("thread", event.thread);
        values.put("nick", event.nick);
        values.put("file", event.file);
        values.put("progress", event.progress);
        // The provider's insert also notifies observers of MESSAGES_URI, so cursors watching it
        // reload as well as the broadcast receivers.
        context.getContentResolver().insert(MelodyProvider.MESSAGES_URI, values);
        context.sendBroadcast(new Intent("com.selterio.android.NEW_MESSAGE"));
    }

    public static void updateStatus(String jid, String packetId, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        MeloDyTalkApp.getInstance().getContentResolver().update(MelodyProvider.MESSAGES_URI, values,
                "jid = ? AND packet_id = ?", new String[]{jid, packetId});
    }
}
