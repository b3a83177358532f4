/*
 * Adapts a DNIe card to the CertificateHandler interface. A constructor picks a card manager,
 * DnieManager2 or one of its subclasses, and reads the card info once. loadCertificates turns that
 * info into two entries, one for authentication and one for signing. authenticate,
 * getCertificatePEM and sign then route through the manager. Failures while reading certificates
 * or signing call onCardRemoved, which clears the manager's session keys.
 */
package dnie;

import android.content.Context;
import android.util.Log;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.CardRemovalListener;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.smartcard.dnie.DnieInfo;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;
import com.talvivan.lib.util.exceptions.SmartcardException;

import exceptions.CardException;

import nfc.pace.PaceCardSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class DnieHandler extends CertificateHandler implements
		DnieApduCommands, CardRemovalListener {

	/**
	 * Chosen by initImpl: a PaceDnieManager or DnieManager when PACE was requested, a plain
	 * DnieManager2 otherwise.
	 */
	protected DnieManager2 impl;
	/**
	 * Null when reading the card info failed during construction.
	 */
	protected DnieInfo dnieInfo;
	private final String logTag = "DnieHandler";
	protected CardChannel reader;

	public DnieHandler(CardChannel reader, Context ctx,
			boolean useCacheForLoad, boolean usePaceIfAvailable) {

		// A non-null paceCan selects the PACE path, so the empty string here enables it.
		if (usePaceIfAvailable) {
			initImpl(reader, ctx, "", useCacheForLoad);
		} else {
			initImpl(reader, ctx, null, useCacheForLoad);
		}

	}

	public DnieHandler(CardChannel reader, Context ctx, String paceCan,
			boolean useCacheForLoad) {

		initImpl(reader, ctx, paceCan, useCacheForLoad);

	}

	/**
	 * impl is still null when either constructor calls this, so a manager is always built. A
	 * non-null paceCan selects PaceDnieManager if the reader is a PaceCardSession and DnieManager
	 * otherwise; a null paceCan selects DnieManager2. Any exception, including one from
	 * readDnieInfo, is only logged and leaves dnieInfo null, so construction itself never throws.
	 */
	private DnieHandler initImpl(CardChannel reader, Context context,
			String paceCan, boolean useCacheForLoad) {
		boolean doPace = (paceCan != null);

		try {
			if (impl == null) {

				if (doPace) {

					if (reader instanceof PaceCardSession) {
						impl = new PaceDnieManager((PaceCardSession) reader,
								context, paceCan, useCacheForLoad);
					} else {
						impl = new DnieManager(reader, context, useCacheForLoad);
					}

				} else {
					impl = new DnieManager2(reader, context, useCacheForLoad);
				}

			}
			this.reader = reader;
			dnieInfo = impl.readDnieInfo();
		} catch (Exception e) {
			dnieInfo = null;

			Log.w(logTag, "ERROR initializing Dnie implementation", e);
		}

		return this;
	}

	@Override
	public String authenticate(Context context, CertificateEntity certificate,
			String pin) throws PinAttemptsException, SmartcardException {
		boolean isAuthentication = certificate.getCategory() == CertificateCategory.DNIE_AUTH;

		// Logs in with the PIN before reading. The Base64 body is stored on the entity wrapped in
		// PEM markers, but it is returned bare.
		String pem = readCertificatePem(isAuthentication, pin, true);
		certificate.setPemCertificate("-----BEGIN CERTIFICATE-----\n" + pem
				+ "\n-----END CERTIFICATE-----");
		return pem;
	}

	/**
	 * Get the Information about DNIe. This is automatically done after
	 * instantiate an DnieHandler.
	 * 
	 * @return Loaded DNIeInfo or null
	 */
	public DnieInfo getDnieInfo() {
		return dnieInfo;
	}

	/**
	 * Yields the Base64 component certificate only after the card passes internal authentication
	 * against it. Any failure is printed and returns null.
	 */
	public String getHashString() {
		try {
			return impl.getComponentCertificateBase64();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getCertificatePEM(Context context,
			CertificateEntity certificate, String pin)
			throws PinAttemptsException, SmartcardException {
		boolean isAuthentication = certificate.getCategory() == CertificateCategory.DNIE_AUTH;
		// The pin argument is ignored, and readCertificatePem skips connectWithPin. Because impl
		// was just closed, DnieManager2 sends these reads unwrapped.
		String pem = readCertificatePem(isAuthentication, null, false);
		certificate.setPemCertificate("-----BEGIN CERTIFICATE-----\n" + pem
				+ "\n-----END CERTIFICATE-----");
		return pem;
	}

	@Override
	public String getName() {
		return "DnieHandler";
	}

	@Override
	public String getType() {
		return "smartcard";
	}

	@Override
	public boolean isSupported() {
		return (SmartcardUtil.countConnectedReaders() > 0);

	}

	@Override
	public boolean isRequirePass() {
		return false;
	}

	@Override
	public List loadCertificates(Context context) {
		List<CertificateEntity> result = new ArrayList<CertificateEntity>();

		try {

			// Without card info the list stays empty. With it, the card contributes one
			// authentication entry and one signing entry, each named from dnieInfo with a "
			// (DNIe)" suffix.
			if (dnieInfo != null) {
				CertificateEntity certAuth = new CertificateEntity(
						dnieInfo.getNameAuth() + " (DNIe)", this);
				certAuth.setCategory(CertificateCategory.DNIE_AUTH);
				CertificateEntity certSign = new CertificateEntity(
						dnieInfo.getNameSign() + " (DNIe)", this);

				certSign.setCategory(CertificateCategory.DNIE_SIGN);

				result.add(certAuth);
				result.add(certSign);
			}

		} catch (Exception e) {
			// on failure the list is returned without DNIe certificates
			Log.w(logTag, "Unable to retrieve certificates from DNIE", e);
		}

		return result;
	}

	@Override
	public byte[] sign(Context context, CertificateEntity certificate,
			String password, byte[] data, String signatureAlgorithm)
			throws GenericException {
		byte[] hash = null;

		try {
			TalvivanSignatureAlgorithm alg;
			try {
				// valueOf throws for a null or unknown name, and that falls back to SHA1withRSA
				// below. Any enum value other than the three SHA-2 ones also hashes with SHA-1 but
				// keeps its own alg.
				alg = TalvivanSignatureAlgorithm.valueOf(signatureAlgorithm);

				// Pasamos el DATA a SHA!
				hash = alg == TalvivanSignatureAlgorithm.SHA256withRSA ? DigestUtils
						.sha256(data)
						: alg == TalvivanSignatureAlgorithm.SHA384withRSA ? DigestUtils
								.sha384(data)
								: alg == TalvivanSignatureAlgorithm.SHA512withRSA ? DigestUtils
										.sha512(data) : DigestUtils.sha1(data);

			} catch (Exception e) {
				alg = TalvivanSignatureAlgorithm.SHA1withRSA;
				hash = DigestUtils.sha1(data);
			}

			// Any failure here, including a PIN error, clears the session through onCardRemoved
			// and surfaces only as a GenericException carrying the message.
			return impl.signDigest(hash, certificate, alg);

		} catch (Exception e) {
			this.onCardRemoved();
			throw new GenericException(e.getMessage());
		}

	}

	/**
	 * Closes impl first so that old session keys are discarded and a requested PIN login opens a
	 * fresh channel. A false result from connectWithPin becomes a reader-connect error. For a PACE
	 * manager the session is also torn down after the authentication certificate is read.
	 * GenericException is rethrown after cleanup; CardException is wrapped in a
	 * SmartcardException.
	 */
	protected String readCertificatePem(boolean isAuthentication,
			String pinCode, boolean readPinLogin) throws PinAttemptsException,
			SmartcardException {

		try {
			impl.close();

			if (readPinLogin) {
				if (!impl.connectWithPin(pinCode, dnieInfo, isAuthentication)) {
					throw new SmartcardException(
							ErrorCode.ERROR_SMARTCARD_READER_CONNECT);
				}
			}
			Log.i(logTag, "DNIe Pin Verified");

			String result;

			if (isAuthentication) {
				result = impl.getAuthCertificate();
			} else {
				result = impl.getSignCertificate();
			}
			if (impl instanceof PaceDnieManager && isAuthentication) {
				onCardRemoved();
			}

			return result;
		} catch (GenericException e) {
			this.onCardRemoved();
			throw e;
		} catch (CardException e) {
			this.onCardRemoved();
			throw new SmartcardException(ErrorCode.ERROR_SMARTCARD_CONNECT, e);
		}

	}

	/**
	 * Clears impl's session keys and closes the PACE channel for a PaceDnieManager. It then
	 * queries the reader's ATR and discards the result. A CardException from these steps is
	 * logged, not thrown.
	 */
	@Override
	public void onCardRemoved() {
		try {
			this.impl.close();

			if (impl instanceof PaceDnieManager) {
				((PaceDnieManager) impl).closeChannel();

			}

			reader.getAtr();
		} catch (CardException e) {
			Log.e(logTag, e.getLocalizedMessage(), e);
		}
	}
}
