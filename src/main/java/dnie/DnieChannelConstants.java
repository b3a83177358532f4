package dnie;

import cryptoutil.CryptoHelper;

/**
 * The terminal side of the secure channel that DnieManager opens (DNIe 3.0 with extended secure
 * messaging): its certificate, serial and RSA key, and the commands that carry them. The CA steps
 * before them are those of DnieApduCommands.
 */
public interface DnieChannelConstants {

	// Terminal key material, to be generated for this project. Empty until then: the channel
	// cannot be opened without it.

	/** CV certificate of the terminal. */
	byte[] TERMINAL_CERTIFICATE = {};

	/** Serial number of the terminal (SN.IFD, 8 bytes). */
	byte[] INTERNAL_AUTH_KEY = {};

	/** Modulus of the terminal's private RSA key. */
	byte[] D_PRIM = {};

	/** Private exponent of the terminal's private RSA key. */
	byte[] QG = {};

	/** PSO: VERIFY CERTIFICATE of the terminal. */
	byte[] VERIFY_IFD_CERTIFICATE = CryptoHelper.concat(new byte[] { 0x00, 0x2A, 0x00, (byte) 0xAE },
			CryptoHelper.prependByte((byte) TERMINAL_CERTIFICATE.length, TERMINAL_CERTIFICATE));

	/** MSE:SET AT for the mutual authentication with the card's component key (02 1F). */
	byte[] SELECT_AUTH_KEYS = CryptoHelper.concat(new byte[] { 0x00, 0x22, (byte) 0xC1, (byte) 0xA4, 0x12,
			(byte) 0x84, 0x02, 0x02, 0x1F, (byte) 0x83, 0x0C, 0x00, 0x00, 0x00, 0x00 }, INTERNAL_AUTH_KEY);

	/** INTERNAL AUTHENTICATE: 8 random bytes (written at offset 5) and the terminal's serial. */
	byte[] INTERNAL_AUTH_DATA = CryptoHelper.concat(
			new byte[] { 0x00, (byte) 0x88, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0 }, INTERNAL_AUTH_KEY);
}
