/*
 * Averages packed colors channel by channel and scores how light the result looks, weighting green
 * most.
 */
package com.utils;

import android.graphics.Color;
import android.util.Log;

public class ColorUtils {


    public static int getAverageColor(int[] colors) {
        int R = 0;
        int G = 0;
        int B = 0;
        int len = colors.length;

        for (int i = 0; i < len; i++) {
            R += Color.red(colors[i]);
            G += Color.green(colors[i]);
            B += Color.blue(colors[i]);
        }

        // Integer division truncates, and an empty array makes len 0 and throws
        // ArithmeticException. Averaging 0xFFFF0000 and 0xFF0000FF gives 0x7F007F, with alpha bits
        // 0.
        R /= len;
        G /= len;
        B /= len;

        int RGB = (R << 16) | (G << 8) | B;
        return RGB;
    }

    public static boolean isBright(int[] colors) {
        int averageColor = getAverageColor(colors);
        return brightness(averageColor) > 35;
    }
    public static int brightness(int rgbColor) {
        int r = (rgbColor >> 16) & 0xFF;
        int g = (rgbColor >> 8) & 0xFF;
        int b = rgbColor & 0xFF;
        return brightness(r ,g ,b);
    }

    public static int brightness(int red, int green, int blue) {
        // Counting the perceptive luminance - human eye favors green color...
        Log.d("HOOKUPSCITY DEBUG", "BRIGHTNESS: " + (red + red + blue + green + green + green) / 6);
        // White scores 255, pure red 510/6 = 85 and pure blue 255/6 = 42. isBright needs a score
        // above 35.
        return (red + red + blue + green + green + green) / 6;
    }

}
