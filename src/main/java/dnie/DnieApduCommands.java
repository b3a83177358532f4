package dnie;

import cryptoutil.CryptoHelper;

/**
 * Commands of the DNIe (1.0 and 2.0) and its CWA 14890 secure channel. As in
 * card.dnie.ApduCommands the arrays are shared and writable: DnieManager2 rewrites the last bytes
 * of CMD_SELECT_CERT_DF, CMD_SELECT_CERT_EF, CMD_SELECT_SIGN_KEY, CMD_GET_RESPONSE and P1 P2 Le of
 * CMD_READ_BINARY before sending, and CryptoHelper writes the random into
 * CMD_INTERNAL_AUTH_TEMPLATE.
 */
public interface DnieApduCommands {

	/** ATR of the DNIe 1.0/2.0: "DNIe" in the historical bytes, 02 after the version byte. */
	byte[] ATR = { 0x3B, 0x7F, 0x00, 0x00, 0x00, 0x00, 0x6A, 0x44, 0x4E, 0x49, 0x65, 0x00, 0x02, 0x00,
			0x00, 0x00, 0x00, 0x00, (byte) 0x90, 0x00 };

	/** Leaves out the speed byte, the version byte and the chip data. */
	byte[] ATR_MASK = { (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00,
			(byte) 0xFF, (byte) 0xFF };

	// ---------------------------------------------------------------------------------------
	// Terminal key material. It is to be generated for this project (a CV certificate chain and
	// an RSA key of the terminal). Until it is, these stay empty and the secure channel cannot be
	// opened.
	// ---------------------------------------------------------------------------------------

	/** CV certificate of the terminal's certification authority. */
	byte[] TERMINAL_CA_CERTIFICATE = {};

	/** Holder reference (8 bytes) of TERMINAL_CA_CERTIFICATE. */
	byte[] TERMINAL_CA_REFERENCE = {};

	/** CV certificate of the terminal, issued by TERMINAL_CA_CERTIFICATE. */
	byte[] TERMINAL_CERTIFICATE = {};

	/** Serial number of the terminal (SN.IFD, 8 bytes): its certificate's holder reference. */
	byte[] CARD_AUTH_PUBLIC_KEY = {};

	/** Modulus of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_MODULUS = {};

	/** Private exponent of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_EXPONENT = {};

	// ---------------------------------------------------------------------------------------
	// Commands
	// ---------------------------------------------------------------------------------------

	/** GET CHIP INFO: the 7-byte serial number of the chip. */
	byte[] CMD_GET_SERIAL = { (byte) 0x90, (byte) 0xB8, 0x00, 0x00, 0x07 };

	/** GET CHALLENGE: 8 random bytes of the card. */
	byte[] CMD_GET_PUBLIC_KEY_DATA = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };

	/** SELECT the master file 3F00. */
	byte[] CMD_SELECT_MF = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };

	/** SELECT the DF of the card's certificates and keys (PKCS#15 application, DF 5015). */
	byte[] CMD_SELECT_DNIE = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x50, 0x15 };

	/** SELECT the certificate of the card's intermediate CA (EF 601A). */
	byte[] CMD_SELECT_SETUP_CERT = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x1A };

	/** SELECT the component certificate of the card (EF 601F). */
	byte[] CMD_SELECT_COMPONENT_CERT = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x1F };

	/** SELECT the certificate directory (PKCS#15 CDF, EF 6004). */
	byte[] CMD_SELECT_CERT_DIRECTORY = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x04 };

	/** SELECT the private key directory (PKCS#15 PrKDF, EF 6001). */
	byte[] CMD_SELECT_KEY_DIRECTORY = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x01 };

	/** SELECT a certificate's DF; the file id is written into the last two bytes. */
	byte[] CMD_SELECT_CERT_DF = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00 };

	/** SELECT a certificate's EF; the file id is written into the last two bytes. */
	byte[] CMD_SELECT_CERT_EF = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00 };

	/** READ BINARY; P1 P2 take the offset and the last byte the length. */
	byte[] CMD_READ_BINARY = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };

	/** GET RESPONSE; the last byte takes the length. */
	byte[] CMD_GET_RESPONSE = { 0x00, (byte) 0xC0, 0x00, 0x00, 0x00 };

	/** VERIFY header; the length byte and the PIN follow. */
	byte[] CMD_VERIFY_PIN = { 0x00, 0x20, 0x00, 0x00 };

	/** MSE:SET DST for signing; the key reference is written into the last two bytes. */
	byte[] CMD_SELECT_SIGN_KEY = { 0x00, 0x22, 0x41, (byte) 0xB6, 0x04, (byte) 0x84, 0x02, 0x00, 0x00 };

	/** PSO: COMPUTE DIGITAL SIGNATURE header; Lc and the DigestInfo follow. */
	byte[] CMD_COMPUTE_SIGNATURE = { 0x00, 0x2A, (byte) 0x9E, (byte) 0x9A };

	/** DER DigestInfo prefixes (PKCS#1) put before the digest. */
	byte[] DIGEST_INFO_SHA1 = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05,
			0x00, 0x04, 0x14 };

	byte[] DIGEST_INFO_SHA256 = { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
			0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	byte[] DIGEST_INFO_SHA384 = { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
			0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };

	byte[] DIGEST_INFO_SHA512 = { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
			0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };

	/** MSE:SET DST: verify the next certificate with the card's root CA public key (02 0F). */
	byte[] CMD_CHANNEL_SETUP_STEP1 = { 0x00, 0x22, (byte) 0x81, (byte) 0xB6, 0x04, (byte) 0x83, 0x02, 0x02,
			0x0F };

	/** PSO: VERIFY CERTIFICATE of the terminal's CA. */
	byte[] CMD_CHANNEL_SETUP_STEP2 = CryptoHelper.concat(new byte[] { 0x00, 0x2A, 0x00, (byte) 0xAE },
			CryptoHelper.prependByte((byte) TERMINAL_CA_CERTIFICATE.length, TERMINAL_CA_CERTIFICATE));

	/** MSE:SET DST: verify the next certificate with the key of the terminal's CA. */
	byte[] CMD_CHANNEL_SETUP_STEP3 = CryptoHelper.concat(
			new byte[] { 0x00, 0x22, (byte) 0x81, (byte) 0xB6, 0x0A, (byte) 0x83, 0x08 }, TERMINAL_CA_REFERENCE);

	/** PSO: VERIFY CERTIFICATE of the terminal. */
	byte[] CMD_CHANNEL_SETUP_STEP4 = CryptoHelper.concat(new byte[] { 0x00, 0x2A, 0x00, (byte) 0xAE },
			CryptoHelper.prependByte((byte) TERMINAL_CERTIFICATE.length, TERMINAL_CERTIFICATE));

	/**
	 * MSE:SET AT for the mutual authentication: the card's component key (02 1F) and the
	 * terminal's serial.
	 */
	byte[] CMD_CHANNEL_SETUP_STEP5 = CryptoHelper.concat(new byte[] { 0x00, 0x22, (byte) 0xC1, (byte) 0xA4,
			0x12, (byte) 0x84, 0x02, 0x02, 0x1F, (byte) 0x83, 0x0C, 0x00, 0x00, 0x00, 0x00 }, CARD_AUTH_PUBLIC_KEY);

	/**
	 * INTERNAL AUTHENTICATE: 8 random bytes (written at offset 5) and the terminal's serial.
	 */
	byte[] CMD_INTERNAL_AUTH_TEMPLATE = CryptoHelper.concat(
			new byte[] { 0x00, (byte) 0x88, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0 }, CARD_AUTH_PUBLIC_KEY);
}
