/*
 * Desktop counterpart of the Android handler: holds a java.awt BufferedImage that ImageIO reads
 * from Base64 bytes or a URL stream. Getters return empty strings until an image is set. Pixel
 * output uses the same "$r$g$b" format, so the two handlers can replace each other.
 */
package kr.co.solledor.sasapi.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.util.Base64;

public class NativeImageHandler implements SASImageInterface {
    private BufferedImage image = null;

    public String getHeight() {
        if (image == null)
            return "";
        return String.valueOf(image.getHeight());
    }

    public String getPixel(int x, int y) {
        if (image == null)
            return "";

        try {
            // getRGB returns packed ARGB in the default colour model, and this Color constructor
            // ignores the alpha byte, so only red, green and blue are reported. A coordinate
            // outside the image throws, which becomes an empty string.
            Color color = new Color(image.getRGB(x, y));
            int red = color.getRed();
            int green = color.getGreen();
            int blue = color.getBlue();

            return "$" + red + "$" + green + "$" + blue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getWidth() {
        if (image == null)
            return "";

        return String.valueOf(image.getWidth());
    }

    /**
     * The Base64 text is decoded to bytes and wrapped in an in-memory stream for ImageIO. Any
     * exception along the way gives false.
     */
    public boolean setImageFromBase64(String base64string) {
        try {
            byte[] imgbytes = Base64.decode(base64string);
            ByteArrayInputStream in = new ByteArrayInputStream(imgbytes);
            image = ImageIO.read(in);
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Errors from opening the URL or from ImageIO.read are caught and reported as false.
     */
    public boolean setImageFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            image = ImageIO.read(url.openStream());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
