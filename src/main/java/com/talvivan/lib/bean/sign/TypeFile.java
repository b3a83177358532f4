/*
 * Maps file kinds to a mime type and a file extension, looks a kind up from either string, and
 * parcels a kind as its ordinal. Both lookups walk values() in declaration order and stop at the
 * first match. When two constants share a string, the one declared earlier wins, and anything
 * unmatched becomes OTHER. Because ordinals carry the value across a Parcel, the order of the
 * constants fixes the parcelled form as well as lookup precedence. isImagen tests a fixed set of
 * constants, not the mime type.
 */
package com.talvivan.lib.bean.sign;

import android.os.Parcel;
import android.os.Parcelable;

public enum TypeFile implements Parcelable {
    /**
     * The uppercase constants come first, so lookups that scan values() find them before lowercase
     * ones with the same extension or mime type; for example, PDF is found before pdf.
     */
    XML("text/xml", ".xml"),
    TXT("text/plain", ".txt"),
    PDF("application/pdf", ".pdf"),
    HTML("text/html", ".html"),
    PNG("image/png", ".png"),
    JPG("image/jpg", ".jpg"),
    GIF("image/gif", ".gif"),
    RDF("text/rtf", ".rtf"),
    /**
     * OTHER is the fallback of both lookups and shares the empty extension with hash.
     * getFromExtension("") returns OTHER because OTHER is declared first.
     */
    OTHER("file", ""),
    _323("text/h323", ".323"),
    acx("application/internet-property-stream", ".acx"),
    ai("application/postscript", ".ai"),
    aif("audio/x-aiff", ".aif"),
    aifc("audio/x-aiff", ".aifc"),
    aiff("audio/x-aiff", ".aiff"),
    asf("video/x-ms-asf", ".asf"),
    asr("video/x-ms-asf", ".asr"),
    asx("video/x-ms-asf", ".asx"),
    au("audio/basic", ".au"),
    avi("video/x-msvideo", ".avi"),
    axs("application/olescript", ".axs"),
    bas("text/plain", ".bas"),
    bcpio("application/x-bcpio", ".bcpio"),
    bin("application/octet-stream", ".bin"),
    bmp("image/bmp", ".bmp"),
    c("text/plain", ".c"),
    cat("application/vnd.ms-pkiseccat", ".cat"),
    cdf("application/x-cdf", ".cdf"),
    cer("application/x-x509-ca-cert", ".cer"),
    /**
     * Named clazz because class is a Java keyword; its extension is still .class.
     */
    clazz("application/octet-stream", ".class"),
    clp("application/x-msclip", ".clp"),
    cmx("image/x-cmx", ".cmx"),
    cod("image/cis-cod", ".cod"),
    cpio("application/x-cpio", ".cpio"),
    crd("application/x-mscardfile", ".crd"),
    crl("application/pkix-crl", ".crl"),
    crt("application/x-x509-ca-cert", ".crt"),
    csh("application/x-csh", ".csh"),
    css("text/css", ".css"),
    dcr("application/x-director", ".dcr"),
    der("application/x-x509-ca-cert", ".der"),
    dir("application/x-director", ".dir"),
    dll("application/x-msdownload", ".dll"),
    dms("application/octet-stream", ".dms"),
    doc("application/msword", ".doc"),
    dot("application/msword", ".dot"),
    dvi("application/x-dvi", ".dvi"),
    dxr("application/x-director", ".dxr"),
    eps("application/postscript", ".eps"),
    etx("text/x-setext", ".etx"),
    evy("application/envoy", ".evy"),
    exe("application/octet-stream", ".exe"),
    fif("application/fractals", ".fif"),
    flr("x-world/x-vrml", ".flr"),
    gif("image/gif", ".gif"),
    gtar("application/x-gtar", ".gtar"),
    gz("application/x-gzip", ".gz"),
    h("text/plain", ".h"),
    /**
     * getFromExtension can never return this constant, since OTHER comes first with the same empty
     * extension. getFromMimeType("text/plain") returns TXT before reaching it.
     */
    hash("text/plain", ""),
    hdf("application/x-hdf", ".hdf"),
    hlp("application/winhlp", ".hlp"),
    hqx("application/mac-binhex40", ".hqx"),
    hta("application/hta", ".hta"),
    htc("text/x-component", ".htc"),
    htm("text/html", ".htm"),
    html("text/html", ".html"),
    htt("text/webviewhtml", ".htt"),
    ico("image/x-icon", ".ico"),
    ief("image/ief", ".ief"),
    iii("application/x-iphone", ".iii"),
    ins("application/x-internet-signup", ".ins"),
    isp("application/x-internet-signup", ".isp"),
    jfif("image/pipeg", ".jfif"),
    jpe("image/jpeg", ".jpe"),
    jpeg("image/jpeg", ".jpeg"),
    jpg("image/jpeg", ".jpg"),
    js("application/x-javascript", ".js"),
    latex("application/x-latex", ".latex"),
    lha("application/octet-stream", ".lha"),
    lsf("video/x-la-asf", ".lsf"),
    lsx("video/x-la-asf", ".lsx"),
    lzh("application/octet-stream", ".lzh"),
    m13("application/x-msmediaview", ".m13"),
    m14("application/x-msmediaview", ".m14"),
    m3u("audio/x-mpegurl", ".m3u"),
    man("application/x-troff-man", ".man"),
    mdb("application/x-msaccess", ".mdb"),
    me("application/x-troff-me", ".me"),
    mht("message/rfc822", ".mht"),
    mhtml("message/rfc822", ".mhtml"),
    mid("audio/mid", ".mid"),
    mny("application/x-msmoney", ".mny"),
    mov("video/quicktime", ".mov"),
    movie("video/x-sgi-movie", ".movie"),
    mp2("video/mpeg", ".mp2"),
    mp3("audio/mpeg", ".mp3"),
    mpa("video/mpeg", ".mpa"),
    mpe("video/mpeg", ".mpe"),
    mpeg("video/mpeg", ".mpeg"),
    mpg("video/mpeg", ".mpg"),
    mpp("application/vnd.ms-project", ".mpp"),
    mpv2("video/mpeg", ".mpv2"),
    ms("application/x-troff-ms", ".ms"),
    mvb("application/x-msmediaview", ".mvb"),
    nws("message/rfc822", ".nws"),
    oda("application/oda", ".oda"),
    p10("application/pkcs10", ".p10"),
    p12("application/x-pkcs12", ".p12"),
    p7b("application/x-pkcs7-certificates", ".p7b"),
    p7c("application/x-pkcs7-mime", ".p7c"),
    p7m("application/x-pkcs7-mime", ".p7m"),
    p7r("application/x-pkcs7-certreqresp", ".p7r"),
    p7s("application/x-pkcs7-signature", ".p7s"),
    pbm("image/x-portable-bitmap", ".pbm"),
    pdf("application/pdf", ".pdf"),
    pfx("application/x-pkcs12", ".pfx"),
    pgm("image/x-portable-graymap", ".pgm"),
    pko("application/ynd.ms-pkipko", ".pko"),
    pma("application/x-perfmon", ".pma"),
    pmc("application/x-perfmon", ".pmc"),
    pml("application/x-perfmon", ".pml"),
    pmr("application/x-perfmon", ".pmr"),
    pmw("application/x-perfmon", ".pmw"),
    pnm("image/x-portable-anymap", ".pnm"),
    pot("application/vnd.ms-powerpoint", ".pot"),
    ppm("image/x-portable-pixmap", ".ppm"),
    pps("application/vnd.ms-powerpoint", ".pps"),
    ppt("application/vnd.ms-powerpoint", ".ppt"),
    prf("application/pics-rules", ".prf"),
    ps("application/postscript", ".ps"),
    pub("application/x-mspublisher", ".pub"),
    qt("video/quicktime", ".qt"),
    ra("audio/x-pn-realaudio", ".ra"),
    ram("audio/x-pn-realaudio", ".ram"),
    ras("image/x-cmu-raster", ".ras"),
    rgb("image/x-rgb", ".rgb"),
    rmi("audio/mid", ".rmi"),
    roff("application/x-troff", ".roff"),
    rtf("application/rtf", ".rtf"),
    rtx("text/richtext", ".rtx"),
    scd("application/x-msschedule", ".scd"),
    sct("text/scriptlet", ".sct"),
    setpay("application/set-payment-initiation", ".setpay"),
    setreg("application/set-registration-initiation", ".setreg"),
    sh("application/x-sh", ".sh"),
    shar("application/x-shar", ".shar"),
    sit("application/x-stuffit", ".sit"),
    snd("audio/basic", ".snd"),
    spc("application/x-pkcs7-certificates", ".spc"),
    spl("application/futuresplash", ".spl"),
    src("application/x-wais-source", ".src"),
    sst("application/vnd.ms-pkicertstore", ".sst"),
    stl("application/vnd.ms-pkistl", ".stl"),
    stm("text/html", ".stm"),
    svg("image/svg+xml", ".svg"),
    sv4cpio("application/x-sv4cpio", ".sv4cpio"),
    sv4crc("application/x-sv4crc", ".sv4crc"),
    swf("application/x-shockwave-flash", ".swf"),
    t("application/x-troff", ".t"),
    tar("application/x-tar", ".tar"),
    tcl("application/x-tcl", ".tcl"),
    tex("application/x-tex", ".tex"),
    texi("application/x-texinfo", ".texi"),
    texinfo("application/x-texinfo", ".texinfo"),
    tgz("application/x-compressed", ".tgz"),
    tif("image/tiff", ".tif"),
    tiff("image/tiff", ".tiff"),
    tr("application/x-troff", ".tr"),
    trm("application/x-msterminal", ".trm"),
    tsv("text/tab-separated-values", ".tsv"),
    txt("text/plain", ".txt"),
    uls("text/iuls", ".uls"),
    ustar("application/x-ustar", ".ustar"),
    vcf("text/x-vcard", ".vcf"),
    vrml("x-world/x-vrml", ".vrml"),
    wav("audio/x-wav", ".wav"),
    wcm("application/vnd.ms-works", ".wcm"),
    wdb("application/vnd.ms-works", ".wdb"),
    wks("application/vnd.ms-works", ".wks"),
    wmf("application/x-msmetafile", ".wmf"),
    wps("application/vnd.ms-works", ".wps"),
    wri("application/x-mswrite", ".wri"),
    wrl("x-world/x-vrml", ".wrl"),
    wrz("x-world/x-vrml", ".wrz"),
    xaf("x-world/x-vrml", ".xaf"),
    xbm("image/x-xbitmap", ".xbm"),
    xla("application/vnd.ms-excel", ".xla"),
    xlc("application/vnd.ms-excel", ".xlc"),
    xlm("application/vnd.ms-excel", ".xlm"),
    xls("application/vnd.ms-excel", ".xls"),
    xlt("application/vnd.ms-excel", ".xlt"),
    xlw("application/vnd.ms-excel", ".xlw"),
    xof("x-world/x-vrml", ".xof"),
    xpm("image/x-xpixmap", ".xpm"),
    xwd("image/x-xwindowdump", ".xwd"),
    z("application/x-compress", ".z"),
    zip("application/zip", ".zip");

    /**
     * Each constant travels as its ordinal, and createFromParcel reads it back by index. Adding or
     * moving constants anywhere but the end changes what older parcels decode to. An index out of
     * range throws ArrayIndexOutOfBoundsException.
     */
    public static final Parcelable.Creator<TypeFile> CREATOR = new Parcelable.Creator<TypeFile>() {
        @Override
        public TypeFile createFromParcel(Parcel source) {
            return TypeFile.values()[(source.readInt())];
        }

        @Override
        public TypeFile[] newArray(int size) {
            return new TypeFile[size];
        }
    };

    /**
     * Set once in the constructor and never changed, since no setters exist, so each constant's
     * pair is fixed.
     */
    private String _mimetype;
    private String _extension;

    TypeFile(String mimetype, String extension) {
        this._mimetype = mimetype;
        this._extension = extension;
    }

    /**
     * Returns the first constant, in declaration order, whose extension matches while ignoring
     * case, and OTHER when none does. The leading dot is part of the match: ".PDF" returns PDF,
     * while "pdf" matches nothing and gives OTHER. A null argument never matches, because
     * equalsIgnoreCase(null) is false, so it also gives OTHER.
     */
    public static TypeFile getFromExtension(String extension) {
        TypeFile[] types = TypeFile.values();
        for (TypeFile type : types) {
            if (type._extension.equalsIgnoreCase(extension)) {
                return type;
            }
        }
        return OTHER;
    }

    /**
     * Uses the same first-match scan on the mime type: "image/jpeg" returns jpe, the first
     * constant declared with it, and "image/jpg" returns JPG. Because several constants share a
     * mime type, getFromMimeType(t.getMimetype()) need not return t; for jpeg it returns jpe.
     */
    public static TypeFile getFromMimeType(String mimetype) {
        TypeFile[] types = TypeFile.values();
        for (TypeFile type : types) {
            if (type._mimetype.equalsIgnoreCase(mimetype)) {
                return type;
            }
        }
        return OTHER;
    }

    public String getExtension() {
        return _extension;
    }

    public String getMimetype() {
        return _mimetype;
    }

    /**
     * Returns the declared constant name, such as "_323" or "clazz", not the extension.
     */
    public String getName() {
        return name();
    }

    /**
     * Compares by identity against JPG, PNG, bmp, gif and tiff only. Constants such as jpeg, tif
     * or GIF give false even though their mime types are images.
     */
    public boolean isImagen() {
        return this.equals(JPG) || this.equals(PNG) || this.equals(bmp) || this.equals(gif) || this.equals(tiff) || this.equals(JPG);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is the zero-based position, so XML writes 0 and zip writes the last index.
        dest.writeInt(this.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
