// Stand-in for the support library's FragmentPagerAdapter (obfuscated name): adds each page's
// fragment into the page container it is given.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class o {
    private final k fragmentManager;

    public o(k fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract int a();

    public abstract f c(int position);

    public CharSequence a(int position) {
        return null;
    }

    public Object a(ViewGroup container, int position) {
        f fragment = c(position);
        fragmentManager.manager.beginTransaction().add(container.getId(), fragment).commit();
        fragmentManager.manager.executePendingTransactions();
        return fragment;
    }
}
