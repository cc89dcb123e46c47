/*
 * Opens a chat's detail screen and falls back to the service's current account when the intent
 * names none. While the screen is in front it stores the chat's jid in the service's nickname
 * slot, and it clears that slot on pause.
 */
package com.selterio.android.Chats;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selterio.R;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.room.MembersFragment;
import com.selterio.android.room.Owner;

// The chat screen of "jid"; for a room the account has joined it shows the room's members.
public class ActivityChatDetails extends AppCompatActivity {

    private String jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_details);
        String account = getIntent().getStringExtra("account");
        if (account == null) {
            account = MelodyService.currentAccount;
        }
        jid = getIntent().getStringExtra("jid");
        ((TextView) findViewById(R.id.chat_details_title)).setText(jid);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would stack a second copy. Owner's fields are
        // static and are written before the fragment is added, so the next details screen for a
        // room overwrites them.
        if (savedInstanceState == null && MelodyService.getInstance().getRoomsFor(account).containsKey(jid)) {
            Owner.account = account;
            Owner.roomJid = jid;
            getFragmentManager().beginTransaction().add(R.id.chat_details_members, new MembersFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: getNickname reports this jid only while this screen is resumed.
        MelodyService.getInstance().setNickname(jid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MelodyService.getInstance().setNickname("");
    }
}
