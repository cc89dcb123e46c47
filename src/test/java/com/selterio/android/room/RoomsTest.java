/*
 * Robolectric tests of the rooms feature: RoomRegistry ordering, the rooms tab of MainActivity,
 * opening and joining rooms, and the member list and role menu of ActivityChatDetails. Views are
 * reached by position and id. roomList opens the third tab and waits for three rows, notice looks
 * for a banner as the last child of the content frame, and menu opens the role dialog of one
 * member row. requests reads the room requests for the current account, where a successful join
 * leaves the RoomInfo with the nick used. Peers such as bob join rooms through their own
 * MultiUserChat, so occupants, taken nicks and affiliation changes come from a second connection.
 */
package com.selterio.android.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.AppTestBase;
import com.selterio.android.Chats.ActivityChatDetails;
import com.selterio.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import fileserver.FileServer;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class RoomsTest extends AppTestBase {
    private static final String LOUNGE = "lounge@conference.chat.example", MUSIC = "music@conference.chat.example",
            VIP = "vip@conference.chat.example";

    private static MultiUserChat join(XMPPConnection c, String room, String nick) throws Exception {
        MultiUserChat muc = new MultiUserChat(c, room);
        // Waits up to 5000 ms for the join.
        muc.join(nick, "", null, 5000, new Presence(Presence.Type.available), null);
        return muc;
    }

    private ListView roomList() {
        ((ViewGroup) main.findViewById(R.id.tabsx)).getChildAt(2).performClick();
        ListView list = ((ViewGroup) main.findViewById(R.id.viewpagerx)).getChildAt(2).findViewById(R.id.page_list);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Map<String, RoomInfo> requests() {
        return MelodyService.getInstance().getRoomRequests(MelodyService.currentAccount);
    }

    private ViewGroup notice() {
        ViewGroup content = main.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // Only a LinearLayout added last with a Button as its third child counts as a banner;
        // otherwise null, so waitFor keeps polling.
        return last instanceof LinearLayout && ((ViewGroup) last).getChildAt(2) instanceof Button ? (ViewGroup) last : null;
    }

    // Waits for a notice banner with a button, clicks the button and returns the notice's text.
    private String clickNotice() {
        waitFor(() -> notice() != null);
        ViewGroup banner = notice();
        banner.getChildAt(2).performClick();
        return ((TextView) banner.getChildAt(1)).getText().toString();
    }

    private static View row(ListView list, String jid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched on the text1 label; a jid not shown gives null.
            if (text(list.getChildAt(i), android.R.id.text1).equals(jid)) return list.getChildAt(i);
        }
        return null;
    }

    private static String affiliation(ListView members, String jid) {
        return text(row(members, jid), android.R.id.text2);
    }

    // Clicks the member's row and returns the rows of the role menu it opens.
    private static ListView menu(ListView members, String jid) {
        row(members, jid).performClick();
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int listeners() {
        // Reads the update listeners of the adapter's marquee animator by reflection, so the tab
        // test can check that redrawing rows does not pile them up.
        return ((List<?>) ReflectionHelpers.getField(RoomListFragment.roomsAdapter.marqueeAnimator, "mUpdateListeners")).size();
    }

    @Test
    public void registryFindsByJidAndKeepsNameOrder() {
        RoomRegistry registry = new RoomRegistry();
        // The names go in out of order, with b twice; roomsInOrder must be sorted by name and keep
        // both b rooms.
        for (String name : new String[]{"d", "b", "a", "c", "b"}) {
            RoomInfo room = new RoomInfo(name + "@x", "", "");
            room.name = name;
            registry.add(room);
        }
        StringBuilder order = new StringBuilder();
        for (RoomInfo room : registry.roomsInOrder) order.append(room.name);
        assertEquals("abbcd", order.toString());
        // In a,b,b,c,d the room at index 2 is the second b; findRoom must return that very object,
        // and null for a jid never added.
        assertSame(registry.roomsInOrder.get(2), registry.findRoom("b@x"));
        assertNull(registry.findRoom("e@x"));
    }

    @Test
    public void roomsTabListsRoomsByPointsWithFilterAndAvatar() throws Exception {
        FileServer.start();
        // The lounge avatar is deleted and pending avatars cleared so that only this test can
        // cause a download.
        File avatar = new File(AppStorage.avatarDir + LOUNGE);
        avatar.delete();
        RoomListAdapter.pendingAvatars.clear();
        // bob joins lounge before alice signs in, which gives lounge one occupant.
        join(peer("bob"), LOUNGE, "bob");
        signIn("alice");
        ListView list = roomList();
        // Each entry is the room name, the vip1 label and the occupant count, in the order the
        // rows must appear.
        String[] rooms = {"lounge الاستراحة 1", "music طرب 0", "vip كبار الزوار 0"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            // The count is the number before /200 in the occupant label: a label reading 1/200
            // gives 1.
            String count = text(row, R.id.room_list_occupantcount).replaceAll("^\\D*(\\d+)/200.*", "$1");
            assertEquals(rooms[i], text(row, R.id.room_list_roomname) + " " + text(row, R.id.vip1) + " " + count);
            assertNotNull(((ImageView) row.findViewById(R.id.room_icon)).getDrawable());
            // Every row starts with the offline icon, since alice is in no room.
            assertEquals(R.drawable.status_ofline, icon(row, R.id.statusicon));
        }
        // No avatar file yet; one appears only after avater_room is written as false below.
        assertFalse(avatar.exists());
        int marquees = listeners();
        // Three redraws must leave the listener count unchanged.
        for (int i = 0; i < 3; i++) {
            RoomListFragment.roomsAdapter.notifyDataSetChanged();
            idle(0);
        }
        assertEquals(marquees, listeners());
        // MU matches music, so the filter ignores case.
        RoomListFragment.roomsAdapter.setFilter("MU");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("music", text(list.getChildAt(0), R.id.room_list_roomname));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("avater_room", false).commit();
        RoomListFragment.roomsAdapter.setFilter("");
        // Clearing the filter rebinds the rows under the new setting and the avatar is downloaded;
        // the wait needs more than one byte so that index 1 can be read.
        waitFor(() -> avatar.length() > 1);
        assertEquals((byte) 0xD8, Files.readAllBytes(avatar.toPath())[1]);
    }

    @Test
    public void joinsRoomFromTheList() throws Exception {
        signIn("alice");
        ListView list = roomList();
        // Clicking the room icon opens the chat screen for that jid and joins with the user name
        // alice as nick.
        list.getChildAt(0).findViewById(R.id.room_icon).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(LOUNGE, chat.getStringExtra("jid"));
        assertEquals("alice", requests().get(LOUNGE).nick);
        join(peer("bob"), LOUNGE, "bob");
        // When bob joins lounge, the first row's icon turns online while music stays offline.
        waitFor(() -> icon(list.getChildAt(0), R.id.statusicon) == R.drawable.status_online);
        assertEquals(R.drawable.status_ofline, icon(list.getChildAt(1), R.id.statusicon));
    }

    @Test
    public void joinUsesSavedNickAndPasswordAndReportsTakenNickAndNoConnection() throws Exception {
        // bob takes the nick alice in music first, so alice's own join there meets a taken nick.
        join(peer("bob"), MUSIC, "alice");
        signIn("alice");
        // The saved nick and password are kept under nick_ and password_ plus the room jid, and
        // openRoom joins vip with them, so the nick is boss.
        main.getSharedPreferences("com.MeloDyTalk.chatr", 0).edit().putString("nick_" + VIP, "boss")
                .putString("password_" + VIP, "vip123").commit();
        RoomListFragment.openRoom(new RoomInfo(VIP, "", ""), main);
        waitFor(() -> requests().containsKey(VIP));
        assertEquals("boss", requests().get(VIP).nick);

        RoomListFragment.openRoom(new RoomInfo(MUSIC, "", ""), main);
        // A taken nick shows a notice whose button leads to a dialog for another nick.
        assertEquals(main.getString(R.string.Thisnameisintheroom), clickNotice());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nick = dialog.findViewById(R.id.nick_name);
        Button ok = dialog.findViewById(R.id.positive_button);
        ok.performClick();
        // OK with the field as it stands is refused with an error on the field, and no join
        // follows.
        assertEquals("ادخلت اسم خاطئ", nick.getError().toString());
        nick.setText("alice2");
        ok.performClick();
        waitFor(() -> requests().containsKey(MUSIC));
        assertEquals("alice2", requests().get(MUSIC).nick);

        MelodyService.getInstance().disconnectAll();
        RoomListFragment.openRoom(new RoomInfo(LOUNGE, "", ""), main);
        // With every connection dropped, openRoom reports that it is not connected; the final wait
        // shows the connection comes back.
        assertEquals(main.getString(R.string.notconnectedtotheprogram), clickNotice());
        waitFor(() -> MelodyService.getInstance().hasAuthenticatedConnection());
    }

    @Test
    public void membersListAndRoleMenuFollowOwnAffiliation() throws Exception {
        MultiUserChat bob = join(peer("bob"), LOUNGE, "bob");
        signIn("admin");
        RoomListFragment.openRoom(new RoomInfo(LOUNGE, "", ""), main);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent open = shadowOf(main).getNextStartedActivity();
        // The members query of a first opening runs off the UI thread.
        Map<String, MultiUserChat> rooms = MelodyService.getInstance().getRoomsFor(MelodyService.currentAccount);
        List<Thread> queried = new ArrayList<>();
        MultiUserChat own = rooms.put(LOUNGE, new MultiUserChat(MelodyService.getInstance().getConnection(MelodyService.currentAccount), LOUNGE) {
            public Collection<Affiliate> getMembers() throws XMPPException {
                queried.add(Thread.currentThread());
                return super.getMembers();
            }
        });
        // The first screen is paused right after setup; its members query still runs, and not on
        // the main looper's thread.
        Robolectric.buildActivity(ActivityChatDetails.class, open).setup().pause();
        waitFor(() -> !queried.isEmpty());
        assertNotSame(Looper.getMainLooper().getThread(), queried.get(0));
        // The original room object is put back before the second screen opens, so later calls use
        // it directly.
        rooms.put(LOUNGE, own);
        ActivityChatDetails chat = Robolectric.buildActivity(ActivityChatDetails.class, open).setup().get();
        ListView members = chat.findViewById(R.id.muc);
        waitFor(() -> members.getChildCount() == 2);
        assertEquals(chat.getString(R.string.owner), affiliation(members, "admin@chat.example"));
        assertEquals(chat.getString(R.string.participant), affiliation(members, "bob@chat.example"));
        ListView menu = menu(members, "bob@chat.example");
        // With admin as owner and bob as participant, bob's menu has 8 items.
        assertEquals(8, menu.getCount());
        // Position 2 grants membership: the row and bob's own view of his affiliation both turn to
        // member.
        menu.performItemClick(null, 2, 2);
        waitFor(() -> chat.getString(R.string.member).equals(affiliation(members, "bob@chat.example")));
        assertEquals("member", bob.getOccupant(LOUNGE + "/bob").getAffiliation());
        // Position 1 makes bob a visitor, as seen from bob's connection.
        menu(members, "bob@chat.example").performItemClick(null, 1, 1);
        waitFor(() -> "visitor".equals(bob.getOccupant(LOUNGE + "/bob").getRole()));
        ListView gone = menu(members, "bob@chat.example");
        bob.leave();
        // The menu was opened while bob was present and is clicked after he left; when he rejoins
        // he is still listed as member.
        gone.performItemClick(null, 3, 3);
        bob.join("bob", "", null, 5000, new Presence(Presence.Type.available), null);
        waitFor(() -> chat.getString(R.string.member).equals(affiliation(members, "bob@chat.example")));
        menu(members, "admin@chat.example").performItemClick(null, 5, 5);
        // Position 5 on the only owner is refused with a 409 conflict, and its text shows as a
        // toast.
        assertEquals("conflict(409) The room needs an owner", ShadowToast.getTextOfLatestToast());

        // Position 4 makes bob an owner, so he can demote admin below.
        menu(members, "bob@chat.example").performItemClick(null, 4, 4);
        waitFor(() -> chat.getString(R.string.owner).equals(affiliation(members, "bob@chat.example")));
        bob.revokeOwnership("admin@chat.example");
        waitFor(() -> chat.getString(R.string.admin).equals(affiliation(members, "admin@chat.example")));
        // Once admin is only an admin, bob's menu shrinks from 8 items to 4.
        assertEquals(4, menu(members, "bob@chat.example").getCount());
        bob.revokeAdmin("admin@chat.example");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Members: forbidden(403)"));
        // After admin's admin status is revoked, the members query fails with forbidden(403),
        // shown as a toast starting with Members:, and the menu keeps only 2 items.
        assertEquals(2, menu(members, "bob@chat.example").getCount());
    }
}
