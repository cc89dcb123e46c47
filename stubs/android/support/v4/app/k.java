// Stand-in for the support library's FragmentManager (obfuscated name): wraps the framework one.
package android.support.v4.app;

import android.app.FragmentManager;

public class k {
    final FragmentManager manager;

    public k(FragmentManager manager) {
        this.manager = manager;
    }
}
