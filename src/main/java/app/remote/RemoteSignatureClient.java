/*
 * Wraps HTTP calls to a remote signing and authentication server. Each request is built as a list
 * of name/value Pairs and sent through the inherited ApiInvoker transport. Most operations go to
 * the remoteConnectorPath endpoint and differ by their "op", "operationAction", "sessionID" and
 * document parameters; a few call REST service paths instead. Every response passes through the
 * overridden postText, getText or downloadFile. These scan it for an HTML page or a "#error#"
 * marker and turn it into a NetworkException before any caller parses it, so the parsing methods
 * only see bodies that passed that check.
 */
package app.remote;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.digitalized_android.model.PagePositions;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.sign.Policy;
import com.talvivan.lib.bean.vo.DocumentVO;
import com.talvivan.lib.bean.vo.FileVO;
import com.talvivan.lib.util.exceptions.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import apiinvoker.ApiInvoker;
import app.crypto.Base64Codec;
import signing.SignedDocumentsResult;
import certificate.CertificateStatus;

public class RemoteSignatureClient extends ApiInvoker {
	
	/**
	 * Shared instance, created on the first getInstance call and returned unchanged afterwards.
	 */
	private static RemoteSignatureClient instance;
	/**
	 * Request parameter name under which signWithParams sends the optional annotation bitmap.
	 */
	protected final String annotationImageParam = "PDF_ANNOTATION_IMAGE";
	/**
	 * Value sent as "op" by fetchSignResult; unlike the path fields it is not final, so it can be
	 * reassigned after construction.
	 */
	protected String hashOperation;
	protected final String remoteConnectorPath;
	protected final String signPath;
	protected final String authPath;
	
	
	/**
	 * Protected, so subclasses can still be created while other callers use getInstance; each path
	 * is a suffix appended to the server URL passed to each call.
	 */
	protected RemoteSignatureClient() {
		super();
		this.hashOperation = "requestHash";
		remoteConnectorPath = "/remoteConnector";
		signPath = "/firma/viafirmaV1AppletBridgeImp";
		authPath = "/autenticacion/viafirmaV1AppletBridgeImp";
	}

	public static RemoteSignatureClient getInstance() {
		if (instance == null) {
			instance = new RemoteSignatureClient();
		}
		return instance;
	}
	
	/**
	 * The file content travels as Base64 in docFile, and the FileVO bytes are nulled before toJson
	 * so that param2 is built without them.
	 */
	public String prepareSignWithPolicy(String server, String appKey,
			String appPass, DocumentVO document, Policy policy) {

		String url = server
				+ "/rest/services/ViafirmaAPI3/prepareSignWithPolicy";

		List params = new ArrayList();

		FileVO documento = new FileVO(document.getFilename(),
				document.getDataToSign(), document.getTypeFile());
		String encodeBase64 = Base64Codec.encodeBase64(documento.getBytes());
		documento.setBytes(null);

		params.add(new Pair("docFile", encodeBase64));
		params.add(new Pair("param1", policy.toJson()));
		params.add(new Pair("param2", documento.toJson()));

		return postText(url, appKey, appPass, params);
	}

	/**
	 * The JSON body is read into an untyped Map; a body that postText let through but Gson cannot
	 * parse becomes a NetworkException.
	 */
	public Map getSignInfo(String server, String appKey, String appPass,
			String idDocument) throws NetworkException {
		
		String url = server + "/rest/services/ConectorFirmaRMI/getSignInfo"	;
		List params = new ArrayList();
		params.add(new Pair("param1", idDocument));	
		String result = postText(url, appKey, appPass, params	);
		try {
			Gson gson = new Gson();
			return  gson.fromJson(result, Map.class);
		} catch (JsonSyntaxException e) {
			throw new NetworkException(e);
		}
	}

	public byte[] getCustodiedDocument(String server, String appKey, String appPass, String idDocument) {

		String url = server + "/rest/services/ConectorFirmaRMI/getDocumentoCustodiado"	;
		List params = new ArrayList();
		params.add(new Pair("param1", idDocument));	
		String result = postText(url, appKey, appPass, params	);
		// The body is expected to be Base64 text; it is decoded to raw bytes with no further
		// checking.
		return Base64.decodeBase64(result.getBytes());
	}

	/**
	 * Sends no credentials because the session identifies the exchange; the response is discarded,
	 * so failure shows only as an exception from postText.
	 */
	public void submitSignature(String server, String signature, String sesionID, String idDocuments) {
	
		String url = server + remoteConnectorPath;
		List params = new ArrayList();
		params.add(new Pair("sessionID", sesionID));
		params.add(new Pair("idDocuments", idDocuments));
		params.add(new Pair("signature", signature));
		postText(url, null, null, params);
	}
	
	/**
	 * Takes the last codError=N and the last message=... found in the body. With a code it throws
	 * NetworkException(code, message), for example "codError=12 message=Bad request" gives (12,
	 * "Bad request"). Without a code but with HTML it throws with code 0 and the whole body. It
	 * returns false only when neither applies, and SneakyThrows lets the exception escape without
	 * a throws clause.
	 */
	@SneakyThrows
	protected boolean throwOnErrorCode(String resultado) {
		Pattern p = Pattern.compile("codError=([0-9]+)");
		Matcher m = p.matcher(resultado);
		
		String codigo = null;
		// Looping to the end keeps the last occurrence rather than the first.
		while(m.find()) {
			codigo = m.group(1);
		} 
		
		p = Pattern.compile("message=([\\s\\.,A-z\u00C0-\u00FF]+)");
		m = p.matcher(resultado);
		
		String mensaje = null;
		while(m.find()) {
			mensaje = m.group(1);
		} 
		
		if(codigo != null) {
			throw new NetworkException(Integer.parseInt(codigo), mensaje);
		}
		else if(containsHtml(resultado)) {
			throw new NetworkException(0,resultado);
		}
		return false;
		
	}
	
	/**
	 * Same scheme for the "#error#N" marker: "#error#403" throws NetworkException(403,
	 * "#error#403"). The code is taken from the whole text, and the last match wins.
	 */
	@SneakyThrows
	protected boolean throwOnErrorMarker(String resultado) {
		Pattern p = Pattern.compile("#error#([0-9]+)");
		Matcher m = p.matcher(resultado);
		String codigo = null;
		while(m.find()) {
			codigo = m.group(1);
		} 
		if(codigo != null) {
			throw new NetworkException(Integer.parseInt(codigo), "#error#"+codigo);
		}
		else if (this.containsError(resultado)) {
			throw new NetworkException(0,resultado);
		}
		return false;
	}



	/**
	 * Fetches /v/{id}?d=true with the application credentials; the overridden downloadFile rejects
	 * HTML or error-marker bodies before the bytes are returned.
	 */
	public byte[] fetchDocumentBytes(String server, String appKey,
			String appPass, String id) throws NetworkException {

		String url = server + "/v/" + id + "?d=true";
		List params = new ArrayList();
		FileVO fileVO = getInstance().downloadFile(url, appKey,
				appPass, params);
		return fileVO.getBytes();

	}

	/**
	 * Begins an openid authentication.
	 * @param server The server .
	 * @param appKey The application identification.
	 * @param appPass The application password.
	 * @return A map with the key-value pairs of the response.
	 */
	public Map beginAuthentication(String server, String appKey,
			String appPass) {

		String url = server + remoteConnectorPath;

		List params = new ArrayList();
		params.add(new Pair("start", Boolean.TRUE.toString()));
		params.add(new Pair("appKey", appKey));
		params.add(new Pair("appPass", appPass));
		params.add(new Pair("op", TalvivanOperationMode.auth.name()));
		// The credentials go both in the form parameters and as the postText authentication
		// arguments.
		params.add(new Pair("operationAction", "BEGIN_AUTHENTICATION_OPENID"));

		String postText = postText(url, appKey, appPass, params);

		// The body is split on commas into key:value entries, as in parseKeyValues.
		return parseKeyValues(postText, ",");
	}
	
	/**
	 * Posts the encoded chain under "certificado" for the given session; the response is ignored.
	 */
	public void sendAuthCertificate(String server, String encodedChain, String sessionId) {
		
		String url = server + remoteConnectorPath;

		List params = new ArrayList();
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("certificado",encodedChain));
		params.add(new Pair("op",TalvivanOperationMode.auth.name()));
		
		 postText(url, null, null, params);
	}
	
	/**
	 * Chooses the parser by what the body contains: HTML is read for codError/message, otherwise
	 * the #error# marker is used. Either branch throws or returns false.
	 */
	protected boolean isErrorResponse(String resultado) {
		if (containsHtml(resultado) ) {
			return throwOnErrorCode(resultado);
		} 
		else if (containsError(resultado) ) {
			return throwOnErrorMarker(resultado);
		}
		return false;
	}

	public CertificateStatus checkCertificate(String server, String appKey,
			String appPass, String encodedChain) throws NetworkException {
		String url = server + "/rest/services/ViafirmaAPI3/checkCertificate";
		List params = new ArrayList();
		params.add(new Pair("param1", encodedChain));
		String postText = postText(url, appKey, appPass, params);
		
		try {
			Gson gson = new Gson();
			// The parsed status is passed to CertificateStatusHandler.handle; malformed JSON
			// becomes a NetworkException.
			CertificateStatusHandler.handle(gson.fromJson(postText, CertificateStatus.class));
			return null;
		} catch (JsonSyntaxException e) {
			throw new NetworkException(e);
		}
	}
	
	/**
	 * Anonymous download keyed only by the hash value.
	 */
	public FileVO downloadByHash(String url, String hash) throws NetworkException {
		String downloadUrl = url + remoteConnectorPath ;
		List params = new ArrayList();
		params.add(new Pair("download", hash));
		
		return this.downloadFile(downloadUrl, null, null, params);
	}

	/**
	 * Begins a sign.
	 * @param server The server .
	 * @param appKey The application identification.
	 * @param appPass The application password.
	 * @param idDocuments The document identifier.
	 * @param signatureAlgorithm The signature algorithm to use or null if not specifying.
	 * @return A map with the key-value pairs of the response.
	 */
	public Map beginSign(String server, String appKey,
			String appPass, String idDocuments, String signatureAlgorithm) {

		String url = server + remoteConnectorPath;

		List params = new ArrayList();
		
		params.add(new Pair("start", Boolean.TRUE.toString()));
		params.add(new Pair("appKey", appKey));
		params.add(new Pair("appPass", appPass));
		params.add(new Pair("idDocument", idDocuments));
		params.add(new Pair("operationAction", "BEGIN_SIGN_OPENID"));
		
		// The algorithm parameter is omitted entirely when null rather than sent empty.
		if(signatureAlgorithm != null) params.add(new Pair("signatureAlgorithm", signatureAlgorithm));

		String result = postText(url, appKey, appPass, params);

		return parseKeyValues(result, ",");
	}

	/**
	 * Downloads the logo for a session without credentials; error bodies are rejected by
	 * downloadFile.
	 */
	public byte[] getLogo(String server, String sessionID,
			String logo) throws NetworkException {
		String url = server + remoteConnectorPath;
		List params = new ArrayList();
		params.add(new Pair("logo", logo));
		params.add(new Pair("sessionID", sessionID));
		FileVO result = downloadFile(url, null, null, params);
		return result.getBytes();
	}
	
	public SignedDocumentsResult fetchSignResult(String server, String appKey,
			String appPass, String sessionId, String documentIds) throws NetworkException {
		String url = server + remoteConnectorPath;
		List params = new ArrayList();
		params.add(new Pair("idDocuments", documentIds));
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("op", this.hashOperation));
		String result = postText(url, appKey, appPass, params);
		
		SignedDocumentsResult signedDocumentsResult = new SignedDocumentsResult();
		JSONObject data;
		try {
			// Bodies that are not a JSON object raise JSONException, rethrown as NetworkException.
			data = new JSONObject(result);
			signedDocumentsResult.parseJson(data);
		} catch (JSONException e) {
			throw new NetworkException(e);
		}
		
		return signedDocumentsResult;
	}

	public String requestSignHash(String server,
			String encodedChain, String sessionId, String idDocuments, String signatureAlgorithm) {
		
		String url = server + remoteConnectorPath;
		
		List params = new ArrayList();
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("certificado", encodedChain));
		// Null arguments are left out of the request instead of being sent.
		if(idDocuments != null) params.add(new Pair("idDocuments", idDocuments));
		if(signatureAlgorithm != null) params.add(new Pair("algorithm", signatureAlgorithm));
		
		return postText(url, null, null, params);
		
	}

	/**
	 * The downloaded bytes are decoded with the platform default charset only to test for HTML or
	 * the error marker. If either is found, isErrorResponse throws; otherwise the FileVO is
	 * returned as received.
	 */
	@Override
	public FileVO downloadFile(String urlString, String appKey, String appPass,
			List params) throws NetworkException {
		FileVO downloadFile = super.downloadFile(urlString, appKey, appPass, params);
		byte[] bytes = downloadFile.getBytes();
		if (hasErrorOrHtml(new String(bytes))) {
			this.isErrorResponse(new String(bytes)) ;
		}

		return downloadFile;
	}
	

	/**
	 * The delimiter is a regular expression, so the "\\n" that callers pass splits on newlines.
	 * Quotes are stripped and each entry must split into exactly two parts on ':'. For example,
	 * "a":"1","b":"x:y" gives {a=1}, because "b:x:y" has three parts and is dropped. A null or
	 * empty input gives an empty map, and a repeated key keeps its last value.
	 */
	public Map parseKeyValues(String inputRespuesta, String delimiter) {
		Map returnMap = new HashMap();
		
		if(inputRespuesta == null || inputRespuesta.isEmpty()) return returnMap;
		
		String[] split = inputRespuesta.split(delimiter);
		for (String data : split) {
			data = data.replaceAll("\"", "");
			String[] keyValue = data.split(":");
			if (keyValue.length == 2) {
				returnMap.put(keyValue[0], keyValue[1]);
			}
		}
		return returnMap;
	}


	/**
	 * With null parameters only the session, documents and op are sent.
	 */
	public String signWithParams(String url, String sessionId, String idDocuments, TalvivanOperationMode op,
			DigitalizedParams parameters) {
		String path = url + remoteConnectorPath;

		List params = new ArrayList();
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("idDocuments", idDocuments));
		params.add(new Pair("op", op.name()));
		
		if ( parameters != null) {
			
			// The signature bitmap and biometric data are always added once parameters exist;
			// annotation and positions are added only when present.
			params.add(new Pair("firma", Base64Codec.encodeBitmap(parameters.getSignImage())));
			params.add(new Pair("biometrica", parameters.getBiometricData()));
			
			if ( parameters.getAnnotationImage() != null) {
				params.add(new Pair( this.annotationImageParam, Base64Codec.encodeBitmap(parameters.getAnnotationImage())));
			}
			
			if (parameters.getPositions() != null) {
				params.add(new Pair("firmas", PagePositions.toJSONArray(parameters.getPositions())));
			}
			
			// These values are added as returned, even if null.
			params.add(new Pair("locationDictionary", parameters.getLocationDictionaryString()));
			params.add(new Pair("locationData", parameters.getLocationData()));
			params.add(new Pair("locationInfo", parameters.getLocationInfo()));
			
			params.add(new Pair("pressureMaxValue", parameters.getPressureMaxValue()));
			params.add(new Pair("pressureMinValue", parameters.getPressureMinValue()));
			params.add(new Pair("pressureStylusInfo", parameters.getPressureStylusInfo()));
			params.add(new Pair("deviceInfo", parameters.getDeviceInfo()));
			
			params.add(new Pair("biometricSignatureTitle", parameters.getBiometricSignatureTitle()));
		}
		
		return postText(path, null, null, params);
	}

	
	/**
	 * Every POST response is checked here, so callers receive only bodies without HTML or an error
	 * marker. SneakyThrows lets a checked exception from isErrorResponse propagate through a
	 * method that declares none.
	 */
	@Override
	@SneakyThrows
	public String postText(String url, String appKey, String appPass,
			List params) {

	
		String postText = super.postText(url, appKey, appPass,
				params);
		
		if (hasErrorOrHtml(postText) ) {
			this.isErrorResponse(postText);
		}

		return postText;
	}
	
	/**
	 * A true result means isErrorResponse will throw, since each of its branches throws whenever
	 * its pattern is present.
	 */
	protected boolean hasErrorOrHtml(String resultado) {
		return containsHtml(resultado) || containsError(resultado);
	}
	
	
	/**
	 * Matches "#error#" followed by at least one digit anywhere in the inspected prefix.
	 */
	protected boolean containsError(String resultado) {
		// Only the first 1000 characters are inspected
		String stringToTest = resultado != null && resultado.length() > 1000 ? resultado
				.substring(0, 1000) : resultado;

		Pattern pat = Pattern.compile("#error#([0-9]+)");
		Matcher matcher = pat.matcher(stringToTest);
		return matcher.find();

	}

	/**
	 * Matches a lowercase "<html" followed later by ">" within the prefix; the pattern is
	 * case-sensitive, so "<HTML" is not detected.
	 */
	protected boolean containsHtml(String resultado) {
		// Only the first 1000 characters are inspected
		String stringToTest = resultado != null && resultado.length() > 1000 ? resultado
				.substring(0, 1000) : resultado;
		Pattern pat = Pattern.compile("[\\S\\s]*\\<html[\\S\\s]*\\>[\\S\\s]*");
		Matcher matcher = pat.matcher(stringToTest);
		return matcher.find();
	}

	/**
	 * Unlike the begin calls, the end responses are split into entries on newlines rather than
	 * commas.
	 */
	public Map endSign(String server, String sessionId, String idDocuments) {
		
		String url = server + remoteConnectorPath;
		List params = new ArrayList();
		params.add(new Pair("result", "OK"));
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("idDocuments", idDocuments));
		params.add(new Pair("op", TalvivanOperationMode.sign.name() ));
		params.add(new Pair("operationAction", "END_SIGN_OPENID"));
		String postText = postText(url, null, null, params);
		return parseKeyValues(postText, "\\n");
	}
	
	public Map endAuthentication(String server, String sessionId) throws NetworkException {
		String url = server + remoteConnectorPath;
		List params = new ArrayList();
		params.add(new Pair("result", "OK"));
		params.add(new Pair("sessionID", sessionId));
		params.add(new Pair("op", TalvivanOperationMode.auth.name() ));
		params.add(new Pair("operationAction", "END_AUTHENTICATION_OPENID"));
		// Uses a GET request, unlike endSign, which posts.
		String postText = getText(url, null, null, params);
		return parseKeyValues(postText, "\\n");
	}

	/**
	 * Applies the same HTML and error-marker check to GET responses as postText does to POST
	 * responses.
	 */
	@Override
	public String getText(String url, String appKey, String appPass, List params)
			throws NetworkException {
		String text = super.getText(url, appKey, appPass, params);
		if (hasErrorOrHtml(text) ) {
			this.isErrorResponse(text);
		}

		return text;
	}
}
