/*
 * Drives one smart-card reader channel through APDU exchanges to read the card's serial number,
 * identity data, card info and certificate files, to verify PINs and to sign digests. Most file
 * reads follow one sequence: transmit a SELECT command, fetch the file control information with
 * getResponse, take the file length from it with parseFileSize, then pull the bytes in chunks with
 * readFileBytes. The serial number is read lazily and kept in a field, where it keys the
 * CredentialStore cache for certificates and card info. Commands are built from ApduCommands
 * templates, several of which are patched in place before sending.
 */
package card.dnie;

import android.content.Context;
import android.util.Base64;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.cc.CartaoInfo;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import apdu.ApduRecord;
import exceptions.CardException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.crypto.ByteUtils;
import app.crypto.CredentialStore;
import cryptoutil.CryptoHelper;

/**
 * Class to manage a session for the DNIe.
 */

public class CardSession {

	/**
	 * Channel every APDU goes through; the session holds no other link to the card.
	 */
	private CardChannel reader;
	private Context context;
	/**
	 * When true, certificates and card info read from the card are saved to CredentialStore, and
	 * certificates are looked up there before the card is asked.
	 */
	private boolean cacheEnabled;
	/**
	 * Holds the last result of readCardInfo.
	 */
	private CartaoInfo cardInfo;
	/**
	 * Null until the first method that needs a cache key reads it; after that it is reused for the
	 * life of the session.
	 */
	private byte[] serialNumber;
	

	/**
	 * AUTENTICACAO and ASSINATURA pick both a PIN and the matching key or certificate files, while
	 * MORADA is only used to unlock the identity file in readCardData.
	 */
	public enum PinType {
		MORADA, AUTENTICACAO, ASSINATURA
	}

	public CardSession(CardChannel reader, Context context, boolean cacheEnabled) {
		super();
		this.reader = reader;
		this.context = context;
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * Selects the card application, then the serial file, and reads it whole. A file longer than
	 * 16 bytes yields the eight bytes at indexes 7 to 14, so a 20-byte file returns its slice
	 * [7,15). Shorter or empty files give null, and since the field then stays null, callers read
	 * it again on their next call.
	 */
	private byte[] readSerialNumber() throws CardException {

		// 1- Select de app.
		byte[] selectAppResponse = reader.transmit(ApduCommands.selectDnieApp).getBytes();

		// 2- Strip the response
		CryptoHelper.stripTrailingBytes(selectAppResponse);

		// Seleccionar el fichero del serial
		ApduRecord selectResponse = reader.transmit(ApduCommands.selectSerialFile);
		// The SELECT reply's last byte sets how many FCI bytes GET RESPONSE asks for.
		ApduRecord fciResponse = getResponse(selectResponse);

		// Zero when the FCI cannot be parsed, which makes readFileBytes return an empty array.
		int size = parseFileSize(fciResponse.getData());

		byte[] serialNumber = readFileBytes(size, 0);
		if (serialNumber != null && serialNumber.length > 16) {
			return Arrays.copyOfRange(serialNumber, 7, 15);
		}
		return null;
	}

	/**
	 * If the card refuses the read with the security status error, the result is just the two
	 * status bytes, which readCardData checks for.
	 */
	private byte[] readIdentityFile() throws CardException {

		ApduRecord selectResponse = reader.transmit(ApduCommands.selectIdentityFile);
		ApduRecord fciResponse = getResponse(selectResponse);
		int size = parseFileSize(fciResponse.getData());
		byte[] fileBytes = readFileBytes(size, 0);
		return fileBytes;

	}

	/**
	 * Returns 10 when the reply contains status 9000, and -1 when the reply is empty or matches
	 * none of the known statuses. Each recognised error status instead throws PinAttemptsException
	 * whose count is the remaining tries, 0 when blocked, or -1 when not applicable.
	 */
	public int verifyPin(String pin, PinType pinType)
			throws PinAttemptsException, CardException {

		// Selects the card application before the VERIFY; the reply to this SELECT is not checked.
		reader.transmit(ApduCommands.selectDnieApp);

		// Index 3 is P2 in the ISO 7816 command header and names the PIN to verify; the template
		// array itself is written.
		byte[] header = ApduCommands.pinVerifyHeader;
		if (pinType == PinType.MORADA) {
			header[3] = (byte) 0x83;
		} else if (pinType == PinType.ASSINATURA) {
			header[3] = (byte) 0x82;
		} else if (pinType == PinType.AUTENTICACAO) {
			header[3] = (byte) 0x81;
		} else {
			throw new CardException(
					"Cartao Cidadao: Invalid pin type. Correct values are MORADA, ASSINATURA, AUTENTICACAO");
		}

		// Inicializar
		byte[] pinBytes = new byte[8];
		// The PIN is right-padded with 0xFF to 8 bytes, so "1234" becomes its four bytes followed
		// by four 0xFF. A PIN longer than 8 bytes makes arraycopy throw
		// ArrayIndexOutOfBoundsException.
		Arrays.fill(pinBytes, (byte) 0xff);
		System.arraycopy(pin.getBytes(), 0, pinBytes, 0, pin.getBytes().length);
		// The command is laid out as header, then Lc = 8, then the padded PIN.
		byte[] verifyCommand = new byte[header.length + 1 + pinBytes.length];
		System.arraycopy(header, 0, verifyCommand, 0, header.length);
		verifyCommand[header.length] = (byte) pinBytes.length;
		System.arraycopy(pinBytes, 0, verifyCommand, header.length + 1,
				pinBytes.length);

		ApduRecord verifyResp = reader.transmit(verifyCommand);
		String hexString = "";
		if (verifyResp != null && verifyResp.getBytes() != null
				&& verifyResp.getBytes().length > 0) {
			hexString = ByteUtils.encodeHex(verifyResp.getBytes());
			// The match is a substring search over the hex of the whole reply.
			if (hexString.contains("9000")) {
				// PinCorrect. Success status
				return 10;
			} else {

				// The remaining count is the hex text after its first three characters, parsed as
				// decimal: a reply "63C2" yields 2.
				if (hexString.contains("63C")) {
					// Incorrect pin
					int number = Integer.parseInt(hexString.substring(3));
					throw new PinAttemptsException(number,
							"Cartao Cidadao [" + hexString
									+ "]: Incorrect pin. Remaining attempts = "
									+ number);
				} else if (hexString.contains("6581")) {
					// Memory error
					throw new PinAttemptsException(-1, "Cartao Cidadao ["
							+ hexString + "]: Memory error");
				} else if (hexString.contains("6982")) {
					// Security conditions unsatisfied
					throw new PinAttemptsException(-1, "Cartao Cidadao ["
							+ hexString
							+ "]: Security conditions unsatisfied.");
				} else if (hexString.contains("6983")) {
					// Authentication blocked
					throw new PinAttemptsException(0, "Cartao Cidadao ["
							+ hexString + "]: Authentication blocked.");
				} else if (hexString.contains("6986")) {
					// CHV identifier not allowed
					throw new PinAttemptsException(-1,
							"Cartao Cidadao [" + hexString
									+ "]: CHV identifier not allowed.");
				} else if (hexString.contains("6A82")) {
					// CHV file not found
					throw new PinAttemptsException(-1,
							"Cartao Cidadao [" + hexString
									+ "]: CHV file not found.");
				} else if (hexString.contains("6A84")) {
					// Not enough memory
					throw new PinAttemptsException(-1,
							"Cartao Cidadao [" + hexString
									+ "]: Not enough memory.");
				} else if (hexString.contains("6A86")) {
					// Incorrect parameters P1 and P2
					throw new PinAttemptsException(-1,
							"Cartao Cidadao [" + hexString
									+ "]: Incorrect parameters P1 and P2");
				} else if (hexString.contains("6A88")) {
					// Reference data not found
					throw new PinAttemptsException(-1,
							"Cartao Cidadao [" + hexString
									+ "]: Reference data not found");
				} else if (hexString.contains("6400")) {
					// Pin Timeout, time allow to put the pin expires
					throw new PinAttemptsException(-1,
							"Cartao Cidadao ["
									+ hexString
									+ "]: Pin Timeout, time allowed to put the pin expired.");
				} else if (hexString.contains("6401")) {
					// User cancels pin insertion
					throw new PinAttemptsException(-1,
							"Cartao Cidadao ["
									+ hexString
									+ "]: Pin insertion cancelled by the user.");
				} else if (hexString.contains("6984")) {
					// Referenced PIN remaining tries counter or usage counter
					// is
					// 0
					throw new PinAttemptsException(
							0,
							"Cartao Cidadao ["
									+ hexString
									+ "]: Referenced PIN remaining tries counter or usage counter reached 0");
				} else if (hexString.contains("6402")) {
					// Pin blocked
					throw new PinAttemptsException(0,
							"Cartao Cidadao [" + hexString
									+ "]: Pin blocked. Unable to continue.");
				}
			}
		}
		// Reached when the reply is empty or holds a status not matched above.
		return -1;
	}

	/**
	 * With caching on, the serial number is resolved first and a cached authentication certificate
	 * is used if present. Otherwise the file is read from the card and, with caching on, stored
	 * under the serial. The bytes are returned as Base64.
	 */
	public String readAuthCertificate() throws CardException {
		
		byte[] fileBytes = null;
		
		if (this.cacheEnabled) {
			
			// try to get cached copy:
			if (this.serialNumber == null) {
				this.serialNumber = this.readSerialNumber();
			}
			fileBytes = CredentialStore.loadBytes(context, serialNumber,
					CredentialStore.KeyType.AUTH);	
		}

		// Also taken when caching is off, since fileBytes is then still null.
		if (fileBytes == null) {
				
			ApduRecord selectResponse = reader.transmit(ApduCommands.selectAuthCert);
			ApduRecord fciResponse = getResponse(selectResponse);
			int fileSize = parseFileSize(fciResponse.getData());
			fileBytes = readFileBytes(fileSize, 0);

			if (this.cacheEnabled) {
				CredentialStore.saveBytes(context, serialNumber, fileBytes, CredentialStore.KeyType.AUTH);
			}
		} 
		
		return Base64.encodeToString(fileBytes, Base64.DEFAULT);
	}

	/**
	 * Follows the same cache-then-card sequence as readAuthCertificate, using the signature
	 * certificate file and the SIGN cache slot.
	 */
	public String readSignCertificate() throws CardException {

		byte[] fileBytes = null;
		
		if (this.cacheEnabled) {
			
			// try to get cached copy:
			if (this.serialNumber == null) {
				this.serialNumber = this.readSerialNumber();
			}
			fileBytes = CredentialStore.loadBytes(context, serialNumber,
					CredentialStore.KeyType.SIGN);	
		}

		if (fileBytes == null) {
			
			ApduRecord selectResponse = reader.transmit(ApduCommands.selectSignCert);
			ApduRecord fciResponse = getResponse(selectResponse);

			int size = parseFileSize(fciResponse.getData());
			fileBytes = readFileBytes(size, 0);
			
			if (this.cacheEnabled) {
				CredentialStore.saveBytes(context, serialNumber, fileBytes, CredentialStore.KeyType.SIGN);
			}
		}
		
		return Base64.encodeToString(fileBytes, Base64.DEFAULT);
	}
	
	/**
	 * Writes the key reference into the last byte of the template before sending: 0x02 for
	 * authentication, 0x01 for signature. MORADA leaves whichever value an earlier call wrote.
	 * Returns whether the card reported success.
	 */
	public boolean selectKeyReference(PinType pinType)throws CardException{
		
		byte[] command = ApduCommands.setSignatureKeyHeader;
		if (pinType == PinType.AUTENTICACAO) {
			command[command.length - 1] = 0x02;
		} else if (pinType == PinType.ASSINATURA) {
			command[command.length - 1] = 0x01;
		}
		
		ApduRecord resp = reader.transmit(command);
		return resp.isOk();
	}

	/**
	 * Sends the digest in one command. When the card accepts it or signals more data, the result
	 * is fetched with the signSuffix command and its trailing bytes are stripped. Any other status
	 * throws CardException carrying the hex reply.
	 */
	public byte[] signDigest(byte[] digest, CertificateEntity certificate,
			TalvivanSignatureAlgorithm algorithm) throws CardException {
		byte[] signatureBytes = null;

		byte[] signPrefix = ApduCommands.signPrefix;
		byte[] signBlock = new byte[signPrefix.length + 3 + digest.length];
		System.arraycopy(signPrefix, 0, signBlock, 0, signPrefix.length);
		// Lc covers the tag 0x90, its length byte and the digest: a 20-byte SHA-1 digest gives Lc
		// 22, then 0x90, 0x14 and the 20 bytes.
		signBlock[signPrefix.length] = (byte) (2 + digest.length);
		signBlock[signPrefix.length + 1] = (byte) 0x90;
		signBlock[signPrefix.length + 2] = (byte) digest.length;
		System.arraycopy(digest, 0, signBlock, signPrefix.length + 3,
				digest.length);
		
		ApduRecord signResponse = reader.transmit(signBlock);
		if (signResponse.isOk() || signResponse.hasMoreData()) {
			signatureBytes = CryptoHelper.stripTrailingBytes(reader.transmit(ApduCommands.signSuffix).getBytes());
		} else {
			throw new CardException("Error in the signing process: command = " + ByteUtils.encodeHex(signResponse.getBytes()));
		}

		return signatureBytes;
	}
	
	/**
	 * Always resolves the serial number and tries the cache, even when caching is off; only saving
	 * depends on cacheEnabled. On a miss the info file is selected and a fixed 0x05df bytes are
	 * read without fetching an FCI, then parsed into CartaoInfo.
	 */
	public CartaoInfo readCardInfo() throws CardException{
		
		if (this.serialNumber == null) {
			this.serialNumber = this.readSerialNumber();
		}
		CartaoInfo cardInfo = CredentialStore.loadCartao(context, serialNumber);
		
		if (cardInfo == null) {
			
			reader.transmit(ApduCommands.selectInfoFile);
			byte[] cartaoBytes = readFileBytes(0x05df, 0);
			cardInfo = new CartaoInfo(cartaoBytes);
			if (this.cacheEnabled) {
				CredentialStore.saveCartao(context, serialNumber, cardInfo);
			}
		}
		this.cardInfo = cardInfo;
		
		return this.cardInfo;
	}

	/**
	 * If the card answered only with the security status error, the MORADA PIN is verified and the
	 * identity file is read again. A failed verification either throws PinAttemptsException or,
	 * when verifyPin returns -1, yields null.
	 */
	public CardData readCardData(String pin) throws PinAttemptsException,
			CardException {
		
		byte[] fileBytes = readIdentityFile();
		if (Arrays.equals(fileBytes, ApduCommands.securityStatusError)) {
			// security status not satisfied, the address PIN is required
			int attempts = verifyPin(pin, PinType.MORADA);
			// verifyPin returns 10 on success, so only a positive result allows the second read.
			if (attempts > 0) {
				fileBytes = readIdentityFile();
			} else {
				return null;
			}
		}
		// Parse the data;
		CardData card = new CardData(fileBytes);
		return card;
	}

	/**
	 * Method to read the bytes of a file. Has to be selected first
	 * 
	 * @param size number of bytes to read
	 * @param offset position to start reading from
	 * @return the bytes read; a transmission error is thrown
	 */
	private byte[] readFileBytes(int size, int offset) throws CardException {
		// Vincular el fichero
		byte[] readBinary = ApduCommands.readBinaryTemplate;
		int position = offset;
		int nextOffset = offset;

		List<Byte> fileBuffer = new ArrayList<Byte>();
		// Reads in chunks of at most 0xF0 (240) bytes, with the offset in P1/P2 and the chunk
		// length in Le. For size 500 it requests 240 bytes at offset 0, 240 at offset 240 and 20
		// at offset 480, then stops. An offset at or beyond size reads nothing and returns an
		// empty array.
		while (position < size) {
			readBinary[2] = (byte) (position >> 8);
			readBinary[3] = (byte) (position & 0xff);
			int remaining = size - position;
			if (remaining < 0xF0) {
				readBinary[4] = (byte) remaining;
			} else {
				readBinary[4] = (byte) 0xF0;
			}
			ApduRecord response = null;
			try {
				response = reader.transmit(readBinary);
			} catch (CardException e) {
				e.printStackTrace();
				// The exception is logged and rethrown, so the caller still sees the failure.
				throw e;
			}

			for (int i = 0; i < response.getData().length; i++) {
				fileBuffer.add(response.getData()[i]);
			}
			// On the security status error, the status bytes are appended to the data and the loop
			// ends. Callers detect the refusal by comparing the result to securityStatusError.
			if (Arrays.equals(response.getStatus().getBytes(), ApduCommands.securityStatusError)) {
				fileBuffer.add(response.getStatus().getSw1());
				fileBuffer.add(response.getStatus().getSw2());
				nextOffset = size;
			} else {
				// The offset advances by a full chunk even when the card returned fewer bytes.
				nextOffset += 0xF0;
			}
			position = nextOffset;
		}

		byte[] data = new byte[fileBuffer.size()];
		for (int i = 0; i < fileBuffer.size(); i++) {
			data[i] = fileBuffer.get(i);
		}

		return data;
	}

	/**
	 * Builds GET RESPONSE by copying the previous reply's last byte, SW2, into the template's last
	 * byte (Le), so the card is asked for the number of bytes it announced. An empty template
	 * throws CardException.
	 */
	private ApduRecord getResponse(ApduRecord previous)
			throws CardException {

		byte[] command = ApduCommands.getResponseCommand;
		if (command.length > 0) {
			command[(command.length - 1)] = previous.getBytes()[(previous.getBytes().length - 1)];
		} else {
			throw new CardException("Error on getResponse()");
		}
		return this.reader.transmit(command);
	}

	/**
	 * Accepts only an FCI whose first byte is the 0x6F template tag (111) and whose second byte
	 * equals the remaining length. It then walks the tag-length-value entries for tag 0x81 (-127
	 * as a signed byte) and reads its 2-byte value big-endian. For 6F 04 81 02 01 2C it finds 0x81
	 * at index 2 and returns 0x012C = 300. Any other shape returns 0, and a tag 0x81 whose length
	 * is not 2 throws CardException.
	 */
	private int parseFileSize(byte[] fci) throws CardException {

		if ((fci != null) && (fci[0] == 111)
				&& (fci.length == fci[1] + 2)) {
			int i = 1;
			while ((i + 1) < fci.length) {
				if (fci[(i + 1)] == -127) {
					int dataindex = i + 2;
					if (fci[dataindex] != 2)
						throw new CardException(
								"File Control Information (FCI) format unexpected.");

					return ((fci[(dataindex + 1)] & 0xFF) << 8)
							| (fci[(dataindex + 2)] & 0xFF);
				}

				// Moves i so that i+1 lands on the next tag, just past the current value.
				i = i + 1 + 1 + fci[(i + 2)];
			}
		}

		return 0;
	}

	/**
	 * Reads the CA certificate file that matches the authentication or signature key, with no
	 * cache and no PIN; any other PIN type returns an empty string.
	 */
	public String readCertificateBase64(PinType pinType) throws CardException {

		String certBase64 = "";
		if (pinType != PinType.AUTENTICACAO && pinType != PinType.ASSINATURA) {
			return certBase64;
		}
		ApduRecord selectResponse = null;
		if (pinType == PinType.AUTENTICACAO) {
			selectResponse = this.reader.transmit(ApduCommands.selectAuthCaCert);
		} else if (pinType == PinType.ASSINATURA) {
			selectResponse = this.reader.transmit(ApduCommands.selectSignCaCert);
		}
		ApduRecord fciResponse = getResponse(selectResponse);
		int size = parseFileSize(fciResponse.getData());
		byte[] cert = readFileBytes(size, 0);

		certBase64 = Base64.encodeToString(cert, Base64.DEFAULT);

		return certBase64;
	}

}
