/*
 * Enum of asset fonts; each constant loads its Typeface on first use and sets it on every TextView
 * in a view tree, walking nested groups recursively.
 */
package com.privevan.dr.Function;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*********************
 * The app's fonts, from assets/fonts
 ******************/

public enum MyFont {
    CUSTOM_FONT("fonts/DejaVuSans.ttf");

    private final String path;
    /**
     * Cached per constant, so every call after the first reuses one Typeface instance.
     */
    private Typeface typeface;

    MyFont(String path) {
        this.path = path;
    }

    // Sets this font on every TextView (EditText and Button included) under the group
    public void applyAllView(Context context, ViewGroup group) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                // Views that are neither TextView nor ViewGroup are skipped.
                applyAllView(context, (ViewGroup) child);
            }
        }
    }
}
