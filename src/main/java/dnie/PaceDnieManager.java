/*
 * Talks to the DNIe over NFC, using a PACE session keyed by the CAN and wrapped by the
 * PaceCardSession reader. The secure-messaging object is kept in a field so it can be reapplied to
 * the reader. The read methods open a PACE channel on first use. connectWithPin runs the inherited
 * secure-channel setup inside PACE, then drops the PACE wrapping before verifying the PIN.
 * Failures discard the stored session, so the next call performs a new handshake.
 */
package dnie;

import android.content.Context;
import android.util.Log;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.smartcard.dnie.DnieInfo;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import cryptoutil.CryptoResult;
import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;
import de.tsenger.androsmex.pace.PaceException;
import nfc.pace.PaceCardSession;
import apdu.ApduRecord;
import exceptions.CardException;

import java.io.IOException;

/**
 * <p>
 * La clase PaceDnieManager proporciona los métodos de comunicación con el DNIe securizada mediate NFC.
 * Para ello subclassifica la clase {@link DnieManager}
 * <p>
 */
public class PaceDnieManager extends DnieManager 
{

	/**
	 * CAN passed as the password to the reader's PACE handshake.
	 */
	private String can;
	/**
	 * Last session built by establishPaceChannel; null means there is nothing to restore.
	 */
	SecureMessaging secureMessaging;

	/**
	 * Constructor del manager con el parametro especial de <i>can<i>
	 * @param card
	 * @param context
	 * @param can CAN number impreso en el documento
	 * @param cacheApdu
	 */	
	public PaceDnieManager(PaceCardSession card, Context context,String can, boolean cacheApdu) {
		super(card, context,cacheApdu);
		this.can = can;
	}

	@Override
	public boolean connectWithPin(String pin, CardInfo cardInfo, boolean iscambioPin) throws PinAttemptsException, CardException {
		try {
			this.pin = pin;
			// Reapplying a stored session first makes isSecureChannelOpen true, so an existing
			// PACE channel is reused rather than renegotiated.
			restoreSecureMessaging();
			if (!isSecureChannelOpen()) {
				establishPaceChannel();
			}

			connectSecureChannel();
			// Clearing PACE wrapping here makes sendWrapped fall through to the superclass path
			// for verifyPin and what follows.
			closeChannel();
			verifyPin(pin);
			if (!iscambioPin) {
				openSecureChannel();
			}
		} catch (Exception e) {
			// Forgetting the session makes the next attempt renegotiate PACE instead of restoring
			// possibly broken state.
			secureMessaging = null;
			throw e;
		}
		return true;
	}


	@Override
	public DnieInfo readDnieInfo() throws PinAttemptsException, CardException {
		// Si el canal no esta abierto
		if (!isSecureChannelOpen() && !isReady()) {
			establishPaceChannel();
		}
		return super.readDnieInfo();
	}

	@Override
	public String getAuthCertificate() throws PinAttemptsException, CardException {
		// Si el canal no esta abierto
		if (!isSecureChannelOpen() && !isReady()) {
			establishPaceChannel();
		}
		return super.getAuthCertificate();
	}

	@Override
	public String getSignCertificate() throws PinAttemptsException, CardException {
		// Si el canal no esta abierto
		if (!isSecureChannelOpen() && !isReady()) {
			establishPaceChannel();
		}
		return super.getSignCertificate();
	}

	@Override
	public void close() {
		super.close();
	}

	protected void closeChannel() {
		secureMessaging = null;
		((PaceCardSession) reader).clearSecureMessaging();
	}

	public boolean establishPaceChannel() throws CardException {
		CryptoResult keysResult = null;
		try {
			// Removes any old wrapping so the handshake itself is sent unwrapped.
			closeChannel();
			keysResult = ((PaceCardSession) reader).establishPaceChannel(can);
		} catch (IOException e) {
			Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
		} catch (SecureMessagingException e) {
			Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
		} catch (PaceException e) {
			Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
		}

		// Each of the three caught exceptions is only logged and leaves keysResult null, so any of
		// them is reported here as one CardException.
		if (keysResult == null) {
			throw new CardException("Unable to establish NFC PACE channel");
		}

		secureMessaging = new SecureMessaging(((PaceCardSession) reader).getCryptoProvider(), keysResult.encKey, keysResult.macKey, keysResult.ssc);
		((PaceCardSession) reader).applySecureMessaging(secureMessaging);
		return true;
	}

	protected void restoreSecureMessaging() {
		if (secureMessaging != null) {
			((PaceCardSession) reader).applySecureMessaging(secureMessaging);
		}
	}

	protected boolean isSecureChannelOpen() {
		return ((PaceCardSession) reader).getSecureMessaging() != null;
	}

	@Override
	protected ApduRecord sendWrapped(byte[] rawapdu) throws PinAttemptsException, CardException {

		// While the reader holds secure messaging it does the wrapping itself, so the raw APDU is
		// sent unchanged and only its status is checked.
		if (isSecureChannelOpen()) {
			ApduRecord apduRecord = reader.transmit(rawapdu);
			checkStatus(apduRecord);
			return apduRecord;

		}
		return super.sendWrapped(rawapdu);
	}

	@Override
	public byte[] signDigest(byte[] digest, CertificateEntity certificate, TalvivanSignatureAlgorithm algorithm) throws PinAttemptsException, CardException {
		byte[] signature = null;
		try {
			if (!isReady()) {
				// Passing false for iscambioPin makes the full sequence run, including
				// openSecureChannel, reusing the PIN stored by an earlier connect.
				connectWithPin(pin, null, false);
			}
			signature = super.signDigest(digest, certificate, algorithm);
			clearKeys();
			// Dropping the PACE wrapping after signing leaves the card without a stored session
			// for the next operation.
			closeChannel();
			reader.getAtr();
		} catch (Exception e) {
			secureMessaging = null;
			throw e;
		}
		return signature;
	}
}
