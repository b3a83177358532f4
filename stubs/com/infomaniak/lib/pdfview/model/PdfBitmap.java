// Stand-in for infomaniak's pdfview library (com.infomaniak.lib.pdfview.model.PdfBitmap), written
// from its callers: a signature placed on a page of a PDF, at a point in that page's PDF coordinates.
package com.infomaniak.lib.pdfview.model;

public class PdfBitmap {

    private final int pageNumber;
    private final int pdfX;
    private final int pdfY;

    public PdfBitmap(int pageNumber, int pdfX, int pdfY) {
        this.pageNumber = pageNumber;
        this.pdfX = pdfX;
        this.pdfY = pdfY;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPdfX() {
        return pdfX;
    }

    public int getPdfY() {
        return pdfY;
    }
}
