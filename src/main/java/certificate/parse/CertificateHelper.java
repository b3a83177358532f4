package certificate.parse;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Utilidades para codificar, leer y usar certificados X.509.
 */
public class CertificateHelper {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    /**
     * PEM of a DER certificate: the armor lines around its Base64 in lines of 64 characters.
     */
    public static String toPem(byte[] der) {
        String body = new Base64(64, "\n".getBytes()).encodeToString(der);
        return BEGIN + "\n" + body + END + "\n";
    }

    /**
     * Signs the data with the key. The data is hashed by the algorithm; a null algorithm means
     * SHA1withRSA, the default of the signature parameters.
     */
    public static byte[] sign(PrivateKey privateKey, byte[] data, String algorithm) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(algorithm != null ? algorithm : "SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    /**
     * Fills the entity with the owner, issuer and validity of the certificate given as PEM, with or
     * without its armor lines.
     */
    public static void parseCertificate(CertificateEntity certificateEntity, String pem) throws GenericException {
        try {
            byte[] der = Base64.decodeBase64(pem.replace(BEGIN, "").replace(END, ""));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));

            X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());

            certificateEntity.setCertificateFullName(value(subject, BCStyle.CN));
            certificateEntity.setCertificateName(value(subject, BCStyle.GIVENNAME));
            certificateEntity.setCertificateSurnames(value(subject, BCStyle.SURNAME));
            certificateEntity.setCertificateNationalId(value(subject, BCStyle.SERIALNUMBER));
            certificateEntity.setCertificateCountry(value(subject, BCStyle.C));
            certificateEntity.setCertificateOrganization(value(subject, BCStyle.O));
            certificateEntity.setCertificateEmail(value(subject, BCStyle.E));
            certificateEntity.setCertificatePosition(value(subject, BCStyle.T));
            certificateEntity.setCertificateCa(value(issuer, BCStyle.CN));
            certificateEntity.setCreationDate(certificate.getNotBefore());
            certificateEntity.setExpirationDate(certificate.getNotAfter());
        } catch (CertificateException | RuntimeException e) {
            throw new GenericException(ErrorCode.ERROR_WITH_CERTIFICATE, e);
        }
    }

    /**
     * The first value of the attribute in the name, or null when the name lacks it.
     */
    private static String value(X500Name name, ASN1ObjectIdentifier attribute) {
        RDN[] rdns = name.getRDNs(attribute);
        if (rdns.length == 0) {
            return null;
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }
}
