package com.selterio.android.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selterio.R;
import com.selterio.android.nawrs.MainActivity;
import com.selterio.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

// The public rooms tab: the rooms of the conference service, reloaded once connected.
public class RoomListFragment extends android.support.v4.app.Fragment {

    public static RoomListAdapter roomsAdapter;
    private List<RoomInfo> rooms = new ArrayList<RoomInfo>();
    private BroadcastReceiver updateReceiver;

    // Joins the room with the nick and password saved for it, or the account's name and none.
    public static void openRoom(RoomInfo room, Context context) {
        SharedPreferences chatrPrefs = context.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
        String nick = chatrPrefs.getString("nick_" + room.jid, MainActivity.toDisplayName(MelodyService.currentAccount));
        String password = chatrPrefs.getString("password_" + room.jid, "");
        ((MainActivity) context).new JoinRoomTask(room.jid, nick, password).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.page_list);
        roomsAdapter = new RoomListAdapter(getActivity(), rooms);
        list.setAdapter(roomsAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                roomsAdapter.refresh();
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.selterio.android.UPDATE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }
}
