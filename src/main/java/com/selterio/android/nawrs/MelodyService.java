/*
 * Background service that keeps one XMPP connection per enabled account, along with per-account
 * maps of joined rooms and room requests. All of this state is held in static fields, so every
 * caller of getInstance shares it. onStartCommand queues a connect for each enabled account in the
 * accounts table. Each connect either logs in, attaches a MessageHandler, sends the current
 * presence and broadcasts UPDATE, or broadcasts CONNECTION_CLOSED with the error. Presence changes
 * go through sendPresence, which stores the new presence and resends it on every logged-in
 * connection.
 */
package com.selterio.android.nawrs;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selterio.android.AvatarProvider;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.notify.MessageHandler;
import com.selterio.android.room.RoomInfo;
import com.selterio.android.talk.MeloDyTalkApp;
import com.selterio.android.talk.TaskQueue;
import com.selterio.android.talk.chat.ChatUtils;
import com.selterio.android.talk.events.ChatStore;
import com.selterio.android.ui.chats.UnreadChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import config.ConferenceConfig;
import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.GenericExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.ReceiptExtension;

public class MelodyService extends Service {
    /**
     * Account of the most recent successful login. Screens fall back to it when no account is
     * given, and with several accounts it follows whichever one connected last.
     */
    public static String currentAccount = "";
    public static String lastError = "";
    /**
     * Template for every presence sent: presenceToSend copies its status, mode and priority, and
     * sendPresence replaces it.
     */
    public static Presence currentPresence = new Presence(Presence.Type.available);
    public static boolean paused;

    private static MelodyService instance;
    // What the connections hold is static, so the instance made before Android creates the
    // service and the one Android creates see the same state.
    private static final Map<String, XMPPConnection> connections = Collections.synchronizedMap(new HashMap<String, XMPPConnection>());
    /**
     * The outer maps are plain HashMaps guarded by the rooms lock in mapFor and disconnectAll;
     * each inner map is synchronized on its own.
     */
    private static final Map<String, Map<String, MultiUserChat>> rooms = new HashMap<String, Map<String, MultiUserChat>>();
    private static final Map<String, Map<String, RoomInfo>> roomRequests = new HashMap<String, Map<String, RoomInfo>>();
    /**
     * connectEnabledAccounts posts its whole loop here as one task, so the accounts connect one
     * after another.
     */
    private static final TaskQueue connectQueue = new TaskQueue("connectQueue");
    private static String nickname = "";
    private static AvatarProvider avatars;

    private static final Runnable errorReset = new Runnable() {
        public void run() {
            lastError = "";
            ChatUtils.broadcastEvent(31, "", new Bundle(), null);
        }
    };

    // The main screen's status line and progress follow each connect and disconnect.
    private static final Runnable statusRefresh = new Runnable() {
        public void run() {
            MainActivity.refreshStatus();
        }
    };

    /**
     * Returns the instance Android created while it belongs to the current app. Otherwise it
     * builds one by hand and attaches the app context, so the service's methods also work when the
     * service is not running. onCreate later replaces the hand-made instance with Android's own.
     */
    public static MelodyService getInstance() {
        MeloDyTalkApp app = MeloDyTalkApp.getInstance();
        if (instance == null || instance.getApplicationContext() != app) {
            instance = new MelodyService();
            instance.attachBaseContext(app);
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectEnabledAccounts();
        // START_STICKY asks Android to restart the service after it is killed. onStartCommand then
        // connects the enabled accounts again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void scheduleErrorReset() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Removing the callback first makes repeated calls restart the one-minute timer instead of
        // stacking it: errors at 0s and 30s clear lastError once, at 90s. This works only because
        // errorReset is one shared Runnable.
        handler.removeCallbacks(errorReset);
        handler.postDelayed(errorReset, 60000);
    }

    public void connectEnabledAccounts() {
        MainActivity.showProgress();
        connectQueue.post(new Runnable() {
            public void run() {
                // enabled is stored as text, so it is compared against the string 1.
                Cursor c = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
                if (c == null)
                    return;
                while (c.moveToNext())
                    connect(c.getString(c.getColumnIndex("jid")).trim(), c.getString(c.getColumnIndex("password")));
                c.close();
            }
        });
    }

    private void connect(String account, String password) {
        XMPPConnection old = connections.get(account);
        // An account that is already logged in is left as it is. A stored connection that has
        // dropped gets replaced by the new one below.
        if (old != null && old.isAuthenticated())
            return;
        // Every account connects to the configured domain, whatever domain its own jid names.
        XMPPConnection connection = new XMPPConnection(ConferenceConfig.domain);
        try {
            connection.connect();
            // The listener is attached before login, so it is already in place for messages that
            // arrive right after authentication.
            connection.addPacketListener(new MessageHandler(this, connection, account), new PacketTypeFilter(Message.class));
            // Only the local part of the jid is the user name: ali@server logs in as ali with
            // resource android.
            connection.login(StringUtils.parseName(account), password, "android");
            // The connection is stored only after login succeeds, so a failed attempt leaves any
            // earlier entry in place.
            connections.put(account, connection);
            currentAccount = account;
            connection.sendPacket(presenceToSend());
            sendBroadcast(new Intent("com.selterio.android.UPDATE"));
            postToUiThread(statusRefresh);
        } catch (Exception e) {
            // A failure at connect, login or sending disconnects this attempt and puts the
            // exception's message in the CONNECTION_CLOSED broadcast.
            connection.disconnect();
            Intent intent = new Intent("com.selterio.android.CONNECTION_CLOSED");
            intent.putExtra("msg", "تعذر الاتصال: " + e.getMessage());
            sendBroadcast(intent);
        }
    }

    /**
     * Builds a fresh packet each time instead of reusing currentPresence. It adds the entity-caps
     * element whose node getCapsNode reads back from other users' presences.
     */
    private static Presence presenceToSend() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(currentPresence.getStatus());
        presence.setMode(currentPresence.getMode());
        presence.setPriority(currentPresence.getPriority());
        GenericExtension caps = new GenericExtension("c", "http://jabber.org/protocol/caps");
        caps.setAttribute("node", "http://im-server.example/capsnew");
        presence.addExtension(caps);
        return presence;
    }

    private void sendPresence(String status, Presence.Mode mode, int priority) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        presence.setMode(mode);
        presence.setPriority(priority);
        // Stored before sending, so a connection that logs in later announces the same status
        // through presenceToSend.
        currentPresence = presence;
        // Iterates a copy because other threads add and remove connections; iterating the
        // synchronized map itself would need its lock held throughout.
        for (XMPPConnection connection : new ArrayList<XMPPConnection>(connections.values())) {
            if (connection.isAuthenticated())
                connection.sendPacket(presenceToSend());
        }
    }

    public void broadcastPresence(String status, String modeName, int priority) {
        // modeName must be the exact name of a Presence.Mode constant, or valueOf throws
        // IllegalArgumentException.
        sendPresence(status, Presence.Mode.valueOf(modeName), priority);
    }

    // The mode is the one chosen in the preferences, which the status menu shows.
    public void setStatusLine(String status) {
        // With no mode saved, the current one is kept; a saved name that is not a Mode constant
        // makes valueOf throw.
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("currentMode", currentPresence.getMode().name());
        sendPresence(status, Presence.Mode.valueOf(mode), currentPresence.getPriority());
    }

    public void sendOnlinePresence() {
        sendPresence(currentPresence.getStatus(), Presence.Mode.available, currentPresence.getPriority());
    }

    public void sendChatPresence() {
        sendPresence(currentPresence.getStatus(), Presence.Mode.chat, currentPresence.getPriority());
    }

    public void disconnectAll() {
        // Each connection is disconnected before the map is cleared. Rooms and room requests are
        // then cleared under the same lock mapFor uses, so mapFor cannot add an account's map
        // halfway through the clearing.
        for (XMPPConnection connection : new ArrayList<XMPPConnection>(connections.values()))
            connection.disconnect();
        connections.clear();
        synchronized (rooms) {
            rooms.clear();
            roomRequests.clear();
        }
        postToUiThread(statusRefresh);
    }

    public boolean hasAuthenticatedConnection() {
        for (XMPPConnection connection : new ArrayList<XMPPConnection>(connections.values())) {
            if (connection.isAuthenticated())
                return true;
        }
        return false;
    }

    public XMPPConnection getConnection(String account) {
        return connections.get(account);
    }

    public Roster getRoster(String account) {
        XMPPConnection connection = connections.get(account);
        return connection != null ? connection.getRoster() : null;
    }

    public void addRosterContact(String account, String jid, String name, String group) {
        // Throws NullPointerException when the account has no connection, because getRoster then
        // returns null.
        getRoster(account).createEntry(jid, name, new String[]{group});
    }

    public void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Gets or creates an account's inner map under the rooms lock, so two threads asking at once
     * receive the same map. The first call for a new account adds an empty synchronized map, and
     * later calls return it.
     */
    private static <V> Map<String, V> mapFor(Map<String, Map<String, V>> all, String account) {
        synchronized (rooms) {
            Map<String, V> map = all.get(account);
            if (map == null) {
                map = Collections.synchronizedMap(new HashMap<String, V>());
                all.put(account, map);
            }
            return map;
        }
    }

    public Map<String, MultiUserChat> getRoomsFor(String account) {
        return mapFor(rooms, account);
    }

    public Map<String, RoomInfo> getRoomRequests(String account) {
        return mapFor(roomRequests, account);
    }

    // A room occupant (room/nick of a joined room) has the room's occupant presence; anyone
    // else the roster presence. Unknown gives an unavailable presence.
    public Presence getPresence(String account, String jid) {
        Presence presence = null;
        MultiUserChat muc = getRoomsFor(account).get(StringUtils.parseBareAddress(jid));
        if (muc != null && StringUtils.parseResource(jid).length() > 0) {
            presence = muc.getOccupantPresence(jid);
        } else if (getRoster(account) != null) {
            presence = getRoster(account).getPresence(jid);
        }
        return presence != null ? presence : new Presence(Presence.Type.unavailable);
    }

    public String getStatusText(String account, String jid) {
        return getPresence(account, jid).getStatus();
    }

    public String getCapsNode(String account, String jid) {
        PacketExtension caps = getPresence(account, jid).getExtension("c", "http://jabber.org/protocol/caps");
        // The node is read only when the caps element was parsed as a GenericExtension; any other
        // type, or no element at all, gives null.
        return caps instanceof GenericExtension ? ((GenericExtension) caps).getAttribute("node") : null;
    }

    public AvatarProvider getAvatars() {
        // Built lazily with the application context rather than an activity, so the shared
        // provider holds no screen.
        if (avatars == null)
            avatars = new AvatarProvider(getApplicationContext());
        return avatars;
    }

    /**
     * ActivityChatDetails stores the open chat's jid here on resume and an empty string on pause,
     * so getNickname reports which chat is on screen, if any.
     */
    public void setNickname(String jid) {
        nickname = jid;
    }

    public String getNickname() {
        return nickname;
    }

    public void incrementUnread(String account, String jid) {
        // The lookup, the add and the increment all happen under one lock on the shared list, so
        // two messages for a new chat make one entry with a count of 2.
        synchronized (ChatStore.unreadChats) {
            UnreadChat chat = null;
            for (UnreadChat c : ChatStore.unreadChats) {
                if (c.jid.equals(jid))
                    chat = c;
            }
            if (chat == null) {
                chat = new UnreadChat();
                chat.jid = jid;
                ChatStore.unreadChats.add(chat);
            }
            chat.unreadCount++;
        }
        sendBroadcast(new Intent("com.selterio.android.NEW_MESSAGE"));
    }

    public void sendReceipt(XMPPConnection connection, String jid, String id) {
        Message message = new Message(jid, Message.Type.chat);
        // The received message's id is reused as both this packet's id and the receipt's id.
        message.setPacketID(id);
        message.addExtension(new ReceiptExtension("received", id));
        connection.sendPacket(message);
    }

    public void sendSelfNote(String text) {
        XMPPConnection connection = getConnection(currentAccount);
        // The note is sent only when the current account is logged in; otherwise it is dropped
        // without any notice.
        if (connection != null && connection.isAuthenticated()) {
            Message message = new Message(ConferenceConfig.botJid, Message.Type.chat);
            message.setBody(text);
            connection.sendPacket(message);
        }
    }

    public void noop() {
    }
}
