package com.selterio.android.nawrs;

import android.app.Activity;

public class SDiscovery extends Activity {
}
