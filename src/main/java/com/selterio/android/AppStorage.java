/*
 * Holds the app's folder on shared external storage and the avatars folder beneath it.
 */
package com.selterio.android;

import android.os.Environment;

public class AppStorage {
    public static final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplechat";
    public static final String avatarDir = basePath + "/avatars/";
}
