/*
 * Robolectric tests for the main activity and the screens reachable from its toolbar menu. They
 * check sign-in state, tab titles and the emoticon files, and count the memory-cleanup timer
 * across pause and resume. They also cover the help WebView, the wrong-password snackbar, the
 * status menu's disconnect and reconnect, search filtering across three adapters, logout,
 * admin-only menu items and discovery, the announcement form, the support dialog, adding a
 * contact, and presence taken from preferences. Small helpers wrap menu lookup, clicking,
 * status-title checks and building whatever activity a click starts.
 */
package com.selterio.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.AppTestBase;
import com.selterio.android.MemberAdapter.profail.ProfailActivitynew;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.room.RoomListFragment;
import com.selterio.android.ui.ContactsFragment;
import com.selterio.android.ui.chats.ChatListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import chatserver.ChatServer;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenConnectsShowsTabsAndCopiesEmotions() {
        signIn("alice");
        // currentAccount holds the bare address of the signed-in account.
        assertEquals("alice@chat.example", MelodyService.currentAccount);
        ViewGroup tabs = main.findViewById(R.id.tabsx);
        assertEquals("اضافاتي", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(" الدردشات", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("الغرف العامة", ((TextView) tabs.getChildAt(2)).getText().toString());
        // The status item's title changes asynchronously once the connection is up, so it is
        // awaited.
        waitFor(() -> "متصل".contentEquals(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.statuszx).getTitle()));
        // The emoticon definitions are written under the default directory after sign-in;
        // table.xml is awaited, then icondef.xml is checked.
        waitFor(() -> new File(AppStorage.basePath + "/default/table.xml").exists());
        assertTrue(new File(AppStorage.basePath + "/default/icondef.xml").exists());

        // one memory-cleanup timer while the screen is resumed, none while it is paused
        assertEquals(1, cleanupTimers());
        // Repeated pause/resume must not stack timers, and a final pause removes the only one.
        mainController.pause().resume().pause().resume();
        assertEquals(1, cleanupTimers());
        mainController.pause();
        assertEquals(0, cleanupTimers());
    }

    private static int cleanupTimers() {
        int n = 0;
        // Walks the main looper's pending messages through the private fields mMessages and next
        // via reflection. A message counts when its handler's class name starts with the
        // CountDownTimer name, a prefix that also matches classes nested inside CountDownTimer.
        for (android.os.Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getTarget() != null && m.getTarget().getClass().getName().startsWith("android.os.CountDownTimer")) n++;
        return n;
    }

    @Test
    public void helpPageLoadsWithoutScript() {
        WebView page = Robolectric.buildActivity(webhelp.class).setup().get().findViewById(R.id.webView1);
        // The help page loads the fixed help URL with JavaScript turned off.
        assertEquals("http://chatservice.example/help.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getJavaScriptEnabled());
    }

    private MenuItem item(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void click(int id) {
        // Asserting the return value makes every click fail when the activity does not report the
        // item as handled.
        assertTrue(main.onOptionsItemSelected(item(id)));
    }

    private boolean status(String title) {
        // Compares with the current title of the status menu item; contentEquals accepts any
        // CharSequence the menu holds.
        return title.contentEquals(item(R.id.statuszx).getTitle());
    }

    private static boolean connected() {
        return MelodyService.getInstance().hasAuthenticatedConnection();
    }

    /**
     * Clicks the item, checks that the next started intent targets screen, then builds and sets up
     * that activity so its startup code runs too.
     */
    private Activity opens(int id, Class<?> screen) {
        click(id);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void wrongPasswordShowsTheErrorInTheSnackbarAndOffline() {
        // The account is stored with a wrong password and the main screen is opened without
        // signIn, so no successful login happens.
        storeAccount("alice", "wrong");
        openMain();
        waitFor(() -> main.findViewById(R.id.snackbar_text) != null);
        String error = ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString();
        // The error text is passed as the assertion message so a failure shows what the snackbar
        // said.
        assertTrue(error, error.startsWith("تعذر الاتصال: ") && error.contains("Wrong user name or password"));
        assertTrue(status("غير متصل"));
        assertFalse(connected());
    }

    @Test
    public void statusMenuDisconnectsAndConnectsAgain() throws Exception {
        XMPPConnection bob = peer("bob");
        signIn("alice");
        waitFor(() -> status("متصل"));
        click(R.id.statuszx);
        // While connected, the status dialog's positive button disconnects. bob then sees alice as
        // unavailable.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> !connected() && status("غير متصل"));
        assertFalse(bob.getRoster().getPresence("alice@chat.example").isAvailable());
        click(R.id.statuszx);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same item while offline reconnects; the dialog is closed right after the click,
        // before the connection is back.
        dialog.findViewById(R.id.positive_button).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> connected() && status("متصل"));
        assertTrue(bob.getRoster().getPresence("alice@chat.example").isAvailable());
    }

    @Test
    public void searchFiltersContactsRoomsAndChats() throws Exception {
        signIn("alice");
        Message hello = new Message("alice@chat.example", Message.Type.chat);
        hello.setBody("مرحبا");
        // bob's message creates one chat entry, so the three adapters start at 1 contact, 3 rooms
        // and 1 chat.
        peer("bob").sendPacket(hello);
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 1 && RoomListFragment.roomsAdapter.getCount() == 3
                && ChatListFragment.chatsAdapter.getCount() == 1);
        SearchView search = (SearchView) item(R.id.action_searchv).getActionView();
        // "mus" leaves only the music room, "bo" leaves bob in contacts and chats but no room, and
        // an empty query restores all counts.
        search.setQuery("mus", false);
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 0 && RoomListFragment.roomsAdapter.getCount() == 1
                && ChatListFragment.chatsAdapter.getCount() == 0);
        assertEquals("music@conference.chat.example", RoomListFragment.roomsAdapter.getItem(0).jid);
        search.setQuery("bo", false);
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 1 && RoomListFragment.roomsAdapter.getCount() == 0
                && ChatListFragment.chatsAdapter.getCount() == 1);
        assertEquals("bob@chat.example", ContactsFragment.contactsAdapter.getItem(0));
        assertEquals("bob@chat.example", ChatListFragment.chatsAdapter.getItem(0).jid);
        search.setQuery("", false);
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 1 && RoomListFragment.roomsAdapter.getCount() == 3
                && ChatListFragment.chatsAdapter.getCount() == 1);
    }

    @Test
    public void logoutDisconnectsDeletesAccountsAndOpensSignIn() {
        signIn("alice");
        click(R.id.accounts);
        // Confirming logout disconnects and empties the accounts table of MelodyProvider.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !connected() && status("غير متصل"));
        Cursor c = main.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The next screen is rxsem, and its sign-in button is visible.
        assertEquals(rxsem.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(rxsem.class, next).setup().get().findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void menuOpensScreensAndHidesAdminItemsFromOthers() {
        signIn("alice");
        // A non-admin sees neither the admin nor the audio item.
        assertFalse(item(R.id.admin).isVisible());
        assertFalse(item(R.id.audio).isVisible());
        opens(R.id.mtgr, service.class);
        opens(R.id.mProfile, ProfailActivitynew.class);
        opens(R.id.prefs, Preferences.class);
        click(R.id.frinds_search);
        // The friend-search item only shows a toast, and the namez view starts nothing for this
        // user.
        assertEquals("قريباً", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.namez).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adminSeesAdminItemsAndOpensDiscovery() {
        signIn("admin");
        assertTrue(item(R.id.admin).isVisible());
        assertTrue(item(R.id.audio).isVisible());
        opens(R.id.admin, SDiscovery.class);
        main.findViewById(R.id.namez).performClick();
        // For admin, namez starts an activity whose intent carries the extra "nawrs" with value
        // "nawrs", and that activity is built as SDiscovery.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("nawrs", intent.getStringExtra("nawrs"));
        SDiscovery disco = Robolectric.buildActivity(SDiscovery.class, intent).setup().get();
        ListView items = (ListView) ((ViewGroup) disco.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> items.getCount() == 1);
        // The list starts with one item. Clicking it grows the list to three, row 1 shows the
        // music room, and clicking row 1 shows the server's item-not-found error as a toast
        // without changing the list.
        items.performItemClick(null, 0, 0);
        waitFor(() -> items.getCount() == 3);
        assertEquals("music@conference.chat.example - 800", text(items.getAdapter().getView(1, null, items), android.R.id.text2));
        assertEquals("طرب (0)", text(items.getAdapter().getView(1, null, items), android.R.id.text1));
        items.performItemClick(null, 1, 1);
        waitFor(() -> "item-not-found(404) No items at music@conference.chat.example".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, items.getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void announcementNeedsTextAndGoesToTheServer() {
        signIn("admin");
        Activity form = opens(R.id.msgsendz, DataFormActivity.class);
        assertEquals("اعلان خاص", form.getTitle().toString());
        EditText text = form.findViewById(R.id.data_form_text);
        // An empty announcement only sets an error on the text field.
        form.findViewById(R.id.data_form_send).performClick();
        assertEquals("اكتب نص الاعلان", text.getError().toString());
        text.setText("صيانة الليلة");
        // With every connection dropped, sending shows the try-again toast, keeps the form open
        // and delivers nothing to the server.
        MelodyService.getInstance().disconnectAll();
        form.findViewById(R.id.data_form_send).performClick();
        assertEquals(form.getString(R.string.Tryagainlater), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(ChatServer.get().getServerMessages().isEmpty());
        MelodyService.getInstance().connectEnabledAccounts();
        waitFor(() -> connected());
        // After reconnecting, the text reaches the server with the admin msg-users node as thread
        // and admin's full address as sender, then the form finishes.
        form.findViewById(R.id.data_form_send).performClick();
        Message notice = ChatServer.get().getServerMessages().get(0);
        assertEquals("صيانة الليلة", notice.getBody());
        assertEquals("http://jabber.org/protocol/admin#msg-users", notice.getThread());
        assertTrue(notice.getFrom().startsWith("admin@chat.example/"));
        assertEquals(form.getString(R.string.Messagesentsuccessfully), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void supportDialogNeedsTextAndSendsItToTheBot() throws Exception {
        // The collector is made before sign-in so nothing alice sends to the bot is missed.
        PacketCollector toBot = peer("bot").createPacketCollector(new PacketTypeFilter(Message.class));
        signIn("alice");
        click(R.id.support);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = dialog.findViewById(R.id.help_description_tv);
        // An empty message sets an error and leaves the dialog showing. A filled one reaches the
        // bot from alice, shows a toast and closes the dialog.
        dialog.findViewById(R.id.help_description_button).performClick();
        assertEquals("نسيت كتابة الرسالة", text.getError().toString());
        assertTrue(dialog.isShowing());
        text.setText("لا أستطيع الدخول");
        dialog.findViewById(R.id.help_description_button).performClick();
        Message m = (Message) toBot.nextResult(2000);
        assertEquals("لا أستطيع الدخول", m.getBody());
        assertTrue(m.getFrom().startsWith("alice@chat.example"));
        assertEquals("تم إرسال الرسالة بنجاح", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addContactAddsToTheRosterAndTheContactsPage() {
        signIn("alice");
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 1);
        click(R.id.add);
        // idle(0) lets the add dialog be shown before it is fetched.
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's custom view is the EditText itself. An empty address sets an error there; a
        // real one is added to the server roster and then appears as a second contact.
        EditText jid = (EditText) shadowOf(dialog).getView();
        assertEquals("ادخل معرف الصديق", jid.getError().toString());
        jid.setText("admin@chat.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ChatServer.get().rosterOf("alice@chat.example").containsKey("admin@chat.example"));
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 2);
        assertTrue(ContactsFragment.contactsAdapter.getPosition("admin@chat.example") >= 0);
    }

    @Test
    public void presenceModeAndStatusFollowTheSettings() throws Exception {
        XMPPConnection bob = peer("bob");
        // Mode and status are written to the default preferences before sign-in, so alice's first
        // presence carries them and bob's roster reports dnd with that status.
        PreferenceManager.getDefaultSharedPreferences(MelodyService.getInstance()).edit()
                .putString("currentMode", "dnd").putString("currentStatus", "في اجتماع").commit();
        signIn("alice");
        waitFor(() -> status("عدم الازعاج"));
        Presence seen = bob.getRoster().getPresence("alice@chat.example");
        assertEquals(Presence.Mode.dnd, seen.getMode());
        assertEquals("في اجتماع", seen.getStatus());
    }
}
