package dnie;

import android.content.Context;
import android.util.Log;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import app.crypto.ByteUtils;
import cryptoutil.CryptoHelper;
import cryptoutil.CryptoResult;
import apdu.ApduRecord;
import exceptions.CardException;

/**
 * La clase DNIeManager proporciona los métodos necesarios para interactuar con el arduo proceso de llevar a cabo la firma electrónica
 * utilizando como elemento criptográfico el DNIe. Para ello subclassifica la clase {@link DnieManager2} sobreescribiendo los 
 * metodos necesarios para el protocol de comunicación securizada.
 */
public class DnieManager extends DnieManager2
{
	protected String pin = null;

	/** 
	 * Constructor de clase
	 * @param channel Canal para enviar ordenes al cartucho inteligente
	 * @param context Contexto actual de la aplicación. 
	 * @param cacheApdu Indica si se deben o no cachear los resultados de las ordenes enviadas al DNIE
	 */
	public DnieManager(CardChannel channel, Context context, boolean cacheApdu) {
		super(channel,context,cacheApdu);
		this.extendedApdu = true;
	}

	/** 
	 * Verifica pin comprobando si se puede establecer el canal seguro y posteriormente validar el PIN.
	 * 
	 * @param pin
	 * @param cardInfo
	 * @param iscambioPin
	 * @return canal establecido
	 * @throws PinAttemptsException
	 * @throws CardException
	 */
	@Override
	public boolean connectWithPin(String pin, CardInfo cardInfo, boolean iscambioPin) throws PinAttemptsException, CardException {
		this.pin = pin;
		boolean opened = connectSecureChannel();
		if (opened) {
			verifyPin(this.pin);
		}
		if (!iscambioPin) {
			openSecureChannel();
		}
		return opened;
	}

	public boolean connectSecureChannel() throws PinAttemptsException, CardException {
		Log.d("DNIeManager", "Trying to connect by secure channel with DNIe");
		
		//proceso de autentificación de paso del PIN y obtención del canal de mensajes segurizados
		//----------------------------------------------------------------------------------------

		byte[] serial = sendPlain(DnieApduCommands.CMD_GET_SERIAL).getData();
		ByteUtils.encodeHex(serial);
		byte[] componentCert = readCardComponent();

		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP1);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP2);
		sendPlain(DnieApduCommands.CMD_CHANNEL_SETUP_STEP3);
		sendPlain(DnieChannelConstants.VERIFY_IFD_CERTIFICATE);
		sendPlain(DnieChannelConstants.SELECT_AUTH_KEYS);
		//===================================================================
		CryptoResult generated = CryptoHelper.generateRandomBlock(DnieChannelConstants.INTERNAL_AUTH_DATA);
		ApduRecord internalAuthResponse = sendSecure(generated.internalAuthCommand);

		byte[] terminalRandom = generated.random;

		CryptoResult cresult = CryptoHelper.verifyInternalAuth(DnieChannelConstants.TERMINAL_KEY_MODULUS,
				DnieChannelConstants.TERMINAL_KEY_EXPONENT, DnieChannelConstants.TERMINAL_SERIAL, terminalRandom,
				componentCert, internalAuthResponse.getBytes());
		byte[] iccProof = cresult.iccProof;

		//--------------------------------------------------
		byte[] challenge = sendPlain(DnieApduCommands.CMD_GET_CHALLENGE).getData();
		cresult = CryptoHelper.signBlock(DnieChannelConstants.TERMINAL_KEY_MODULUS,
				DnieChannelConstants.TERMINAL_KEY_EXPONENT, challenge, serial, componentCert);

		byte[] terminalNonce = cresult.nonce;
		sendPlain(cresult.externalAuthCommand);
		//--------------------------------------------------------------------------

		cresult = CryptoHelper.deriveKeys(iccProof, terminalNonce, challenge, terminalRandom, extendedApdu);
		this.encKey = cresult.encKey;
		this.macKey = cresult.macKey;
		this.ssc = cresult.ssc;

		return true;
	}

	/**
	 * Firma el digest utilizando {@link DnieManager2#signDigest(byte[], CertificateEntity, TalvivanSignatureAlgorithm) signDigest} de DnieManager2.
	 * El proceso de la firma de los bytes del digest con el DNIE forma parte del proceso de la obtenciòn de la firma digital
	 * @param digest Resumen criptográfico del documento que se quiere firmar.
	 * @param certificateEntity Certificado X509.
	 * @param algorithm Algoritmo utilizado para realizar la firma.
	 * @return array de bytes con la firma.
	 * @throws PinAttemptsException no se ha utilizado correctamente el DNIE
	 * @throws CardException  proceso de firma del DNIE
	 */
	@Override
	public byte[] signDigest(byte[] digest, CertificateEntity certificateEntity, TalvivanSignatureAlgorithm algorithm) throws PinAttemptsException, CardException {
		// Si el canal no esta abierto
		byte[] signature = null;
		if (!isReady()) {
			reader.getAtr();

			connectSecureChannel();
			verifyPin(pin);
			openSecureChannel();

		}
		signature = super.signDigest(digest, certificateEntity, algorithm);
		clearKeys();

		return signature;
	}

}
