package com.selterio.imageslider;

import android.app.Activity;

public class FullScreenViewActivity extends Activity {
}
