// Stand-in for the Picasso image loader (obfuscated name): hands every call on to the shared
// com.squareup.picasso.Picasso instance.
package b.k.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public x b(File file) {
        return new x(picasso.load(file));
    }

    public x a(int resId) {
        return new x(picasso.load(resId));
    }

    public x a(String path) {
        return new x(picasso.load(new File(path)));
    }

    public void a(File file) {
        picasso.invalidate(file);
    }
}
