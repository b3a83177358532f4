/*
 * Pairs a path string with a DocumentVO. The filename, policy, file type and data-to-sign getters
 * all read from the document, so they throw NullPointerException when it is null. The path is
 * stored separately and may differ from anything in the document.
 */
package com.talvivan.app.utils;

import com.talvivan.lib.bean.sign.Policy;
import com.talvivan.lib.bean.sign.TypeFile;
import com.talvivan.lib.bean.vo.DocumentVO;

public class DocPath {
    private DocumentVO documentVO;
    private String path;

    public DocPath(String path, DocumentVO documentVO) {
        this.path = path;
        this.documentVO = documentVO;
    }

    public String getPath() {
        return path;
    }

    public DocumentVO getDocumentVO() {
        return documentVO;
    }

    public String getFilename() {
        return documentVO.getFilename();
    }

    public Policy getPolicy(){
        return documentVO.getPolicy();
    }

    public TypeFile getTypeFile(){
        return documentVO.getTypeFile();
    }

    public byte[] getDataToSign(){
        return documentVO.getDataToSign();
    }
}
