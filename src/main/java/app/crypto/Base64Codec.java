package app.crypto;

import android.graphics.Bitmap;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Codificacion Base64 de los datos que se envian al servidor.
 */
public class Base64Codec {

    public static String encodeBase64(byte[] data) {
        return new String(Base64.encodeBase64(data));
    }

    /**
     * The bitmap as a PNG in Base64; null for no bitmap.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return encodeBase64(png.toByteArray());
    }
}
