package app.crypto;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Cifrado RSA (PKCS#1 v1.5) de textos de cualquier longitud con una clave publica.
 */
public class RsaEncryptor {

    private static RsaEncryptor instance;

    public static RsaEncryptor getInstance() {
        if (instance == null) {
            instance = new RsaEncryptor();
        }
        return instance;
    }

    /**
     * The UTF-8 text is cut into blocks of (modulus bytes - 11), the most one PKCS#1 v1.5 block
     * holds; each is encrypted apart and the encrypted blocks, each as long as the modulus, are
     * joined. Returns them in Base64.
     */
    public String encrypt(String text, RSAPublicKey publicKey) throws GeneralSecurityException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] block = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
            encrypted.write(block, 0, block.length);
        }
        return new String(Base64.encodeBase64(encrypted.toByteArray()));
    }
}
