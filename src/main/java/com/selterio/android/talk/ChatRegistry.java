package com.selterio.android.talk;

import com.selterio.android.model.ChatContact;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRegistry {

    public static class Entry {
        public String pattern;

        public Entry(String pattern) {
            this.pattern = pattern;
        }
    }

    public static class ContactStore {
        private static final Map<String, ChatContact> contacts = Collections.synchronizedMap(new HashMap<String, ChatContact>());

        public static ChatContact get(String jid) {
            return contacts.get(jid);
        }

        public static void put(ChatContact contact) {
            contacts.put(contact.jid, contact);
        }
    }

    public static class MuteList {
        public static List<Entry> entries = new CopyOnWriteArrayList<Entry>();
    }

    public static class BlockList {
        public static List<Entry> entries = new CopyOnWriteArrayList<Entry>();
    }
}
