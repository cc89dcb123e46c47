// Stand-in for a launcher-badge library (obfuscated name): no launcher here, so it only keeps
// the last count it was given (0 after removal).
package d.a.a;

import android.content.Context;

public class c_2 {
    public static int count;

    public static void a(Context context, int newCount) {
        count = newCount;
    }

    public static void b(Context context) {
        count = 0;
    }
}
