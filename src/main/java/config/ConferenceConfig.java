package config;

import com.selterio.android.AppStorage;

public class ConferenceConfig {
    public static final String domain = "chat.example";
    public static final String botJid = "bot@chat.example";
    public static final String address = "chat.example";
    public static final String cacheDir = AppStorage.basePath + "/cache/";
}
