package com.talvivan.lib.bean.sign;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Enumeration of SIGNATURE-FORMAT supported by the server.
 * 
 * @see com.talvivan.lib.bean.sign.TypeFormatSign#XMLSIG_ENVELOPING
 * @see com.talvivan.lib.bean.sign.TypeFormatSign#XADES_EPES_ENVELOPED
 * @see com.talvivan.lib.bean.sign.TypeFormatSign#CMS
 * @see com.talvivan.lib.bean.sign.TypeFormatSign#PDF_PKCS7
 * @see com.talvivan.lib.bean.sign.TypeFormatSign#DIGITALIZED_SIGN
 * 
 */
public enum TypeFormatSign implements Parcelable {

	/*
     * Enveloping signature. This signature is based on the standard XMLDSIG.
     */
    XMLSIG_ENVELOPING('1'),
    
    /**
     * This signature is based on the standard XADES.
     */
    XADES_EPES_ENVELOPED('2'),
    
    /**
     * Generates a CMS-signature (binary). This signature is based on the
     * standard CMS.
     */
    CMS('3'),

    /**
     * Signs the content of a PDF-document. This signature is based on the
     * standard PKCS7.
     */
    PDF_PKCS7('4'),

    /**
     * XADES-T. This signature is based on the standard XADES-T.
     */
    XADES_T_ENVELOPED('5'),

    /**
     * XADES-XL. This signature is based on the standard XADES-XL.
     */
    XADES_XL_ENVELOPED('6'),

    /**
     * XADES-A. This signature is based on the standard XADES-A.
     */
    XADES_A_ENVELOPED('7'),

    CMS_DETACHED('8'),
    CMS_ATTACHED('9'),

    /**
     * CADES-BES. This signature is based on the standard CADES-BES.
     */
    CAdES_BES('A'),

    /**
     * CADES-EPES. This signature is based on the standard CADES-EPES.
     */
    CAdES_EPES('B'),

    /**
     * CADES-T. This signature is based on the standard CADES-T.
     */
    CAdES_T('C'),

    /**
     * CADES-C. This signature is based on the standard CADES-C.
     */
    CAdES_C('D'),

    /**
     * CAdES-XL. This signature is based on the standard CAdES-XL.
     */
    CAdES_XL('E'),

    /**
     * CAdES-A. This signature is based on the standard CADES-A.
     */
    CAdES_A('F'),

    /**
     * PAdES-BASIC. This signature is based on the standard PAdES-BASIC.
     */
    PAdES_BASIC('G'),

    /**
     * PAdES-BES. This signature is based on the standard PAdES-BES.
     */
    PAdES_BES('H'),

    /**
     * PAdES-EPES. This signature is based on the standard PAdES-EPES.
     */
    PAdES_EPES('I'),

    /**
     * PAdES-LTV. This signature is based on the standard PAdES-LTV.
     */
    PAdES_LTV('J'),

    /**
     * PDF PKCS7 T. This signature is based on the standard PDF PKCS7 T.
     */
    PDF_PKCS7_T('K'),
    
    /**
     * XMLDSIG. This signature is based on the standard XMLDSIG.
     */
    XMLDSIG('L'),

    /**
     * Digitalize the handwritting signature. You have to provide the
     * PNG-image.
     */
    DIGITALIZED_SIGN('M'),

    /**
     * Type of signature for Signer-Interfaces with a biometric signhandler
     * installed.
     */
    BIOMETRIC_SIGN('X');

    /**
     * The code is what the JSON adapter sends as "code". Codes run '1' to '9', then 'A' to 'M',
     * then 'X', and each one is used only once.
     */
    private Character code;

    private TypeFormatSign(Character code) {
        this.code = code;
    }

    public Character getCode() {
        return code;
    }

    public String getName() {
        return name();
    }

    /**
     * Serializes the sign type as a JSON object with its name and code. Reading is not supported.
     */
    public static TypeAdapter<TypeFormatSign> getJsonTypeAdapter() {
        return new TypeAdapter<TypeFormatSign>() {

            @Override
            public TypeFormatSign read(JsonReader reader) {
                return null;
            }

            @Override
            public void write(JsonWriter writer, TypeFormatSign signature) throws IOException {

                // A null sign type is written as JSON null instead of an object.
                if (signature == null) {
                    writer.nullValue();
                    return;
                }

                writer.beginObject();
                writer.name("name");
                writer.value(signature.getName());
                writer.name("code");
                // Concatenating with "" turns the Character into a one-character string, so CMS is
                // written as {"name":"CMS","code":"3"}.
                writer.value("" + signature.getCode());
                writer.endObject();
            }
        };
    }

    public static boolean isCades(TypeFormatSign signature) {
        // Constants are compared by identity, so a null argument returns false.
        return signature == CAdES_BES || signature == CAdES_EPES || signature == CAdES_C || signature == CAdES_T || signature == CAdES_XL || signature == CAdES_A;
    }

    public static boolean isXades(TypeFormatSign signature) {
        // XMLDSIG counts as XAdES here, while XMLSIG_ENVELOPING does not. A null argument returns
        // false.
        return XADES_EPES_ENVELOPED.equals(signature) || XADES_T_ENVELOPED.equals(signature) || XADES_XL_ENVELOPED.equals(signature) || XADES_A_ENVELOPED.equals(signature)
                || XMLDSIG.equals(signature);
    }

    public static String stringValue(TypeFormatSign value) {

        // The argument must not be null, because value.equals throws NullPointerException before
        // any branch is tried.
        if (value.equals(XMLSIG_ENVELOPING)) {
            return "XMLSIG_ENVELOPING";
        } else if (value.equals(XADES_EPES_ENVELOPED)) {
            return "XADES_EPES_ENVELOPED";
        } else if (value.equals(CMS)) {
            return "CMS";
        } else if (value.equals(PDF_PKCS7)) {
            return "PDF_PKCS7";
        } else if (value.equals(XADES_T_ENVELOPED)) {
            return "XADES_T_ENVELOPED";
        } else if (value.equals(XADES_XL_ENVELOPED)) {
            return "XADES_XL_ENVELOPED";
        } else if (value.equals(XADES_A_ENVELOPED)) {
            return "XADES_A_ENVELOPED";
        } else if (value.equals(CMS_DETACHED)) {
            return "CMS_DETACHED";
        } else if (value.equals(CMS_ATTACHED)) {
            return "CMS_ATTACHED";
        } else if (value.equals(CAdES_BES)) {
            return "CAdES_BES";
        } else if (value.equals(CAdES_EPES)) {
            return "CAdES_EPES";
        } else if (value.equals(CAdES_T)) {
            return "CAdES_T";
        } else if (value.equals(CAdES_C)) {
            return "CAdES_C";
        } else if (value.equals(CAdES_XL)) {
            return "CAdES_XL";
        } else if (value.equals(CAdES_A)) {
            return "CAdES_A";
        } else if (value.equals(PAdES_BASIC)) {
            return "PAdES_BASIC";
        } else if (value.equals(PAdES_BES)) {
            return "PAdES_BES";
        } else if (value.equals(PAdES_EPES)) {
            return "PAdES_EPES";
        } else if (value.equals(PAdES_LTV)) {
            return "PAdES_LTV";
        } else if (value.equals(PDF_PKCS7_T)) {
            return "PDF_PKCS7_T";
        } else if (value.equals(XMLDSIG)) {
            return "XMLDSIG";
        } else if (value.equals(DIGITALIZED_SIGN)) {
            return "DIGITALIZED_SIGN";
        } else if (value.equals(BIOMETRIC_SIGN)) {
            return "BIOMETRIC_SIGN";
        } else {
            return "UNKNOWN";
        }
    }

    public static final Parcelable.Creator<TypeFormatSign> CREATOR = new Parcelable.Creator<TypeFormatSign>() {
        @Override
        public TypeFormatSign createFromParcel(Parcel in) {
            // Reads back the ordinal written by writeToParcel, not the code character. Reordering
            // or inserting constants therefore changes which constant a parcelled value comes back
            // as. An index outside values() throws ArrayIndexOutOfBoundsException.
            return TypeFormatSign.values()[in.readInt()];
        }

        @Override
        public TypeFormatSign[] newArray(int size) {
            return new TypeFormatSign[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, so this must stay paired with createFromParcel, which uses it as an
        // index into values().
        dest.writeInt(ordinal());
    }
}
