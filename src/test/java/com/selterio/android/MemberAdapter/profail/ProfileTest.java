/*
 * Robolectric tests for the profile screen PageProfailShow, run against the local chat server
 * through the AppTestBase helpers (signIn, peer, waitFor, idle). Helpers put alice in the music
 * room and make peer connections join it with a caps extension. They open a profile by an
 * occupant's room address and answer the profile's "test" query with a "mael" message that carries
 * a friend count. Assertions read the screen through the static view fields imported from
 * PageProfailShow rather than through the activity instance. The tests cover the friend-count
 * exchange, vCard and presence display, occupant labels and the roster check, the add-friend flow,
 * the signed-in user's own profile, the photo viewer and status copying.
 */
package com.selterio.android.MemberAdapter.profail;

import static com.selterio.android.MemberAdapter.profail.PageProfailShow.addFriendButton;
import static com.selterio.android.MemberAdapter.profail.PageProfailShow.emailField;
import static com.selterio.android.MemberAdapter.profail.PageProfailShow.friendNumberView;
import static com.selterio.android.MemberAdapter.profail.PageProfailShow.resourceField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.AppTestBase;
import com.selterio.android.model.ChatContact;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.room.RoomInfo;
import com.selterio.android.room.RoomListFragment;
import com.selterio.android.talk.ChatRegistry.ContactStore;
import com.selterio.android.ui.ContactsFragment;
import com.selterio.imageslider.FullScreenViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import chatserver.ChatServer;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.GenericExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;

public class ProfileTest extends AppTestBase {
    private static final String MUSIC = "music@conference.chat.example";

    /**
     * Signs alice in and opens the room the way the room list does. It then blocks until
     * MelodyService lists MUSIC among the room requests for alice's bare address, so the join has
     * been issued before any peer joins.
     */
    private void inMusic() {
        signIn("alice");
        RoomListFragment.openRoom(new RoomInfo(MUSIC, "", ""), main);
        waitFor(() -> MelodyService.getInstance().getRoomRequests("alice@chat.example").containsKey(MUSIC));
    }

    // The peer joins music as the app does, with the caps node.
    private static XMPPConnection join(String user) throws Exception {
        XMPPConnection peer = peer(user);
        Presence join = new Presence(Presence.Type.available);
        // Presence addressed to room/nick joins the room with the user name as nick, which is why
        // profileOf(user) later finds this peer.
        join.setTo(MUSIC + "/" + user);
        // The caps element gets only a node attribute here; no other caps attributes are set on
        // it.
        GenericExtension caps = new GenericExtension("c", "http://jabber.org/protocol/caps");
        caps.setAttribute("node", "http://im-server.example/capsnew");
        join.addExtension(caps);
        peer.sendPacket(join);
        return peer;
    }

    private static PageProfailShow open(Intent intent) {
        // setup() runs create, start and resume. Only the activity is returned, so callers cannot
        // drive later lifecycle steps of these profiles.
        return Robolectric.buildActivity(PageProfailShow.class, intent).setup().get();
    }

    private PageProfailShow profileOf(String nick) {
        // The profile is keyed by the occupant's room address in the "jid" extra, not by a bare
        // account address.
        return open(new Intent(main, PageProfailShow.class).putExtra("jid", MUSIC + "/" + nick));
    }

    // The peer answers the profile's `test` with its friend count, as the app does.
    private static void mael(XMPPConnection peer, String to, String count) {
        Message mael = new Message(to, Message.Type.normal);
        // The body is the literal prefix followed by the count, so a count of "7" gives "mael7".
        mael.setBody("mael" + count);
        // The thread carries the sender's bare address, matching what the app itself puts in its
        // own reply (checked in friendCountIsAskedAndAnswered).
        mael.setThread(StringUtils.parseBareAddress(peer.getUser()));
        peer.sendPacket(mael);
        // The enabled add-friend button is the signal that the reply was processed.
        // addFriendSendsRequestOnce relies on this when it answers a second time after the button
        // was disabled.
        waitFor(() -> addFriendButton.isEnabled());
    }

    private static String notice(PageProfailShow p) {
        ViewGroup content = p.findViewById(android.R.id.content);
        // The banner is taken as the last child of the content view, so this works only while the
        // notice is the view most recently appended there.
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return ((TextView) banner.getChildAt(0)).getText().toString();
    }

    private static String text(PageProfailShow p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the ListView whose adapter is the very
     * ContactsFragment.contactsAdapter instance (identity, not equality). Returns null when no
     * such list exists.
     */
    private static ListView contactList(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() == ContactsFragment.contactsAdapter)
            return (ListView) v;
        // The instanceof test sits in the loop condition, so a leaf view makes zero passes and
        // falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = contactList(((ViewGroup) v).getChildAt(i));
            if (l != null)
                return l;
        }
        return null;
    }

    // bob online (busy, with a status); his profile opened from the contacts tab.
    private PageProfailShow contactProfile() throws Exception {
        signIn("alice");
        Presence busy = new Presence(Presence.Type.available);
        // The dnd mode and this status text are what the vCard test and the clipboard test assert
        // on later.
        busy.setMode(Presence.Mode.dnd);
        busy.setStatus("في اجتماع");
        peer("bob").sendPacket(busy);
        waitFor(() -> ContactsFragment.contactsAdapter.getCount() == 1);
        // Clicks row 0 with a null view. The intent the main activity starts is then picked up
        // through its shadow and built into a profile.
        contactList(main.getWindow().getDecorView()).performItemClick(null, 0, 0);
        PageProfailShow p = open(shadowOf(main).getNextStartedActivity());
        // Waits for both the vCard name and a status title longer than one character, so vCard and
        // presence have both arrived before callers assert.
        waitFor(() -> text(p, R.id.myname).equals("بوب") && text(p, R.id.status_title).length() > 1);
        return p;
    }

    @Test
    public void friendCountIsAskedAndAnswered() throws Exception {
        inMusic();
        XMPPConnection bob = join("bob");
        PacketCollector got = bob.createPacketCollector(new PacketTypeFilter(Message.class));
        Message test = new Message("alice@chat.example/android", Message.Type.chat);
        test.setBody("test");
        bob.sendPacket(test);
        Message mael = (Message) got.nextResult(3000);
        assertEquals("mael1", mael.getBody());
        assertEquals("alice@chat.example", mael.getThread());

        profileOf("bob");
        // The same collector is reused, so this is the next message bob receives after alice's
        // automatic reply. Its subject is bob's room nick.
        Message asked = (Message) got.nextResult(3000);
        assertEquals("test", asked.getBody());
        assertEquals("bob", asked.getSubject());
        // The answer goes back to the full address the query came from, not to alice's bare
        // address.
        mael(bob, asked.getFrom(), "7");
        assertEquals("7", friendNumberView.getText().toString());
    }

    @Test
    public void contactProfileShowsVCardAndPresence() throws Exception {
        PageProfailShow p = contactProfile();
        assertEquals("شارع النيل 12، القاهرة", text(p, R.id.addres));
        assertEquals("1990-04-12", text(p, R.id.mylad));
        assertEquals("شركة المثال", text(p, R.id.frommy));
        // The avatar is stored under avatarDir with the bare address as file name. The decoded
        // file is 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeFile(AppStorage.avatarDir + "/bob@chat.example").getWidth());
        assertEquals("في اجتماع", text(p, R.id.status_title));
        assertEquals(p.getString(R.string.do_not_disturb), text(p, R.id.status_icon));
        // The contact's resource appears with a trailing newline, while the occupant profile below
        // shows "test" without one.
        assertEquals("test\n", resourceField.getText().toString());
        assertEquals("bob@chat.example", emailField.getText().toString());
    }

    @Test
    public void occupantProfileShowsLabelsAddressAndChecksRoster() throws Exception {
        inMusic();
        join("admin");
        join("bob");
        PageProfailShow p = profileOf("admin");
        waitFor(() -> emailField.getVisibility() == View.VISIBLE);
        assertEquals("admin@chat.example", emailField.getText().toString());
        assertEquals("test", resourceField.getText().toString());
        // The occupant label joins the online string with the participant string twice, separated
        // by a slash.
        assertEquals(p.getString(R.string.online) + " " + p.getString(R.string.participant) + "/" + p.getString(R.string.participant), text(p, R.id.status_icon));
        // admin is not in alice's roster, so the button shows some label other than the friend
        // label. bob, who is in the roster, gets the friend label at the profileOf("bob") check.
        assertFalse(p.getString(R.string.frind).equals(addFriendButton.getText().toString()));
        // admin's client does not answer the friend-count question; he can be added all the same
        assertTrue(addFriendButton.isEnabled());
        // pendingJid holds the bare account address resolved from the occupant's room address.
        assertEquals("admin@chat.example", PageProfailShow.pendingJid);

        p = profileOf("bob");
        assertEquals(p.getString(R.string.frind), addFriendButton.getText().toString());
        // nobody in the room under that nick: no muc#user item, shown offline
        PageProfailShow left = profileOf("ghost");
        // Presence is filled in asynchronously, so the offline label is awaited rather than
        // asserted at once.
        waitFor(() -> text(left, R.id.status_icon).equals(left.getString(R.string.ofline)));
    }

    @Test
    public void addFriendSendsRequestOnce() throws Exception {
        inMusic();
        XMPPConnection admin = join("admin");
        PacketCollector got = admin.createPacketCollector(new PacketTypeFilter(Message.class));
        PageProfailShow p = profileOf("admin");
        // The first message admin receives after the profile opens is alice's "test" query. Its
        // sender is the full address to answer.
        String alice = got.nextResult(3000).getFrom();
        mael(admin, alice, "0");
        addFriendButton.performClick();
        waitFor(() -> ContactStore.get("admin@chat.example") != null);
        ChatContact c = ContactStore.get("admin@chat.example");
        // The click adds a contact with subscription "none" both in the local ContactStore and in
        // the server roster.
        assertEquals("none", c.subscription);
        assertTrue(ChatServer.get().rosterOf("alice@chat.example").containsKey("admin@chat.example"));
        assertEquals(p.getString(R.string.requestsent), notice(p));
        assertFalse(addFriendButton.isEnabled());

        // The second round answers again to re-enable the button. idle(0) runs pending main-looper
        // work before the notice is read. The second click only shows the already-added notice, so
        // the request is sent once.
        mael(admin, alice, "0");
        addFriendButton.performClick();
        idle(0);
        assertEquals(p.getString(R.string.Thepersonyouhavepreviouslyadded), notice(p));
    }

    private static ImageView photo(Intent viewer) {
        // Builds the full-screen viewer from the given intent and returns the first child of its
        // content view as the photo.
        ViewGroup content = Robolectric.buildActivity(FullScreenViewActivity.class, viewer).setup().get().findViewById(android.R.id.content);
        return (ImageView) content.getChildAt(0);
    }

    @Test
    public void myProfileShowsTheSignedInAccount() {
        // The profile menu item starts ProfailActivitynew. Its instance is assigned to a
        // PageProfailShow variable, so it is a subclass, and the same static fields apply.
        signIn("alice");
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mProfile));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfailActivitynew.class.getName(), intent.getComponent().getClassName());
        PageProfailShow p = Robolectric.buildActivity(ProfailActivitynew.class, intent).setup().get();
        waitFor(() -> text(p, R.id.myname).equals("alice") && emailField.getVisibility() == View.VISIBLE);
        assertEquals(p.getString(R.string.online), text(p, R.id.status_icon));
        assertEquals("alice@chat.example", emailField.getText().toString());
        // Alice's own resource is "android", shown with a trailing newline like a contact's
        // resource list.
        assertEquals("android\n", resourceField.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoOpensViewerAndStatusIsCopied() throws Exception {
        PageProfailShow p = contactProfile();
        p.findViewById(R.id.myphoto).performClick();
        Intent viewer = shadowOf(p).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The position extra is the four-character string "null", not a missing extra.
        assertEquals("null", viewer.getStringExtra("position"));
        assertEquals(AppStorage.avatarDir + "/bob@chat.example", viewer.getStringExtra("image"));
        assertEquals("bob@chat.example", viewer.getStringExtra("jidrr"));
        assertEquals(48, ((BitmapDrawable) photo(viewer).getDrawable()).getBitmap().getWidth());
        // Once the avatar file is deleted, a freshly built viewer falls back to the avatar_contact
        // drawable resource.
        new File(viewer.getStringExtra("image")).delete();
        assertEquals(R.drawable.avatar_contact, shadowOf(photo(viewer).getDrawable()).getCreatedFromResId());

        // The copy button puts bob's status text on the clipboard as the first item of the primary
        // clip.
        p.findViewById(R.id.copystatus).performClick();
        ClipboardManager clipboard = p.getSystemService(ClipboardManager.class);
        assertEquals("في اجتماع", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
