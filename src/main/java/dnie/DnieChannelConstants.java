package dnie;

import app.crypto.ByteUtils;
import cryptoutil.CryptoHelper;

/**
 * The terminal side of the secure channel that DnieManager opens (DNIe 3.0 with extended secure
 * messaging): its certificate, serial and RSA key, and the commands that carry them. The CA steps
 * before them are those of DnieApduCommands.
 */
public interface DnieChannelConstants {

	// Terminal key material of the PIN channel, generated for this project (README): a second
	// terminal whose CV certificate the terminal CA of DnieApduCommands signed, and its RSA key.

	/** CV certificate of the terminal. */
	byte[] TERMINAL_CERTIFICATE = ByteUtils.decodeHex("7F2181D05F378180781AEE5B45BE854B106C6095ADBCE23E822094B0805922D2"
			+ "C24C863E647B918593B1C1E711B60866D262824C26A034654175523DBF5D0A88"
			+ "DB4DC0C8284DF3DD97C88B1EEC0CE043D072B3A3675C8F704C1FD2FD00EEBC7E"
			+ "564BF5232BD0045097B864B0504FB658D34659FB8B87FD97DD6CD8B07EBCDFF0"
			+ "591DF1990994EEC15F383F3CFB033BD0DFDF5D60E41379D2EDCA64B11C8E4DC1"
			+ "11E54D8B9B9ABBCFB4218754A4C7356BAE22EBB25A4CEB31CB60D4CC54CE6F2D"
			+ "D845BF6394AF000100014208455354524D434131");

	/** Serial number of the terminal (SN.IFD, 8 bytes). */
	byte[] TERMINAL_SERIAL = ByteUtils.decodeHex("54524D50494E3031");

	/** Modulus of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_MODULUS = ByteUtils.decodeHex("B54E8C04BD78625D8B9FD74BE33250BD3D79327C41A84C063957FE1F6725F084"
			+ "46EA4EEAB92B6A3FA1A7FF201BB7C8CDE0CE467A497327BD2EF47611E931B75F"
			+ "3191B146743CFB033BD0DFDF5D60E41379D2EDCA64B11C8E4DC111E54D8B9B9A"
			+ "BBCFB4218754A4C7356BAE22EBB25A4CEB31CB60D4CC54CE6F2DD845BF6394AF");

	/** Private exponent of the terminal's private RSA key. */
	byte[] TERMINAL_KEY_EXPONENT = ByteUtils.decodeHex("30A5AD331E657D3B2D5A0B8A0CA1750179CB99ACB66F424ACF3B196FF29CBEEE"
			+ "B71A6A67579CDB0ACCC4C75325ACC7DFD9C86F27A3AA96C88F9F3F48EA01917A"
			+ "30C2558D99B0269D77BBC236CB863459BFD23C3C099EA2FE57DA497C189C4A9E"
			+ "91D744A1668BEB24F26BB0305A6D261538B62141FF8A9EA3B19BC89DFB9B43E9");

	/** PSO: VERIFY CERTIFICATE of the terminal. */
	byte[] VERIFY_IFD_CERTIFICATE = CryptoHelper.concat(new byte[] { 0x00, 0x2A, 0x00, (byte) 0xAE },
			CryptoHelper.prependByte((byte) TERMINAL_CERTIFICATE.length, TERMINAL_CERTIFICATE));

	/** MSE:SET AT for the mutual authentication with the card's component key (02 1F). */
	byte[] SELECT_AUTH_KEYS = CryptoHelper.concat(new byte[] { 0x00, 0x22, (byte) 0xC1, (byte) 0xA4, 0x12,
			(byte) 0x84, 0x02, 0x02, 0x1F, (byte) 0x83, 0x0C, 0x00, 0x00, 0x00, 0x00 }, TERMINAL_SERIAL);

	/** INTERNAL AUTHENTICATE: 8 random bytes (written at offset 5) and the terminal's serial. */
	byte[] INTERNAL_AUTH_DATA = CryptoHelper.concat(
			new byte[] { 0x00, (byte) 0x88, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0 }, TERMINAL_SERIAL);
}
