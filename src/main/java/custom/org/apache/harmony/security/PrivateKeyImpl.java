package custom.org.apache.harmony.security;

import java.security.PrivateKey;

/**
 * PrivateKey implementation
 *
 */
public class PrivateKeyImpl
implements PrivateKey {

	/**
	 * Fixed so that serialized keys stay readable while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 7776497482533790279L;

    /**
     * Private key encoded form
     */
    private byte [] encoding;
    /**
     * Algorithm name of private key
     */
    private String algorithm;
    
    /**
     * Constructor of PrivateKeyImpl
     * @param algorithm
     *            Algorithm name of private key
     */
    public PrivateKeyImpl(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Get the algorithm name of private key
     * 
     * @return Algorithm name
     */
    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Get the format of private key
     * 
     * @return Format
     */
    @Override
    public String getFormat() {
        // Always reports PKCS#8, whatever bytes the encoding holds.
        return "PKCS#8";
    }

    /**
     * Get the encoded format of private key
     * 
     * @return Encoded form
     */
    @Override
    public byte[] getEncoded() {
        // Returns a copy so callers cannot change the stored key. Throws NullPointerException if
        // setEncoding was never called.
        byte [] result = new byte[encoding.length];
        System.arraycopy(encoding,0,result,0,encoding.length);
        return result;
    }

    /**
     * Set the algorithm name of the private key
     * 
     * @param algorithm
     *            algorithm name
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Set the encoded form of the private key
     * 
     * @param encoding
     *            encoded form
     */
    public void setEncoding(byte[] encoding) {
        // Stores a copy, so later changes to the caller's array do not affect this key. A null
        // argument throws NullPointerException.
        this.encoding = new byte[encoding.length];
        System.arraycopy(encoding,0,this.encoding,0,encoding.length);
    }
}
