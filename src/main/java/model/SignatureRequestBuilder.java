package model;

import com.talvivan.lib.bean.DocumentPageHash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Compone la peticion de firma biometrica que se cifra con el certificado del documento: el sello
 * de tiempo y los hashes de pagina que dio el servidor, y los datos biometricos.
 */
public class SignatureRequestBuilder {

    private String timestamp;
    private String rsaPublicKey;
    private List pageHashes;
    private String data;

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public void setPageHashes(List pageHashes) {
        this.pageHashes = pageHashes;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The certificate the request is encrypted for, as the server gave it (PEM or Base64 DER).
     */
    public String build() {
        return rsaPublicKey;
    }

    /**
     * {timestamp, pageHash: [{pageHash, pageNumber}...], data}.
     */
    public JSONObject buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        JSONArray hashes = new JSONArray();
        if (pageHashes != null) {
            for (Object pageHash : pageHashes) {
                hashes.put(((DocumentPageHash) pageHash).toJson());
            }
        }
        json.put("pageHash", hashes);
        json.put("data", data);
        return json;
    }
}
