package com.talvivan.lib.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;

import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.enumerators.TalvivanSignatureAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the link's parameters become TalvivanParams. */
@RunWith(RobolectricTestRunner.class)
public class TalvivanParamsTest {

    /**
     * completeWithUri returns null when it accepts the link and something non-null when it refuses
     * it, as the last test shows.
     */
    private static TalvivanParams read(String query) {
        TalvivanParams params = new TalvivanParams();
        assertNull(params.completeWithUri(Uri.parse("talvivan://?" + query)));
        return params;
    }

    @Test
    public void serviceUrlIsUrlTalvivanElseTheUrlCutBeforeItsController() {
        // urlTalvivan wins over url. Without it, url is cut before /firma, /autenticacion or
        // /rest. The last case cuts at /firma even though the path also holds a talvivan segment.
        assertEquals("http://h/sv", read("op=sign&urlTalvivan=http://h/sv&url=http://other/x/firma/p").getUrlTalvivan());
        assertEquals("http://h/sv", read("op=sign&url=http://h/sv/firma/page").getUrlTalvivan());
        assertEquals("http://h/sv", read("op=auth&url=http://h/sv/autenticacion/page").getUrlTalvivan());
        assertEquals("http://h/sv", read("op=sign&url=http://h/sv/rest/services/x").getUrlTalvivan());
        assertEquals("http://h/a/talvivan", read("op=sign&url=http://h/a/talvivan/b/firma/p").getUrlTalvivan());
    }

    @Test
    public void documentsOperationAndAlgorithm() {
        // Empty entries between semicolons are dropped: ";D1;;D2;" becomes "D1;D2". With no
        // signatureAlgorithm given, SHA1withRSA is used.
        TalvivanParams p = read("op=auth&urlTalvivan=u&idDocuments=;D1;;D2;");
        assertEquals("D1;D2", p.getIdDocuments());
        assertEquals(TalvivanOperationMode.auth, p.getOperationMode());
        assertEquals(TalvivanSignatureAlgorithm.SHA1withRSA, p.getSignatureAlgorithm());
        assertEquals(TalvivanSignatureAlgorithm.SHA256withRSA, read("op=sign&urlTalvivan=u&signatureAlgorithm=SHA256withRSA").getSignatureAlgorithm());
    }

    @Test
    public void numDocumentsIndexedDocumentsFromZeroThenTheSingleOne() {
        // numDocuments=1 is outgrown: the indexed _0 document and the unindexed one make "2", and
        // the indexed one comes first in the list.
        TalvivanParams p = read("op=sign&urlTalvivan=u&numDocuments=1"
                + "&dataToSign_0=QQ==&typeFile_0=PDF&filename_0=a.pdf&typeFormatSign_0=PDF_PKCS7"
                + "&dataToSign=Qg==&typeFile=PDF&filename=b.pdf&typeFormatSign=PDF_PKCS7");
        assertEquals("2", p.getNumDocuments());
        assertEquals("a.pdf", p.getDocumentVOList().get(0).getFilename());
    }

    @Test
    public void aParcelGivesBackTheLinksParameters() {
        Parcel parcel = Parcel.obtain();
        // The parcel is written, rewound to position 0 before CREATOR reads it, then recycled.
        read("op=sign&urlTalvivan=u&signatureAlgorithm=SHA256withRSA&biometricSignatureTitle=T&hideMobileButtons=true"
                + "&finishWith=F&returnTo=https://caller/back").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TalvivanParams p = (TalvivanParams) TalvivanParams.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(TalvivanSignatureAlgorithm.SHA256withRSA, p.getSignatureAlgorithm());
        assertEquals("T", p.getBiometricSignatureTitle());
        assertEquals("true", p.getHideMobileButtons());
        assertEquals("F", p.getFinishWith());
        assertEquals("https://caller/back", p.getReturnTo());
    }

    @Test
    public void penColourFromItsThreeParts() {
        // Each part from 0 to 1 is scaled to 0..255: 1 gives 255, 0.5 gives 128, 0 gives 0. One
        // part out of range (green -1) makes the whole colour black.
        assertEquals(Color.rgb(255, 128, 0), read("op=pen&urlTalvivan=u&signRed=1&signGreen=0.5&signBlue=0").getCanvasConfiguration().getStrokeColor());
        assertEquals(Color.BLACK, read("op=pen&urlTalvivan=u&signRed=1&signGreen=-1&signBlue=0").getCanvasConfiguration().getStrokeColor());
    }

    @Test
    public void returnToKeepsTheRestOfTheQueryButTheKnownParameters() {
        // returnTo keeps the caller's own x and y parameters but loses idDocuments, which the link
        // itself uses.
        TalvivanParams p = read("op=sign&urlTalvivan=u&returnTo=https://caller/back?x=1&y=2&idDocuments=D1");
        assertEquals("https://caller/back?x=1&y=2", p.getReturnTo());
    }

    @Test
    public void aLinkWithoutOperationOrUrlIsRefused() {
        // A link lacking op, or lacking any URL, gets a non-null answer.
        assertNotNull(new TalvivanParams().completeWithUri(Uri.parse("talvivan://?urlTalvivan=u")));
        assertNotNull(new TalvivanParams().completeWithUri(Uri.parse("talvivan://?op=sign")));
    }
}
