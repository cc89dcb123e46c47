package com.selterio.android.talk;

import android.os.Bundle;

import com.selterio.android.Chats.ChatEvent;

public interface ChatEventListener {
    void onChatEvent(int type, String from, Bundle data, ChatEvent event);
}
