// Stand-in for the support library's AppCompatActivity (obfuscated name): toolbar as action bar,
// action bar and fragment manager from the framework Activity.
package android.support.v7.app;

import android.support.v4.app.k;
import android.support.v7.widget.Toolbar;

public class e_2 extends AppCompatActivity {

    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public a_2 l() {
        return new a_2(getActionBar());
    }

    public k g() {
        return new k(getFragmentManager());
    }
}
