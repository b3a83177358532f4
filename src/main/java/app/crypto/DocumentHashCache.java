package app.crypto;

import com.talvivan.lib.bean.DocumentHash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache, por identificador de documento, de los datos de hash que el servidor da para cada
 * documento.
 */
public class DocumentHashCache {

    private static DocumentHashCache instance;

    private final Map<String, DocumentHash> hashes = new HashMap<String, DocumentHash>();

    public static DocumentHashCache getInstance() {
        if (instance == null) {
            instance = new DocumentHashCache();
        }
        return instance;
    }

    /**
     * A document already held is replaced by the newer data.
     */
    public void addAll(List<DocumentHash> documentHashes) {
        for (DocumentHash documentHash : documentHashes) {
            hashes.put(documentHash.getDocumentId(), documentHash);
        }
    }

    public DocumentHash get(String documentId) {
        return hashes.get(documentId);
    }
}
