package talvivan.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.PrivateKey;
import java.security.Principal;
import java.security.cert.X509Certificate;

import standin.KeyChainStore;

/**
 * The host's KeyChain: Robolectric has none (the framework would bind a KeyChain service that is not
 * there), so its chooser and its key store go to the stand-in, standin.KeyChainStore. Set for every
 * test in robolectric.properties.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
                                                Principal[] issuers, Uri uri, String alias) {
        KeyChainStore.get().openChooser(response);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        return KeyChainStore.get().getCertificateChain(alias);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        return KeyChainStore.get().getPrivateKey(alias);
    }
}
