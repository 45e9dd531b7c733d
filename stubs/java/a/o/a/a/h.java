package a.o.a.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Stand-in for androidx VectorDrawableCompat: wraps whatever drawable the resource holds.
 */
public class h extends DrawableWrapper {
    public h(Drawable drawable) {
        super(drawable);
    }

    public static h a(Resources res, int id, Resources.Theme theme) {
        return new h(res.getDrawable(id, theme));
    }
}
