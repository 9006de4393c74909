/*
 * Converts between dp and pixels with the screen density, reads the screen size, and reads or
 * scales a colour's HSV brightness.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Color;

public class DisplayUtil {
    public static int PixelFromDP(Context context, int dp) {
        return PixelFromDP(context, (float) dp);
    }

    public static int PixelFromDP(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values. For example, 3 dp at density 1.5 is
        // 4.5 plus 0.5, which gives 5 pixels.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int DPFromPixel(Context context, int pixel) {
        // For example, 5 px at density 1.5 is 3.33 plus 0.5, which truncates to 3 dp.
        return (int) (pixel / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The HSV value of the colour, from 0 to 1.
     */
    public static float getColorBrightness(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    /**
     * Same hue and alpha, brightness scaled by the factor and kept within 0 to 1.
     */
    public static int setColorBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A factor of 1.5 on brightness 0.8 gives 1.2, which is clamped to 1.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
