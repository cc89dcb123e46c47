package com.selterio.android.ui.chats;

import android.view.View;

// The chats page's list, which MainActivity's back key hides while chatPanelOpen.
public class ChatViewHolder {
    public static View panel;
}
