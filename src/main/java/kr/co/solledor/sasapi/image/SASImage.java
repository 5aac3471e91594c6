/*
 * A facade that picks a platform image handler once, at construction, and forwards every interface
 * call to it unchanged. Callers therefore get the same string formats on Android and on a desktop
 * JVM.
 */
package kr.co.solledor.sasapi.image;

import kr.co.solledor.sasapi.common.SASEnvironment;

public class SASImage implements SASImageInterface {
    private SASImageInterface handler = null;

    /**
     * The handler is chosen by SASEnvironment.isAndroid() and is never reassigned, so each
     * instance keeps the image loaded by its last set call.
     */
    public SASImage() {
        if (SASEnvironment.isAndroid())
            handler = new AndroidImageHandler();
        else
            handler = new NativeImageHandler();
    }

    public String getHeight() {
        return handler.getHeight();
    }

    public String getPixel(int x, int y) {
        return handler.getPixel(x, y);
    }

    public String getWidth() {
        return handler.getWidth();
    }

    public boolean setImageFromBase64(String base64) {
        return handler.setImageFromBase64(base64);
    }

    public boolean setImageFromURL(String url) {
        return handler.setImageFromURL(url);
    }

}
