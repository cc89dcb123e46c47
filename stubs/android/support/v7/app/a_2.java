// Stand-in for the support library's ActionBar (obfuscated name): hands on to the framework ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    public void b(CharSequence title) {
        bar.setTitle(title);
    }

    public void d(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void e(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }
}
