package com.selterio.android.ui.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.R;
import com.selterio.android.talk.events.ChatStore;

// The chats tab: each chat with unread messages and its count, reloaded on every new message.
public class ChatListFragment extends android.support.v4.app.Fragment {

    public static ChatsAdapter chatsAdapter;
    private BroadcastReceiver messageReceiver;

    public static class ChatsAdapter extends ArrayAdapter<UnreadChat> {
        private String filterText = "";

        public ChatsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        // Keeps the chats whose jid contains the text; "" shows all.
        public void filter(String text) {
            filterText = text;
            reload();
        }

        public void reload() {
            clear();
            for (UnreadChat chat : ChatStore.unreadChats) {
                if (chat.jid.contains(filterText)) {
                    add(chat);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            UnreadChat chat = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(chat.jid);
            ((TextView) row.findViewById(android.R.id.text2)).setText("رسائل غير مقروءة: " + chat.unreadCount);
            return row;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.page_list);
        chatsAdapter = new ChatsAdapter(getActivity());
        list.setAdapter(chatsAdapter);
        ChatViewHolder.panel = list;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chatsAdapter.reload();
            }
        };
        getActivity().registerReceiver(messageReceiver, new IntentFilter("com.selterio.android.NEW_MESSAGE"));
        chatsAdapter.reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(messageReceiver);
    }
}
