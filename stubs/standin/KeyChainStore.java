/*
 * Stand-in for the system KeyChain, a host service (its credential store and its certificate chooser). It
 * is not the real thing: it holds the keys installed from PKCS#12 files, as the system's certificate
 * installer does with the file that the settings' install intent leads to; its chooser is answered by
 * choose(alias) or cancel(), as the user would, on a thread of its own as the system's answer comes; it
 * hands out the chain and the private key of an installed alias. Under Robolectric the KeyChain's static
 * methods reach it through a shadow in the tests.
 */
package standin;

import android.os.Looper;
import android.security.KeyChainAliasCallback;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyChainStore {

    private static final KeyChainStore INSTANCE = new KeyChainStore();

    private final Map<String, KeyStore.PrivateKeyEntry> keys = new ConcurrentHashMap<>();
    private KeyChainAliasCallback chooser;

    public static KeyChainStore get() {
        return INSTANCE;
    }

    /** Installs each key of the PKCS#12 file, with its chain, under the file's alias for it. */
    public void install(byte[] pkcs12, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                keys.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray())));
            }
        }
    }

    /** Opens the chooser; its answer goes to the callback when the user chooses or cancels. */
    public synchronized void openChooser(KeyChainAliasCallback response) {
        chooser = response;
    }

    /** The user picks an installed certificate in the open chooser. */
    public void choose(String alias) {
        if (!keys.containsKey(alias)) throw new IllegalArgumentException("not installed: " + alias);
        answer(alias);
    }

    /** The user closes the open chooser without picking one. */
    public void cancel() {
        answer(null);
    }

    private synchronized void answer(String alias) {
        if (chooser == null) throw new IllegalStateException("no chooser is open");
        KeyChainAliasCallback response = chooser;
        chooser = null;
        new Thread(() -> response.alias(alias), "KeyChain chooser").start();
    }

    /** The chain of the alias, the certificate first; null for an alias not installed. */
    public X509Certificate[] getCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = entry(alias);
        if (entry == null) return null;
        Certificate[] chain = entry.getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /** The private key of the alias; null for an alias not installed. */
    public PrivateKey getPrivateKey(String alias) {
        KeyStore.PrivateKeyEntry entry = entry(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    private KeyStore.PrivateKeyEntry entry(String alias) {
        // As the system's, the store is not read on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        return alias == null ? null : keys.get(alias);
    }
}
