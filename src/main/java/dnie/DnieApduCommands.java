package dnie;

import app.crypto.ByteUtils;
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
	// Terminal key material, generated for this project (README): the CV certificate of a
	// terminal CA that the card's root key (02 0F) signed, the terminal's CV certificate that
	// this CA signed, and the terminal's RSA key (1024 bits). CV certificates: 7F21 { 5F37
	// ISO 9796-2 signature with message recovery, 5F38 remainder, 42 CAR }.
	// ---------------------------------------------------------------------------------------

	/** CV certificate of the terminal's certification authority. */
	byte[] TERMINAL_CA_CERTIFICATE = ByteUtils.decodeHex("7F2181D05F37818081C574F82CCBAD92BE45BE28FCD86E43273124145ED469DB"
			+ "C94AA4A2DACA497CEA7830DF78733CBEACADF29156745800AC4D373AC2BA71B7"
			+ "330004BEAC6BE27532C0135CEBEC84D3AE06B163904CA54160F341E8C444F35A"
			+ "2B7F334C20056530C9D154CC6D5D83F1A624B3D975739E654BF0B7B45501ED2A"
			+ "BF908FB7AC5CF8AB5F383F9B4F60AE7D06D4B7633A7F1C3464280CFD83519A91"
			+ "D08CC77758E4ECB891B29CD2179D640FB1A3835DB99EB59F4CE210D5869871A4"
			+ "358504068DCD0001000142084553524F4F543031");

	/** Holder reference (8 bytes) of TERMINAL_CA_CERTIFICATE. */
	byte[] TERMINAL_CA_REFERENCE = ByteUtils.decodeHex("455354524D434131");

	/** CV certificate of the terminal, issued by TERMINAL_CA_CERTIFICATE. */
	byte[] TERMINAL_CERTIFICATE = ByteUtils.decodeHex("7F2181D05F378180656FAE86DF7425C4B3CEB0E4EE92D630D738A8627786D91E"
			+ "DC59AF3B2DD68F000E8620679EFA2D0B57A4328BC11D590B2F651DEEE21A49CC"
			+ "DDEA80CD7710A3EAD65DE3A3AA4DFEB6A1036CA4CD99C5B1162C2DAFA98923E0"
			+ "F8DD681CFC73851C5F716312E8495F770366A4F78D80A4E959005E714952A486"
			+ "926649EE53E1CB735F383F35CF8FBB68B7D35CC243989CD86D33FD1C8DA8829E"
			+ "5B6BF156E10CBE878B0510A75C17776A3EC040D3B5894B60291E2819F147A86E"
			+ "79C55E7B8A6D000100014208455354524D434131");

	/** Serial number of the terminal (SN.IFD, 8 bytes): its certificate's holder reference. */
	byte[] TERMINAL_SERIAL = ByteUtils.decodeHex("54524D5553523031");

	/** Modulus of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_MODULUS = ByteUtils.decodeHex("C5B35874A5D6D7367608A84BB17C5955079B021C9487237D2D1036E03040DCF6"
			+ "7B5A4992B263C4ABB25C8544746907F5C89DA3155E86796A30C2F0953556E914"
			+ "9D7B293A2535CF8FBB68B7D35CC243989CD86D33FD1C8DA8829E5B6BF156E10C"
			+ "BE878B0510A75C17776A3EC040D3B5894B60291E2819F147A86E79C55E7B8A6D");

	/** Private exponent of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_EXPONENT = ByteUtils.decodeHex("2850D0EE84AD2199110BE5E9FDA92A7C6CFF1EB89E4F4A9CE9B61F42AB8466AA"
			+ "FAEFA8063ACB9E9D16D3C83773F7C1304D775BFCED184625320966CF3E9FD90A"
			+ "C765B7F2BA8EBE825A7946BA5F124A49F247128930C139F06714B9FE9E55ADB7"
			+ "80D7AD381D2CA4373FFF7F62BB960FB9F487E1D41DFCB66D54153C3C676A81B1");

	// ---------------------------------------------------------------------------------------
	// Commands
	// ---------------------------------------------------------------------------------------

	/** GET CHIP INFO: the 7-byte serial number of the chip. */
	byte[] CMD_GET_SERIAL = { (byte) 0x90, (byte) 0xB8, 0x00, 0x00, 0x07 };

	/** GET CHALLENGE: 8 random bytes of the card. */
	byte[] CMD_GET_CHALLENGE = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };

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
			0x12, (byte) 0x84, 0x02, 0x02, 0x1F, (byte) 0x83, 0x0C, 0x00, 0x00, 0x00, 0x00 }, TERMINAL_SERIAL);

	/**
	 * INTERNAL AUTHENTICATE: 8 random bytes (written at offset 5) and the terminal's serial.
	 */
	byte[] CMD_INTERNAL_AUTH_TEMPLATE = CryptoHelper.concat(
			new byte[] { 0x00, (byte) 0x88, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0 }, TERMINAL_SERIAL);
}
