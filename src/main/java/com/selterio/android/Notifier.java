/*
 * Posts a message notification that is titled with the sender and shows the text, keeping one
 * notification per sender. It can also clear all of the app's notifications at once.
 */
package com.selterio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.selterio.R;
import com.selterio.android.model.ChatContact;
import com.selterio.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.PacketExtension;

public class Notifier {
    private static final String CHANNEL_ID = "messages";

    public enum NotificationType {
        Direct, Chat
    }

    public static void show(String account, String from, NotificationType type, String text, PacketExtension img,
            PacketExtension ved, PacketExtension file, PacketExtension ply, ChatContact contact) {
        Context context = MeloDyTalkApp.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must belong to a channel. Creating a channel again with an id
        // that already exists only updates it, so repeated calls keep a single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "الرسائل", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_msg)
                .setContentTitle(from)
                .setContentText(text)
                .setAutoCancel(true);
        // The id comes from the sender's hash, so a new message from the same sender replaces that
        // sender's earlier notification. Two senders whose hashes collide share one notification.
        manager.notify(from.hashCode(), builder.build());
    }

    public static void cancelAll(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
