package com.selterio.android.talk.chat;

import android.os.Bundle;

import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.talk.ChatEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUtils {
    private static final List<ChatEventListener> listeners = new ArrayList<ChatEventListener>();
    private static final Map<ChatEventListener, Integer> priorities = new HashMap<ChatEventListener, Integer>();

    public static synchronized void registerListener(ChatEventListener listener, int priority) {
        unregisterListener(listener);
        int i = 0;
        while (i < listeners.size() && priorities.get(listeners.get(i)) >= priority)
            i++;
        listeners.add(i, listener);
        priorities.put(listener, priority);
    }

    public static synchronized void unregisterListener(ChatEventListener listener) {
        listeners.remove(listener);
        priorities.remove(listener);
    }

    // Calls every listener on the caller's thread, higher priority first.
    public static void broadcastEvent(int type, String name, Bundle data, ChatEvent event) {
        List<ChatEventListener> copy;
        synchronized (ChatUtils.class) {
            copy = new ArrayList<ChatEventListener>(listeners);
        }
        for (ChatEventListener listener : copy)
            listener.onChatEvent(type, name, data, event);
    }
}
