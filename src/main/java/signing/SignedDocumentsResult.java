package signing;

import com.talvivan.lib.bean.DocumentHash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de hash de los documentos de una sesion, tal como los devuelve el servidor (op=requestHash).
 */
public class SignedDocumentsResult {

    private final List<DocumentHash> documentHashList = new ArrayList<DocumentHash>();

    public List<DocumentHash> getDocumentHashList() {
        return documentHashList;
    }

    /**
     * The answer is one document object ({documentId, timestamp, rsaPublicKey, tsaResponse,
     * pageHash}), or holds them under "documents", as a list or a single object.
     */
    public void parseJson(JSONObject json) throws JSONException {
        documentHashList.clear();
        if (json.has("documents")) {
            Object documents = json.get("documents");
            if (documents instanceof JSONArray) {
                JSONArray list = (JSONArray) documents;
                for (int i = 0; i != list.length(); i++) {
                    add(list.getJSONObject(i));
                }
            } else {
                add((JSONObject) documents);
            }
        } else {
            add(json);
        }
    }

    private void add(JSONObject json) throws JSONException {
        DocumentHash documentHash = new DocumentHash();
        documentHash.fromJson(json);
        documentHashList.add(documentHash);
    }
}
