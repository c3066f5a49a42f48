/*
 * Offers one shared manager, reached through getInstance, that looks up colors, color state lists
 * and drawables by int resource id, with loadDrawable also taking a Context.
 */
package app.theme.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Central broker for drawables and colors.
 */
public class DrawableManager {

    private static volatile DrawableManager instance;

    /**
     * Returns the volatile field as it stands, which is null until something assigns it.
     */
    public static DrawableManager getInstance() {
        return instance;
    }

    public int resolveColor(int resourceId) {
        throw null;
    }

    public ColorStateList getColorStateList(int resourceId) {
        throw null;
    }

    public Drawable getDrawable(int resourceId) {
        throw null;
    }

    public Drawable loadDrawable(Context context, int resourceId) {
        throw null;
    }
}
