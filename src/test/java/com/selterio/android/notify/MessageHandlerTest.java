/*
 * Robolectric tests of how incoming packets are handled for a signed-in alice, with bob and bot
 * sending through connections from the inherited peer helper. Results are read back in three ways.
 * rows queries the messages table for one jid in _id order, notes collects the text of each posted
 * notification, and static fields of MessageHandler, MelodyService and ChatRegistry show the state
 * that handling leaves. setting writes a boolean preference that the next packet is handled under.
 * Entries added to the static MuteList and BlockList stay there for the rest of the test.
 */
package com.selterio.android.notify;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.selterio.R;
import com.selterio.android.AppTestBase;
import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.Chats.ChatEvent.MessageStatus;
import com.selterio.android.Chats.ChatHelper;
import com.selterio.android.MessageStore;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.nawrs.MainActivity;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.talk.ChatEventListener;
import com.selterio.android.talk.ChatRegistry;
import com.selterio.android.talk.chat.ChatUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.ConferenceConfig;
import fileserver.FileServer;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.GenericExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.ReceiptExtension;

public class MessageHandlerTest extends AppTestBase {
    /**
     * Bare jids; B and BOT are also the jids under which rows from those peers are stored.
     */
    private static final String A = "alice@chat.example", B = "bob@chat.example", BOT = "bot@chat.example";

    private static Message msg(String to, Message.Type type, String body) {
        Message m = new Message(to, type);
        m.setBody(body);
        return m;
    }

    private static List<String> rows(String column, String jid) {
        List<String> out = new ArrayList<>();
        // Sorting by _id gives rows in storage order, which every list comparison below relies on;
        // try-with-resources closes the cursor.
        try (Cursor c = MelodyService.getInstance().getContentResolver().query(MelodyProvider.MESSAGES_URI,
                new String[]{column}, "jid = ?", new String[]{jid}, "_id")) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private List<String> notes() {
        List<String> out = new ArrayList<>();
        // Reads the shadow of main's NotificationManager, so signIn must have set main before this
        // is called.
        for (Notification n : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            out.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return out;
    }

    private static void setting(String key, boolean on) {
        // commit writes synchronously, so the new value already holds for the very next packet
        // sent.
        PreferenceManager.getDefaultSharedPreferences(MelodyService.getInstance()).edit().putBoolean(key, on).commit();
    }

    @Test
    public void chatMessageIsStoredCountedAndNotified() throws Exception {
        signIn("alice");
        // Zeroed so that the wait below for the value 1 cannot be met by whatever earlier tests
        // left in this static field.
        d.a.a.c_2.count = 0;
        XMPPConnection bob = peer("bob");
        // Catches every Message that reaches bob, so a null result later means nothing was sent
        // back.
        PacketCollector replies = bob.createPacketCollector(p -> p instanceof Message);
        bob.sendPacket(msg(A, Message.Type.chat, "hello"));
        // The table is read straight after sending with no wait, so the message must already be
        // stored by then.
        assertEquals(List.of("hello"), rows("body", B));
        waitFor(() -> d.a.a.c_2.count == 1);
        assertEquals(1, MainActivity.getUnreadCount());
        assertEquals(List.of("hello"), notes());

        // words of the friend-count exchange inside ordinary messages: stored, not answered
        bob.sendPacket(msg(A, Message.Type.chat, "a test"));
        bob.sendPacket(msg(A, Message.Type.chat, "mael is here"));
        idle(0);
        assertEquals(List.of("hello", "a test", "mael is here"), rows("body", B));
        // A 100 ms wait that yields null: neither phrase drew an answer.
        assertNull(replies.nextResult(100));
    }

    @Test
    public void autoReplySettingAnswersAndMutedSenderIsDropped() throws Exception {
        signIn("alice");
        XMPPConnection bob = peer("bob");
        PacketCollector replies = bob.createPacketCollector(p -> p instanceof Message);
        // With nutmsgz on, a chat message is answered automatically; the subject and the start of
        // the body are compared in escaped form.
        setting("nutmsgz", true);
        bob.sendPacket(msg(A, Message.Type.chat, "hi"));
        Message reply = (Message) replies.nextResult(5000);
        assertEquals("\u062a\u0646\u0628\u064a\u0647:", reply.getSubject());
        assertTrue(reply.getBody().startsWith("\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0627\u0644\u062e\u0627\u0635\u0629 \u0645\u063a\u0644\u0642\u0629"));
        setting("nutmsgz", false);
        // The entry holds the name bob rather than a jid.
        ChatRegistry.MuteList.entries.add(new ChatRegistry.Entry("bob"));
        bob.sendPacket(msg(A, Message.Type.chat, "hi"));
        // The empty list also covers the first hi, so a message answered by the auto-reply is not
        // stored either.
        assertEquals(List.of(), rows("body", B));
        assertEquals(List.of(), notes());
    }

    @Test
    public void roomMessagesSubjectMentionEchoAndBlockedNick() throws Exception {
        signIn("alice");
        String room = "lounge@conference.chat.example";
        // JoinRoomTask is an inner class of MainActivity, so it is created on the main instance.
        main.new JoinRoomTask(room, "alice", "").execute();
        // Once the join has registered the room request, lastSubjects holds the room's subject.
        waitFor(() -> MelodyService.getInstance().getRoomRequests(A).containsKey(room));
        String subject = MessageHandler.lastSubjects.get(room);
        // The recorded subject ends with a newline and a fixed line; the same string is the first
        // stored row for the room.
        assertTrue(subject.endsWith("\nأهلا بكم في الاستراحة"));
        XMPPConnection bob = peer("bob");
        new MultiUserChat(bob, room).join("bob", null, null, 5000, new Presence(Presence.Type.available), null);
        bob.sendPacket(msg(room, Message.Type.groupchat, "hello"));
        bob.sendPacket(msg(room, Message.Type.groupchat, "hi alice"));
        // Room messages are stored under the room jid, after the subject row.
        assertEquals(List.of(subject, "hello", "hi alice"), rows("body", room));
        // Only the message naming alice is notified, as nick:body.
        assertEquals(List.of("bob:hi alice"), notes());

        // A unique packet id ties the locally stored outgoing event to the packet, so the room's
        // echo can be matched to that event.
        String pid = "" + System.currentTimeMillis();
        MessageStore.add(new ChatEvent(pid, ChatHelper.nextId(), ChatRegistry.ContactStore.get(room), "mine", true, "msg",
                MessageStatus.none, true, true, null, "alice", null, 0));
        Message mine = msg(room, Message.Type.groupchat, "mine");
        mine.setPacketID(pid);
        MelodyService.getInstance().getConnection(A).sendPacket(mine);
        // Four rows, not five: the echo of mine set the stored event's status to stlam instead of
        // adding a row.
        assertEquals(List.of("none", "none", "none", "stlam"), rows("status", room));

        ChatRegistry.BlockList.entries.add(new ChatRegistry.Entry("bob"));
        bob.sendPacket(msg(room, Message.Type.groupchat, "spam alice"));
        // Although the blocked message names alice, it adds no row and no notification.
        assertEquals(4, rows("body", room).size());
        assertEquals(1, notes().size());
    }

    @Test
    public void botCommandsSetFundsSparkleVipLineAndQuietSetting() throws Exception {
        signIn("alice");
        XMPPConnection bot = peer("bot");
        // Bot commands are prefixes: for the body your funds120, the remainder 120 goes into
        // MessageHandler.funds.
        bot.sendPacket(msg(A, Message.Type.chat, "your funds120"));
        assertEquals("120", MessageHandler.funds);
        bot.sendPacket(msg(A, Message.Type.chat, "tmezstar"));
        // For tmezstar, the text after tmez, star, goes into tmezText.
        assertEquals("star", MessageHandler.tmezText);

        bot.sendPacket(msg(A, Message.Type.chat, "vip welcome"));
        View line = main.findViewById(R.id.vipmsg), web = main.findViewById(R.id.vip);
        waitFor(() -> line.getVisibility() == View.VISIBLE && web.getVisibility() == View.VISIBLE);
        // The text after vip, with its leading space, lands in lastError while both vip views are
        // shown.
        assertEquals(" welcome", MelodyService.lastError);
        // Running the main looper one minute ahead fires the delayed hide, so both views return to
        // GONE.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.GONE, line.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        bot.sendPacket(msg(A, Message.Type.normal, "news1"));
        setting("zngarmsg", true);
        bot.sendPacket(msg(A, Message.Type.normal, "news2"));
        // news1 is stored and news2, sent after zngarmsg was set, is not; the list also shows that
        // the funds and tmez commands leave no rows while the vip message does.
        assertEquals(List.of("vip welcome", "news1"), rows("body", BOT));
    }

    @Test
    public void groupAudioNoticeDownloadsAndPlaysClipAgainFromCache() throws Exception {
        // The clip is uploaded to the local FileServer first so the handler has something to
        // download; nanoTime makes the name unique, so no earlier cache file can stand in for the
        // download.
        FileServer.start();
        String name = "c" + System.nanoTime() + ".3gpp";
        HttpURLConnection up = (HttpURLConnection) new URL("http://files.example/upload/upload/uploadaudio.php").openConnection();
        up.setDoOutput(true);
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        up.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + name
                + "\"\r\n\r\nclip\r\n--b--\r\n").getBytes());
        assertEquals(200, up.getResponseCode());
        // The cache path is cacheDir, then 0, then the file name; registering a 100000 ms
        // MediaInfo for that path lets ShadowMediaPlayer prepare it with no delay.
        File cached = new File(ConferenceConfig.cacheDir + "0" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(100000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created, so the count shows whether the repeated notice made a
        // new player.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));

        signIn("alice");
        XMPPConnection bot = peer("bot");
        Message notice = msg(A, Message.Type.chat, "\u0645\u0642\u0637\u0639 \u0635\u0648\u062a\u064a \u062c\u0645\u0627\u0639\u064a");
        // The thread field carries the clip's file name alongside the fixed notice body.
        notice.setThread(name);
        bot.sendPacket(notice);
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        // The cached file holds the uploaded bytes, so the first play downloaded the clip.
        assertEquals("clip", new String(Files.readAllBytes(cached.toPath())));
        bot.sendPacket(notice);
        // The same notice again starts a second player rather than reusing the first.
        waitFor(() -> players.size() == 2 && players.get(1).isPlaying());
    }

    @Test
    public void receiptsReadMarksChatStatesAndErrors() throws Exception {
        signIn("alice");
        Map<Integer, Bundle> events = new HashMap<>();
        // Keeps the last bundle per event type; below, type 5 carries the chat state and jid, and
        // type 64 carries the error text.
        ChatEventListener listener = (type, from, data, e) -> events.put(type, data);
        ChatUtils.registerListener(listener, 0);
        XMPPConnection bob = peer("bob");
        PacketCollector receipts = bob.createPacketCollector(p -> p.getExtension("urn:xmpp:receipts") != null);
        Message asked = msg(A, Message.Type.chat, "hello");
        // The request carries id 5551, and the receipt that comes back must be a received element
        // with that same id.
        asked.setPacketID("5551");
        asked.addExtension(new ReceiptExtension("request", null));
        bob.sendPacket(asked);
        ReceiptExtension got = (ReceiptExtension) receipts.nextResult(5000).getExtension("urn:xmpp:receipts");
        assertEquals("received", got.getElementName());
        assertEquals("5551", got.getId());

        // The outgoing event 7001 is stored first, so bob's receipt and then his read mark move
        // its status from none to stlam and then to red; the first row is bob's earlier hello.
        MessageStore.add(new ChatEvent("7001", ChatHelper.nextId(), ChatRegistry.ContactStore.get(B), "mine", true, "msg",
                MessageStatus.none, true, false, null, null, null, 0));
        Message received = new Message(A, Message.Type.chat);
        received.setPacketID("7001");
        received.addExtension(new ReceiptExtension("received", "7001"));
        bob.sendPacket(received);
        assertEquals(List.of("none", "stlam"), rows("status", B));
        Message read = new Message(A, Message.Type.chat);
        read.setPacketID("7001");
        // A reding element marks the message read without adding a row.
        read.addExtension(new GenericExtension("reding", "reding"));
        bob.sendPacket(read);
        assertEquals(List.of("none", "red"), rows("status", B));

        Message state = new Message(A, Message.Type.chat);
        state.addExtension(new GenericExtension("composing", "http://jabber.org/protocol/chatstates"));
        bob.sendPacket(state);
        assertEquals("composing", events.get(5).getString("state"));
        assertEquals(B, events.get(5).getString("jid"));
        // Roster keeps chat states in the private map chatStates, which is read by reflection to
        // see composing recorded for bob.
        Field states = Roster.class.getDeclaredField("chatStates");
        states.setAccessible(true);
        assertEquals("composing", ((Map<?, ?>) states.get(MelodyService.getInstance().getRoster(A))).get(B).toString());
        Message typing = msg(A, Message.Type.chat, "typed");
        typing.addExtension(new GenericExtension("typing", "http://jabber.org/protocol/chatstates"));
        bob.sendPacket(typing);
        // A typing state with a body is still stored as a message, as the third row for bob.
        assertEquals("typed", rows("body", B).get(2));

        MelodyService.getInstance().getConnection(A).sendPacket(msg("nobody@chat.example", Message.Type.chat, "hi"));
        // The error that comes back for the unknown jid reaches listeners as type 64, with the jid
        // in msg.
        assertTrue(events.get(64).getString("msg").contains("nobody@chat.example"));
        ChatUtils.unregisterListener(listener);
    }
}
