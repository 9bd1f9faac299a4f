/*
 * Two null-tolerant view helpers: one swaps a background while restoring the padding read before
 * the swap, and one skips setting an image that the view already shows.
 */
package map.android.baidu.carwash.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets the background and keeps the view's own padding, which a drawable with padding would
     * otherwise replace.
     */
    public static void setBackground(View view, Drawable background) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        // Setting a background can replace the padding with the drawable's own, so the padding
        // read above is put back on the next line.
        view.setBackground(background);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Sets the image unless the view already shows that same drawable.
     */
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        // Compares by reference, so an equal but different drawable object is still set.
        if (view != null && view.getDrawable() != drawable) {
            view.setImageDrawable(drawable);
        }
    }
}
