// Stand-in for Picasso's RequestCreator (obfuscated name): hands every call on to
// com.squareup.picasso.RequestCreator.
package b.k.b;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class x {
    private final RequestCreator request;

    x(RequestCreator request) {
        this.request = request;
    }

    public x a(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public x a(Transformation transformation) {
        request.transform(transformation);
        return this;
    }

    public void a(ImageView target) {
        request.into(target);
    }
}
