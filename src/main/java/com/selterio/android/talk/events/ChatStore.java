package com.selterio.android.talk.events;

import com.selterio.android.ui.chats.UnreadChat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatStore {
    public static List<UnreadChat> unreadChats = new CopyOnWriteArrayList<UnreadChat>();
}
