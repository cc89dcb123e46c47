// Stand-in for the FPSAnimator library's unit helper (obfuscated name).
package com.daasuu.library.l;

import android.content.Context;

public class b_2 {

    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
