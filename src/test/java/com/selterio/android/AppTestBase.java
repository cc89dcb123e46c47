package com.selterio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.nawrs.MainActivity;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.talk.ChatRegistry;
import com.selterio.android.talk.MeloDyTalkApp;
import com.selterio.android.talk.events.ChatStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;

// What the tests share: a fresh chat server and service state, a signed-in main screen, peers.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void freshState() {
        ChatServer.reset();
        MelodyService.getInstance().disconnectAll();
        MelodyService.currentAccount = "";
        MelodyService.lastError = "";
        MelodyService.currentPresence = new Presence(Presence.Type.available);
        ChatStore.unreadChats.clear();
        ChatRegistry.MuteList.entries.clear();
        ChatRegistry.BlockList.entries.clear();
    }

    protected static void storeAccount(String user, String password) {
        ContentValues values = new ContentValues();
        values.put("jid", user + "@chat.example");
        values.put("password", password);
        values.put("enabled", "1");
        MeloDyTalkApp.getInstance().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
    }

    // Opens the main screen with a stored account and lets Android start the service it asks for.
    protected MainActivity openMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        Intent service = shadowOf(main).getNextStartedService();
        Robolectric.buildService(MelodyService.class, service).create().startCommand(0, 1);
        return main;
    }

    protected MainActivity signIn(String user) {
        storeAccount(user, user + "123");
        openMain();
        waitFor(() -> MelodyService.getInstance().hasAuthenticatedConnection());
        return main;
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        idle(0);
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle(long sleepMillis) {
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Another user of the chat server, online.
    protected static XMPPConnection peer(String user) throws Exception {
        XMPPConnection connection = new XMPPConnection("chat.example");
        connection.connect();
        connection.login(user, user + "123", "test");
        connection.sendPacket(new Presence(Presence.Type.available));
        return connection;
    }
}
