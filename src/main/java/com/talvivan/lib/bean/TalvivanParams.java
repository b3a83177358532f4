/*
 * Holds the settings for one signing request and passes them between Android components as a
 * Parcelable. The settings are the server URL, session and document ids, API credentials,
 * certificate filters, operation mode, signature algorithm, display flags and the documents to
 * sign. completeWithUri fills the object from a query URI through parseUri, which reads each
 * parameter in turn and throws IllegalArgumentException on a missing or malformed one;
 * completeWithUri hands that message back instead. Pen mode also builds a stroke colour, pen and
 * biometric modes collect policy values, and a document-count parameter loads documents into
 * documentVOList. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.talvivan.lib.bean;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvivan.digitalized_android.model.CanvasConfiguration;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;
import com.talvivan.lib.bean.sign.PolicyParams;
import com.talvivan.lib.bean.sign.TypeFile;
import com.talvivan.lib.bean.sign.TypeFormatSign;
import com.talvivan.lib.bean.sign.TypeSign;
import com.talvivan.lib.bean.vo.DocumentVO;
import com.talvivan.lib.util.StringUtils;

import query.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Instances are mutable: parseUri overwrites fields in place, so one object can be refilled from
 * successive URIs, while clear() drops only the per-session ids.
 */
public class TalvivanParams implements Parcelable {

  private String urlTalvivan;
  private String sessionID;
  /**
   * Semicolon-separated ids; after parseUri this is never null, only empty when the parameter is
   * absent.
   */
  private String idDocuments;
  private String caFilter;
  private String serialNumberFilter;
  private String apiKey;
  private String apiPass;
  private String returnScheme;
  private TalvivanSignatureAlgorithm signatureAlgorithm;
  private String hideAndroidDownloadDocument;
  /**
   * Left false by the constructors, but parseUri sets it to true when the URI lacks the parameter.
   */
  private boolean signPositionEnable;
  private String biometricSignatureTitle;
  private TalvivanOperationMode operationMode;
  private DigitalizedParams digitalizedParams;
  private CanvasConfiguration canvasConfiguration;
  /**
   * Created eagerly because the Parcel constructor reads documents into this list rather than
   * assigning a new one; setDocumentVOList can still replace it with null.
   */
  private List<DocumentVO> documentVOList = new ArrayList<DocumentVO>();
  /**
   * Stays null until parseUri runs in pen or biometric mode or a caller sets it.
   */
  private HashMap<String, String> policyParameters;
  private String idSign;
  private String hideMobileButtons;
  private String finishWith;
  private boolean talvivanNativeApiAppToAppEnabled;
  private String returnTo;

  /**
   * Rebuilds instances through the Parcel constructor, which reads fields in the order
   * writeToParcel wrote them.
   */
  public static final Creator CREATOR = new Creator() {
    @Override
    public TalvivanParams createFromParcel(Parcel parcel) {
      return new TalvivanParams(parcel);
    }

    @Override
    public TalvivanParams[] newArray(int size) {
      return new TalvivanParams[size];
    }
  };

  public TalvivanParams() {
  }

  public TalvivanParams(String urlTalvivan) {
    this.urlTalvivan = urlTalvivan;
  }

  public TalvivanParams(String urlTalvivan, String apiKey, String apiPass) {
    this.urlTalvivan = urlTalvivan;
    this.apiKey = apiKey;
    this.apiPass = apiPass;
  }

  /**
   * Turns one of the four constants into its name, e.g. SHA256withRSA gives "SHA256withRSA"; any
   * other value, null included, gives null. It reads only its argument, not the signatureAlgorithm
   * field.
   */
  public String parseSignatureAlgorithm(TalvivanSignatureAlgorithm signatureAlgorithm) {
    String value = null;
    if (signatureAlgorithm == TalvivanSignatureAlgorithm.SHA1withRSA){
      value = "SHA1withRSA";

    } else if (signatureAlgorithm == TalvivanSignatureAlgorithm.SHA256withRSA){
      value = "SHA256withRSA";

    } else if (signatureAlgorithm == TalvivanSignatureAlgorithm.SHA384withRSA){
      value = "SHA384withRSA";

    } else if (signatureAlgorithm == TalvivanSignatureAlgorithm.SHA512withRSA){
      value = "SHA512withRSA";
    }
    return value;
  }

  /**
   * Returns null when parsing succeeds and the exception message when it fails; fields assigned
   * before the failing step keep their new values, so a failed call can leave the object partly
   * updated.
   */
  public String completeWithUri(Uri uri){

    String isValid = null;
    // The catch also covers NumberFormatException from the document count and failed Enum.valueOf
    // lookups, both subclasses of IllegalArgumentException; a null uri raises
    // NullPointerException, which escapes.
    try {
      //Try to parse the uri
      parseUri(uri);


    } catch (IllegalArgumentException e) {
      //Return the error message
      isValid = e.getMessage();
    }
    return isValid;
  }

  /**
   * Removes the session id, the document ids and the sign id
   */
  public void clear(){

    // URL, credentials, documents and all other settings are kept, so the object can be reused for
    // a new session against the same server.
    this.sessionID = null;
    this.idDocuments  = null;
    this.idSign = null;

  }


  /**
   * Parse the parameters of the url request to generate the TalvivanParams object
   */
  private void parseUri(Uri uri) {

    //API URL
    String parmUrl = null;
    // URL_TALVIVAN wins over URL and is used as given, while URL is first cut down to a base by
    // extractBaseUrl; with neither present the method throws before assigning anything.
    if(uri.getQueryParameter(QueryParam.URL.getKey()) != null){
      parmUrl = uri.getQueryParameter(QueryParam.URL.getKey());
    }
    String parmUrlTalvivan = null;
    if(uri.getQueryParameter(QueryParam.URL_TALVIVAN.getKey()) != null){
      parmUrlTalvivan = uri.getQueryParameter(QueryParam.URL_TALVIVAN.getKey());
    }
    if(parmUrlTalvivan!=null){

      this.urlTalvivan = parmUrlTalvivan;
    }else if(parmUrl != null){
      //Correct url if is necessary
      this.urlTalvivan = extractBaseUrl(parmUrl);
    }else{
      throw new IllegalArgumentException("URL not defined in the arguments, url: null");
    }

    //SESSION ID
    this.sessionID  = uri.getQueryParameter(QueryParam.SESSION_ID.getKey());

    //Operation mode
    String parmOp = uri.getQueryParameter(QueryParam.OP.getKey());
    // The mode is mandatory; valueOf needs the exact constant name, so an unknown or differently
    // cased value throws, after urlTalvivan and sessionID are already set.
    if(parmOp == null || parmOp.isEmpty()){
      throw new IllegalArgumentException("Illegal argument op: "+parmOp);
    }
    this.operationMode = TalvivanOperationMode.valueOf(parmOp);

    String parmIdDocuments = uri.getQueryParameter(QueryParam.ID_DOCUMENTS.getKey());
    // Drops empty entries, e.g. "a;;b;" becomes "a;b", and a missing parameter becomes "".
    parmIdDocuments = joinSemicolonList(parmIdDocuments);
    this.idDocuments = parmIdDocuments;

    //Filter CA and serial number
    String parmSerialNumberFilter = uri.getQueryParameter(QueryParam.SERIAL_NUMBER_FILTER.getKey());
    // The filters, credentials and return scheme are copied raw and become null when absent,
    // overwriting any earlier values.
    this.serialNumberFilter = parmSerialNumberFilter;

    String parmCaFilter = uri.getQueryParameter(QueryParam.CA_FILTER.getKey());
    this.caFilter = parmCaFilter;

    //API KEY
    String parmApiKey = uri.getQueryParameter(QueryParam.API_KEY.getKey());
    this.apiKey = parmApiKey;

    //API PASS
    String parmApiPass = uri.getQueryParameter(QueryParam.API_PASS.getKey());
    this.apiPass = parmApiPass;

    //Return scheme
    String parmReturnScheme = uri.getQueryParameter(QueryParam.RETURN_SCHEME.getKey());
    this.returnScheme = parmReturnScheme;

    //Signature Algorithm
    String parmSignatureAlgorithm = uri.getQueryParameter(QueryParam.SIGNATURE_ALGORITHM.getKey());
    // An absent algorithm defaults to SHA1withRSA; a present but unknown name throws.
    if(parmSignatureAlgorithm==null){
      this.signatureAlgorithm = TalvivanSignatureAlgorithm.SHA1withRSA;
    }else{
      this.signatureAlgorithm = TalvivanSignatureAlgorithm.valueOf(parmSignatureAlgorithm);
    }

    String parmHideAndroidDownloadDocument = uri.getQueryParameter(QueryParam.HIDE_ANDROID_DOWNLOAD_DOCUMENT.getKey());
    this.hideAndroidDownloadDocument = parmHideAndroidDownloadDocument;

    // Android returns the default true when the key is missing, false for "false" or "0" in any
    // case, and true for any other value.
    boolean parmBooleanSignPositionEnable = uri.getBooleanQueryParameter(QueryParam.SIGN_POSITION_ENABLE.getKey(), true);
    this.signPositionEnable = parmBooleanSignPositionEnable;

    this.biometricSignatureTitle = uri.getQueryParameter(QueryParam.BIOMETRIC_SIGNATURE_TITLE.getKey());

    String parmHideMobileButtons = uri.getQueryParameter(QueryParam.HIDE_MOBILE_BUTTONS.getKey());
    this.hideMobileButtons = parmHideMobileButtons;

    String parmFinishWith = uri.getQueryParameter(QueryParam.FINISH_WITH.getKey());
    this.finishWith = parmFinishWith;

    //Return to: everything in the query after the return-to key, once the known parameters are removed
    if((uri.getQueryParameter(QueryParam.RETURN_TO.getKey()) != null) && (!uri.getQueryParameter(QueryParam.RETURN_TO.getKey()).isEmpty())) {

      // Every known key except the return-to key is removed, so the rebuilt query holds the
      // return-to parameter plus any keys QueryParam does not list.
      List<String> params = QueryParam.getKeys();
      params.remove(QueryParam.RETURN_TO.getKey());
      Uri returnToUri = uriWithoutParams(uri, params);
      String query = returnToUri.getQuery();
      // Takes all text after the first occurrence of the text form of QueryParam.RETURN_TO
      // followed by "=", so unknown parameters that follow it in the rebuilt query become part of
      // returnTo.
      this.returnTo = query.substring(query.indexOf(QueryParam.RETURN_TO +"=") +  (QueryParam.RETURN_TO + "=").length());

    }

    // Pen mode always replaces any earlier canvasConfiguration with a new one.
    if(TalvivanOperationMode.pen == getOperationMode()){
      //Read the default color or use black
      this.canvasConfiguration = new CanvasConfiguration();
      String red = uri.getQueryParameter(QueryParam.SIGN_RED.getKey());
      String green = uri.getQueryParameter(QueryParam.SIGN_GREEN.getKey());
      String blue = uri.getQueryParameter(QueryParam.SIGN_BLUE.getKey());
      int color = Color.BLACK;

      // Each channel is scaled from a fraction to 0..255 and rounded, e.g. red "1", green "0.5",
      // blue "0" gives argb(255, 255, 128, 0); if any channel fails the check the stroke stays
      // black.
      if(StringUtils.isNumeric(red) && StringUtils.isNumeric(green) && StringUtils.isNumeric(blue)){
        color = Color.argb(255,
                Math.round(Float.valueOf(red) * 255),
                Math.round(Float.valueOf(green) * 255),
                Math.round(Float.valueOf(blue) * 255));

        canvasConfiguration.setStrokeColor(color);

      }else{
        canvasConfiguration.setStrokeColor(Color.BLACK);

      }
    }

    //LOAD BIOMETRIC PARAMETERS
    if(getOperationMode() == TalvivanOperationMode.biometric || getOperationMode() == TalvivanOperationMode.pen){
      // Existing entries are kept, so values from earlier calls or setPolicyParameters survive
      // unless the URI supplies the same key.
      if(policyParameters == null){
        policyParameters = new HashMap<String, String>();
      }

      PolicyParams params[] = {
          PolicyParams.DIGITALIZED_SIGN_ALIAS,
          PolicyParams.DIGITALIZED_SIGN_PASS,
          PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM,
          PolicyParams.DIGITALIZED_SIGN_HELP_TEXT,
          PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_ALIAS,
          PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_PASS
      };

      // Keys absent from the URI are skipped rather than stored as null.
      for (PolicyParams param : params) {
        String value = uri.getQueryParameter(param.getKey());
        if(value != null)
          policyParameters.put(param.getKey(), value);
      }
    }

    //DATA
    String parmNumDocuments = uri.getQueryParameter(QueryParam.NUM_DOCUMENTS.getKey());
    // Without the count parameter no documents are read and documentVOList is left untouched.
    if(parmNumDocuments!=null){
      int numParamDocuments = Integer.parseInt(parmNumDocuments);
      if(documentVOList == null){
        this.documentVOList = new ArrayList<DocumentVO>();
      }else{
        // Cleared so reparsing replaces the documents instead of appending to them.
        documentVOList.clear();
      }

      //Documents ready to sign
      for (int i = 0; i < numParamDocuments; i++){

        // Indexed keys are the text form of each QueryParam plus "_" and the index, e.g. index 0
        // and 1 for a count of 2.
        String dataToSign64Doc = uri.getQueryParameter(QueryParam.DATA_TO_SIGN + "_" + i);
        byte[] dataToSignDoc = null;
        if(dataToSign64Doc != null){
          dataToSignDoc = Base64.decodeBase64(dataToSign64Doc.getBytes());
        }

        String typeFileDoc = uri.getQueryParameter(QueryParam.TYPE_FILE + "_" + i);
        String filenameDoc = uri.getQueryParameter(QueryParam.FILENAME+ "_" + i);
        String typeFormatSignDoc = uri.getQueryParameter(QueryParam.TYPE_FORMAT_SIGN+ "_" + i);
        String typeSignDoc = uri.getQueryParameter(QueryParam.TYPE_SIGN+ "_" + i);
        
        TypeSign typeSign = TypeSign.ENVELOPED;
        
        // Data, file type, filename and format are required per document; the message reports
        // length "0" when the data is missing.
        if(dataToSignDoc == null || typeFileDoc == null || filenameDoc == null || typeFormatSignDoc == null){
          throw new IllegalArgumentException("Missing required argument for document "+i+".\nTypeFile:"+typeFileDoc+"\nFilename: "+filenameDoc+"\nTypeFormatSign: "+typeFormatSignDoc+"\nDecoded dataToSign length:"+(dataToSignDoc!=null?dataToSignDoc.length:"0"));
        }

        // The sign type is optional and falls back to ENVELOPED; a present but unknown name
        // throws.
        if(typeSignDoc != null){
          typeSign = TypeSign.valueOf(typeSignDoc);
        }else{
          typeSign = TypeSign.ENVELOPED;
        }
        
        //Load document
        DocumentVO documentVO = new DocumentVO(
            filenameDoc,
            dataToSignDoc,
            TypeFile.valueOf(typeFileDoc),
            TypeFormatSign.valueOf(typeFormatSignDoc),
            typeSign);
        
        // Documents are added in index order, so list position i matches suffix i.
        this.documentVOList.add(documentVO);
      }

      //Single document
      String dataToSign64 = uri.getQueryParameter(QueryParam.DATA_TO_SIGN.getKey());
      // Whenever the count parameter is present, the unsuffixed document parameters are required
      // too, and that document goes after the indexed ones; a count of "0" leaves just this one.
      byte[] dataToSign = null;
      if(dataToSign64 != null){
        dataToSign = Base64.decodeBase64(dataToSign64.getBytes());
      }

      String typeFile = uri.getQueryParameter(QueryParam.TYPE_FILE.getKey());
      String filename = uri.getQueryParameter(QueryParam.FILENAME.getKey());
      String typeFormatSign = uri.getQueryParameter(QueryParam.TYPE_FORMAT_SIGN.getKey());
      String typeSign = uri.getQueryParameter(QueryParam.TYPE_SIGN.getKey());

      TypeSign signType = TypeSign.ENVELOPED;
      
      // Same required fields as the indexed documents, checked after those have already been
      // added.
      if(dataToSign == null || typeFile == null || filename == null || typeFormatSign == null){
        throw new IllegalArgumentException("Missing required argument.\nTypeFile:"+typeFile+"\nFilename: "+filename+"\nTypeFormatSign: "+typeFormatSign+"\nDecoded dataToSign length:"+(dataToSign!=null?dataToSign.length:"0"));
      }

      if(typeSign != null){
        signType = TypeSign.valueOf(typeSign);
      }else{
        signType = TypeSign.ENVELOPED;
      }

      //Load document
      DocumentVO documentVO = new DocumentVO(
          filename,
          dataToSign,
          TypeFile.valueOf(typeFile),
          TypeFormatSign.valueOf(typeFormatSign),
          signType);

      // With a count of n the list ends with n + 1 entries.
      this.documentVOList.add(documentVO);
    }
  }

  /**
   * Splits on ";", keeps non-empty parts in order and rejoins them with single semicolons, so no
   * leading, trailing or doubled separators remain; null or empty input gives "".
   */
  private String joinSemicolonList(String parmIdDocuments) {

    String result = "";

    if(parmIdDocuments != null && !parmIdDocuments.isEmpty()){

      String[] ids = parmIdDocuments.split(";");
      ArrayList<String> idDocs = new ArrayList<String>();

      for (String s : ids) {
        if(s != null && !s.isEmpty()){
          idDocs.add(s);
        }
      }

      for (int i = 0; i < idDocs.size(); i++) {

        result += idDocs.get(i);

        if(i != idDocs.size()-1){
          result += ";";
        }
      }
    }

    return result;
  }

  /**
   * With a "/talvivan/" segment and one of the "/rest/", "/autenticacion/" or "/firma/" markers,
   * everything up to the first "/talvivan/" is kept plus "/talvivan", e.g. "base/talvivan/rest/x"
   * gives "base/talvivan". Otherwise the text before the first marker found is kept, checked in
   * the order autenticacion, firma, rest, and a URL with no marker is returned unchanged.
   */
  private String extractBaseUrl(String url) {
    if(url.contains("/talvivan/") && (url.contains("/rest/") || url.contains("/autenticacion/") || url.contains("/firma/"))) {
      String[] urlParts = url.split("/talvivan/");
      return urlParts[0] + "/talvivan";
    }else if(url.contains("/autenticacion/")){
      return StringUtils.substringBefore(url, "/autenticacion/");
    }else if(url.contains("/firma/")){
      return StringUtils.substringBefore(url, "/firma/");
    }else if(url.contains("/rest/")){
      return StringUtils.substringBefore(url, "/rest/");
    }else{
      return url;
    }
  }

  /**
   * Rebuilds the query keeping only names not in params, in the order getQueryParameterNames
   * gives; a name that appears more than once keeps only its first value, which is decoded and
   * then encoded again by appendQueryParameter.
   */
  private Uri uriWithoutParams(Uri uri, List<String> params) {
    Set<String> queryParameterNames = uri.getQueryParameterNames();
    Uri.Builder builder = uri.buildUpon().clearQuery();
    for (String parameterName : queryParameterNames) {
      if (!params.contains(parameterName)) {
        builder.appendQueryParameter(parameterName, uri.getQueryParameter(parameterName));
      }
    }
    return builder.build();
  }

  //GETTERS AND SETTERS

  public String getUrlTalvivan() {
    return urlTalvivan;
  }

  public void setUrlTalvivan(String urlTalvivan) {
    this.urlTalvivan = urlTalvivan;
  }

  public String getSessionID() {
    return sessionID;
  }

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public TalvivanOperationMode getOperationMode() {
    return operationMode;
  }

  public void setOperationMode(TalvivanOperationMode operationMode) {
    this.operationMode = operationMode;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getApiPass() {
    return apiPass;
  }

  public void setApiPass(String apiPass) {
    this.apiPass = apiPass;
  }

  public DigitalizedParams getDigitalizedParams() {
    return digitalizedParams;
  }

  public void setDigitalizedParams(DigitalizedParams digitalizedParams) {
    this.digitalizedParams = digitalizedParams;
  }

  public CanvasConfiguration getCanvasConfiguration() {
    return canvasConfiguration;
  }

  public void setCanvasConfiguration(CanvasConfiguration canvasConfiguration) {
    this.canvasConfiguration = canvasConfiguration;
  }

  public List<DocumentVO> getDocumentVOList() {
    return documentVOList;
  }

  /**
   *
   * @return the total number of documents added to the Talvivan params
   */
  public String getNumDocuments(){
    // Counts as a string and gives "0" when the list has been set to null.
    return documentVOList!=null?documentVOList.size()+"":"0";
  }

  public void setDocumentVOList(List<DocumentVO> documentVOList) {
    this.documentVOList = documentVOList;
  }

  public String getIdDocuments() {
    return idDocuments;
  }

  public String getIdSign() {
    return idSign;
  }

  public void setIdSign(String idSign) {
    this.idSign = idSign;
  }

  public void setIdDocuments(String idDocuments) {
    this.idDocuments = idDocuments;
  }

  public String getCAFilter() {
    return caFilter;
  }

  public void setCAFilter(String caFilter) {
    this.caFilter = caFilter;
  }

  public String getSerialNumberFilter() {
    return serialNumberFilter;
  }

  public void setSerialNumberFilter(String serialNumberFilter) {
    this.serialNumberFilter = serialNumberFilter;
  }

  /**
   * The scheme to use when want to redirect for your app
   */
  public String getReturnScheme() {
    return returnScheme;
  }

  /**
   * The scheme to use when want to redirect for your app
   */
  public void setReturnScheme(String returnScheme) {
    this.returnScheme = returnScheme;
  }

  public TalvivanSignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(TalvivanSignatureAlgorithm signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  /**
   * Fix to hide the download document button.
   */
  @Deprecated
  public void setHideAndroidDownloadDocument(String hideAndroidDownloadDocument) {
    this.hideAndroidDownloadDocument = hideAndroidDownloadDocument;
  }

  /**
   * Check if we want to hide the download document button.
   */
  @Deprecated
  public String getHideAndroidDownloadDocument(){
    return hideAndroidDownloadDocument;
  }

  /**
   * Get if we want to show or not the sign position when signing a document.
   */
  public boolean getSignPositionEnable() {
    return signPositionEnable;
  }

  /**
   * Enable or disable the sign position when we use this library.
   */
  public void setSignPositionEnable(boolean signPositionEnable) {
    this.signPositionEnable = signPositionEnable;
  }

  /**
   * Set the title that we want to use in the screen title of the biometric signature.
   */
  public void setBiometricSignatureTitle(String biometricSignatureTitle) {
    this.biometricSignatureTitle = biometricSignatureTitle;
  }

  /**
   * Get the title to use in the biometric screen of the signature.
   */
  public String getBiometricSignatureTitle() {
    return biometricSignatureTitle;
  }

  public String getHideMobileButtons() {
    return hideMobileButtons;
  }

  public void setHideMobileButtons(String hideMobileButtons) {
    this.hideMobileButtons = hideMobileButtons;
  }

  public void setFinishWith(String finishWith) {
    this.finishWith = finishWith;
  }

  public String getFinishWith() {
    return finishWith;
  }

  /**
   * Enable or disable the Native API App to App feature.
   */
  public void setTalvivanNativeApiAppToAppEnabled(boolean talvivanNativeApiAppToAppEnabled) {
    this.talvivanNativeApiAppToAppEnabled = talvivanNativeApiAppToAppEnabled;
  }

  /**
   * Returns true if is enabled the Native API App to App feature.
   */
  public boolean getTalvivanNativeApiAppToAppEnabled(){
    return talvivanNativeApiAppToAppEnabled;
  }

  public Map<String, String> getPolicyParameters() {
    return policyParameters;
  }

  public void setPolicyParameters(HashMap<String, String> policyParameters) {
    this.policyParameters = policyParameters;
  }

  public void setReturnTo(String returnTo) {
    this.returnTo = returnTo;
  }

  public String getReturnTo() {
    return returnTo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Each value written here must be read back in the same position by the Parcel constructor;
    // adding a field means changing both in step.
    parcel.writeString(urlTalvivan);
    parcel.writeParcelable(operationMode, i);
    parcel.writeString(sessionID);
    parcel.writeString(idDocuments);
    parcel.writeString(apiKey);
    parcel.writeString(apiPass);
    parcel.writeParcelable(digitalizedParams, i);
    parcel.writeParcelable(canvasConfiguration, i);
    // The list is written as typed entries, so DocumentVO.CREATOR must be able to read back each
    // one.
    parcel.writeTypedList(documentVOList);
    parcel.writeSerializable(policyParameters);
    parcel.writeString(idSign);
    parcel.writeString(serialNumberFilter);
    parcel.writeString(caFilter);
    parcel.writeString(returnScheme);
    // Booleans go out as 1 or 0 and are read back as true only for 1.
    parcel.writeInt(talvivanNativeApiAppToAppEnabled? 1 : 0);
    parcel.writeString(hideAndroidDownloadDocument);
    parcel.writeInt(signPositionEnable?1:0);
    parcel.writeParcelable(signatureAlgorithm, i);
    parcel.writeString(biometricSignatureTitle);
    parcel.writeString(hideMobileButtons);
    parcel.writeString(finishWith);
    parcel.writeString(returnTo);
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
   * value.
   */
  public TalvivanParams(Parcel parcel) {
    urlTalvivan = parcel.readString();
    operationMode = parcel.readParcelable(TalvivanOperationMode.class.getClassLoader());
    sessionID = parcel.readString();
    idDocuments = parcel.readString();
    apiKey = parcel.readString();
    apiPass = parcel.readString();
    digitalizedParams = parcel.readParcelable(DigitalizedParams.class.getClassLoader());
    canvasConfiguration = parcel.readParcelable(CanvasConfiguration.class.getClassLoader());
    // Appends into the list created by the field initializer, which runs before this constructor
    // body, so the list is never null here.
    parcel.readTypedList(documentVOList, DocumentVO.CREATOR);
    // The cast is unchecked; it relies on writeToParcel having written a HashMap of strings.
    policyParameters = (HashMap<String, String>) parcel.readSerializable();
    idSign = parcel.readString();
    serialNumberFilter = parcel.readString();
    caFilter = parcel.readString();
    returnScheme = parcel.readString();
    talvivanNativeApiAppToAppEnabled = parcel.readInt()==1;
    hideAndroidDownloadDocument = parcel.readString();
    signPositionEnable = parcel.readInt()==1;
    signatureAlgorithm = parcel.readParcelable(TalvivanSignatureAlgorithm.class.getClassLoader());
    biometricSignatureTitle = parcel.readString();
    hideMobileButtons = parcel.readString();
    finishWith = parcel.readString();
    returnTo = parcel.readString();
  }
}
