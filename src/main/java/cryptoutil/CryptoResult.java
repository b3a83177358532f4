package cryptoutil;

/**
 * What one step of the secure channel (CryptoHelper, the PACE handshake) hands back. Each step
 * fills only its own fields.
 */
public class CryptoResult {

	/** generateRandomBlock: the INTERNAL AUTHENTICATE command with the fresh random written in. */
	public byte[] internalAuthCommand;
	/** generateRandomBlock: the 8 random bytes of the terminal. */
	public byte[] random;
	/** verifyInternalAuth: the card's 32-byte key share recovered from its answer. */
	public byte[] iccProof;
	/** signBlock: the EXTERNAL AUTHENTICATE command. */
	public byte[] externalAuthCommand;
	/** signBlock: the terminal's 32-byte key share. */
	public byte[] nonce;
	/** deriveKeys and PACE: session keys and send sequence counter. */
	public byte[] encKey;
	public byte[] macKey;
	public byte[] ssc;
	/** encryptMessage: the wrapped command; decryptMessage: the plain answer with its status word. */
	public byte[] data;
	/** parseAsn1Keys: names, identity number and file paths of the two certificates. */
	public String authName;
	public String signName;
	public String identity;
	public byte[] authCertPath;
	public byte[] signCertPath;
	/** parseOctetPair: key references of the authentication and signing keys. */
	public byte[] authKeyRef;
	public byte[] signKeyRef;
}
