package com.talvivan.lib.api.v3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChainAliasCallback;
import android.widget.FrameLayout;

import com.infomaniak.lib.pdfview.model.PdfBitmap;
import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.vo.FileVO;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.smartcard.CardRemovalListener;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.smartcard.cc.CartaoInfo;
import com.talvivan.lib.util.callbacks.ApiCallbackKeychain;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import card.dnie.CcHandler;
import certificate.parse.CertificateHelper;
import dnie.DnieHandler;
import keychain.KeyChainHelper;
import keychain.KeyChainProvider;
import signing.TalvivanSigner;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

/**
 * Clase de la Api Publica de {@link TalvivanApi}
 */
public class TalvivanApi {

	/**
	 * The smartcard handler is released and the params are cleared only after authenticate
	 * returns normally. If it throws, neither step runs.
	 */
	public static String authentication(Context context, TalvivanParams params,
										CertificateEntity certificate, String pin) throws GenericException {
		String result = TalvivanSigner.getInstance().
				authenticate(context, params, certificate, pin);
		releaseSmartcardHandler(certificate);
		params.clear();
		return result;
	}

	/**
	 * Card initialisation is posted to the main looper, so it runs on the UI thread whatever
	 * thread calls this. It is delayed 50 ms unless the caller gives a delay.
	 */
	public static void initBiometricCanvas(FrameLayout frameLayout,
										   Activity activity,
										   CanvasConfiguration canvasConfiguration,
										   Integer... delayInMs){
		int delay = 50;
		if (delayInMs.length > 0){
			// Only the first vararg is used. A null first element throws NullPointerException when
			// it is unboxed to int.
			delay = delayInMs[0];
		}


		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CanvasManager.getInstance().init(frameLayout,activity,canvasConfiguration);
			}
		}, delay);
	}

	/**
	 * A null digitalizedParams is replaced by an empty one, so the result is never built on null.
	 * Data is taken from the canvas manager, and no bitmaps are passed.
	 */
	public static DigitalizedParams completeWithBiometricCanvas(Context context,
																DigitalizedParams digitalizedParams) {
		if (digitalizedParams==null){
			digitalizedParams = new DigitalizedParams();
		}
		return TalvivanSigner.getInstance().
				fillDigitalizedParams(context, digitalizedParams, CanvasManager.getInstance(), null);
	}

	/**
	 * Same as completeWithBiometricCanvas, but filled from the given bitmaps instead of the canvas
	 * manager.
	 */
	public static DigitalizedParams completeWithBitmaps(Context context,
														DigitalizedParams digitalizedParams, Collection<PdfBitmap> pdfBitmaps) {
		if (digitalizedParams==null){
			digitalizedParams = new DigitalizedParams();
		}
		return TalvivanSigner.getInstance().
				fillDigitalizedParams(context, digitalizedParams, null, pdfBitmaps);
	}

	/**
	 * talvivanParams is cleared only when signDigitalized returns. On an exception it keeps its
	 * values.
	 */
	public static String biometricSign(Context context, TalvivanParams talvivanParams,
									   DigitalizedParams digitalizedParams) throws GenericException {
		String signResultXML = TalvivanSigner.getInstance().
				signDigitalized(context, talvivanParams, digitalizedParams);
		talvivanParams.clear();
		return signResultXML;
	}

	public static void configureNfcReader(Context context, Tag tag, String pin) {
		SmartcardUtil.attachCard(context, tag, pin);
	}

	/**
	 * Desvincula el {@link CardRemovalListener} si dispone de uno.
	 */
	private static void releaseSmartcardHandler(CertificateEntity certificate) {
		// Only handlers that are CardRemovalListener get onCardRemoved. Any other handler is left
		// as it is.
		if (certificate.getHandler() instanceof CardRemovalListener) {
			((CardRemovalListener) certificate.getHandler()).onCardRemoved();
		}
	}

	public static FileVO getOriginalDocument(String urlTalvivan, String sessionId) throws NetworkException {
		return TalvivanSigner.getInstance().
				getFile(urlTalvivan, sessionId);
	}

	public static byte[] getSignedDocument(String urlTalvivan, String apiKey,
										   String apiPass, String idDocument) throws NetworkException {
		return TalvivanSigner.getInstance().
				downloadBytes(urlTalvivan, apiKey, apiPass, idDocument);
	}

	public static Map getSignInfo(String urlTalvivan, String apiKey,
								  String apiPass, String idDocument) throws NetworkException {
		return TalvivanSigner.getInstance().
				getSessionData(urlTalvivan, apiKey, apiPass, idDocument);
	}

	public static CertificateEntity readCertificateData(
			Context context,
			CertificateEntity certificate, String pin) throws GenericException {
		// The PEM is read through the certificate's own handler and parsed back into the same
		// entity. The caller's object is mutated and returned, not copied.
		CertificateHelper.parseCertificate(certificate,
				certificate.getHandler().getCertificatePEM(context, certificate, pin));
		// Not reached if reading or parsing throws, so the handler stays attached in that case.
		releaseSmartcardHandler(certificate);
		return certificate;
	}

	/**
	 * Obtiene el bitmap para la firma biométrica.
	 */
	public static Bitmap getCanvasBitmap() {
		// Guards the instance returned by CanvasManager.getInstance(). When it is null, no bitmap
		// is available.
		if (getCanvasManager() != null) {
			return getCanvasManager().getBitmap();
		}
		return null;
	}

	/**
	 * Limpia el canvas para la firma biométrica
	 */
	public static void clearCanvas() {
		if (getCanvasManager() != null) {
			getCanvasManager().clearCanvas();
		}
	}

	/**
	 * @return el manager para la gestion del canvas para la firma biometrica
	 */
	public static CanvasManager getCanvasManager() {
		return CanvasManager.getInstance();
	}

	/**
	 * Obtiene los certificados (p12) de la carpeta por defecto.
	 *
	 * @return Lista de certificados encontrados
	 */
	public static List<CertificateEntity> loadCertificatesSD(Context context) {
		// A null path selects the default folder.
		return CertificateHandler.loadP12(context, null);
	}

	/**
	 * Obtiene los certificados (p12 ó pfx) de la carpeta especificada.
	 *
	 * @param path     Ruta de los certificados a importar
	 * @return Lista de certificados contenidos en la ruta indicada.
	 */
	public static List<CertificateEntity> loadCertificatesSD(Context context, String path) {
		return CertificateHandler.loadP12(context, path);
	}

	/**
	 * Obtiene los certificados instalados en el almacén del dispositivo.
	 */
	public static List<CertificateEntity> loadCertificatesInstalled(Context context) {
		return CertificateHandler.loadAll(context, true, true);
	}

	/**
	 * Acceso a la lista de certificados del SmartCard conectado con el objeto {@link CertificateEntity}
	 *
	 * @return Lista de CertificateEntity
	 */
	public static List<CertificateEntity> loadCertificatesSmartcard(Context context) {
		return CertificateHandler.loadSmartCard(context);
	}

	/**
	 * Obtiene la información de las tarjetas conectadas.
	 */
	public static List<CardInfo> loadSmartcardsConnected(Context context) {
		return CertificateHandler.loadSmartcardsConnected(context);
	}

	/**
	 * The result arrives asynchronously through the callback. When the provider is unsupported,
	 * fail(-1, ...) is called synchronously, before this method returns.
	 */
	public static void loadCertificatesKeychain(final Activity activity, final ApiCallbackKeychain callback) {
		final KeyChainProvider provider = new KeyChainProvider();

		if (provider.isSupported()) {
			KeyChainHelper.chooseKeyAlias(activity, new KeyChainAliasCallback() {
				@Override
				public void alias(String alias) {
					// A null alias means no certificate was chosen, and it is reported as
					// ERROR_KEYCHAIN_CANCELED.
					if (alias != null) {
						CertificateEntity certificate = new CertificateEntity(alias, provider);
						certificate.setCategory(CertificateCategory.KEYCHAIN);
						certificate.setKeychainAlias(alias);
						callback.selectCertificate(certificate);
					} else {
						callback.fail(ErrorCode.ERROR_KEYCHAIN_CANCELED.getCode(),
								ErrorCode.ERROR_KEYCHAIN_CANCELED.getError());
					}
				}
			});
		} else {
			callback.fail(-1, "Keychain not supported.");
		}
	}

	/**
	 * Indica el numero de lectoras actualmente conectadas
	 *
	 * @return numero de lectoras conectadas
	 */
	public static int smartcardReadersConnected() {
		return SmartcardUtil.countConnectedReaders();
	}

	/**
	 * Lee la tarjeta conectada y envía su identidad junto con las credenciales indicadas.
	 *
	 * @return datos de la tarjeta, o null si no se pudo validar
	 */
	public static Map<String, String> validateSmartcard(Context context,String urlTalvivan,
														String apiKey, String apiPass) throws GenericException {
		// Returns null when no reader is connected, when the card has no identity, or when
		// canHandle is false. Card fields already collected are discarded in those cases.
		Map<String,String> fields = new HashMap<>();
		if (SmartcardUtil.countConnectedReaders()>0){
			CertificateHandler handler = SmartcardUtil.loadCertificateHandler(context,false);
			CardInfo cardInfo = SmartcardUtil.getCardInfo(handler);
			if (cardInfo!=null){
				fields.putAll(cardInfo.toMap());
			}
			String cardIdentity = SmartcardUtil.getCardIdentity(handler);
			if (cardIdentity!=null){
					TalvivanParams talvivanParams = new TalvivanParams(urlTalvivan, apiKey, apiPass);
					// The credential is sent before the canHandle check, so it is sent even when
					// this method then returns null.
					TalvivanSigner.getInstance().sendCredential(talvivanParams,cardIdentity);
					if (SmartcardUtil.canHandle(handler,null)){
						return fields;
					}
			}
		}

		return null;
	}

	/**
	 * Obtiene los datos básicos de la tarjeta leida.
	 *
	 * @return Mapa con los datos de la tarjeta; vacío si no hay lectoras conectadas
	 */
	public static Map<String, String> getSmartcardBasicInfo(Context context){
		// Never null. With no reader, or no card info, the map is empty.
		Map<String, String> fields = new HashMap<>();
		if (SmartcardUtil.countConnectedReaders()>0){

			CertificateHandler handler = SmartcardUtil.loadCertificateHandler(context,false);
			CardInfo cardInfo = SmartcardUtil.getCardInfo(handler);
			if (cardInfo!=null){
				fields.putAll(cardInfo.toMap());
			}
		}
		return fields;
	}

	public static boolean loadKeyStoreSSL(InputStream inputStream, String password) {
		return TalvivanSigner.getInstance().importCertificate(inputStream, password);
	}

	public static void setTrustManagerSSL(X509TrustManager x509TrustManager) {
		TalvivanSigner.getInstance().setTrustManager(x509TrustManager);
	}

	/**
	 * Toma los parametros de firma y firma con el certificado pasado.
	 *
	 * @return resultado de la firma
	 */
	public static String sign(Context context, TalvivanParams talvivanParams, CertificateEntity certificate, String pin) throws GenericException {
		// The handler is released and the params are cleared only if signWithCertificate returns.
		// An exception leaves both untouched.
		String signResultXML = TalvivanSigner.getInstance().signWithCertificate(context, talvivanParams, certificate, pin);
		releaseSmartcardHandler(certificate);
		talvivanParams.clear();
		return signResultXML;
	}

	/**
	 * Obtiene la información extendida del Smartcard conectado
	 *
	 * @return Mapa con todos los atributos del smartcard
	 * @throws PinAttemptsException error con los intentos de PIN
	 */
	public static Map<String, String> getSmartcardCompleteInfo(Context context, String pin) throws PinAttemptsException {
		// Only CcHandler and DnieHandler fill the map. Any other handler type, or no reader at
		// all, gives an empty map.
		Map<String, String> smartcardFields = new HashMap<>();
		if (SmartcardUtil.countConnectedReaders() > 0) {
			CertificateHandler smartcardHandler = SmartcardUtil.loadCertificateHandler(context,false);

			if (smartcardHandler instanceof CcHandler) {
				CcHandler ccHandler = (CcHandler) smartcardHandler;
				CartaoInfo cartaoInfo = ccHandler.getCardInfo();
				if (cartaoInfo != null) {
					smartcardFields.putAll(cartaoInfo.toMap());
				}

				// A null pin skips the PIN-protected read, so only public card data is returned.
				if (pin!=null) {
					// PinAttemptsException from readCardData propagates, and the fields collected
					// so far are lost.
					smartcardFields.putAll(ccHandler.readCardData(pin).toMap());
				}

				String cardIdentity = SmartcardUtil.getCardIdentity(smartcardHandler);
				if (cardIdentity!=null){
					// Put last, so the card identity overrides any publicKeyCA value that came
					// from the card maps.
					smartcardFields.put(CardInfo.CARD_FIELDS.publicKeyCA.name(),cardIdentity);
				}

			}	else 	if (smartcardHandler instanceof DnieHandler) {
				CardInfo cardInfo = SmartcardUtil.getCardInfo(smartcardHandler);
				if (cardInfo != null) {
					smartcardFields.putAll(cardInfo.toMap());
				}

				String cardIdentity = SmartcardUtil.getCardIdentity(smartcardHandler);
				if (cardIdentity!=null){
					smartcardFields.put(CardInfo.CARD_FIELDS.publicKeyCA.name(),cardIdentity);
				}
			}
		}
		return smartcardFields;
	}
}
