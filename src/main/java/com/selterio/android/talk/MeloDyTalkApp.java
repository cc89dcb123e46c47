package com.selterio.android.talk;

import android.app.Application;

public class MeloDyTalkApp extends Application {
    private static MeloDyTalkApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MeloDyTalkApp getInstance() {
        return instance;
    }

    public static String loadString(int resId) {
        return instance.getString(resId);
    }
}
