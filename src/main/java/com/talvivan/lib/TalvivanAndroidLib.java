package com.talvivan.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.core.util.Pair;

import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.digitalized_android.utilities.CallbackLocation;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.sign.PolicyParams;
import com.talvivan.lib.bean.vo.DocumentVO;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.smartcard.cc.CartaoInfo;
import com.talvivan.lib.util.callbacks.ApiCallbackKeychain;
import com.talvivan.lib.util.callbacks.CallBackString;
import com.talvivan.lib.util.callbacks.CallbackObject;
import com.talvivan.lib.util.callbacks.TalvivanAPILoginCallBack;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;
import com.talvivan.lib.util.exceptions.ValidationFailedException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import result.SignedDocumentsResult;
import keychain.KeyChainProvider;

import signing.TalvivanSigner;

import card.dnie.CcHandler;
import card.dnie.CardData;

import dnie.DnieHandler;

import app.crypto.DocumentHashCache;
import app.crypto.FileUtils2;

/**
 * Each instance keeps one TalvivanParams that holds the state of the current operation (mode,
 * session, document ids, policy params). Most operations clear it when they finish. The async
 * variants use the same object from worker threads, so run only one operation at a time on an
 * instance.
 */
@Deprecated
public class TalvivanAndroidLib {

    private static String TAG = "TalvivanAndroidLib";
    /**
     * Parametros de configuración y datos de talvivan para generar las peticiones de firma
     */
    private TalvivanParams talvivanParams;

    /**
     * Contexo de la aplicación android que instancia la librería
     */
    private Context context;

    /**
     * A null params argument is replaced by an empty TalvivanParams, so the field is never null
     * after construction. Instances come only from init and initWithOptions.
     */
    private TalvivanAndroidLib(Context context, TalvivanParams talvivanParams){
        if (talvivanParams != null){
            this.talvivanParams = talvivanParams;
        }else{
            this.talvivanParams = new TalvivanParams();
        }
        this.context = context;
    }

    /*
     ************************************************************************************************************************************************************
     * INICIALIZADORES DE LA LIBRERÍA
     ************************************************************************************************************************************************************
     */


    private void executeDigitalizedSign(Context context, DigitalizedParams params, CallBackString callback) {
        // App-to-app results go to operationOkIntent and other results go to execute. Failures go
        // to fail(), or are only logged when there is no callback.
        try {
            String result = signDigitalized(context, params);
            if (callback != null && talvivanParams.getTalvivanNativeApiAppToAppEnabled()) {
                callback.operationOkIntent(result);
            } else if (callback != null) {
                callback.execute(result);
            }
        } catch (GenericException e) {
            if (callback != null) {
                callback.fail(e.getMessage());
            } else {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
            }
        } finally {
            // This clear runs after success and after failure, even when signDigitalized has
            // already cleared the params. The next operation on this instance has to set its
            // parameters again.
            talvivanParams.clear();
        }
    }


    /**
     * Método para obtener el documento original subido a Talvivan.
     *
     * @param filename nombre del fichero original
     * @param idDocument id document en talvivan
     * @param fileUrl Url del fichero en el servicio de Talvivan a partir de los datos de prepare
     * @return el documento original que se subio a talvivan contenido en un byte[]
     */
    @Deprecated
    public static byte[] getOriginalDocument(String filename, String idDocument, String fileUrl){
        try {
            // A network failure is logged and turns into a null result, so callers must check for
            // null.
            return TalvivanSigner.getInstance().getFile(fileUrl, idDocument).getBytes();
        } catch (NetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Método para obtener el documento original subido a Talvivan.
     *
     * @param fileUrl Url del fichero en el servicio de Talvivan
     * @param idDocument id document en talvivan
     * @return el documento original que se subio a talvivan contenido en un byte[]
     */
    public static byte[] getOriginalDocument(String fileUrl, String idDocument){
        try {
            // This returns null on a NetworkException instead of throwing.
            return TalvivanSigner.getInstance().getFile(fileUrl, idDocument).getBytes();
        } catch (NetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Inicilizador de librería con los parametros de talvivan en la clase TalvivanParams
     * @param context contexto de la app que instancia la librería
     * @return class TalvivanAndroidLib
     */
    public static TalvivanAndroidLib init(Context context){
        // The instance starts with empty params, so the server URL and credentials must be set on
        // getTalvivanParams() before any network call.
        return new TalvivanAndroidLib(context, null);
    }

    /**
     * Inicilizador de librería con los parametros de talvivan en la clase TalvivanParams
     * @param context contexto de la app que instancia la librería
     * @param talvivanParams TalvivanParams con los parametros de talvivan.
     * @return class TalvivanAndroidLib
     */
    public static TalvivanAndroidLib initWithOptions(Context context, TalvivanParams talvivanParams){
        return new TalvivanAndroidLib(context, talvivanParams);
    }


    /**
     * Inicilizador de librería con los parametros de talvivan en la clase TalvivanParams
     * @param context contexto de la app que instancia la librería
     * @param urlTalvivan url del servidor de talvivan
     * @param apiKey apikey de la organización
     * @param apiPass apipass de la organización
     * @return class TalvivanAndroidLib
     */
    public static TalvivanAndroidLib initWithOptions(Context context, String urlTalvivan, String apiKey, String apiPass){
        TalvivanParams talvivanParams = new TalvivanParams(urlTalvivan, apiKey, apiPass);
        return new TalvivanAndroidLib(context, talvivanParams);
    }

    /**
     * Método para inicilizar el canvas digitalizado con el layout donde se va a pintar para capturar la rúbrica.
     *
     * Invoca initDigitalizedSign(Activity activity, FrameLayout layout, CallbackObject callbackObject) con callbackObject = null.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param layout FrameLayout donde se debe incluir el canvas de firma digitalizada.
     */
    public void initDigitalizedSign(Activity activity, FrameLayout layout) {
        initDigitalizedSign(activity, layout, null);
    }

    /**
     * Método para inicilizar el canvas digitalizado con el layout por defecto.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     */
    @Deprecated
    public void initDigitalizedSign(Activity activity, CallbackObject callbackObject){
        initDigitalizedSign(activity, null, callbackObject);
    }

    /**
     *  Método para inicilizar el canvas digitalizado con el layout donde se va a pintar para capturar la rúbrica.
     *
     *  Este método hace una llamada a initDigitalizedSign(Activity activity, FrameLayout layout, CallbackObject callbackObject, CallbackLocation callbackLocation, Integer... intervalo)
     *  con callbackLocation = null.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param layout FrameLayout donde se debe incluir el canvas de firma digitalziada.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     */
    public void initDigitalizedSign(Activity activity, FrameLayout layout, CallbackObject callbackObject){
        initDigitalizedSign(activity, layout, callbackObject,null);
    }

    /**
     * Método para inicilizar el canvas digitalizado con el layout donde se va a pintar para capturar la rúbrica y obtencion de coordenadass.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param layout FrameLayout donde se debe incluir el canvas de firma digitalziada.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     * @param callbackLocation callback para obtener los datos de localización.
     * @param intervalForStartInMillis retardo opcional en milisegundos antes de mostrar el canvas, por defecto 50
     */
    @SuppressWarnings("unchecked")
    public void initDigitalizedSign(Activity activity, FrameLayout layout, CallbackObject callbackObject, CallbackLocation callbackLocation, Integer... intervalForStartInMillis) {
        // Any mode other than pen or biometric, including null, is forced to pen. Biometric is
        // kept as it is, because both modes use the same canvas flow.
        if (talvivanParams.getOperationMode() != TalvivanOperationMode.pen && talvivanParams.getOperationMode() != TalvivanOperationMode.biometric) {
            talvivanParams.setOperationMode(TalvivanOperationMode.pen);
        }
        startSignOnMainThread(activity, layout, callbackObject, callbackLocation, intervalForStartInMillis);
    }

    /**
     * Método para inicilizar el canvas biometrico con el layout donde se va a pintar para capturar la rúbrica
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     */
    @Deprecated
    public void initBiometricSign(Activity activity, CallbackObject callbackObject){
        initBiometricSign(activity, null, callbackObject);
    }

    /**
     * Método para inicilizar el canvas biometrico con el layoutdonde se va a pintar para capturar la rúbrica
     * definido por el integrador.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param layout FrameLayout donde se debe incluir el canvas de firma biometrica.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     */
    @Deprecated
    public void initBiometricSign(Activity activity, FrameLayout layout,CallbackObject callbackObject){
        initBiometricSign(activity,layout,callbackObject,null);
    }

    /**
     * Método para inicilizar el canvas biometrico con el layout donde se va a pintar para capturar la rúbrica y obtencion de coordenadas.
     *
     * @param activity donde se debe pintar el layout para capturar la firma.
     * @param layout FrameLayout donde se debe incluir el canvas de firma biometrica.
     * @param callbackObject CallbackObject para devolver la sucess y failure.
     * @param callbackLocation callback para obtener los datos de localización.
     * @param intervalForStartInMillis retardo opcional en milisegundos antes de mostrar el canvas, por defecto 50
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public void initBiometricSign(Activity activity, FrameLayout layout, CallbackObject callbackObject, CallbackLocation callbackLocation, Integer... intervalForStartInMillis){
        // Unlike the digitalized variant, this always overwrites the mode with biometric.
        talvivanParams.setOperationMode(TalvivanOperationMode.biometric);
        startSignOnMainThread(activity, layout, callbackObject, callbackLocation, intervalForStartInMillis);
    }

    /**
     * Método para obtener el drawable del canvas sobre el puede rubricar el usuario.
     */
    public Bitmap getSignBitmap(){
        if (getCanvasManager() != null) return getCanvasManager().getBitmap();
        return null;
    }

    /**
     * Método de utilidad para consultar si el usuario ha rubricado sobre el canvas de firma digitalizada.
     */
    public boolean isCanvasSigned(){
        // Signed means the point register exists and its string form is not empty. Because the
        // canvas manager is a singleton, this reflects the last canvas initialised by any
        // instance.
        return getCanvasManager() != null && getCanvasManager().getPointRegister() != null && !getCanvasManager().getPointRegister().toString().isEmpty();
    }

    /**
     * Método de utilidad para borrar los puntos del canvas de firma digitalizada.
     */
    public void clearCanvas() {
        if (getCanvasManager() != null) getCanvasManager().clearCanvas();
    }

    /*
     ************************************************************************************************************************************************************
     * FUNCIONES DE FIRMA CON CERTIFICADO CONTRA EL NODO SERVIDOR
     ************************************************************************************************************************************************************
     */

    /**
     * Método para preparar las firmas en talvivan a partir de un identificador de documento ya existente.
     *
     * @param operationMode  de la operacion de firma.
     * @param idDocuments identificador del documento en la API de talvivan.
     * @throws NetworkException
     */
    public void preparedSignDocument(TalvivanOperationMode operationMode, String idDocuments) throws NetworkException {
        // A GenericException from session creation is only logged. The caller sees no failure for
        // it, and the params keep the id and mode set above.
        talvivanParams.setIdDocuments(idDocuments);
        talvivanParams.setOperationMode(operationMode);
        try {
            TalvivanSigner.getInstance().createSessionForDocuments(talvivanParams);
        } catch (GenericException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Método para hacer un prepared sign y para obtener la sessión de firma y el id del documento en la API de talvivan.
     *
     * @param documentVOList lista de documentos VO que se van a preparar.
     * @param operationMode de la operacion de firma.
     * @param policyParams Parametros opcionales de la petición.
     * @throws GenericException
     */
    public void preparedSignDocument(List<DocumentVO> documentVOList, TalvivanOperationMode operationMode, Map<? extends String, ? extends String> policyParams) throws GenericException {
        talvivanParams.setOperationMode(operationMode);
        // The pair carries the session ID first and the document ids second. Both are stored, so
        // prepareAndStartSign later finds them set and skips a second preparation.
        Pair<String,String> preparedData = TalvivanSigner.getInstance().prepareSignatureDocuments(talvivanParams,documentVOList,policyParams);
        talvivanParams.setSessionID(preparedData.first);
        talvivanParams.setIdDocuments(preparedData.second);
    }

    /**
     * Método para hacer un prepared sign y para obtener la sessión de firma y el id del documento en la API de talvivan.
     * Los errores se notifican mediante el callback.
     *
     * @param documentVOList lista de documentos VO que se van a preparar.
     * @param operationMode de la operacion de firma.
     * @param callback para notificar el fallo de la operación.
     * @param policyParams Parametros opcionales de la petición.
     */
    @Deprecated
    public void preparedSignDocument(List<DocumentVO> documentVOList, TalvivanOperationMode operationMode, TalvivanAPILoginCallBack callback, Map<? extends String, ? extends String> policyParams) {
        try {
            talvivanParams.setOperationMode(operationMode);
            Pair<String,String> preparedData = TalvivanSigner.getInstance().prepareSignatureDocuments(talvivanParams,documentVOList,policyParams);
            talvivanParams.setSessionID(preparedData.first);
            talvivanParams.setIdDocuments(preparedData.second);
        } catch (GenericException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            // The callback is dereferenced only on failure. A null callback therefore goes
            // unnoticed until preparation fails.
            callback.fail(e.getMessage());
        }
    }

    /**
     * Método para hacer un prepared sign de los DocumentVOs indicados con los PolicyParams seteados en talvivanParams.
     * @param documentVOList lista de documentos VO que se van a preparar.
     * @param operationMode de la operacion de firma.
     * @throws GenericException
     */
    public void preparedSignDocument(List<DocumentVO> documentVOList, TalvivanOperationMode operationMode) throws GenericException {
        /**** Prepara los documentos ****/
        talvivanParams.setOperationMode(operationMode);
        talvivanParams.setDocumentVOList(documentVOList);
        // Like the other preparing overloads, the session ID and document ids are stored, so the
        // logo fetch and prepareAndStartSign find them set.
        Pair<String,String> preparedData = TalvivanSigner.getInstance().prepareSignatureDocuments(talvivanParams, talvivanParams.getDocumentVOList(), talvivanParams.getPolicyParameters());
        talvivanParams.setSessionID(preparedData.first);
        talvivanParams.setIdDocuments(preparedData.second);
    }

    /**
     * Method para firmar los datos (DigitalizedParams serían los datos de la firma digitalizada) que hay que pasar al servidor para hacer la firma en el nodo.
     *
     * @param context contexto de la app que hace la petición.
     * @param digitalizedParams conteniendo los datos para mandar al servidor para se pintados sobre lo solicitad aen la firma.
     */
    public String endDigitalizedSign(Context context, DigitalizedParams digitalizedParams) throws GenericException {
        if (talvivanParams.getOperationMode() != TalvivanOperationMode.pen && talvivanParams.getOperationMode() != TalvivanOperationMode.biometric)
            talvivanParams.setOperationMode(TalvivanOperationMode.pen);
        return signDigitalized(context, digitalizedParams);
    }

    /**
     * Asyncrono.
     *
     * Method para firmar los datos de la firma digitalizada seteados en talvivanParams.
     *
     * @param context contexto de la app que hace la petición.
     * @param callBackString callback con el resultado de la firma.
     */
    public void endDigitalizedSign(Context context, CallBackString callBackString) {
        // This uses the DigitalizedParams stored in the params. prepareAndStartSign sets them when
        // a location callback is given, and they may be null otherwise.
        endDigitalizedSign(context, talvivanParams.getDigitalizedParams(), callBackString);
    }

    /**
     * Asyncrono.
     *
     * Método para firmar los datos (DigitalizedParams serían los datos de la firma digitalizada) que hay que pasar al servidor para hacer la firma en el nodo.
     * @param context contexto de la app que hace la petición.
     * @param digitalizedParams conteniendo los datos para mandar al servidor para se pintados sobre lo solicitad aen la firma.
     * @param callBackString callback con el resultado de la firma.
     */
    public void endDigitalizedSign(Context context, DigitalizedParams digitalizedParams, CallBackString callBackString) {
        if (talvivanParams.getOperationMode() != TalvivanOperationMode.pen && talvivanParams.getOperationMode() != TalvivanOperationMode.biometric)
            talvivanParams.setOperationMode(TalvivanOperationMode.pen);
        // Called from the main thread, this returns at once and the callback fires on a worker
        // thread. From any other thread, signing and the callback happen before it returns.
        signDigitalizedAsync(context, digitalizedParams, callBackString);
    }

    /**
     * Method para firmar los datos biométricos que hay que pasar al servidor para hacer la firma en el nodo.
     *
     * @param context contexto de la app que hace la petición.
     * @param digitalizedParams conteniendo los datos para mandar al servidor para se pintados sobre lo solicitad aen la firma.
     */
    public String endBiometricSign(Context context, DigitalizedParams digitalizedParams) throws GenericException {
        talvivanParams.setOperationMode(TalvivanOperationMode.biometric);
        return signDigitalized(context, digitalizedParams);
    }

    /**
     * Asyncrono.
     *
     * Method para firmar los datos biométricos seteados en talvivanParams.
     *
     * @param context contexto de la app que hace la petición.
     * @param callBackString callback con el resultado de la firma.
     */
    public void endBiometricSign(Context context, CallBackString callBackString) {
        endBiometricSign(context, talvivanParams.getDigitalizedParams(), callBackString);
    }

    /**
     * Asyncrono.
     *
     * Method para firmar los datos biométricos que hay que pasar al servidor para hacer la firma en el nodo.
     *
     * @param context contexto de la app que hace la petición.
     * @param digitalizedParams conteniendo los datos para mandar al servidor para se pintados sobre lo solicitad aen la firma.
     * @param callBackString callback con el resultado de la firma.
     */
    public void endBiometricSign(Context context, DigitalizedParams digitalizedParams, CallBackString callBackString) {
        talvivanParams.setOperationMode(TalvivanOperationMode.biometric);
        signDigitalizedAsync(context, digitalizedParams, callBackString);
    }

    /**
     * Método para hacer una petición de autenticación para un usuario con
     * un certificado instalado en el dispositvo.
     *
     * @param certificate selecionado para iniciar sesión en talvivan.
     * @param pin del certificado o smartcard.
     * @throws GenericException
     */
    private String authenticate(CertificateEntity certificate, String pin) throws GenericException {
        try{
            String result;
            result = TalvivanApi.authentication(context, talvivanParams, certificate, pin);
            // Authentication has the same app-to-app rules as signing. The bridge URL replaces the
            // result when there is no return scheme, and the raw result is passed to
            // buildReturnSchemeUrl when there is one. Unlike signing, no "&idSign=" prefix is
            // added here.
            if(talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() == null) result = TalvivanSigner.getInstance().buildBridgeUrl(talvivanParams);
            else if(talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() != null) result = TalvivanSigner.getInstance().buildReturnSchemeUrl(talvivanParams, result);
            // The params are cleared on both success and failure, so any login leaves this
            // instance with empty operation state.
            talvivanParams.clear();
            return result;
        }catch (GenericException e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            talvivanParams.clear();
            throw e;
        }
    }

    /**
     * Método para obtener información de la firma.
     *
     * @param idDocumento identificador del documento en la API de talvivan.
     */
    public Map getSignInfo(String idDocumento) {
        try {
            // This returns null on a network error. The raw Map holds whatever session data the
            // signer returns.
            return TalvivanSigner.getInstance().getSessionData(talvivanParams.getUrlTalvivan(), talvivanParams.getApiKey(), talvivanParams.getApiPass(), idDocumento);
        } catch (NetworkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Método para obtener el documento firmado en talvivan.
     *
     * @param fileUrl Url del fichero en el servicio de talvivan.
     * @return bytes del documento firmado con talvivan o null si hay un error.
     */
    @Deprecated
    public byte[] getSignedDocument(String fileUrl) {
        try {
            return TalvivanSigner.getInstance().downloadDocument(talvivanParams, fileUrl);
        } catch (GenericException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Método para obtener el documento firmado remoto desde talvivan usando el servicio rest
     * @param idDocument identificador del documento
     * @return byte[] de contenido de documento.
     */
    public byte[] getSignedDocumentWithRest(String idDocument) {
        try {
            // This returns null on a network error instead of throwing.
            return TalvivanSigner.getInstance().downloadBytes(talvivanParams.getUrlTalvivan(), talvivanParams.getApiKey(), talvivanParams.getApiPass(), idDocument);
        } catch (NetworkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Descarga el documento firmado y lo guarda en la ruta indicada.
     *
     * @param idDocument identificador del documento
     * @param filepath ruta del fichero de destino
     * @return el fichero guardado
     * @throws IOException
     * @throws NetworkException
     */
    public File getSignedDocument(final String idDocument, final String filepath) throws IOException, NetworkException {
        // The bytes are downloaded before the file is opened, so a network failure leaves nothing
        // at filepath.
        byte[] fileBytes = TalvivanSigner.getInstance().downloadBytes(talvivanParams.getUrlTalvivan(), talvivanParams.getApiKey(), talvivanParams.getApiPass(), idDocument);
        File file = new File(filepath);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // FileOutputStream creates the file or truncates an existing one. On a write error the
            // stream is closed and the IOException is rethrown, and whatever was already written
            // stays in the file.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            bufferedOutputStream.write(fileBytes);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            return file;
        } catch (IOException e){
            if (bufferedOutputStream != null){
                bufferedOutputStream.close();
            }
            throw e;
        }
    }

    @Deprecated
    public void getSignedDocument(final String idDocument, final String filepath, final CallbackObject callback) {
        // From the main thread the download runs on a new thread, so the callback is invoked on
        // that worker thread and not on the UI thread. From any other thread it runs
        // synchronously, and the callback is called before this method returns.
        if (isMainThread()){

            new Thread() {
                @Override
                public void run() {
                    try {
                        File file = getSignedDocument(idDocument, filepath);
                        callback.success(file);
                    } catch (IOException | NetworkException e) {
                        callback.failure(e);
                    }
                }
            }.start();

        }else {
            try {
                File file = getSignedDocument(idDocument, filepath);
                callback.success(file);
            } catch (IOException | NetworkException e) {
                callback.failure(e);
            }
        }
    }


    /**
     * Método para autenticarse en talvivan con un certificado almacenado en el dispositivo móvil.
     *
     * @param certificate certificado con el que se hace el login.
     * @param password password del certificado.
     */
    public String login(CertificateEntity certificate, String password) throws GenericException {
        String response = authenticate(certificate, password);
        talvivanParams.clear();
        return response;
    }

    /**
     * Asyncrono.
     * Método para autenticarse en talvivan con un certificado almacenado en el dispositivo móvil.
     *
     * @param certificate certificado con el que se hace el login.
     * @param password password del certificado.
     * @param talvivanAPILoginCallBack resultado del login
     */
    public void login(final CertificateEntity certificate, final String password, final TalvivanAPILoginCallBack talvivanAPILoginCallBack){
        // The same threading rule applies here: from the main thread the callback runs later on a
        // worker thread, otherwise it runs before this method returns.
        if (!isMainThread()) {
            loginWithCallback(certificate, password, talvivanAPILoginCallBack);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loginWithCallback(certificate, password, talvivanAPILoginCallBack);
                }
            }).start();
        }
    }

    /**
     * Método para autenticarse en talvivan. Si el certificado es del keychain y hay activity, se solicita antes la selección del certificado.
     *
     * @param certificate certificado con el que se hace el login.
     * @param password password del certificado.
     * @param activity activity desde la que se selecciona el certificado del keychain.
     * @param talvivanAPILoginCallBack resultado del login
     */
    @Deprecated
    public void login(final CertificateEntity certificate, final String password, final Activity activity, final TalvivanAPILoginCallBack talvivanAPILoginCallBack){
        // The certificate must be non-null, because its handler is read before anything else. For
        // keychain certificates with an activity, the certificate the user selects replaces the
        // one passed in.
        if (certificate.getHandler() instanceof KeyChainProvider && activity != null) {
            getCertificateKeyChainRef(activity, new CallbackObject() {
                @Override
                public void success(Object value) {
                    login((CertificateEntity)value, password, talvivanAPILoginCallBack);
                }
                @Override
                public void failure(Object e) {
                    talvivanAPILoginCallBack.fail(e.toString());
                }
            });
        } else {
            login(certificate, password, talvivanAPILoginCallBack);
        }
    }

    /**
     * Hace el login y notifica el resultado al callback.
     * @param certificate
     * @param password
     * @param talvivanAPILoginCallBack
     */
    @SuppressWarnings("unchecked")
    private void loginWithCallback(CertificateEntity certificate, String password, TalvivanAPILoginCallBack talvivanAPILoginCallBack){
        try {
            String responseTalvivan = authenticate(certificate, password);
            // Outside app-to-app mode the callback receives the certificate and the server
            // response is dropped. In app-to-app mode it receives the response URL. Failures reach
            // fail() only with the exception message.
            if(!talvivanParams.getTalvivanNativeApiAppToAppEnabled()) talvivanAPILoginCallBack.loginOk(certificate);
            else talvivanAPILoginCallBack.operationOkIntent(responseTalvivan);
            talvivanParams.clear();
        } catch (GenericException e) {
            talvivanAPILoginCallBack.fail(e.getMessage());
        }
    }

    /**
     * Método para procesar los datos necesarios para la firma de los documentos con un certificado almacenado en el dispositivo móvil.
     *
     * @param documentVOList lista de documentos que se van a procesar para firmar en talvivan.
     * @param certificate certificado con el que se firman los documentos.
     * @param password password del certificado con el que se firma el documento.
     * @param policyParams Parametros opcionales de la petición.
     */
    public String sign(List<DocumentVO> documentVOList, CertificateEntity certificate, String password, Map<? extends String, ? extends String> policyParams) throws GenericException {
        String result = signDocuments(documentVOList, certificate, password, policyParams);
        talvivanParams.clear();
        return result;
    }

    /**
     * Asyncrono.
     * Método para procesar los datos necesarios para la firma de los documentos con un certificado almacenado en el dispositivo móvil.
     *
     * @param documentVOArrayList lista de documentos que se van a procesar para firmar en talvivan.
     * @param certificate certificado con el que se firman los documentos.
     * @param password password del certificado con el que se firma el documento.
     * @param policyParams Parametros opcionales de la petición.
     * @param callback resultado de la firma de los documentos
     */
    public void sign(final List<DocumentVO> documentVOArrayList, final CertificateEntity certificate, final String password, final Map<? extends String, ? extends String> policyParams, final TalvivanAPILoginCallBack callback){
        if (!isMainThread()){
            signDocumentsWithCallback(documentVOArrayList, certificate, password, policyParams, callback);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    signDocumentsWithCallback(documentVOArrayList, certificate, password, policyParams, callback);
                }
            }).start();
        }
    }

    /**
     * Método para procesar los datos necesarios para la firma de los documentos con un certificado almacenado en el dispositivo móvil.
     * Si el certificado es del keychain y hay activity, se solicita antes la selección del certificado.
     */
    @Deprecated
    public void sign(final List<DocumentVO> documentVOArrayList, final CertificateEntity certificate, final Activity activity, final String password, final Map<? extends String, ? extends String> policyParams, final TalvivanAPILoginCallBack callback){
        if (certificate.getHandler() instanceof KeyChainProvider && activity != null) {
            getCertificateKeyChainRef(activity, new CallbackObject() {
                @Override
                public void success(Object value) {
                    sign(documentVOArrayList,(CertificateEntity)value, password, policyParams, callback);
                }
                @Override
                public void failure(Object e) {
                    callback.fail(e.toString());
                }
            });
        } else {
            sign(documentVOArrayList, certificate, password, policyParams, callback);
        }
    }

    /**
     * Firma los documentos y notifica el resultado al callback.
     *
     * @param documentVOsCopy
     * @param certificate
     * @param password
     * @param paramsPolicy
     * @param callback
     */
    @SuppressWarnings("unchecked")
    private void signDocumentsWithCallback(List documentVOsCopy,  CertificateEntity certificate, String password, Map paramsPolicy, TalvivanAPILoginCallBack callback){
        try {
            String response = signDocuments(documentVOsCopy, certificate, password, paramsPolicy);
            // Outside app-to-app mode the callback gets the certificate together with the sign
            // response. In app-to-app mode it gets only the URL built in signDocuments.
            if(!talvivanParams.getTalvivanNativeApiAppToAppEnabled()) callback.signOk(certificate, response);
            else callback.operationOkIntent(response);
            talvivanParams.clear();
        } catch (GenericException e) {
            callback.fail(e.getMessage());
        }
    }


    /**
     * Método para procesar los datos necesarios para la firma de los documentos
     * @param documentVOList
     * @param certificate
     * @param password
     * @param paramsPolicy
     * @return
     */
    private String signDocuments(List< DocumentVO > documentVOList, CertificateEntity certificate, String password, Map< ? extends String, ? extends String > paramsPolicy) throws GenericException {
        talvivanParams.setDocumentVOList(documentVOList);
        // A null policy map keeps whatever policy parameters are already stored in the params. A
        // non-null map is copied into a new HashMap, so later changes to the caller's map do not
        // reach the params.
        if(paramsPolicy != null) talvivanParams.setPolicyParameters(new HashMap<String, String>(paramsPolicy));
        try {
            String response;
            response = TalvivanSigner.getInstance().signWithCertificate(context, talvivanParams, certificate, password);
            // In app-to-app mode the server response never reaches the caller unchanged. Without a
            // return scheme it is replaced by the bridge URL. With one, it is appended as
            // "&idSign=" + response, so "42" gives "&idSign=42".
            if(talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() == null) response = TalvivanSigner.getInstance().buildBridgeUrl(talvivanParams);
            else if(talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() != null) response = TalvivanSigner.getInstance().buildReturnSchemeUrl(talvivanParams, "&idSign="+response);
            talvivanParams.clear();
            return response;
        } catch (GenericException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            talvivanParams.clear();
            throw e;
        }
    }

    /**
     * Ejecuta la firma digitalizada fuera del hilo principal.
     *
     * @param context
     * @param digitalizedParams
     * @param callBackString
     */
    private void signDigitalizedAsync(final Context context, final DigitalizedParams digitalizedParams, final CallBackString callBackString) {
        if (!isMainThread()) {
            executeDigitalizedSign(context, digitalizedParams, callBackString);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    executeDigitalizedSign(context, digitalizedParams, callBackString);
                }
            }).start();
        }
    }

    /**
     * Envía los datos de la firma digitalizada y obtiene el resultado.
     *
     * @param context
     * @param digitalizedParams
     * @return
     */
    private String signDigitalized(Context context, DigitalizedParams digitalizedParams) throws GenericException {
        // Biometric data is sent before the try block. A failure here propagates without the clear
        // below, so on the synchronous path the params keep their values.
        TalvivanSigner.getInstance().sendBiometricData(context, talvivanParams, digitalizedParams);
        try {
            String resHtml;
            String idSign;
            // In app-to-app mode without a return scheme, the sign result is never fetched, so
            // idSign is not set in the params. The caller gets the bridge URL instead.
            if(talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() == null) resHtml = TalvivanSigner.getInstance().buildBridgeUrl(talvivanParams);
            else {
                idSign = (String) TalvivanSigner.getInstance().getSignResult(talvivanParams).get("idSign");
                talvivanParams.setIdSign(idSign);
                // With a return scheme, the id is appended as a query fragment. For example,
                // idSign "42" becomes the suffix "&idSign=42" passed to buildReturnSchemeUrl.
                if (talvivanParams.getTalvivanNativeApiAppToAppEnabled() && talvivanParams.getReturnScheme() != null)
                    resHtml = TalvivanSigner.getInstance().buildReturnSchemeUrl(talvivanParams, "&idSign=" + idSign);
                else resHtml = idSign;
            }

            talvivanParams.clear();
            return resHtml;
        }catch (GenericException e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            talvivanParams.clear();
            throw e;
        }
    }

    /**
     * Comprobación si el hilo en ejecución es el hilo principal
     *
     * @return true si es el hilo principal
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Prepara la firma fuera del hilo principal y muestra el canvas.
     *
     * @param activity
     * @param layout
     * @param callbackObject
     * @param callbackLocation
     * @param intervalForStartInMillis
     */
    private void startSignOnMainThread(final Activity activity, final FrameLayout layout, final CallbackObject callbackObject, final CallbackLocation callbackLocation, Integer... intervalForStartInMillis) {
        // Retardo antes de mostrar el canvas, por defecto 50 ms.
        final Integer delay = intervalForStartInMillis.length > 0 ? intervalForStartInMillis[0] : 50;
        // The method name refers to the main thread, but when called from it the preparation moves
        // to a new worker thread. Preparation makes network calls, and Android rejects network
        // access on the main thread with NetworkOnMainThreadException. Only the canvas display
        // goes back to the main looper, in showCanvasDelayed.
        if (!isMainThread()) {
            prepareAndStartSign(activity, layout, callbackObject, callbackLocation, delay);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareAndStartSign(activity, layout, callbackObject, callbackLocation, delay);
                }
            }).start();
        }
    }

    /**
     * Prepara la sesión de firma si es necesario y muestra el canvas.
     *
     * @param activity
     * @param layout
     * @param callbackObject
     * @param callbackLocation
     * @param intervalForStartInMillis
     */
    @SuppressWarnings("unchecked")
    private boolean prepareAndStartSign(Activity activity, FrameLayout layout, CallbackObject callbackObject, CallbackLocation callbackLocation, Integer intervalForStartInMillis) {
        try {
            /*
                Se usa en caso de que se use un prepared token con el parametro en PolicyParams.PREPARED_TOKEN.
            */
            if (talvivanParams.getPolicyParameters() != null
                    && talvivanParams.getPolicyParameters().get(PolicyParams.PREPARED_TOKEN.getKey()) != null
                    && (talvivanParams.getIdDocuments() == null || talvivanParams.getSessionID() == null)) {
                // With a prepared token, the token value is used as the document id. A session is
                // then created for it, whenever either the document ids or the session ID is still
                // missing. Errors from session creation are only logged inside
                // preparedSignDocument, so the canvas is still shown.
                talvivanParams.setIdDocuments(talvivanParams.getPolicyParameters().get(PolicyParams.PREPARED_TOKEN.getKey()));
                preparedSignDocument(talvivanParams.getOperationMode(), talvivanParams.getIdDocuments());
                /*
                    Si no hay sesión ni documentos preparados, se preparan los DocumentVOs.
                */
            } else {
                // Preparation from the DocumentVOs runs only when both the document ids and the
                // session ID are null. If exactly one of them is set, nothing is prepared and the
                // canvas is shown with the values already stored.
                if (talvivanParams.getIdDocuments() == null && talvivanParams.getSessionID() == null) preparedSignDocument(talvivanParams.getDocumentVOList(), talvivanParams.getOperationMode(), talvivanParams.getPolicyParameters());
            }

            // En caso que este seteado se obtienen las coordenadas del evento de presionar sobre le canvas de firma.
            if(callbackLocation != null) {
                // An existing DigitalizedParams is reused so data set earlier is kept. A new one
                // is created only when none is stored. The location callback is attached before
                // the canvas is shown.
                DigitalizedParams params = talvivanParams.getDigitalizedParams() != null ? talvivanParams.getDigitalizedParams() : new DigitalizedParams();
                params.updateLocationData(activity, callbackLocation);
                talvivanParams.setDigitalizedParams(params);
            }
            // The success callback runs on the preparing thread, which may be a worker thread. It
            // receives the live params object before the canvas is shown.
            if (callbackObject != null) callbackObject.success(talvivanParams);
            showCanvasDelayed(layout, activity, intervalForStartInMillis);

        } catch (GenericException e) {
            // On failure the params are cleared. With a callback the failure goes to it and the
            // method still returns true. Without a callback it is only logged and returns false.
            talvivanParams.clear();
            if (callbackObject != null) callbackObject.failure(e.getMessage());
            else {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Muestra el canvas de firma en el hilo principal tras el retardo indicado.
     *
     * @param layout
     * @param activity
     * @param intervalForStartInMillis
     */
    private void showCanvasDelayed(final FrameLayout layout, final Activity activity, Integer intervalForStartInMillis) {
        // View work must run on the UI thread, so the canvas is posted to the main looper. The
        // delay is in milliseconds and defaults to 50 when the caller passes no value.
        final Handler playBioSignPanel = new Handler(Looper.getMainLooper());
        playBioSignPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null layout falls back to the view frame_panel_sig_id, which must then exist
                // in the activity's current layout.
                FrameLayout frameLayout = layout != null ? layout : (FrameLayout) activity.findViewById(R.id.frame_panel_sig_id);
                // CanvasManager is a process-wide singleton, so only one signing canvas is active
                // at a time, whichever library instance started it.
                CanvasManager.getInstance().init(frameLayout, activity, talvivanParams.getCanvasConfiguration());
            }
        }, intervalForStartInMillis);
    }

    /**
     * Comprobación del soporte de keychain
     *
     * @return true si el keychain está soportado
     */
    public boolean isKeyChainSupported(){
        return CertificateHandler.isKeyChainSupported();
    }


    public List<CardInfo> loadSmartcardsConnected(){
        return CertificateHandler.loadSmartcardsConnected(context);
    }

    public List<CertificateEntity> loadCertificatesSmartcard(){
        return TalvivanApi.loadCertificatesSmartcard(context);
    }

    public List<CertificateEntity> loadCertificatesInstalled(){
        return TalvivanApi.loadCertificatesInstalled(context);
    }

    public List<CertificateEntity> loadCertificatesSD(){
        return TalvivanApi.loadCertificatesSD(context, null);
    }

    /**
     * Solicita la selección de un certificado del keychain.
     *
     * @param activity
     * @param callback
     */
    public void getCertificateKeyChainRef(Activity activity, final CallbackObject callback){
        // Selection is asynchronous. The callback gets the selected CertificateEntity on success,
        // or only the error message on failure, and the return code is dropped.
        TalvivanApi.loadCertificatesKeychain(activity, new ApiCallbackKeychain() {
            @Override
            public void fail(int returnCode, String errorMessage) {
                callback.failure(errorMessage);
            }
            @Override
            public void selectCertificate(CertificateEntity selectedCert) {
                callback.success(selectedCert);
            }
        });
    }

    @Deprecated
    public CertificateEntity getCertificateKeyChainRef() {
        // This keeps the no-argument form working with the fixed alias "Keychain".
        return getCertificateKeyChainRef("Keychain");
    }

    /**
     * Obtiene la referencia al certificado del keychain con el alias indicado.
     *
     * @param alias
     * @return el certificado o null si el keychain no está soportado
     */
    @Deprecated
    public CertificateEntity getCertificateKeyChainRef(String alias) {
        KeyChainProvider providerKeychain = new KeyChainProvider();
        // This returns null when the device has no keychain support, so callers must check before
        // use.
        if (providerKeychain.isSupported()) {
            CertificateEntity certificate = new CertificateEntity(alias, providerKeychain);
            certificate.setKeychainAlias(alias);
            return certificate;
        } else return null;
    }

    /**
     * Método para obtener el logo configurado en talvivan.
     *
     * @return byte [] con los datos del logo de la organización.
     */
    public byte[] getDigitalizedLogo(){
        byte[] result = null;
        // The logo can be fetched only after preparation. It needs the server URL, the session ID
        // and the document ids, and returns null if any of them is missing.
        if(getTalvivanParams() == null || getTalvivanParams().getUrlTalvivan() == null || getTalvivanParams().getSessionID() == null || getTalvivanParams().getIdDocuments() == null) return result;
        try {
            result = TalvivanSigner.getInstance().fetchFileBytes(getTalvivanParams().getUrlTalvivan(), getTalvivanParams().getSessionID(),getTalvivanParams().getIdDocuments());
            return result;
        } catch (NetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Método para obtener el OP en la operativa
     *
     * @return OP
     */
    public String getOp(){
        // The mode is returned as its enum constant name, or null when no mode is set.
        if(talvivanParams != null && talvivanParams.getOperationMode() != null) return  talvivanParams.getOperationMode().name();
        return null;
    }

    /**
     * Metodo para obtener la URL de descarga del documento en la operativa
     *
     * @return URL de descarga del documento
     */
    public String getDocumentUrl(){
        // The query is appended directly to the base URL. For example, base "srv" and document ids
        // "42" give "srv?download=42".
        if(getUrlTalvivan() != null && getTalvivanParams() != null && getTalvivanParams().getIdDocuments() != null) return getUrlTalvivan()+"?download="+getTalvivanParams().getIdDocuments();
        return null;
    }

    /**
     * Método para obtener los datos de la smartcard si esta esta conectada al sistema.
     *
     * @param checkCertificateValidation se pasa al cargar el handler de la tarjeta.
     * @return siempre devuelve un hash map
     */
    public Map< String, String > getSmartcardBasicInfo(boolean checkCertificateValidation){
        Map< String, String > data = new HashMap<>();
        // The card is read only when at least one reader is connected. Otherwise the map comes
        // back empty, never null.
        int cards = SmartcardUtil.countConnectedReaders();
        if (cards > 0){
            CertificateHandler certificateHandler = SmartcardUtil.loadCertificateHandler(context, checkCertificateValidation);
            CardInfo cardInfo = SmartcardUtil.getCardInfo(certificateHandler);
            if(cardInfo != null)  data.putAll(cardInfo.toMap());
        }
        return data;
    }

    /**
     * Método para obtener los datos de la smartcard si esta esta conectada al sistema.
     *
     * @return siempre devuelve un hash map con o sin datos.
     */
    public Map< String, String > getSmartcardBasicInfoWithPublicKey() {
        Map< String, String > data = new HashMap<>();
        int cards = SmartcardUtil.countConnectedReaders();
        if (cards > 0){
            CertificateHandler certificateHandler = SmartcardUtil.loadCertificateHandler(context, false);
            CardInfo cardInfo = SmartcardUtil.getCardInfo(certificateHandler);
            if(cardInfo != null)  data.putAll(cardInfo.toMap());
            String identity = SmartcardUtil.getCardIdentity(certificateHandler);
            // The identity is stored under publicKeyCA only when card info was also read. With no
            // card info the map stays empty, even if an identity exists.
            if(cardInfo != null && identity != null) data.put(CardInfo.CARD_FIELDS.publicKeyCA.name(), identity);
        }
        return data;
    }

    /**
     * Método para obtener los datos de la smartcard si esta esta conectada al sistema.
     *
     * @return hash map con los datos o null si no hay tarjeta o la validación no es correcta.
     */
    public Map< String, String > getSmartcardBasicInfoWithValidation() throws GenericException, ValidationFailedException {
        Map< String, String > data = new HashMap<>();
        int cards = SmartcardUtil.countConnectedReaders();
        if (cards > 0){
            CertificateHandler certificateHandler = SmartcardUtil.loadCertificateHandler(context, false);
            CardInfo cardInfo = SmartcardUtil.getCardInfo(certificateHandler);
            if(cardInfo != null)  data.putAll(cardInfo.toMap());
            String identity = SmartcardUtil.getCardIdentity(certificateHandler);
            // The identity is sent to the server before the handler check. A missing identity, no
            // connected reader, or a handler that cannot handle the card all give null, not an
            // empty map.
            if(identity != null) TalvivanSigner.getInstance().sendCredential(talvivanParams,identity);
            else return null;
            if(SmartcardUtil.canHandle(certificateHandler, null)) return data;
            else return null;
        }
        return null;
    }

    /**
     * Método para obtener los datos de la smartcard si esta esta conectada al sistema.
     *
     * @param pin de la tarjeta
     * @param checkCertificateValidation se pasa al cargar el handler de la tarjeta.
     * @return siempre devuelve un hash map
     * @throws PinAttemptsException
     */
    public Map< String, String > getSmartcardCompleteInfo(String pin, boolean checkCertificateValidation) throws PinAttemptsException{
        Map< String, String > data = new HashMap<>();
        int cards = SmartcardUtil.countConnectedReaders();
        if (cards > 0){
            CertificateHandler certificateHandler = SmartcardUtil.loadCertificateHandler(context, checkCertificateValidation);
            // Only a CcHandler yields data here, and every other handler gives an empty map. The
            // card data is added after the card info, so it overwrites any duplicate keys.
            // readCardData may throw PinAttemptsException.
            if (certificateHandler instanceof CcHandler) {
                CartaoInfo cartaoInfo = ((CcHandler)certificateHandler).getCardInfo();
                CardData cardData = ((CcHandler)certificateHandler).readCardData(pin);
                if(cartaoInfo != null) data.putAll(cartaoInfo.toMap());
                if (cardData != null) data.putAll(cardData.toMap());
            } else {
                boolean isDnieHandler = certificateHandler instanceof DnieHandler;
            }
        }
        return data;
    }

    /*
    ************************************************************************************************************************************************************
    * GETTER Y SETTER
    ************************************************************************************************************************************************************
    */

    /**
     * Getter del contexto de la aplicación.
     *
     * @return contexto con el que se instanció la librería
     */
    public Context getContext(){
        return context;
    }

    /**
     * Getter de la URL del servidor de TALVIVAN al que se conectara el servicio sign.
     *
     * @return valor de la url del servidor o null si no se ha seteado
     */
    public String getUrlTalvivan(){
        return (talvivanParams != null) ? talvivanParams.getUrlTalvivan() : null;
    }

    /**
     * Getter de la clase TalvivanParams
     * @return TalvivanParams de la instancia de la librería
     */
    public TalvivanParams getTalvivanParams(){
        return talvivanParams;
    }

    public CanvasManager getCanvasManager() {
        // Every instance returns the same singleton, so canvas state is shared across all
        // instances.
        return CanvasManager.getInstance();
    }

    /**
     * Guarda el bitmap como fichero PNG.
     *
     * @param filePath
     * @param data
     * @return
     */
    public String saveBitmapPNGFile(String filePath, Bitmap data){
        return FileUtils2.saveBitmap(context, filePath, data);
    }

    /**
     * Lee un fichero PNG.
     *
     * @param filePath ruta del fichero
     * @return
     */
    public byte[] readBitmapPNGFile(String filePath){
        return FileUtils2.readFile(filePath);
    }

    /**
     * Metodo que solicita los datos del documento a talvivan y guarda su hash en la caché del lib.
     * @throws GenericException
     */
    public void requestDocumentHash() throws GenericException {
        SignedDocumentsResult signedDocumentsResult = TalvivanSigner.getInstance().getDocumentData(talvivanParams);
        // The hash goes into a process-wide cache shared by all instances.
        DocumentHashCache.getInstance().add(signedDocumentsResult.getHash());
    }

}
