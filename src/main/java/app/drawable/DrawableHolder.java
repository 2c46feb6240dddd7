/*
 * Contract for any object exposing a settable and readable Drawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    void setDrawable(Drawable drawable);
    Drawable getDrawable();
}
