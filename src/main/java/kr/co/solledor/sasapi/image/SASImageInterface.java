/*
 * The contract every handler follows: load an image from Base64 text or a URL, then report its
 * size and pixel colours as strings.
 */
package kr.co.solledor.sasapi.image;

public interface SASImageInterface {

    public String getHeight();

    public String getPixel(int x, int y);

    public String getWidth();

    public boolean setImageFromBase64(String base64);

    public boolean setImageFromURL(String url);

}
