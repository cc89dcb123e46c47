// Stand-in for an in-app billing service (obfuscated name): there is no billing service here,
// so it always answers unpaid - a purchase is reported cancelled and nothing counts as bought.
package b.c.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class c_2 {
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface c_3 {
        void a(String productId, i details);

        void d();

        void a(int errorCode, Throwable error);

        void c();
    }

    private c_3 handler;

    public c_2(Context context, String licenseKey, c_3 handler) {
        this.handler = handler;
    }

    public void c() {
        handler.c();
    }

    public boolean a(Activity activity, String productId) {
        handler.a(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        return false;
    }

    public boolean a(String productId) {
        return false;
    }

    public boolean b(String productId) {
        return false;
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void f() {
        handler = null;
    }
}
