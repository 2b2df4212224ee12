package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Futura typefaces, loaded once each from the font assets.
 */
public class Style {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface futuraTypeface(Context context) {
        return typeface(context, "fonts/Futura.ttf");
    }

    public static Typeface futuraBoldTypeface(Context context) {
        return typeface(context, "fonts/Futura-Bold.ttf");
    }

    public static Typeface futuraLightTypeface(Context context) {
        return typeface(context, "fonts/Futura-Light.ttf");
    }

    private static Typeface typeface(Context context, String asset) {
        Typeface typeface = typefaces.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            typefaces.put(asset, typeface);
        }
        return typeface;
    }
}
