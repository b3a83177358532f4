package dnie;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import apdu.ApduRecord;

import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.smartcard.dnie.DnieInfo;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import cryptoutil.CryptoHelper;
import cryptoutil.CryptoResult;

import exceptions.CardException;

import app.crypto.ByteUtils;
import app.crypto.CredentialStore;

import java.util.ArrayList;

/**
 * Drives a DNIe over a CardChannel. It opens a secure channel, reads card info and certificates,
 * verifies the PIN and signs digests. When cacheEnabled is set, the results are cached through
 * CredentialStore, keyed by the card serial.
 */
public class DnieManager2 {
	protected CardChannel reader;
	protected Context context;
	protected boolean extendedApdu;
	protected byte[] encKey;
	protected byte[] macKey;
	protected byte[] ssc;
	protected DnieInfo info;
	protected boolean connected;
	protected boolean cacheEnabled;

	public DnieManager2(CardChannel reader, Context context,
			boolean useCacheForLoad) {
		super();
		this.reader = reader;
		this.context = context;
		this.cacheEnabled = useCacheForLoad;
		this.extendedApdu = false;
	}

	/**
	 * Opens the channel first, so the PIN goes to the card wrapped with the new session keys.
	 * cardInfo and openChannel are not read.
	 */
	public boolean connectWithPin(String pin, CardInfo cardInfo,
			boolean openChannel) throws PinAttemptsException, CardException {
		openSecureChannel();
		verifyPin(pin);
		return true;
	}

	/**
	 * The session keys must be cleared with close() before calling. Otherwise isReady() is true
	 * and the setup commands are wrapped with the previous session's keys.
	 */
	public boolean openSecureChannel() throws PinAttemptsException,
			CardException {
		Log.d("DNIeManager", "Trying to connect by secure channel with DNIe");
		// Stays false if any step below throws.
		connected = false;
		byte[] serial = sendPlain(DnieApduCommands.CMD_GET_SERIAL).getData();
		ByteUtils.encodeHex(serial);
		// read certificate component (to be used in secure channel)
		byte[] comp = readCardComponent();
		// prepare mutual authentication
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP1);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP2);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP3);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP4);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP5);

		// generate random
		CryptoResult cr = CryptoHelper.generateRandomBlock(DnieApduCommands.CMD_INTERNAL_AUTH_TEMPLATE);
		// internal authentication
		ApduRecord res = sendSecure(cr.internalAuthCommand);
		byte[] randomCard = cr.random;
		cr = CryptoHelper.verifyInternalAuth(DnieApduCommands.TERMINAL_KEY_MODULUS,
				DnieApduCommands.TERMINAL_KEY_EXPONENT, DnieApduCommands.CARD_AUTH_PUBLIC_KEY,
				randomCard, comp, res.getBytes());
		byte[] iccProof = cr.iccProof;

		byte[] publicKey = sendSecure(DnieApduCommands.CMD_GET_PUBLIC_KEY_DATA)
				.getData();
		// external authentication
		cr = CryptoHelper.signBlock(DnieApduCommands.TERMINAL_KEY_MODULUS,
				DnieApduCommands.TERMINAL_KEY_EXPONENT, publicKey,
				serial, comp);
		// get the nonce for calculate the key. and send the signed data
		byte[] nsess = cr.nonce;
		sendPlain(cr.externalAuthCommand);
		// create cipher keys
		cr = CryptoHelper.deriveKeys(iccProof, nsess, publicKey,
				randomCard, this.extendedApdu);

		// All three values are set only after every step has succeeded. Until then, sendSecure and
		// sendPlain transmit in clear.
		encKey = cr.encKey;
		macKey = cr.macKey;
		ssc = cr.ssc;
		connected = true;
		return true;
	}

	/**
	 * Cache hits skip all file reads. Either way the result is kept in this.info, which the
	 * certificate readers need before they can be called.
	 */
	public DnieInfo readDnieInfo() throws PinAttemptsException, CardException {

		byte[] serial = sendPlain(DnieApduCommands.CMD_GET_SERIAL).getData();
		DnieInfo di = null;

		String cacheKey = ByteUtils.encodeHex(serial);
		if (cacheEnabled) {
			di = CredentialStore.loadDnie(context, serial);
		}

		if (di == null) {

			di = new DnieInfo();

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			sendPlain(DnieApduCommands.CMD_SELECT_DNIE); // SELECT EF DNIe

			// read certificate direction
			CryptoResult crRes = CryptoHelper
					.parseAsn1Keys(readBinary(sendSecure(
							DnieApduCommands.CMD_SELECT_CERT_DIRECTORY)
							.getBytes()));

			di.setName(crRes.authName);
			di.setNameAuth(crRes.authName);
			di.setNameSign(crRes.signName);
			di.setIdentity(crRes.identity);
			// This hex serial is the value getSerialNumberByte later hands to the cache.
			di.setSerialNumberHex(cacheKey);

			// Each path needs at least 4 bytes. Bytes 2-3 select the DF and bytes 0-1 select the
			// EF when a certificate is read.
			di.setDirAuthHex(ByteUtils.encodeHex(crRes.authCertPath));
			di.setDirSignHex(ByteUtils.encodeHex(crRes.signCertPath));
			di.setCardType(CardInfo.CARD_TYPE.dnie);

			if (cacheEnabled) {
				CredentialStore.saveDnie(context, serial, di);
			}
		}
		this.info = di;

		return di;

	}

	/**
	 * Needs this.info, which readDnieInfo sets. A null info fails here even with the cache
	 * disabled.
	 */
	public String getAuthCertificate() throws PinAttemptsException,
			CardException {
		byte[] ba = null;
		if (cacheEnabled) {
			ba = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.AUTH);
		}

		if (ba == null) {

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			byte[] dirCertAut = ByteUtils
					.decodeHex(info.getDirAuthHex());

			// The P1-P2 bytes are written into the shared command array itself, so every user of
			// it must set them before sending.
			byte[] sd_AUT = DnieApduCommands.CMD_SELECT_CERT_DF;
			sd_AUT[sd_AUT.length - 2] = dirCertAut[2];
			sd_AUT[sd_AUT.length - 1] = dirCertAut[3];

			sendPlain(sd_AUT);
			byte[] sf_AUT = DnieApduCommands.CMD_SELECT_CERT_EF;
			sf_AUT[sf_AUT.length - 2] = dirCertAut[0];
			sf_AUT[sf_AUT.length - 1] = dirCertAut[1];

			// read the certificate file
			ba = CryptoHelper.inflateAfterHeader(readBinary(sendSecure(sf_AUT)
					.getBytes()));

			if (cacheEnabled) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), ba,
						CredentialStore.KeyType.AUTH);
			}

		}

		// Base64.DEFAULT inserts line breaks, which suits the PEM armour the handler adds.
		return Base64.encodeToString(ba, Base64.DEFAULT);

	}

	/**
	 * Returns the component certificate used by the channel setup and its internal authentication
	 * check. The setup certificate read first is not kept.
	 */
	protected byte[] readCardComponent() throws PinAttemptsException,
			CardException {
		byte[] ba = null;
		// The cache is keyed by the serial in info, which readDnieInfo may not have set yet.
		if (cacheEnabled && this.info != null) {
			ba = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.COMPONENT);
		}

		if (ba == null) {
			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate file to be used on setup secured connection
			readBinary(sendSecure(DnieApduCommands.CMD_SELECT_SETUP_CERT).getBytes());
			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate component (to be used in secure channel)
			ba = readBinary(sendSecure(DnieApduCommands.CMD_SELECT_COMPONENT_CERT).getBytes());

			if (cacheEnabled && this.info != null) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), ba,
						CredentialStore.KeyType.COMPONENT);
			}
		}
		return ba;

	}

	public String getSignCertificate() throws PinAttemptsException,
			CardException {
		byte[] ba = null;

		if (cacheEnabled) {
			// para ir más rápido, miramos si en cache..
			ba = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.SIGN);

		}

		if (ba == null) {

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate direction
			byte[] dirCertSign = ByteUtils.decodeHex(info
					.getDirSignHex());

			byte[] sd_Sign = DnieApduCommands.CMD_SELECT_CERT_DF;
			sd_Sign[sd_Sign.length - 2] = dirCertSign[2];
			sd_Sign[sd_Sign.length - 1] = dirCertSign[3];
			sendPlain(sd_Sign);

			byte[] sf_Sign = DnieApduCommands.CMD_SELECT_CERT_EF;
			sf_Sign[sf_Sign.length - 2] = dirCertSign[0];
			sf_Sign[sf_Sign.length - 1] = dirCertSign[1];

			// read the certificate file
			ba = CryptoHelper.inflateAfterHeader(readBinary(sendSecure(sf_Sign)
					.getBytes()));

			if (cacheEnabled) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), ba,
						CredentialStore.KeyType.SIGN);
			}
		}
		return Base64.encodeToString(ba, Base64.DEFAULT);

	}

	public byte[] readCardData() throws PinAttemptsException, CardException {
		sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
		return readBinary(sendSecure(DnieApduCommands.CMD_SELECT_COMPONENT_CERT).getBytes());
	}

	/**
	 * Repeats the internal authentication against the component certificate and returns that
	 * certificate in Base64.
	 */
	public String getCardDataBase64() throws CardException {
		CryptoResult verifyResult = null;
		String publicKeyData = null;
		try {
			byte[] publicKey = readCardData();

			publicKeyData = Base64.encodeToString(publicKey, Base64.DEFAULT);

			// prepare mutual authentication
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP1);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP2);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP3);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP4);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP5);

			CryptoResult cr = CryptoHelper
					.generateRandomBlock(DnieApduCommands.CMD_INTERNAL_AUTH_TEMPLATE);
			// internal authentication
			ApduRecord res = sendSecure(cr.internalAuthCommand);

			byte[] randomCard = cr.random;
			verifyResult = CryptoHelper.verifyInternalAuth(
					DnieApduCommands.TERMINAL_KEY_MODULUS,
					DnieApduCommands.TERMINAL_KEY_EXPONENT,
					DnieApduCommands.CARD_AUTH_PUBLIC_KEY, randomCard, publicKey, res.getBytes());
		} catch (Exception ex) {
		}
		// Any exception above also ends here, as a CardException.
		if (verifyResult == null) {
			throw new CardException("Error matching HASH.");
		}

		return publicKeyData;
	}

	/**
	 * Secure messaging applies only when all three session values are present.
	 */
	protected boolean isReady() {
		return (macKey != null && encKey != null && ssc != null);
	}

	/**
	 * Only forgets the session keys. The reader and any cache entries are left as they are.
	 */
	public void close() {
		clearKeys();
	}

	protected boolean verifyPin(String pin) throws PinAttemptsException,
			CardException {

		// Layout is the VERIFY header, one length byte, then the PIN characters. An 8-character
		// PIN adds 9 bytes, with 0x08 as the length byte.
		byte[] command = new byte[DnieApduCommands.CMD_VERIFY_PIN.length + pin.length() + 1];
		int offset = 0;

		for (int a = 0; a < DnieApduCommands.CMD_VERIFY_PIN.length; a++) {
			command[offset + a] = DnieApduCommands.CMD_VERIFY_PIN[a];
		}

		offset = offset + DnieApduCommands.CMD_VERIFY_PIN.length;

		// A single byte, so the PIN length must not exceed 255.
		command[offset++] = (byte) pin.length();

		char[] charpin = pin.toCharArray();

		for (int a = 0; a < charpin.length; a++) {
			// Keeps only the low 8 bits of each char, which is exact for ASCII digits and letters.
			command[offset + a] = (byte) charpin[a];
		}
		ByteUtils.encodeHex(command);
		// std pin verification. plain
		sendSecure(command);
		return true;
	}

	/**
	 * The digest must already match alg. The card receives DigestInfo prefix plus digest and does
	 * the padding and signing.
	 */
	public byte[] signDigest(byte[] digest, CertificateEntity entity,
			TalvivanSignatureAlgorithm alg) throws PinAttemptsException,
			CardException {

		sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
		sendPlain(DnieApduCommands.CMD_SELECT_DNIE); // SELECT EF DNIe
		// read key references
		CryptoResult cr = CryptoHelper.parseOctetPair(readBinary(sendSecure(
				DnieApduCommands.CMD_SELECT_KEY_DIRECTORY).getBytes()));
		// select key
		byte[] sc = DnieApduCommands.CMD_SELECT_SIGN_KEY;

		// Any category other than DNIE_AUTH signs with the signing key.
		if (entity.getCategory() == CertificateCategory.DNIE_AUTH) {
			sc[sc.length - 2] = cr.authKeyRef[0];
			sc[sc.length - 1] = cr.authKeyRef[1];
		} else {
			sc[sc.length - 2] = cr.signKeyRef[0];
			sc[sc.length - 1] = cr.signKeyRef[1];
		}

		sendPlain(sc);

		byte[] asu;
		// An unrecognised algorithm falls back to the SHA-1 prefix, so the caller must hash with
		// SHA-1 in that case.
		if (alg == TalvivanSignatureAlgorithm.SHA256withRSA) {
			asu = DnieApduCommands.DIGEST_INFO_SHA256;
		} else if (alg == TalvivanSignatureAlgorithm.SHA384withRSA) {
			asu = DnieApduCommands.DIGEST_INFO_SHA384;
		} else if (alg == TalvivanSignatureAlgorithm.SHA512withRSA) {
			asu = DnieApduCommands.DIGEST_INFO_SHA512;
		} else {
			asu = DnieApduCommands.DIGEST_INFO_SHA1;
		}

		byte[] sign_ba = DnieApduCommands.CMD_COMPUTE_SIGNATURE;
		byte[] sd = new byte[sign_ba.length + 1 + asu.length + digest.length];

		System.arraycopy(sign_ba, 0, sd, 0, sign_ba.length);
		// Lc is a single byte. For example, a 19-byte prefix with a 32-byte SHA-256 digest gives
		// 51 (0x33).
		sd[sign_ba.length] = (byte) (asu.length + digest.length);
		System.arraycopy(asu, 0, sd, sign_ba.length + 1, asu.length);
		System.arraycopy(digest, 0, sd, sign_ba.length + 1 + asu.length,
				digest.length);

		// Always encrypts regardless of isReady(), so the channel must already be open.
		ApduRecord ar = sendEncrypted(sd);
		return ar.getData();

	}

	/**
	 * Before keys exist, this sends in clear and follows a 61XX reply with GET RESPONSE. Once keys
	 * exist it behaves the same as sendPlain.
	 */
	protected ApduRecord sendSecure(byte[] command)
			throws PinAttemptsException, CardException {
		if (isReady()) {
			return sendWrapped(command);
		} else {
			ApduRecord re = reader.transmit(command);

			checkStatus(re);
			// 97 is 0x61. SW2, the last byte, is the number of bytes waiting and becomes Le.
			if (re.getStatus().getSw1() == 97) {
				byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
				nextRead[nextRead.length - 1] = re.getBytes()[re.getBytes().length - 1];
				re = reader.transmit(nextRead);
				checkStatus(re);
			}
			return re;
		}
	}

	/**
	 * Before keys exist, this sends in clear without following a 61XX reply.
	 */
	protected ApduRecord sendPlain(byte[] command) throws PinAttemptsException,
			CardException {
		if (isReady()) {
			return sendWrapped(command);
		} else {
			ApduRecord re = reader.transmit(command);
			checkStatus(re);
			return re;
		}
	}

	/**
	 * Unlike sendWrapped, a reply other than 90XX is collected in two GET RESPONSE reads before it
	 * is decrypted.
	 */
	protected ApduRecord sendEncrypted(byte[] command)
			throws PinAttemptsException, CardException {
		ApduRecord re;

		CryptoResult crEncrypted = CryptoHelper
				.encryptMessage(command, encKey, macKey, ssc, extendedApdu);

		if (crEncrypted == null) {
			throw (new CardException("Error encrypting"));
		}

		re = reader.transmit(crEncrypted.data);

		if (re != null && re.getBytes().length == 0) {

			throw (new CardException("Error sending encrypted command."));
		}

		byte[] resData;

		// The first read asks for 0xF0 (240) bytes. Its last byte then sets the length of the
		// second read.
		if (re.getStatus().getSw1() != (byte) 0x90) {
			byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
			nextRead[nextRead.length - 1] = (byte) 0xF0;
			ApduRecord firstPart = reader.transmit(nextRead);
			checkStatus(firstPart);
			nextRead[4] = firstPart.getBytes()[firstPart.getBytes().length - 1];
			ApduRecord secondPart = reader.transmit(nextRead);
			checkStatus(secondPart);
			// The data of the first part is joined with the second part, status bytes included,
			// before decryption.
			resData = CryptoHelper.concat(firstPart.getData(), secondPart.getBytes());
		} else {
			resData = re.getBytes();
		}

		CryptoResult crDecrypted = CryptoHelper
				.decryptMessage(resData, encKey, macKey, ssc,
						this.extendedApdu);
		re = new ApduRecord(crDecrypted.data);

		// Checks the status word carried inside the decrypted reply.
		checkStatus(re);

		return re;
	}

	/**
	 * A 61XX reply is fetched once with GET RESPONSE before decrypting.
	 */
	protected ApduRecord sendWrapped(byte[] command)
			throws PinAttemptsException, CardException {
		CryptoResult crEncrypted = CryptoHelper
				.encryptMessage(command, encKey, macKey, ssc, extendedApdu);

		ApduRecord re = reader.transmit(crEncrypted.data);
		checkStatus(re);

		if (re.getStatus().getSw1() == 97) {
			byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
			nextRead[nextRead.length - 1] = re.getBytes()[re.getBytes().length - 1];
			re = reader.transmit(nextRead);
			checkStatus(re);
		}

		byte[] resData = re.getBytes();

		CryptoResult crDecrypted = CryptoHelper
				.decryptMessage(resData, encKey, macKey, ssc, extendedApdu);

		// Returns null instead of throwing when the reply cannot be decrypted.
		if (crDecrypted != null && crDecrypted.data != null) {
			re = new ApduRecord(crDecrypted.data);
			checkStatus(re);
			return re;
		} else {
			return null;
		}
	}

	/**
	 * Reads the file whose select response is given. The length comes from that response. A
	 * CardException mid-read propagates, as does PinAttemptsException.
	 */
	protected byte[] readBinary(byte[] selectedFileResponse)
			throws PinAttemptsException, CardException {
		byte[] readCommand = DnieApduCommands.CMD_READ_BINARY;
		ArrayList<Byte> buffer = new ArrayList<Byte>();

		// read the file size to calculate number of reads
		int fileLen = readLength(selectedFileResponse);

		// Reads in chunks of 220 bytes. A 500-byte file is read at offsets 0, 220 and 440, with Le
		// values 220, 220 and 60.
		for (int filePos = 0; filePos < fileLen; filePos += 220) {
			// prepare command to read bytes in offset position of 2 bytes
			readCommand[2] = (byte) (filePos >> 8);
			readCommand[3] = (byte) (filePos & 0xFF);

			int bytesToRead = fileLen - filePos;
			if (bytesToRead < 220) {
				readCommand[4] = (byte) bytesToRead;
			} else {
				readCommand[4] = (byte) 220;
			}

			ApduRecord response;
			try {
				response = sendSecure(readCommand);

				// A bare 6CXX reply gives the correct length in SW2, and the read is repeated with
				// it.
				if (response.getBytes().length == 2
						&& response.getStatus().getSw1() == 0x6C) {
					readCommand[4] = response.getBytes()[1];
					response = sendSecure(readCommand);
				}
			} catch (CardException e) {

				e.printStackTrace();
				throw e;
			}
			byte[] dat = response.getData();
			for (int a = 0; a < dat.length; a++) {
				buffer.add(dat[a]);
			}

			// -126 is 0x82 as a signed byte. 6282 and 6BXX mean the end of the file, and the bytes
			// read so far are returned.
			if ((response.getStatus().getSw1() == 0x62 && response
					.getStatus().getSw2() == -126)
					|| response.getStatus().getSw1() == 0x6B) {
				break;
			}
		}

		byte[] read = new byte[buffer.size()];
		for (int a = 0; a < buffer.size(); a++) {
			read[a] = buffer.get(a);
		}
		return read;
	}

	/**
	 * Bytes 7 and 8 of the select response hold the length big-endian, so 0x01 0xF4 gives 500. The
	 * response must be at least 9 bytes.
	 */
	protected int readLength(byte[] selectedFileResponse) {
		int fileLen = (toUnsigned(selectedFileResponse[7]) << 8)
				| toUnsigned(selectedFileResponse[8]);

		return fileLen;
	}

	/**
	 * Only the listed error codes throw. 9000, 61XX, 6CXX, 6BXX, 6DXX, 6282 and all unlisted codes
	 * return normally, so callers must inspect the status themselves.
	 */
	protected void checkStatus(ApduRecord rec) throws PinAttemptsException,
			CardException {
		// A missing record or status is treated as success.
		if (rec == null || rec.getStatus() == null) {
			return;
		}
		byte b1 = rec.getStatus().getSw1();
		byte b2 = rec.getStatus().getSw2();
		if (b1 == (byte) 0x90 && b2 == 0x00) {
			Log.d(this.getClass().getCanonicalName(), "9000 - OK");
		} else if (b1 == (byte) 0x61) {
			Log.d(this.getClass().getCanonicalName(),
					"61XX - Data available to read");
		} else if (b1 == (byte) 0x6C) {
			Log.d(this.getClass().getCanonicalName(),
					"6CXX - Trying to read wrong length. The right lenght is "
							+ b2);
		} else if (b1 == (byte) 0x6B) {
			Log.d(this.getClass().getCanonicalName(),
					"6B00 - Trying to read more data than available");

		} else if (b1 == (byte) 0x6D) {
			Log.d(this.getClass().getCanonicalName(),
					"6D00 - Instruction code not supported or invalid");
		} else if (b1 == (byte) 0x62 && b2 == (byte) 0x82) {
			Log.d(this.getClass().getCanonicalName(),
					"6282 - Se han pedido más datos de los que hay disponibles.");
		} else if (b1 == (byte) 0x62 && b2 == (byte) 0x83) {
			throw (new CardException(
					"6283 - El fichero seleccionado está invalidado."));
		} else if (b1 == (byte) 0x63) {
			// The remaining PIN tries are in the low nibble of SW2, so 63C2 means 2 left.
			int attemp = b2 & 0xff & 0x0F;
			Log.i(this.getClass().getCanonicalName(),
					"63C" + attemp
							+ " - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: "
							+ attemp);

			throw (new PinAttemptsException(attemp));
		} else if (b1 == (byte) 0x69) {
			if (b2 == (byte) 0x85) {
				throw (new CardException(
						"6985 - Condiciones de uso no satisfechas"));
			} else if (b2 == (byte) 0x87) {
				throw (new CardException(
						"6987 - Expected secure messaging (SM) object missing"));
			} else if (b2 == (byte) 0x88) {
				throw (new CardException("6988 - SM Data Object incorrect"));
			} else if (b2 == (byte) 0x82) {
				throw (new CardException(
						"6982 - Security condition not satisfied"));
			} else if (b2 == (byte) 0x86) {
				throw (new CardException("6986 - Tipo de fichero incorrecto"));
			} else if (b2 == (byte) 0x83) {
				Log.i(this.getClass().getCanonicalName(),
						"6983 - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: "
								+ 0);
				throw (new PinAttemptsException(0));
			}
		} else if (b1 == (byte) 0x6A) {
			if (b2 == (byte) 0x80) {
				throw (new CardException("6A80 - Error en el campo de datos"));
			} else if (b2 == (byte) 0x82) {
				throw (new CardException("6A82 - Fichero no encontrado"));
			} else if (b2 == (byte) 0x86) {
				throw (new CardException("6A86 - Parámetros incorrectos P1-P2"));
			} else if (b2 == (byte) 0x87) {
				throw (new CardException(
						"6A87 - Parámetros incorrectos Lc inconsistente con P1-P2"));
			} else if (b2 == (byte) 0x88) {
				throw (new CardException(
						"6A88 - Datos referenciados no encontrados"));
			}
		} else if (b1 == (byte) 0x65 && b2 == (byte) 0x81) {
			throw (new CardException("6581 - Error de memoria"));
		}
	}

	protected void clearKeys() {
		macKey = null;
		encKey = null;
		ssc = null;
	}

	protected int toUnsigned(byte b) {
		return b & 0xFF;
	}
}
