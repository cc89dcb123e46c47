package com.selterio.android.MemberAdapter.profail;

import android.app.Activity;

public class ProfailActivitynew extends Activity {
}
