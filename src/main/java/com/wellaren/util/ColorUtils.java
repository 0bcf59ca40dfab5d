/*
 * Picks black or white to stand out against a given colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** White for dark colours and black for light ones, by perceived luminance. */
    public static int getContrastColor(int color) {
        // With these weights on 0–255 channels, grey 128 gives 0.502 and gets black, while grey
        // 127 gives 0.498 and gets white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
