/*
 * Adapts CardSession to the CertificateHandler interface, so the card's authentication and
 * signature certificates can be listed, read as PEM and used for signing. The constructor opens a
 * CardSession and reads the card info once; that info drives loadCertificates, which yields one
 * entry per certificate category. Certificate reads go through readCertificate, which can verify
 * the matching PIN and maps card errors to SmartcardException. sign hashes the input, verifies the
 * PIN, selects the key reference and has the card sign the digest. Support is judged only from
 * bonded Bluetooth reader devices.
 */
package card.dnie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.CardRemovalListener;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.smartcard.cc.CartaoInfo;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;
import com.talvivan.lib.util.exceptions.SmartcardException;

import card.dnie.CardSession.PinType;
import exceptions.CardException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CcHandler extends CertificateHandler implements ApduCommands, CardRemovalListener {
	
	private final String logTag = "CCHandler";
	private CardSession cardSession;
	private CardChannel reader;
	private CartaoInfo cardInfo;
	
	/**
	 * The session field is always null at this point, so a session is always created. Any failure
	 * while reading the card info is logged and leaves cardInfo null, which makes loadCertificates
	 * return an empty list.
	 */
	public CcHandler( CardChannel reader, Context context, boolean cacheEnabled ) {
		
		try {
			if (this.cardSession == null) {
				this.cardSession = new CardSession(reader, context, cacheEnabled);
			}
			this.reader = reader;
			this.cardInfo = this.cardSession.readCardInfo();
		} catch (Exception e) {
			this.cardInfo = null;
			Log.w(logTag, "ERROR initializing Dnie implementation", e);
		}
	}

	/**
	 * Returns null for a null PIN or on a card communication error; a PinAttemptsException from
	 * the PIN check reaches the caller.
	 */
	public CardData readCardData(String newPin) throws PinAttemptsException {
		
		if (cardSession != null && newPin != null){
			try {
				return this.cardSession.readCardData(newPin);
			} catch (CardException e) {
				Log.e(logTag, "Error while communicating with the smartcard.");
				return null;
			}
		}
		return null;  
	}

	
	public static boolean hasBondedCard() {
		
		// True as soon as one bonded device is recognized as a reader; whether it is connected is
		// not checked. A device without Bluetooth has no adapter.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			
			if (SmartcardUtil.isReaderDevice(device)) {
				
				return true; 
			}
		}
		return false;
		
	}

	
	/**
	 * Verifies the PIN for the certificate's category, then sets the PEM form with header and
	 * footer lines on the entity. CARTAO_AUTH selects the authentication PIN and certificate, and
	 * every other category the signature ones. Returns the bare Base64 text, not the PEM.
	 */
	@Override
	public String authenticate(Context context, CertificateEntity certificate,
			String pin) throws PinAttemptsException, SmartcardException {

		 String pem = this.readCertificate(certificate.getCategory()
				== CertificateCategory.CARTAO_AUTH, pin, true);
		
		certificate
				.setPemCertificate("-----BEGIN CERTIFICATE-----" + "\n" + pem
						+ "\n" + "-----END CERTIFICATE-----");
		return pem;
	}

	@Override
	public String getName() {
		
		return "CCHandler";
	}

	@Override
	public String getType() {
		
		return "smartcard";
	}

	@Override
	public boolean isRequirePass() {
		return false;
	}

	/**
	 * 
	 * @return The cardInfo of the DNIe.
	 */
	public CartaoInfo getCardInfo(){
		return this.cardInfo;
	}
	

	/**
	 * Reports support whenever a bonded reader device exists, regardless of whether a card is
	 * present.
	 */
	@Override
	public boolean isSupported() {
		return CcHandler.hasBondedCard();
	}

	/**
	 * Builds the authentication and signature certificate entries from the card info
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List loadCertificates(Context context) {

		ArrayList certificates = new ArrayList();
		try{
			// If building the second alias throws, the list still holds the authentication entry;
			// with no card info it stays empty.
			if (this.cardInfo!=null){			
				String aliasAutentica = "(Cartao,Autenticação) "
						+ this.cardInfo.getName() + " "
						+ this.cardInfo.getSurname() + " - "
						+ this.cardInfo.getIdentity();
				CertificateEntity autentica = new CertificateEntity(
						aliasAutentica, this);
				autentica
						.setCategory(CertificateCategory.CARTAO_AUTH);
				certificates.add(autentica);
				
				String aliasAssina = "(Cartao,Assinatura) "
						+ this.cardInfo.getName() + " "
						+ this.cardInfo.getSurname() + " - " + this.cardInfo.getIdentity();
				CertificateEntity assinatura = new CertificateEntity(aliasAssina, this);
				assinatura.setCategory(CertificateCategory.CARTAO_SIGN);
				certificates.add(assinatura);
			}
		} catch (Exception e){
			Log.w(logTag, "Unable to retrieve certificates from DNIE", e);
		}
		return certificates;
	}


	
	@Override
	public byte[] sign(Context context, CertificateEntity certificate,
			String pin, byte[] bytesToSign, String algorithm) {

		try {
			try {
				TalvivanSignatureAlgorithm signatureAlgorithm;
				try {
					// A null or unknown name makes valueOf throw, which selects the fallback. The
					// renaming further down turns SHA256withRSA into the digest name SHA-256.
					signatureAlgorithm = TalvivanSignatureAlgorithm.valueOf(algorithm);
				} catch (Exception e) {
					// Fall back to SHA1withRSA
					signatureAlgorithm = TalvivanSignatureAlgorithm.SHA1withRSA;
				}
				// Hash the bytes with the algorithm's digest: SHA1withRSA hashes with SHA-1
				MessageDigest md = MessageDigest.getInstance(signatureAlgorithm.name().replace("withRSA", "").replace("SHA", "SHA-"));
				md.update(bytesToSign, 0, bytesToSign.length);
				byte[] hash = md.digest();

				// The PIN must be verified before the key reference is set and the digest is
				// signed. CARTAO_AUTH uses the authentication PIN and key, the rest the signature ones.
				PinType pinType = certificate.getCategory() == CertificateCategory.CARTAO_AUTH
						? PinType.AUTENTICACAO : PinType.ASSINATURA;
				// Known failure statuses throw PinAttemptsException here, and the catch below
				// rethrows it unchanged.
				this.cardSession.verifyPin(pin, pinType);
				this.cardSession.selectKeyReference(pinType);
				byte[] signatureBytes = this.cardSession.signDigest(hash, certificate, signatureAlgorithm);
				return signatureBytes;

			} catch (PinAttemptsException pinex) {
				
				throw pinex;
			} catch (Exception e) {
				// Any other failure first queries the reader's ATR and logs a card error from that
				// query, then surfaces as GenericException with the original message.
				try{
					reader.getAtr();
				}catch(CardException e1){
					Log.e(logTag, e1.getLocalizedMessage(), e1);
				}
				throw new GenericException(e.getMessage());
			}
		} catch (Throwable t) {
			// Rethrows checked exceptions without declaring them
			throw CcHandler.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * This method returns the X509 certificate of the card type indicated by
	 * Base64 encoded
	 * 
	 * @param pinType
	 *            -> Indicates the certificate type (assinatura or
	 *            autenticacao)
	 * @return The certificate of the card (Base64), or null on a card error.
	 */
	public String readCertificateBase64(PinType pinType) {

		// Stays null when the card read throws; an empty string instead means a PIN type other
		// than authentication or signature.
		String cardCertBase64 = null;
		try {
			cardCertBase64 = this.cardSession.readCertificateBase64(pinType);
		} catch (CardException e) {
			Log.e(logTag, e.getLocalizedMessage(), e);
		}

		return cardCertBase64;
	}

	/**
	 * With credentialsRequired false no PIN is verified, and pin may be null. PinAttemptsException
	 * is logged with its remaining count and rethrown. CardException becomes
	 * ERROR_SMARTCARD_CONNECT, and anything else becomes ERROR_SMARTCARD_READER_CONNECT.
	 */
	private String readCertificate(boolean autentica, String pin,
			boolean credentialsRequired) throws PinAttemptsException, SmartcardException {

		try {
			if (credentialsRequired) {
				if (autentica) {
					cardSession.verifyPin(pin, PinType.AUTENTICACAO);
				} else {
					cardSession.verifyPin(pin, PinType.ASSINATURA);
				}
			}
			String pem;
			if (autentica) {
				pem = this.cardSession.readAuthCertificate();
			} else {
				pem = this.cardSession.readSignCertificate();
			}
			return pem;
		} catch (PinAttemptsException e) {
			String attemps = "" + e.getRemainingAttempts();
			Log.i(logTag, "Invalid pin for smartcard, remaining attemps: "
					+ attemps);
			throw e;
		} catch (CardException se) {	
			Log.e(logTag, se.getLocalizedMessage(),se);
			throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_CONNECT, se);
		} catch (Exception e) {
			Log.e(logTag, e.getLocalizedMessage(),e);
			throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_READER_CONNECT, e);
		}
	}

	/**
	 * Reads the certificate without verifying a PIN, so the pin argument is not used. The entity
	 * receives the PEM form and the caller the bare Base64.
	 */
	@Override
	public String getCertificatePEM(Context context,
			CertificateEntity certificate, String pin)
			throws PinAttemptsException, SmartcardException {
		
		String result = readCertificate(certificate.getCategory()
				== CertificateCategory.CARTAO_AUTH, null, false);
		
		certificate.setPemCertificate("-----BEGIN CERTIFICATE-----" + "\n"
				+ result + "\n" + "-----END CERTIFICATE-----");
		return result;

	}

	/**
	 * Queries the reader's ATR and only logs a CardException from that query.
	 */
	@Override
	public void onCardRemoved() {
		try{
			reader.getAtr();
		}catch(CardException e1){
			Log.e(getClass().getCanonicalName(), e1.getLocalizedMessage(), e1);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable, checked or not, is thrown
	 * as is. The RuntimeException return type only lets callers write throw in front of the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
