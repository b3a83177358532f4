/*
 * Talks to a DNIe card over a CardChannel using APDUs. readDnieInfo reads the serial and the
 * certificate directory, openSecureChannel runs mutual authentication and derives encKey, macKey
 * and ssc, and the certificate and signing methods select files and read them. The three key
 * fields decide routing: while isReady is false, sendPlain and sendSecure transmit commands as
 * given, and once all three are set both wrap every command through sendWrapped. close clears the
 * keys again. Card info and certificates can be cached in CredentialStore keyed by the card
 * serial, and checkStatus turns status words into CardException or PinAttemptsException.
 */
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

public class DnieManager2 {
	protected CardChannel reader;
	protected Context context;
	/**
	 * Passed to every CryptoHelper encrypt, decrypt and key-derivation call; the constructor sets
	 * it to false.
	 */
	protected boolean extendedApdu;
	protected byte[] encKey;
	protected byte[] macKey;
	/**
	 * Send sequence counter from deriveKeys, handed to every encrypt and decrypt call.
	 */
	protected byte[] ssc;
	/**
	 * Set by readDnieInfo. The certificate readers use its serial and its directory paths, so
	 * readDnieInfo must run before them.
	 */
	protected DnieInfo info;
	/**
	 * Set false at the start of openSecureChannel and true only after the keys are derived.
	 */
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
	 * Opens the secure channel, then verifies the PIN inside it; cardInfo and openChannel are not
	 * used. It returns true or throws, and a wrong PIN surfaces as PinAttemptsException from
	 * checkStatus.
	 */
	public boolean connectWithPin(String pin, CardInfo cardInfo,
			boolean openChannel) throws PinAttemptsException, CardException {
		openSecureChannel();
		verifyPin(pin);
		return true;
	}

	/**
	 * Keys must already be cleared, because with keys present every send here would be wrapped.
	 * The steps run in a fixed order. First the component certificate is read and five setup
	 * commands are sent. Internal authentication then checks the card's answer to a terminal
	 * random against that certificate, and a card challenge is signed for external authentication.
	 * Finally iccProof, the nonce, the challenge and the random feed deriveKeys. The keys are
	 * stored only at the end, so every command before that goes out unwrapped.
	 */
	public boolean openSecureChannel() throws PinAttemptsException,
			CardException {
		Log.d("DNIeManager", "Trying to connect by secure channel with DNIe");
		connected = false;
		byte[] serial = sendPlain(DnieApduCommands.CMD_GET_SERIAL).getData();
		ByteUtils.encodeHex(serial);
		// read certificate component (to be used in secure channel)
		byte[] componentCert = readCardComponent();
		// prepare mutual authentication
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP1);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP2);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP3);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP4);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP5);

		// generate random
		CryptoResult cr = CryptoHelper.generateRandomBlock(DnieApduCommands.CMD_INTERNAL_AUTH_TEMPLATE);
		// internal authentication
		ApduRecord internalAuthResponse = sendSecure(cr.internalAuthCommand);
		byte[] terminalRandom = cr.random;
		cr = CryptoHelper.verifyInternalAuth(DnieApduCommands.TERMINAL_KEY_MODULUS,
				DnieApduCommands.TERMINAL_KEY_EXPONENT, DnieApduCommands.TERMINAL_SERIAL,
				terminalRandom, componentCert, internalAuthResponse.getBytes());
		byte[] iccProof = cr.iccProof;

		byte[] challenge = sendSecure(DnieApduCommands.CMD_GET_CHALLENGE)
				.getData();
		// external authentication
		cr = CryptoHelper.signBlock(DnieApduCommands.TERMINAL_KEY_MODULUS,
				DnieApduCommands.TERMINAL_KEY_EXPONENT, challenge,
				serial, componentCert);
		// get the nonce for calculate the key. and send the signed data
		byte[] terminalNonce = cr.nonce;
		// Unlike sendSecure, sendPlain does not follow a 61XX status with GET RESPONSE.
		sendPlain(cr.externalAuthCommand);
		// create cipher keys
		cr = CryptoHelper.deriveKeys(iccProof, terminalNonce, challenge,
				terminalRandom, this.extendedApdu);

		encKey = cr.encKey;
		macKey = cr.macKey;
		ssc = cr.ssc;
		connected = true;
		return true;
	}

	/**
	 * Reads the serial, unwrapped when no keys are set, and returns the cached DnieInfo for that
	 * serial if caching is on. Otherwise it parses the certificate directory for the names, the
	 * identity and the auth and sign certificate paths, stores the paths as hex and caches the
	 * result. The authentication name also becomes the general name. info is set in either case.
	 */
	public DnieInfo readDnieInfo() throws PinAttemptsException, CardException {

		byte[] serial = sendPlain(DnieApduCommands.CMD_GET_SERIAL).getData();
		DnieInfo dnieInfo = null;

		String cacheKey = ByteUtils.encodeHex(serial);
		if (cacheEnabled) {
			dnieInfo = CredentialStore.loadDnie(context, serial);
		}

		if (dnieInfo == null) {

			dnieInfo = new DnieInfo();

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			sendPlain(DnieApduCommands.CMD_SELECT_DNIE); // SELECT EF DNIe

			// read certificate direction
			CryptoResult crRes = CryptoHelper
					.parseAsn1Keys(readBinary(sendSecure(
							DnieApduCommands.CMD_SELECT_CERT_DIRECTORY)
							.getBytes()));

			dnieInfo.setName(crRes.authName);
			dnieInfo.setNameAuth(crRes.authName);
			dnieInfo.setNameSign(crRes.signName);
			dnieInfo.setIdentity(crRes.identity);
			dnieInfo.setSerialNumberHex(cacheKey);

			dnieInfo.setDirAuthHex(ByteUtils.encodeHex(crRes.authCertPath));
			dnieInfo.setDirSignHex(ByteUtils.encodeHex(crRes.signCertPath));
			dnieInfo.setCardType(CardInfo.CARD_TYPE.dnie);

			if (cacheEnabled) {
				CredentialStore.saveDnie(context, serial, dnieInfo);
			}
		}
		this.info = dnieInfo;

		return dnieInfo;

	}

	/**
	 * Reads the authentication certificate from the cache or the card and returns it encoded with
	 * Base64.DEFAULT, which inserts line breaks. The four path bytes split as follows: bytes 2-3
	 * end the DF select and bytes 0-1 end the EF select. For path 11 22 33 44, the DF select ends
	 * 33 44 and the EF select ends 11 22. The bytes read go through inflateAfterHeader before
	 * caching.
	 */
	public String getAuthCertificate() throws PinAttemptsException,
			CardException {
		byte[] certBytes = null;
		if (cacheEnabled) {
			certBytes = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.AUTH);
		}

		if (certBytes == null) {

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			byte[] authCertPath = ByteUtils
					.decodeHex(info.getDirAuthHex());

			// selectDf is the DnieApduCommands array itself, not a copy, so its last two bytes
			// stay patched after this call.
			byte[] selectDf = DnieApduCommands.CMD_SELECT_CERT_DF;
			selectDf[selectDf.length - 2] = authCertPath[2];
			selectDf[selectDf.length - 1] = authCertPath[3];

			sendPlain(selectDf);
			byte[] selectEf = DnieApduCommands.CMD_SELECT_CERT_EF;
			selectEf[selectEf.length - 2] = authCertPath[0];
			selectEf[selectEf.length - 1] = authCertPath[1];

			// read the certificate file
			certBytes = CryptoHelper.inflateAfterHeader(readBinary(sendSecure(selectEf)
					.getBytes()));

			if (cacheEnabled) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), certBytes,
						CredentialStore.KeyType.AUTH);
			}

		}

		return Base64.encodeToString(certBytes, Base64.DEFAULT);

	}

	protected byte[] readCardComponent() throws PinAttemptsException,
			CardException {
		byte[] certBytes = null;
		// The cache is keyed by the serial in info, which readDnieInfo may not have set yet.
		if (cacheEnabled && this.info != null) {
			certBytes = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.COMPONENT);
		}

		// The setup certificate file is read and discarded before the component certificate. Both
		// selections start again from MF.
		if (certBytes == null) {
			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate file to be used on setup secured connection
			readBinary(sendSecure(DnieApduCommands.CMD_SELECT_SETUP_CERT).getBytes());
			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate component (to be used in secure channel)
			certBytes = readBinary(sendSecure(DnieApduCommands.CMD_SELECT_COMPONENT_CERT).getBytes());

			if (cacheEnabled && this.info != null) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), certBytes,
						CredentialStore.KeyType.COMPONENT);
			}
		}
		return certBytes;

	}

	/**
	 * Same steps as getAuthCertificate, using the signing path and the SIGN cache slot. It writes
	 * into the same DnieApduCommands select arrays.
	 */
	public String getSignCertificate() throws PinAttemptsException,
			CardException {
		byte[] certBytes = null;

		if (cacheEnabled) {
			// para ir más rápido, miramos si en cache..
			certBytes = CredentialStore.loadBytes(context,
					this.info.getSerialNumberByte(),
					CredentialStore.KeyType.SIGN);

		}

		if (certBytes == null) {

			sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
			// read certificate direction
			byte[] signCertPath = ByteUtils.decodeHex(info
					.getDirSignHex());

			byte[] selectDf = DnieApduCommands.CMD_SELECT_CERT_DF;
			selectDf[selectDf.length - 2] = signCertPath[2];
			selectDf[selectDf.length - 1] = signCertPath[3];
			sendPlain(selectDf);

			byte[] selectEf = DnieApduCommands.CMD_SELECT_CERT_EF;
			selectEf[selectEf.length - 2] = signCertPath[0];
			selectEf[selectEf.length - 1] = signCertPath[1];

			// read the certificate file
			certBytes = CryptoHelper.inflateAfterHeader(readBinary(sendSecure(selectEf)
					.getBytes()));

			if (cacheEnabled) {
				CredentialStore.saveBytes(context,
						this.info.getSerialNumberByte(), certBytes,
						CredentialStore.KeyType.SIGN);
			}
		}
		return Base64.encodeToString(certBytes, Base64.DEFAULT);

	}

	/**
	 * Always reads from the card, bypassing the cache that readCardComponent uses.
	 */
	public byte[] readComponentCertificate() throws PinAttemptsException, CardException {
		sendPlain(DnieApduCommands.CMD_SELECT_MF); // SELECT MF
		return readBinary(sendSecure(DnieApduCommands.CMD_SELECT_COMPONENT_CERT).getBytes());
	}

	/**
	 * Checks the component certificate against the card by running the same setup and internal
	 * authentication as openSecureChannel, without external authentication or key derivation.
	 * Every exception is swallowed. A failure before verifyInternalAuth returns, or a null result
	 * from it, becomes the CardException below; otherwise the certificate is returned as Base64.
	 */
	public String getComponentCertificateBase64() throws CardException {
		CryptoResult verifyResult = null;
		String componentCertBase64 = null;
		try {
			byte[] componentCert = readComponentCertificate();

			componentCertBase64 = Base64.encodeToString(componentCert, Base64.DEFAULT);

			// prepare mutual authentication
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP1);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP2);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP3);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP4);
			sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP5);

			CryptoResult cr = CryptoHelper
					.generateRandomBlock(DnieApduCommands.CMD_INTERNAL_AUTH_TEMPLATE);
			// internal authentication
			ApduRecord internalAuthResponse = sendSecure(cr.internalAuthCommand);

			byte[] terminalRandom = cr.random;
			verifyResult = CryptoHelper.verifyInternalAuth(
					DnieApduCommands.TERMINAL_KEY_MODULUS,
					DnieApduCommands.TERMINAL_KEY_EXPONENT,
					DnieApduCommands.TERMINAL_SERIAL, terminalRandom, componentCert, internalAuthResponse.getBytes());
		} catch (Exception ex) {
		}
		if (verifyResult == null) {
			throw new CardException("Error matching HASH.");
		}

		return componentCertBase64;
	}

	/**
	 * All three must be set. openSecureChannel sets them together and clearKeys removes them
	 * together.
	 */
	protected boolean isReady() {
		return (macKey != null && encKey != null && ssc != null);
	}

	public void close() {
		clearKeys();
	}

	/**
	 * Builds the command as the CMD_VERIFY_PIN header, one length byte, then each PIN character
	 * cut to its low 8 bits. For PIN "abcd", the header is followed by 04 61 62 63 64. The length
	 * byte likewise keeps only the low 8 bits of the length. It is sent through sendSecure, so it
	 * is wrapped once the channel is open, and a rejected PIN throws from checkStatus.
	 */
	protected boolean verifyPin(String pin) throws PinAttemptsException,
			CardException {

		byte[] command = new byte[DnieApduCommands.CMD_VERIFY_PIN.length + pin.length() + 1];
		int offset = 0;

		for (int a = 0; a < DnieApduCommands.CMD_VERIFY_PIN.length; a++) {
			command[offset + a] = DnieApduCommands.CMD_VERIFY_PIN[a];
		}

		offset = offset + DnieApduCommands.CMD_VERIFY_PIN.length;

		command[offset++] = (byte) pin.length();

		char[] charpin = pin.toCharArray();

		for (int a = 0; a < charpin.length; a++) {
			command[offset + a] = (byte) charpin[a];
		}
		ByteUtils.encodeHex(command);
		// std pin verification. plain
		sendSecure(command);
		return true;
	}

	/**
	 * Reads the key directory for the auth and sign key references and selects the one matching
	 * the entity category; anything other than DNIE_AUTH uses the sign key. The data after the
	 * CMD_COMPUTE_SIGNATURE header is the digestInfo prefix followed by the digest, with their
	 * combined length in one Lc byte; for SHA-256 the digest adds 32 bytes. The command always
	 * goes through sendEncrypted, so openSecureChannel must have set the keys.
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
		byte[] selectKey = DnieApduCommands.CMD_SELECT_SIGN_KEY;

		if (entity.getCategory() == CertificateCategory.DNIE_AUTH) {
			selectKey[selectKey.length - 2] = cr.authKeyRef[0];
			selectKey[selectKey.length - 1] = cr.authKeyRef[1];
		} else {
			selectKey[selectKey.length - 2] = cr.signKeyRef[0];
			selectKey[selectKey.length - 1] = cr.signKeyRef[1];
		}

		sendPlain(selectKey);

		byte[] digestInfo;
		// Algorithms other than the three SHA-2 ones get the SHA-1 prefix, matching the SHA-1
		// fallback in DnieHandler.sign.
		if (alg == TalvivanSignatureAlgorithm.SHA256withRSA) {
			digestInfo = DnieApduCommands.DIGEST_INFO_SHA256;
		} else if (alg == TalvivanSignatureAlgorithm.SHA384withRSA) {
			digestInfo = DnieApduCommands.DIGEST_INFO_SHA384;
		} else if (alg == TalvivanSignatureAlgorithm.SHA512withRSA) {
			digestInfo = DnieApduCommands.DIGEST_INFO_SHA512;
		} else {
			digestInfo = DnieApduCommands.DIGEST_INFO_SHA1;
		}

		byte[] signHeader = DnieApduCommands.CMD_COMPUTE_SIGNATURE;
		byte[] signCommand = new byte[signHeader.length + 1 + digestInfo.length + digest.length];

		System.arraycopy(signHeader, 0, signCommand, 0, signHeader.length);
		signCommand[signHeader.length] = (byte) (digestInfo.length + digest.length);
		System.arraycopy(digestInfo, 0, signCommand, signHeader.length + 1, digestInfo.length);
		System.arraycopy(digest, 0, signCommand, signHeader.length + 1 + digestInfo.length,
				digest.length);

		ApduRecord response = sendEncrypted(signCommand);
		return response.getData();

	}

	/**
	 * Without keys it transmits the command as is. On SW1 0x61 (97), it fetches the pending bytes
	 * with GET RESPONSE, using SW2, the last response byte, as the requested length. With keys it
	 * delegates to sendWrapped.
	 */
	protected ApduRecord sendSecure(byte[] command)
			throws PinAttemptsException, CardException {
		if (isReady()) {
			return sendWrapped(command);
		} else {
			ApduRecord response = reader.transmit(command);

			checkStatus(response);
			if (response.getStatus().getSw1() == 97) {
				byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
				nextRead[nextRead.length - 1] = response.getBytes()[response.getBytes().length - 1];
				response = reader.transmit(nextRead);
				checkStatus(response);
			}
			return response;
		}
	}

	/**
	 * Without keys it sends the command unchanged and only checks the status, leaving a 61XX
	 * response as it is. With keys it wraps exactly like sendSecure.
	 */
	protected ApduRecord sendPlain(byte[] command) throws PinAttemptsException,
			CardException {
		if (isReady()) {
			return sendWrapped(command);
		} else {
			ApduRecord response = reader.transmit(command);
			checkStatus(response);
			return response;
		}
	}

	/**
	 * Encrypts whether or not isReady holds, and a null from encryptMessage becomes a
	 * CardException. When the reply's SW1 is not 0x90, it asks for 0xF0 bytes with GET RESPONSE.
	 * It then sends a second GET RESPONSE whose length byte comes from the first part's SW2. The
	 * two parts are joined before decryption, and the status inside the decrypted reply is
	 * checked.
	 */
	protected ApduRecord sendEncrypted(byte[] command)
			throws PinAttemptsException, CardException {
		ApduRecord response;

		CryptoResult crEncrypted = CryptoHelper
				.encryptMessage(command, encKey, macKey, ssc, extendedApdu);

		if (crEncrypted == null) {
			throw (new CardException("Error encrypting"));
		}

		response = reader.transmit(crEncrypted.data);

		if (response != null && response.getBytes().length == 0) {

			throw (new CardException("Error sending encrypted command."));
		}

		byte[] resData;

		if (response.getStatus().getSw1() != (byte) 0x90) {
			byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
			nextRead[nextRead.length - 1] = (byte) 0xF0;
			ApduRecord firstPart = reader.transmit(nextRead);
			checkStatus(firstPart);
			nextRead[4] = firstPart.getBytes()[firstPart.getBytes().length - 1];
			ApduRecord secondPart = reader.transmit(nextRead);
			checkStatus(secondPart);
			// The second part keeps its trailing status word, so decryptMessage receives the first
			// part's data plus all bytes of the second.
			resData = CryptoHelper.concat(firstPart.getData(), secondPart.getBytes());
		} else {
			resData = response.getBytes();
		}

		CryptoResult crDecrypted = CryptoHelper
				.decryptMessage(resData, encKey, macKey, ssc,
						this.extendedApdu);
		response = new ApduRecord(crDecrypted.data);

		checkStatus(response);

		return response;
	}

	/**
	 * Encrypts the command, follows one 61XX status with GET RESPONSE, decrypts, and checks the
	 * status inside the decrypted reply. It returns null when decryption yields no data.
	 */
	protected ApduRecord sendWrapped(byte[] command)
			throws PinAttemptsException, CardException {
		CryptoResult crEncrypted = CryptoHelper
				.encryptMessage(command, encKey, macKey, ssc, extendedApdu);

		ApduRecord response = reader.transmit(crEncrypted.data);
		checkStatus(response);

		if (response.getStatus().getSw1() == 97) {
			byte[] nextRead = DnieApduCommands.CMD_GET_RESPONSE;
			nextRead[nextRead.length - 1] = response.getBytes()[response.getBytes().length - 1];
			response = reader.transmit(nextRead);
			checkStatus(response);
		}

		byte[] resData = response.getBytes();

		CryptoResult crDecrypted = CryptoHelper
				.decryptMessage(resData, encKey, macKey, ssc, extendedApdu);

		if (crDecrypted != null && crDecrypted.data != null) {
			response = new ApduRecord(crDecrypted.data);
			checkStatus(response);
			return response;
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

		// Reads in chunks of 220 bytes, with the offset big-endian in P1-P2 and the length in the
		// fifth byte. For a 300-byte file it reads offset 0 with length 220, then offset 220 (P1
		// 00, P2 DC) with length 80.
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

				// A bare 6CXX reply carries the correct length in SW2, and the chunk is retried
				// once with that length.
				if (response.getBytes().length == 2
						&& response.getStatus().getSw1() == 0x6C) {
					readCommand[4] = response.getBytes()[1];
					response = sendSecure(readCommand);
				}
			} catch (CardException e) {

				e.printStackTrace();
				throw e;
			}
			byte[] data = response.getData();
			for (int a = 0; a < data.length; a++) {
				buffer.add(data[a]);
			}

			// -126 is 0x82 as a signed byte. A 6282 or 6BXX status ends the read early, keeping
			// the data from this chunk.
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
	 * File length is the big-endian value in bytes 7 and 8 of the select response: 01 2C gives
	 * 300.
	 */
	protected int readLength(byte[] selectedFileResponse) {
		int fileLen = (toUnsigned(selectedFileResponse[7]) << 8)
				| toUnsigned(selectedFileResponse[8]);

		return fileLen;
	}

	/**
	 * A null record or status passes silently, as does any status not listed; only some codes
	 * throw. 63XX reports the remaining tries from the low nibble of SW2, so C2 gives 2. 6983
	 * reports zero tries.
	 */
	protected void checkStatus(ApduRecord rec) throws PinAttemptsException,
			CardException {
		if (rec == null || rec.getStatus() == null) {
			return;
		}
		byte sw1 = rec.getStatus().getSw1();
		byte sw2 = rec.getStatus().getSw2();
		if (sw1 == (byte) 0x90 && sw2 == 0x00) {
			Log.d(this.getClass().getCanonicalName(), "9000 - OK");
		} else if (sw1 == (byte) 0x61) {
			Log.d(this.getClass().getCanonicalName(),
					"61XX - Data available to read");
		} else if (sw1 == (byte) 0x6C) {
			Log.d(this.getClass().getCanonicalName(),
					"6CXX - Trying to read wrong length. The right lenght is "
							+ sw2);
		} else if (sw1 == (byte) 0x6B) {
			Log.d(this.getClass().getCanonicalName(),
					"6B00 - Trying to read more data than available");

		} else if (sw1 == (byte) 0x6D) {
			Log.d(this.getClass().getCanonicalName(),
					"6D00 - Instruction code not supported or invalid");
		} else if (sw1 == (byte) 0x62 && sw2 == (byte) 0x82) {
			Log.d(this.getClass().getCanonicalName(),
					"6282 - Se han pedido más datos de los que hay disponibles.");
		} else if (sw1 == (byte) 0x62 && sw2 == (byte) 0x83) {
			throw (new CardException(
					"6283 - El fichero seleccionado está invalidado."));
		} else if (sw1 == (byte) 0x63) {
			int attempts = sw2 & 0xff & 0x0F;
			Log.i(this.getClass().getCanonicalName(),
					"63C" + attempts
							+ " - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: "
							+ attempts);

			throw (new PinAttemptsException(attempts));
		} else if (sw1 == (byte) 0x69) {
			if (sw2 == (byte) 0x85) {
				throw (new CardException(
						"6985 - Condiciones de uso no satisfechas"));
			} else if (sw2 == (byte) 0x87) {
				throw (new CardException(
						"6987 - Expected secure messaging (SM) object missing"));
			} else if (sw2 == (byte) 0x88) {
				throw (new CardException("6988 - SM Data Object incorrect"));
			} else if (sw2 == (byte) 0x82) {
				throw (new CardException(
						"6982 - Security condition not satisfied"));
			} else if (sw2 == (byte) 0x86) {
				throw (new CardException("6986 - Tipo de fichero incorrecto"));
			} else if (sw2 == (byte) 0x83) {
				Log.i(this.getClass().getCanonicalName(),
						"6983 - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: "
								+ 0);
				throw (new PinAttemptsException(0));
			}
		} else if (sw1 == (byte) 0x6A) {
			if (sw2 == (byte) 0x80) {
				throw (new CardException("6A80 - Error en el campo de datos"));
			} else if (sw2 == (byte) 0x82) {
				throw (new CardException("6A82 - Fichero no encontrado"));
			} else if (sw2 == (byte) 0x86) {
				throw (new CardException("6A86 - Parámetros incorrectos P1-P2"));
			} else if (sw2 == (byte) 0x87) {
				throw (new CardException(
						"6A87 - Parámetros incorrectos Lc inconsistente con P1-P2"));
			} else if (sw2 == (byte) 0x88) {
				throw (new CardException(
						"6A88 - Datos referenciados no encontrados"));
			}
		} else if (sw1 == (byte) 0x65 && sw2 == (byte) 0x81) {
			throw (new CardException("6581 - Error de memoria"));
		}
	}

	/**
	 * Afterwards isReady is false, so later sends go out unwrapped until openSecureChannel runs
	 * again.
	 */
	protected void clearKeys() {
		macKey = null;
		encKey = null;
		ssc = null;
	}

	/**
	 * Widens a byte without sign extension: (byte) 0xC8 gives 200 instead of -56.
	 */
	protected int toUnsigned(byte b) {
		return b & 0xFF;
	}
}
