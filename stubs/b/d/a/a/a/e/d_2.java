// Stand-in for a notice-banner library's colour helper (obfuscated name).
package b.d.a.a.a.e;

import android.graphics.Color;

public class d_2 {

    public static int a(String hex) {
        return Color.parseColor("#" + hex);
    }
}
