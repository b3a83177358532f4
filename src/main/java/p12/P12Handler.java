/*
 * Finds PKCS#12 keystores, either .p12/.pfx files in fixed storage folders or pkcs12 documents in
 * a user-chosen document tree, and records each as a certificate entity holding its file path or
 * content URI. Later calls reopen that location with the caller's password: authenticate and
 * getCertificatePEM turn the chosen certificate into PEM text, and sign signs data with the
 * matching private key. No keystore is kept between calls, so each operation loads the file again.
 * The alias is picked by listing private-key entries, ordering them by issuer links and taking the
 * first.
 */
package p12;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.StringUtils;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.ValidationFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import certificate.parse.CertificateHelper;

public class P12Handler extends CertificateHandler {

    /**
     * Log tag used only while scanning storage folders in loadCertificates.
     */
    private final String logTag = "a";

    @Override
    public String getType() {
        return "p12";
    }

    @Override
    public boolean isRequirePass() {
        // Every operation needs a password because loadKeyStore and signData call toCharArray on
        // it.
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getName() {
        return "P12Handler";
    }

    @Override
    public List<CertificateEntity> loadCertificates(Context ctx) {
        List<CertificateEntity> result = new ArrayList<>();
        // A set drops locations that resolve to equal File objects, but its iteration order is
        // unspecified, so the order of found certificates is not fixed.
        Set<File> locations = new HashSet<>();
        locations.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        locations.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        locations.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        locations.add(new File("/"));
        locations.add(new File("/mnt/sdcard/external_sd"));
        locations.add(Environment.getDataDirectory());
        locations.add(Environment.getDownloadCacheDirectory());
        locations.add(Environment.getExternalStorageDirectory());
        locations.add(Environment.getRootDirectory());

        for(File f : locations) {
            Log.i(logTag, "Search in path: " + f.getAbsolutePath());
            // listFiles gives null for folders that are missing or unreadable; only the top level
            // of each folder is scanned, with no recursion.
            File[] flist = f.listFiles();
            if(flist != null){
                for (File file : flist) {
                    // The suffix match is case-sensitive, so a file named "cert.P12" is skipped.
                    if (file.getName().endsWith(".p12") || file.getName().endsWith(".pfx")) {
                        Log.i(logTag, "P12 find:" + file.getAbsolutePath());
                        // Only the last extension is removed: "my.cert.p12" becomes the entity
                        // name "my.cert".
                        String name = StringUtils.substringBeforeLast(file.getName(), ".");

                        CertificateEntity cert = new CertificateEntity(name, this);
                        cert.setCategory(CertificateCategory.P12);
                        cert.setP12(file.getPath());
                        result.add(cert);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * folderUri must be a tree URI from the document-tree picker; null returns an empty list. Only
     * direct children of the tree root are listed.
     */
    public List<CertificateEntity> listP12Files(Context context, String folderUri) {
        List<CertificateEntity> fileList = new ArrayList<>();

        if (folderUri != null) {
            Uri folderUriParsed = Uri.parse(folderUri);
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUriParsed,
                    DocumentsContract.getTreeDocumentId(folderUriParsed));

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = null;
            try {
                // No selection is passed, so the provider returns all children and filtering
                // happens below.
                cursor = contentResolver.query(uri, new String[]{
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID
                }, null, null, null);

                // moveToFirst is false for an empty cursor, which leads to the log-only branch.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String displayName = cursor.getString(
                                cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                        String mimeType = cursor.getString(
                                cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        long size = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE));
                        String documentId = cursor.getString(
                                cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID));

                        // Crear la URI del documento
                        Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(folderUriParsed, documentId);

                        Log.d("FolderAccess", "Archivo: " + displayName + ", Tipo: " + mimeType +
                                ", Tamaño: " + size + ", URI: " + fileUri);

                        // Matching is by MIME type as reported by the provider, not by extension,
                        // and the display name keeps its extension, unlike loadCertificates.
                        if ("application/x-pkcs12".equals(mimeType)) {
                            CertificateEntity cert = new CertificateEntity(displayName, this);
                            cert.setCategory(CertificateCategory.P12);
                            // The stored content URI string makes loadKeyStore read through the
                            // ContentResolver.
                            cert.setP12(fileUri.toString());
                            fileList.add(cert);
                        }

                    } while (cursor.moveToNext());
                } else {
                    Log.d("P12Handler", "No se encontraron archivos en la carpeta seleccionada.");
                }
            } catch (Exception e) {
                Log.e("P12Handler", "Error al listar archivos: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the cursor is released in both cases.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return fileList;
    }

    @Override
    public String authenticate(Context ctx, CertificateEntity certificate, String password) throws GenericException {
        // Authentication succeeds only if the keystore opens with this password and a certificate
        // can be turned into PEM; a wrong password surfaces as the exception from loadKeyStore.
        return getCertificatePEM(ctx, certificate, password);
    }

    @Override
    public byte[] sign(Context ctx, CertificateEntity certificate, String password, byte[] data, String signatureAlgorithm) throws GenericException {
        // The keystore is reloaded on every signing call, using the same password for the store
        // and, in signData, for the key.
        KeyStore ks = this.loadKeyStore(ctx, certificate.getP12(), password);
        return signData(ks, password, data, signatureAlgorithm);
    }

    /**
     * Opens the location stored on the entity as a PKCS12 keystore and maps load failures to the
     * handler's exception types.
     */
    private KeyStore loadKeyStore(Context ctx, String p12Location, String password) throws GenericException {
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");

            InputStream in;
            // A substring test, not a prefix test, chooses between content URI and file path.
            if(p12Location.contains("content://")) {
                // Ruta dada como URI de contenido
                ContentResolver contentResolver = ctx.getContentResolver();
                in = contentResolver.openInputStream(Uri.parse(p12Location));
            } else {
                File file = new File(p12Location);
                in = new FileInputStream(file);
            }

            // The stream is closed even when load fails, such as on a wrong password.
            try {
                p12.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            
            return p12;
        } catch (FileNotFoundException e) {
            throw new GenericException(e);
        } catch (IOException e) {
            throw new ValidationFailedException(ErrorCode.ERROR_WITH_CERTIFICATE_PASSWORD, e);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            throw new ValidationFailedException(ErrorCode.ERROR_UNKNOWN, e);
        }
    }
    
    /**
     * Returns the PEM of the first certificate chosen by selectAlias, or null when the keystore or
     * encoding step throws.
     */
    private String toPemString(KeyStore ks) {
        String result = null;

        try {
            Log.d("SignUtil", "start getCertificatePEM");
            String alias = P12Handler.selectAlias(ks, true);
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            Log.d("SignUtil", "found certificate: " + cert.getSubjectDN());
            byte[] pem = CertificateHelper.toPem(cert.getEncoded()).getBytes();
            result = new String(pem);
            Log.i("SignUtil", result);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Returns the first private-key alias after sorting aliases so that a certificate comes before
     * the certificate that issued it.
     */
    private static String selectAlias(final KeyStore ks, boolean privateKeyOnly) throws KeyStoreException {
        List<String> aliases = listAliases(ks, privateKeyOnly);

        Log.d("SignUtil", "alias to sort: " + aliases);

        try {
            Collections.sort(aliases, new Comparator<String>() {

                @Override
                public int compare(final String o1, final String o2) {

                    int resul = 0;

                    try {
                        final X509Certificate cert1 = (X509Certificate) ks.getCertificate(o1);
                        final X509Certificate cert2 = (X509Certificate) ks.getCertificate(o2);

                        if (cert1.getSubjectX500Principal() != null
                                && cert2.getSubjectX500Principal() != null) {
                            // Example: a leaf L issued by CA C gives compare(L, C) = -1 because
                            // C's subject equals L's issuer, so L sorts ahead; unrelated
                            // certificates compare as 0.
                            if (cert2.getSubjectX500Principal().getName().equals(cert1.getIssuerX500Principal().getName())) {
                                resul = -1;
                            } else if (cert1.getSubjectX500Principal().getName().equals(cert2.getIssuerX500Principal().getName())) {
                                resul = 1;
                            }
                        } else {
                            // When a subject is null, a non-self-signed certificate is placed
                            // before a self-signed one: if cert2 is not self-signed and cert1 is,
                            // the result is 1 and cert1 moves after.
                            if (cert2.getIssuerX500Principal() != null && !cert2.getSubjectX500Principal().getName().equals(cert2.getIssuerX500Principal().getName())) {
                                if (cert1.getIssuerX500Principal() != null && !cert1.getSubjectX500Principal().getName().equals(cert1.getIssuerX500Principal().getName())) {
                                    resul = 0;
                                } else {
                                    resul = 1;
                                }
                            } else {
                                resul = -1;
                            }
                        }
                    } catch (final Exception e) {
                    	// Failures while reading either certificate make the pair compare as
                    	// equal.
                    	return 0;
                    }

                    return resul;
                }
            });
        } catch (Exception e) {
            // A failed sort is only logged, and the list keeps the order it had.
            e.printStackTrace();
        }

        Log.d("SignUtil", "alias sorted: " + aliases);

        // With no private-key entry the list is empty and get(0) throws IndexOutOfBoundsException.
        return aliases.get(0);
    }
    
    /**
     * Collects aliases in keystore order, keeping only private-key entries when privateKeyOnly is
     * set.
     */
    private static List<String> listAliases(final KeyStore ks, final boolean privateKeyOnly) throws KeyStoreException {
        final List<String> list = new ArrayList<String>();
        final Enumeration<String> aliases = ks.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            if (privateKeyOnly) {
                // Trusted-certificate and secret-key entries are excluded, so only aliases that
                // can sign remain.
                if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    list.add(alias);
                }
            } else {
                list.add(alias);
            }
        }

        return list;
    }
    
    /**
     * Signs msg with the private key of the selected alias; any failure, including a wrong key
     * password or an empty keystore, is logged and rethrown as UnsupportedOperationException
     * carrying the original message.
     */
    public static byte[] signData(final KeyStore ks,
            final String pin, final byte[] msg, String signAlgorithm) {
        try {
            final String alias = selectAlias(ks, true);
            // The key password is taken to be the same as the keystore password.
            PrivateKey pk = (PrivateKey) ks.getKey(alias, pin.toCharArray());
            return CertificateHelper.sign(pk, msg, signAlgorithm);
        } catch (final Exception ex) {
            Log.e(P12Handler.class.getName(), ex.getLocalizedMessage(), ex);
            throw new UnsupportedOperationException(ex.getMessage());

        }
    }
    
    @Override
    public String getCertificatePEM(Context ctx, CertificateEntity certificate, String password) throws GenericException {
        KeyStore ks = this.loadKeyStore(ctx, certificate.getP12(), password);
        String entirePem = this.toPemString(ks);
        // Only the BEGIN and END armor lines are removed, so the returned body keeps its base64
        // text and line breaks, while the entity stores the full PEM.
        String pem = entirePem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
        certificate.setPemCertificate(entirePem);
        return pem;
    }
}
