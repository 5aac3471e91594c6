/*
 * Holds one Android Bitmap decoded from Base64 text or from a URL stream, and reports its size and
 * pixel colours as strings. Each setter replaces the held bitmap. Until a setter has run, every
 * getter returns an empty string.
 */
package kr.co.solledor.sasapi.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;
import java.net.URL;

import kr.co.solledor.sasapi.util.Base64;

public class AndroidImageHandler implements SASImageInterface {
    private Bitmap bitmap = null;

    /**
     * Height in pixels as decimal text, e.g. "480". Returns an empty string when no bitmap has
     * been set.
     */
    public String getHeight() {
        if (bitmap == null)
            return "";
        return String.valueOf(bitmap.getHeight());
    }

    /**
     * Returns red, green and blue, each prefixed by '$', and drops alpha, so an opaque pure red
     * pixel gives "$255$0$0". A coordinate outside the bitmap makes Bitmap.getPixel throw; the
     * catch below turns that into an empty string.
     */
    public String getPixel(int x, int y) {
        if (bitmap == null)
            return "";

        try {
            // ARGB
            int pixel = bitmap.getPixel(x, y);

            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            return "$" + red + "$" + green + "$" + blue;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getWidth() {
        if (bitmap == null)
            return "";

        return String.valueOf(bitmap.getWidth());
    }

    /**
     * Returns false only if decoding throws, e.g. on malformed Base64.
     */
    public boolean setImageFromBase64(String base64string) {
        try {
            byte[] decodedString = Base64.decode(base64string);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A failure opening the URL or reading the stream is caught and reported as false.
     */
    public boolean setImageFromURL(String strUrl) {
        try {
            URL url = new URL(strUrl);
            InputStream in = url.openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
