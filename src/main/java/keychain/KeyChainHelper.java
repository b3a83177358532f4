/*
 * Wraps Android KeyChain calls to let the user pick a key alias, export that alias's certificate
 * as PEM, and sign data with its private key. getCertificateChain records the alias in the
 * CertificateEntity and signData reads it back from there, so the certificate must be fetched for
 * an entity before that entity can sign.
 */
package keychain;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.exceptions.GenericException;

import certificate.parse.CertificateHelper;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Clase auxiliar para trabajar con la librería KeyChain de android
 */
public abstract class KeyChainHelper {

    public static void chooseKeyAlias(Activity activity,KeyChainAliasCallback callback){
        // Only RSA and DSA keys are offered, with no issuer or host filter, port 443 and no
        // preselected alias. The chosen alias, or null, arrives in the callback.
        KeyChain.choosePrivateKeyAlias(activity, callback, new String[]{"RSA","DSA"}, null, null, 443, null);
    }

    public static String getCertificateChain(Context ctx, String alias,CertificateEntity certificateEntity) throws GenericException{
        String certEncoded = null;
        if (alias != null){
            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(ctx, alias);
                // Only the first certificate of the chain is exported. A null alias returns null
                // without touching the entity.
                byte[] certificateBytes = chain[0].getEncoded();
                byte[] resultBytes = CertificateHelper.toPem(certificateBytes).getBytes();
                certEncoded = new String(resultBytes);
                certificateEntity.setKeychainAlias(alias);
            } catch (Exception e) {
                Log.e(KeyChainHelper.class.getName(), e.getLocalizedMessage(), e);
                throw new GenericException(e.getMessage());
            }
        }

        return certEncoded;
    }


    public static byte[] signData(CertificateEntity certificateEntity,String aliasKey,byte[] data,String algoritmo,Context ctx) throws GenericException{
        try{
            String alias = certificateEntity.getKeychainAlias();
            // KeyChain.getPrivateKey blocks and must run off the main thread. Any failure becomes
            // a GenericException carrying the original message.
            PrivateKey privateKey = KeyChain.getPrivateKey(ctx, alias);
            return CertificateHelper.sign(privateKey, data, algoritmo);
        } catch (Exception e){
            throw new GenericException(e.getMessage());
        }
    }

}
