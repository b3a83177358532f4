package keychain;

import android.content.Context;
import android.os.Build;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.exceptions.GenericException;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler de los certificados instalados en el KeyChain de Android. El certificado se elige en el
 * selector del sistema (KeyChainHelper.chooseKeyAlias), que deja su alias en la entidad.
 */
public class KeyChainProvider extends CertificateHandler {

    @Override
    public String getName() {
        return "KeyChainProvider";
    }

    @Override
    public String getType() {
        return TYPE_KEYCHAIN;
    }

    /**
     * The system protects the key; no password is asked.
     */
    @Override
    public boolean isRequirePass() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The KeyChain does not list its certificates without the user: one entry stands for it, and
     * choosing it opens the system picker.
     */
    @Override
    public List<CertificateEntity> loadCertificates(Context context) {
        List<CertificateEntity> result = new ArrayList<CertificateEntity>();
        CertificateEntity cert = new CertificateEntity("KeyChain", this);
        cert.setCategory(CertificateCategory.KEYCHAIN);
        result.add(cert);
        return result;
    }

    @Override
    public String authenticate(Context context, CertificateEntity certificateEntity, String pin) throws GenericException {
        return getCertificatePEM(context, certificateEntity, pin);
    }

    /**
     * Returns the Base64 body of the chosen certificate; the entity keeps the full PEM.
     */
    @Override
    public String getCertificatePEM(Context context, CertificateEntity certificateEntity, String token) throws GenericException {
        String entirePem = KeyChainHelper.getCertificateChain(context, certificateEntity.getKeychainAlias(), certificateEntity);
        certificateEntity.setPemCertificate(entirePem);
        return entirePem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
    }

    @Override
    public byte[] sign(Context context, CertificateEntity cert, String pin, byte[] data, String signatureAlgorithm) throws GenericException {
        return KeyChainHelper.signData(cert, cert.getKeychainAlias(), data, signatureAlgorithm, context);
    }
}
