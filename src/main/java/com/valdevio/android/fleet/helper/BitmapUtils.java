package com.valdevio.android.fleet.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {

    public static Bitmap createSilhouette(Bitmap sourceBitmap, int width, int height) {
        // Unfiltered scaling copies source pixels instead of blending them, so edges keep their
        // original alpha. At the same size it answers the source itself, so the pixels are set on
        // a mutable copy.
        Bitmap result = Bitmap.createScaledBitmap(sourceBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);

        result.setHasAlpha(true);

        //  Fully opaque pixels become black, all others become transparent
        for( int x = 0; x < result.getWidth(); ++x )
        {
            for( int y = 0; y < result.getHeight(); ++y )
            {
                int pixel = result.getPixel( x, y );
                // Only alpha of exactly 255 turns black; even 254 becomes transparent.
                if( Color.alpha(pixel) != 0x000000FF )
                    result.setPixel( x, y, 0x00000000 );  //  transparent
                else
                    result.setPixel( x, y, 0xFF000000 );  //  black
            }
        }

        return result;
    }
}
