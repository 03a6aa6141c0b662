/*
 * Caches Typeface objects by asset path, so each font file is read from assets only once while the
 * class stays loaded.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class IconFontManager {

    private static HashMap<String, Typeface> typefaces = new HashMap<>();

    public static Typeface getIcons(String assetPath, Context context) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            // The first request for a path reads the font through the given context's assets;
            // later requests get the cached one whatever context they pass.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
