/*
 * Helpers for unique local message ids and for URL-encoding a jid.
 */
package com.selterio.android.Chats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicLong;

public class ChatHelper {
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    /**
     * Ids start from the clock when the class loads and rise by one per call across threads: a
     * load at 1000 gives 1001, then 1002.
     */
    public static long nextId() {
        return lastId.incrementAndGet();
    }

    /**
     * Falls back to the raw jid on the encoding exception, which UTF-8 never actually raises
     * because every Java platform must support it.
     */
    public static String encodeJid(String jid) {
        try {
            return URLEncoder.encode(jid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return jid;
        }
    }
}
