package com.selterio.android.ui.chats;

public class UnreadChat {
    public String jid;
    public int unreadCount;
}
