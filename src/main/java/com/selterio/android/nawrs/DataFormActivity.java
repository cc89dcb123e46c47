package com.selterio.android.nawrs;

import android.app.Activity;

public class DataFormActivity extends Activity {
}
