package signing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;

import androidx.core.util.Pair;

import com.infomaniak.lib.pdfview.model.PdfBitmap;
import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.DigitalizedUtil;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.digitalized_android.model.PagePositions;
import com.talvivan.lib.bean.DocumentHash;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.bean.sign.Policy;
import com.talvivan.lib.bean.sign.PolicyParams;
import com.talvivan.lib.bean.sign.TypeSign;
import com.talvivan.lib.bean.vo.DocumentVO;
import com.talvivan.lib.bean.vo.FileVO;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.NetworkException;

import lombok.SneakyThrows;

import app.remote.RemoteSignatureClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

import app.crypto.AesCipher;
import app.crypto.DocumentHashCache;
import app.crypto.RsaEncryptor;
import model.SignatureRequestBuilder;
import certificate.CertificateStatus;

public class TalvivanSigner{


    private static final String logTag = "a";

    private static TalvivanSigner instance = null;

    public static TalvivanSigner getInstance(){
        if (instance == null) {
            instance = new TalvivanSigner();
        }
        return instance;
    }

    protected TalvivanSigner(){

    }

    /**
     * Request a session id for the operation.
     * @param params
     * @return return the session id
     * @throws GenericException
     */
    private String requestSessionId(TalvivanParams params) throws GenericException {
        String retval = null;
        validateCredentials(params);
        Map<String,String> response = RemoteSignatureClient.getInstance().beginAuthentication(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass());
        String sessionId = response.get("sessionID");
        if (sessionId == null) {
            throw new NetworkException(0, "sessionId == null");
        } else {
            params.setSessionID(sessionId);
            retval = sessionId;
        }
        return retval;
    }



    /**
     * Stores the specified document and creates a session for signing the document or documents with the parameters
     * defined in the TalvivanParams.
     * @param params Configuration parameters needed for the signing process
     * @param documentVOs Documents you want to store and prepare for the signing process
     * @param extraParamsMap extra parameters needed for the operation
     *                       (for example: DIGITALIZED_SIGN_ALIAS or DIGITALIZED_SIGN_PASS)
     * @return Server session id and the custody id for the documents
     */
    @SneakyThrows
    public Pair prepareSignatureDocuments(TalvivanParams params, List<DocumentVO> documentVOs, Map<String, String> extraParamsMap){
        if (documentVOs != null && !documentVOs.isEmpty()) {
            if (params.getOperationMode() != null && (params.getOperationMode() == TalvivanOperationMode.pen
                    || params.getOperationMode() == TalvivanOperationMode.biometric)) {
                return prepareBiometricSignature(params, documentVOs, extraParamsMap);
            } else {
                // signature with certificate
                return prepareSignature(params, documentVOs, extraParamsMap);
            }
        } else {
            throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "The document list is null or empty. You need to define the documents itself in order to prepare the signature");
        }
    }


    /**
     * Method to certify the session and execute the signature.
     * Depends on the certificate handler returns a certificate
     * @param context
     * @param params needed for the operation (userId, urls, apikey, apipass)
     * @param certificateEntity with the cert and the handler.
     * @param password password for the operation.
     * @return
     */
    public String signWithCertificate(Context context, TalvivanParams params, CertificateEntity certificateEntity, String password) {
        params.setOperationMode(TalvivanOperationMode.sign);
        if (params.getIdDocuments() != null && params.getSessionID() == null) {
            //documents already uploaded. Create session
            getInstance().createSessionForDocuments(params);
        } else if (params.getIdDocuments() == null && params.getSessionID() == null) {
            //session and documents have not been created
            getInstance().prepareSignatureDocuments(params, params.getDocumentVOList(), params.getPolicyParameters());
        }
        getInstance().signDocuments(context, params, certificateEntity, password);
        if (params.getTalvivanNativeApiAppToAppEnabled() && params.getReturnScheme() == null) {

            return null;
        } else {
            Map<String, String> endSignInfo = getInstance().getSignResult(params);
            String idSign = endSignInfo.get("idSign");
            params.setIdSign(idSign);
            return idSign;
        }
    }

    /**
     * Downloads a document from the server
     * @param params Configuration parameters needed for the operation
     * @param documentId document unique ID
     * @return Document in a byte array
     * @throws GenericException
     */
    public byte[] downloadDocument(TalvivanParams params, String documentId) throws GenericException {
        validateCredentials(params);
        return RemoteSignatureClient.getInstance().fetchDocumentBytes(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), documentId);
    }


    /**
     * Returns all the data from the documents
     * @param params
     * @return register with the data read
     */
    public SignedDocumentsResult getDocumentData(TalvivanParams params) throws GenericException {
        validateCredentials(params);
        return RemoteSignatureClient.getInstance().fetchSignResult(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), params.getSessionID(), params.getIdDocuments());
    }

    /* ****************************************************************************/
    /* **** STEP 1 - BEGIN SIGN                                               ****/
    /* ****************************************************************************/

    /**
     * Sends the sign request for the idDocuments. Sign format and sign algorithm are already defined on the idDocuments.
     * @param params Configuration parameters needed for the signing process
     * @return sessionId
     * @throws GenericException
     */
    @SneakyThrows
    public String createSessionForDocuments(TalvivanParams params) {
        validateCredentials(params);

        // defined idDocument(s) without session
        if (params.getIdDocuments() == null || params.getIdDocuments().isEmpty()) {
            throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "The document list and the idDocuments is empty. You need to define either the idDocuments or the documents itself in order to prepare the signature");
        } else {
            // no session & documents already uploaded

            String signAlgorithmCode = params.parseSignatureAlgorithm(params.getSignatureAlgorithm());

            Map<String, String> responseBeginSign
                    = RemoteSignatureClient.getInstance().beginSign(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), params.getIdDocuments(), signAlgorithmCode);
            String sessionId = responseBeginSign.get("sessionID");
            if (sessionId == null) {
                throw new NetworkException(0, "sessionId == null");
            } else {
                params.setSessionID(sessionId);
                return sessionId;
            }
        }
    }


    /**
     * Builds Url for applets redirection from the current state and parameters.
     * Applets operations as biometrics, pin stamp or auth requires redirection to help the user provide the
     * data before the signature process.
     * @param params Configuration parameters needed for the signing process
     * @return Redirection url
     */
    public String buildBridgeUrl(TalvivanParams params) {
        String rnd = new Random().nextLong() + "";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("idDocument", params.getIdDocuments());
        parameters.put("idDocuments", params.getIdDocuments());
        parameters.put("result", "ok");
        parameters.put("sessionID", params.getSessionID());
        parameters.put("rnd", rnd);

        String path = "/firma/viafirmaV1AppletBridgeImp";
        if (params.getOperationMode() == TalvivanOperationMode.auth || params.getOperationMode() == TalvivanOperationMode.sca) {
            path = "/autenticacion/viafirmaV1AppletBridgeImp";
        }

        String parametersString = buildQueryString(parameters);

        return params.getUrlTalvivan() + path + "?" + parametersString;
    }


    /**
     * Sign the request with the certificate associated with the userId in the TalvivanParams.
     * @param context Activity context where the user is invoking the method
     * @param params Configuration parameters needed for the signing process
     * @param certificateEntity handler for the certificate
     * @param password password to authenticate on the certificate
     * @return Auth certificate data as a query string.
     */
    public String authenticate(Context context, TalvivanParams params, CertificateEntity certificateEntity, String password) throws GenericException {

        params.setOperationMode(TalvivanOperationMode.auth);

        String signedDack = certificateEntity.getHandler().authenticate(context, certificateEntity, password);

        if (params.getSessionID() == null) {
            // if no sessionId -> requestSessionId
            String sessionId = getInstance().requestSessionId(params);
            params.setSessionID(sessionId);
        }

        // submit signed dack
        getInstance().submitSignature(params, signedDack);

        if (params.getTalvivanNativeApiAppToAppEnabled() && params.getReturnScheme() == null) {

            return null;
        } else {

            // get session info
            Map<String, String> authCertData = getInstance().getSessionInfo(params);
            certificateEntity.setCertificateSurnames(authCertData.get("surname"));
            certificateEntity.setCertificatePosition(authCertData.get("title"));
            certificateEntity.setCertificateNationalId(authCertData.get("numberUserId"));
            certificateEntity.setCertificateEmail(authCertData.get("email"));
            certificateEntity.setCertificateName(authCertData.get("name"));
            certificateEntity.setCertificateFullName(certificateEntity.getCertificateName()+" "+certificateEntity.getCertificateSurnames());
            certificateEntity.setCertificateCa(authCertData.get("ca"));
            certificateEntity.setType(authCertData.get("type"));
            certificateEntity.setCertificateCaShort(authCertData.get("caShort"));

            return getInstance().buildQueryString(authCertData);
        }

    }


    /**
     * Performs the signature for each of the documents inside the session with the
     * Id stored in TalvivanParams object.
     * @param context Activity context where the user is invoking the method
     * @param params Configuration parameters needed for the signing process
     * @param certificateEntity Certificate data
     * @param password password to authenticate on the certificate
     */
    @SneakyThrows
    private void signDocuments(Context context, TalvivanParams params, CertificateEntity certificateEntity, String password) {

        String auth = certificateEntity.getHandler().authenticate(context, certificateEntity, password);

        if (params.getIdDocuments() != null) {
            String[] splits = params.getIdDocuments().split(";");
            for (String idDocument : splits) {
                byte[] hashBytes = Base64.decodeBase64(requestSignature(params, auth, idDocument, null).getBytes());

                String signAlgorithmCode = null;
                if (params.getSignatureAlgorithm() != null) {
                    signAlgorithmCode = params.getSignatureAlgorithm().name();
                }
                byte[] signBytes = certificateEntity.getHandler().sign(context, certificateEntity, password, hashBytes, signAlgorithmCode);


                String signBase64 = new String(Base64.encodeBase64(signBytes));
                RemoteSignatureClient.getInstance().submitSignature(params.getUrlTalvivan(), signBase64, params.getSessionID(), idDocument);

            }

        }

    }


    /**
     * Stores the specified document and creates a session for signing the document or documents with the parameters
     * defined in the TalvivanParams.
     * @param params
     * @param documentVOs
     * @param extraParamsMap
     * @return
     */
    private Pair<String,String> prepareSignature(TalvivanParams params, List<DocumentVO> documentVOs, Map<String, String> extraParamsMap) throws GenericException {

        validateCredentials(params);

        String idDocuments = sendDocumentsWithAlgorithm(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), documentVOs, params.getSignatureAlgorithm(), extraParamsMap);

        if (idDocuments == null) {
            throw new NetworkException(0, "idDocuments == null");
        } else {
            params.setIdDocuments(idDocuments);
            // documents uploaded
            String sessionID = createSessionForDocuments(params);
            return new Pair<>(sessionID, idDocuments);
        }
    }

    /* ****************************************************************************/
    /* **** STEP 2 - DIGITALIZED (biometric)  & AUTH                           ****/
    /* ****************************************************************************/

    /**
     * Method for the biometric signature.
     * Uploads the biometric data of the signature. Biometric data is uploaded in two formats:
     * <ul>
     *     <li>Biometric mode: The data is encrypted with the public key of the certificate obtained from the server.</li>
     *     <li>Other modes: The data is AES encrypted.</li>
     * </ul>
     */
    @SneakyThrows
    public void sendBiometricData(Context context, TalvivanParams params, DigitalizedParams digitalizedParams) {
        byte[] biometricData;

        if(digitalizedParams.getBiometricData() == null){
            // if biometric data has not been set, try to retrieve original data
            if (CanvasManager.getInstance() != null && CanvasManager.getInstance().getPointRegister() != null && CanvasManager.getInstance().getSignatureParams() != null) {
                String biometricJsonData = DigitalizedUtil.pointsToJson(context, CanvasManager.getInstance().getPointRegister(), CanvasManager.getInstance().getSignatureParams());
                biometricData = biometricJsonData.getBytes();
            } else {
                // CanvasManager could be empty & no biometric data set
                throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "The CanvasManager view is no longer available. Unable to finish digitalized signature. " +
                        "Try setting the biometricData of the DigitalizedParams.");
            }

        } else {
            // biometric data already set
            biometricData = digitalizedParams.getBiometricData().getBytes();
        }


        // biometricData -> biometric to upload before signing
        String biometricB64Data;

        if(params.getOperationMode() == TalvivanOperationMode.biometric){
            biometricB64Data = encryptBiometricDataWithCertificate(params, biometricData);
        }else{
            biometricB64Data = encryptBiometricData(biometricData);

        }

        digitalizedParams.setBiometricData(biometricB64Data);
        params.setDigitalizedParams(digitalizedParams);

        RemoteSignatureClient.getInstance().signWithParams(params.getUrlTalvivan(), params.getSessionID(), params.getIdDocuments(), params.getOperationMode(), digitalizedParams);
    }

    /**
     * Stores the specified document and creates a session for signing the document or documents with the parameters
     * defined in the TalvivanParams.
     * @param params
     * @param documentVOs
     * @param extraParamsMap
     * @return
     */
    private Pair<String,String> prepareBiometricSignature(TalvivanParams params, List<DocumentVO> documentVOs, Map<String, String> extraParamsMap) throws GenericException {
        validateCredentials(params);

        String idDocuments = sendDocuments(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), documentVOs, extraParamsMap);

        if (idDocuments == null) {
            throw new NetworkException(0, "idDocuments == null");
        } else {
            params.setIdDocuments(idDocuments);
            // documents uploaded
            String sessionID = createSessionForDocuments(params);
            params.setSessionID(sessionID);
            return new Pair<>(sessionID, idDocuments);
        }

    }

    /* ****************************************************************************/
    /* **** Common STEPS                                                       ****/
    /* ****************************************************************************/

    /* **** STEP 3 - END SIGN / END AUTH (talvivan save auth cert in the session) **** */


    /**
     * Requests the signing process to the server. Returns the sign id.
     * @param params Configuration parameters needed for the signing process
     * @return sign result data for the authentication operation as sign id.
     */
    public Map<String, String> getSignResult(TalvivanParams params) {
        return RemoteSignatureClient.getInstance().endSign(params.getUrlTalvivan(), params.getSessionID(), params.getIdDocuments());
    }


    /**
     * Builds Url for returning to talvivan app after an biometrics or signature process.
     * @param params Configuration parameters needed for the signing process
     * @return Redirection url
     */
    public String buildReturnSchemeUrl(TalvivanParams params, String signResultQueryString) {
        String rnd = new Random().nextLong() + "";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("op", params.getOperationMode().name());
        parameters.put("result", "ok");
        parameters.put("sessionID", params.getSessionID());
        parameters.put("rnd", rnd);

        String parametersString = buildQueryString(parameters);

        return params.getReturnScheme() + "://?" + parametersString + signResultQueryString;
    }


    /* ****************************************************************************/
    /* **** DIGITALIZED SIGN  (biometric)                                      ****/
    /* ****************************************************************************/

    /**
     * Method for the biometric signature. Use {@link #fillDigitalizedParams(Context, DigitalizedParams, CanvasManager, Collection)} to modify the biometric data and the
     * parameters to obtain valid biometric data.
     * @param context
     * @param params
     * @param digitalizedParams
     * @return
     * @throws GenericException
     */
    public static String signDigitalized(Context context, TalvivanParams params, DigitalizedParams digitalizedParams) throws GenericException {
        String retval = null;

        if(params.getOperationMode() != TalvivanOperationMode.pen && params.getOperationMode() != TalvivanOperationMode.biometric){
            Log.w(logTag, "Operation mode is not correct: \""+params.getOperationMode()+"\". Operation mode \""+ TalvivanOperationMode.pen+"\" instead." );
        }

        if (params.getIdDocuments() != null && params.getSessionID() == null) {
            //documents uploaded. Create session
            getInstance().createSessionForDocuments(params);
        } else if (params.getIdDocuments() == null && params.getSessionID() == null) {
            //session and documents have not been created
            PolicyParams[] policyParams = new PolicyParams[]{PolicyParams.DIGITALIZED_SIGN_ALIAS, PolicyParams.DIGITALIZED_SIGN_PASS, PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM, PolicyParams.DIGITALIZED_SIGN_HELP_TEXT, PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_ALIAS, PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_PASS};
            for(PolicyParams param : policyParams) {
                if ((params.getPolicyParameters() == null || params.getPolicyParameters().get(param.getKey()) == null)) {
                    throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Missing parameter \"" + param.name() + "\" on PolicyParameters inside TalvivanParams.");
                }
            }
            getInstance().prepareSignatureDocuments(params, params.getDocumentVOList(), params.getPolicyParameters());
        }
        getInstance().sendBiometricData(context, params, digitalizedParams);


        if (params.getTalvivanNativeApiAppToAppEnabled() && params.getReturnScheme() == null) {
            retval = null;
        } else {
            Map<String, String> endSignInfo = getInstance().getSignResult(params);
            String idSign = endSignInfo.get("idSign");
            params.setIdSign(idSign);
            retval = idSign;
        }

        return retval;

    }

    /* **** Internal methods   **** */



    /**
     * Send the auth certificate.
     * @param params
     * @param dack
     */
    public void submitSignature(TalvivanParams params, String dack) {
        RemoteSignatureClient.getInstance().sendAuthCertificate(params.getUrlTalvivan(), dack, params.getSessionID());
    }


    /**
     * Retrieves the auth certificate info for the current session (the session is defined in the params object).
     * @param params
     * @return
     * @throws NetworkException
     */
    public Map<String, String> getSessionInfo(TalvivanParams params) throws NetworkException{
        return RemoteSignatureClient.getInstance().endAuthentication(params.getUrlTalvivan(), params.getSessionID());
    }

    /**
     * Downloads a custody document from talvivan server and return it in a byte array
     * @return byte array with the custody document
     */
    public byte[] downloadBytes(String urlTalvivan, String apiKey, String apiPass, String idDocument){
        return RemoteSignatureClient.getInstance().getCustodiedDocument(urlTalvivan, apiKey, apiPass, idDocument);
    }



    /**
     * Send all the DocumentVOs inside the list to talvivan<br>
     * Returns all the uploaded document ids each separated by a ; character
     * @param urlTalvivan Url of talvivan characters
     * @param apiKey
     * @param apiPass
     * @param documentVOs Document list to upload
     * @param signatureAlgorithm algorithm used to sign the hash.
     * @param extraParamsMap extra parameters needed for the operation (for example DIGITALIZED_SIGN_ALIAS or DIGITALIZED_SIGN_PASS)
     * @return
     */
    private String sendDocumentsWithAlgorithm(String urlTalvivan, String apiKey, String apiPass, List<DocumentVO> documentVOs, TalvivanSignatureAlgorithm signatureAlgorithm, Map<String, String> extraParamsMap) throws GenericException {
        String commaDelimitedIds = null;

        for (DocumentVO documentVO : documentVOs) {

            Policy policy = documentVO.getPolicy();
            if (policy == null) {
                policy = new Policy();
            }

            if (policy.getTypeFormatSign() == null) {
                // TypeFormatSign policy not setted on documentVO
                if (documentVO.getTypeFormatSign() != null) {
                    policy.setTypeFormatSign(documentVO.getTypeFormatSign());
                } else {
                    throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Wrong parameters. You need to define at least a TypeFormatSign");
                }
            }

            if (policy.getTypeSign() == null) {
                // Signature Type not setted
                // default value
                policy.setTypeSign(TypeSign.ENVELOPED);
            }


            if (signatureAlgorithm != null) {
                policy.addParameter("SIGNATURE_ALGORITHM", signatureAlgorithm.name());
            }

            if (extraParamsMap != null) {

                policy.getParameters().putAll(extraParamsMap);
            }


            String returnedIdDocument = RemoteSignatureClient.getInstance().prepareSignWithPolicy(urlTalvivan, apiKey, apiPass, documentVO, policy);
            if (commaDelimitedIds == null) {
                commaDelimitedIds = returnedIdDocument;
            } else {
                commaDelimitedIds += ";" + returnedIdDocument;
            }
        }

        return commaDelimitedIds;
    }

    /**
     * Send all the DocumentVOs inside the list to talvivan biometric signature<br>
     * Returns all the uploaded document ids each separated by a ; character
     * @param urlTalvivan Url of talvivan characters
     * @param apiKey
     * @param apiPass
     * @param documentVOs Document list to upload
     * @param extraParamsMap required parameters for the digitalized/biometric signature.
     * @return
     */
    private String sendDocuments(String urlTalvivan, String apiKey, String apiPass, List<DocumentVO> documentVOs, Map<String, String> extraParamsMap) throws GenericException {
        String commaDelimitedIds = null;

        for (DocumentVO documentVO : documentVOs) {

            Policy policy = documentVO.getPolicy();
            if (policy == null) {
                policy = new Policy();
            }

            if (policy.getTypeFormatSign() == null) {
                // TypeFormatSign policy not setted on documentVO
                if (documentVO.getTypeFormatSign() != null) {
                    policy.setTypeFormatSign(documentVO.getTypeFormatSign());
                } else {
                    throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Wrong parameters. You need to define at least a TypeFormatSign");
                }
            }

            if (policy.getTypeSign() == null) {
                // Signature Type not setted
                // default value
                policy.setTypeSign( TypeSign.ATTACHED);
            }

            PolicyParams[] policyParamsArray = new PolicyParams[]{PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_ALIAS, PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_PASS, PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM, PolicyParams.DIGITALIZED_SIGN_ALIAS, PolicyParams.DIGITALIZED_SIGN_PASS, PolicyParams.DIGITALIZED_SIGN_HELP_TEXT};

            // inform of required parameters for the operation
            if (extraParamsMap == null || extraParamsMap.isEmpty()) {
                throw new GenericException("Missing parameters for digitalized/biometric signature: " + Arrays.toString(policyParamsArray));
            }

            for(PolicyParams param : policyParamsArray) {
                if (extraParamsMap.get(param.getKey()) == null){
                    throw new GenericException("Missing required parameter for digitalized/biometric signature: " + param.getKey());
                }
            }
            policy.getParameters().putAll(extraParamsMap);

            String returnedIdDocument = RemoteSignatureClient.getInstance().prepareSignWithPolicy(urlTalvivan, apiKey, apiPass, documentVO, policy);
            if (commaDelimitedIds == null) {
                commaDelimitedIds = returnedIdDocument;
            } else {
                commaDelimitedIds += ";" + returnedIdDocument;
            }
        }

        return commaDelimitedIds;
    }


    /**
     * Generates the hash that will be later signed with the certificate.
     *
     * @param params
     * @param dack                    Dack needed to decipher talvivan encrypted data. After the decryption an specific hash is returned.
     * @param idDocument
     * @param signatureAlgorithmParam
     * @return
     */
    private String requestSignature(TalvivanParams params, String dack, String idDocument, String signatureAlgorithmParam) {
        return RemoteSignatureClient.getInstance().requestSignHash(params.getUrlTalvivan(), dack, params.getSessionID(), idDocument, signatureAlgorithmParam);
    }

    /**
     * Simple method for sending the certificate to talvivan for comprobation. No session is created.
     * @param params
     * @param certificate
     * @return null
     * @throws GenericException
     */
    public CertificateStatus sendCredential(TalvivanParams params, String certificate) throws GenericException{
        validateCredentials(params);
        RemoteSignatureClient.getInstance().checkCertificate(params.getUrlTalvivan(), params.getApiKey(), params.getApiPass(), certificate);
        return null;
    }

    /**
     *
     * @param urlTalvivan
     * @param sessionId
     * @return
     */
    public FileVO getFile(String urlTalvivan, String sessionId) throws NetworkException {
        return RemoteSignatureClient.getInstance().downloadByHash(urlTalvivan, sessionId);
    }


    /**
     * Method for download logos
     * @param urlTalvivan
     * @param sessionId
     * @param logo
     * @return
     */
    public byte[] fetchFileBytes(String urlTalvivan, String sessionId, String logo) throws NetworkException {
        return RemoteSignatureClient.getInstance().getLogo(urlTalvivan, sessionId, logo);
    }


    /**
     * Method for obtain session data
     * @param urlTalvivan
     * @param apiKey
     * @param apiPass
     * @param idDocument
     * @return
     */
    public Map<String, String> getSessionData(String urlTalvivan, String apiKey, String apiPass, String idDocument) throws NetworkException{
        return RemoteSignatureClient.getInstance().getSignInfo(urlTalvivan, apiKey, apiPass, idDocument);
    }

    /**
     * Simple method for validating credentials. <br>
     * Apply credential policies to the credentials object.
     *
     * @return true if the object has valid credentials
     */
    private boolean validateCredentials(TalvivanParams params) throws GenericException {
        if (params.getUrlTalvivan() == null) {
            throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Talvivan url == null. Set the url of talvivan platform.");
        }
        if (params.getApiPass() == null) {
            throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Api pass == null. Credentials needed.");
        }
        if (params.getApiKey() == null) {
            throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Api key == null. Credentials needed.");
        }
        return true;
    }



    /**
     * Builds an HTTP Query string with the specified parameters in the map.
     *
     * @param extraParams parameters for the query (Key - Value)
     * @return HTTP Query string with the specified parameters
     */
    private String buildQueryString(Map<String, String> extraParams) {
        String query = "";
        if (extraParams != null) {
            Set<String> keys = extraParams.keySet();
            for (String key : keys) {
                query += "&" + key.toString() + "=" + extraParams.get(key);
            }
        }
        return query;

    }





    /* **************** UTIL METHODS ******************* */

    /**
     * Fills the empty DigitalizedParams fields (if any) with the data retrieved from the provided parameters. <br>
     * The provided DigitalizedParams object is modified and returned.<br>
     * Following fields are filled with the method:<br>
     * <ul>
     *     <li>{@link DigitalizedParams#getSignImage()}</li>
     *     <li>{@link DigitalizedParams#getPressureMaxValue()}</li>
     *     <li>{@link DigitalizedParams#getPressureMinValue()}</li>
     *     <li>{@link DigitalizedParams#getLocationData()}</li>
     *     <li>{@link DigitalizedParams#getPositions()}</li>
     *     <li>{@link DigitalizedParams#getBiometricSignatureTitle()}</li>
     * </ul>
     * @param context Required for obtaining the location when filling the locationData.
     * @param digitalizedParams Parameters with the stored values. Values that have not been defined.
     * @param canvasManager Optional. CanvasManager with all the biometric data. Previously stored data is not updated, only empty values are filled with data retrieved
     *                        from CanvasManager.
     * @param pdfBitmapList Optional. List with the required positions to stamp the document. Previously stored data is not updated, only empty values are filled with data retrieved
     *                      from the provided list.
     * @return The same DigitalizedParams with the filled data.
     */
    public DigitalizedParams fillDigitalizedParams(Context context, DigitalizedParams digitalizedParams,  CanvasManager canvasManager, Collection<PdfBitmap> pdfBitmapList){

        if(context != null && digitalizedParams.getLocationData() == null){
            Log.w(logTag, "LocationData == null. Needed to retrieve the location data.");
            digitalizedParams.updateLocationDataHistory(context);
        }else if(context == null && digitalizedParams.getLocationData() == null){
            Log.w(logTag, "LocationData == null. Context is also null, so it cannot be retrieved.");
        }


        if(canvasManager != null) {
            if(digitalizedParams.getSignImage() == null) {
                digitalizedParams.setSignImage(canvasManager.getBitmap());
            }else{
                Log.w(logTag, "SignImage already defined. Skipping method.");
            }
            if("-".equals(digitalizedParams.getPressureMaxValue())) {
                digitalizedParams.setPressureMaxValue(canvasManager.getMaxPressure() + "");
            }else{
                Log.w(logTag, "PressureMaxValue already defined. Skipping method.");
            }
            if("-".equals(digitalizedParams.getPressureMinValue())) {
                digitalizedParams.setPressureMinValue(canvasManager.getMinPressure() + "");
            }else{
                Log.w(logTag, "PressureMinValue already defined. Skipping method.");
            }
        }else if(canvasManager == null && digitalizedParams.getSignImage() == null){
            Log.w(logTag, "CanvasManager is null. The sign image is also null. The signature process can't be completed.");
        }

        if(pdfBitmapList == null || pdfBitmapList.isEmpty()){
            Log.w(logTag, "PdfBitmapList is empty or null");
        } else {
            if(digitalizedParams.getPositions() == null || digitalizedParams.getPositions().isEmpty()) {
                // group the stamp positions by page
                Map<Integer, PagePositions> pagePositionsMap = new HashMap<>();
                Iterator iterator = pdfBitmapList.iterator();
                while(iterator.hasNext()) {

                    PdfBitmap pdfBitmap = (PdfBitmap)iterator.next();
                    PagePositions pathPagePositions = pagePositionsMap.get(pdfBitmap.getPageNumber());

                    if (pathPagePositions == null) {
                        pathPagePositions = new PagePositions(pdfBitmap.getPageNumber());
                    }

                    pathPagePositions.getPdfPositions().add(new Point(pdfBitmap.getPdfX(), pdfBitmap.getPdfY()));
                    pagePositionsMap.put(Integer.valueOf(pdfBitmap.getPageNumber()), pathPagePositions);
                }

                List<PagePositions> pagePositionsList = new ArrayList<>(pagePositionsMap.values());
                digitalizedParams.setPositions(pagePositionsList);
            }else{
                Log.w(logTag, "DigitalizedParams positions already defined. Skipping method.");
            }
        }

        if("-".equals(digitalizedParams.getBiometricSignatureTitle())){
            Log.w(logTag, "Title == null. Added default title.");
            digitalizedParams.setBiometricSignatureTitle("Biometric signature");
        }

        return digitalizedParams;

    }

    /* *************** PRIVATE UTIL METHODS ****************/

    /**
     * Encrypts the data with AES using a fixed key and iv.
     * @param biometricData Byte array with the data.
     * @return Encrypted data encoded in base64
     * @throws GenericException
     */
    private String encryptBiometricData(byte[] biometricData) throws GenericException{
        try{
            String iv = "0101010101010101";
            String key = "AES_KEY_16_CHARS";

            byte[] encrypted = AesCipher.encrypt(key, iv, biometricData);

            return new String(Base64.encodeBase64(encrypted));

        }catch(Exception e){
            throw new GenericException("Error encrypting biometric data."+e.getMessage());
        }

    }

    /**
     * Encrypts the data with the public certificate obtained from the backend server. Requires a valid document id.
     * @param params Configuration parameters with the document id.
     * @param biometricData
     * @return
     * @throws GenericException
     */
    private String encryptBiometricDataWithCertificate(TalvivanParams params, byte[] biometricData) throws GenericException{
        try {

            SignedDocumentsResult documentsResult = getDocumentData(params);

            DocumentHashCache.getInstance().addAll(documentsResult.getDocumentHashList());

            SignatureRequestBuilder builder = new SignatureRequestBuilder();

            DocumentHash documentHash = DocumentHashCache.getInstance().get(params.getIdDocuments());

            builder.setTimestamp(documentHash.getTimestamp());
            builder.setRsaPublicKey(documentHash.getRsaPublicKey());
            builder.setPageHashes(documentHash.getPageHashes());
            builder.setData(new String(Base64.encodeBase64(biometricData)));

            String certificatePem = builder.build();
            String BEGIN = "-----BEGIN CERTIFICATE-----";
            String END = "-----END CERTIFICATE-----";

            int beginIndex = certificatePem.indexOf(BEGIN);
            int endIndex = certificatePem.indexOf(END);

            String certificateBase64 = certificatePem;
            if (beginIndex >= 0 && endIndex >= 0) {
                beginIndex = beginIndex + BEGIN.length();
                certificateBase64 = certificatePem.substring(beginIndex, endIndex);
            }

            Certificate certificate;

            try {

                byte[] decoded = Base64.decodeBase64(certificateBase64.getBytes());

                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));
            } catch (CertificateException ca) {
                // fall back to parsing the whole text
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificatePem.getBytes()));
            }

            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();

            String rsaDataEncypt = RsaEncryptor.getInstance().encrypt(builder.buildJson().toString(), publicKey);

            return new String(Base64.encodeBase64(rsaDataEncypt.getBytes()));

        }catch(Exception e){
            throw new GenericException(ErrorCode.ERROR_WITH_CERTIFICATE, e);

        }
    }

    /**
     * Imports a certificate into the local certificate store.
     * The imported certificate will be used for the signature/authentication process.
     * @param certInputStream Input stream with the certificate file. Accepted certificate types:
     * <ul>
     *     <li>.crt - Java certificate format (DER)</li>
     *     <li>.cer - Native binary format (DER)</li>
     *     <li>.cer - Base64 (PEM)</li>
     * </ul>
     * @param certPassword Certificate password
     * @return True if the operation suceedes<br>
     * False if the operation fails
     */
    public boolean importCertificate(InputStream certInputStream, String certPassword){
        if(!RemoteSignatureClient.getInstance().hasCustomTrustManager()) {
            boolean isSuccess = false;
            // Caso en el que no se haga la importacion del certificado de confianza del servidor por otros meos (keystore)

            try {
                RemoteSignatureClient.getInstance().setTrustStore(certInputStream, certPassword);
                isSuccess = true;
            } catch (GeneralSecurityException gse) {
                Log.w(logTag, gse.getLocalizedMessage(), gse);
            } catch (IOException e) {
                Log.w(logTag, e.getLocalizedMessage(), e);
            } catch (Resources.NotFoundException nfe) {
                Log.w(logTag, nfe.getLocalizedMessage(), nfe);
            } finally {
                try {
                    certInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return isSuccess;
        }
        try {
            certInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Set custom TrustManager to accept the desired certificates.
     * @param trustManager TrustManager to use
     */
    public void setTrustManager(X509TrustManager trustManager){
        RemoteSignatureClient.getInstance().setTrustManager(trustManager);
    }

}
