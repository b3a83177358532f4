/*
 * Static helpers for a document-signing client: prepareFileToSign splits the semicolon-separated
 * document ids from TalvivanParams and downloads each document into its own folder under the
 * internal base path, or reloads it if already stored. It then records one DocumentVO per id back
 * on the params and returns a DocPath only for documents ready to sign. Type detection tries the
 * name's extension and then falls back to magic-byte sniffing. The return-URL builders pick
 * between a fixed returnTo, a web bridge URL and an app scheme. The permission checks return false
 * whenever they start a request, so the caller must wait for the Activity's permission result
 * callback carrying the matching request code.
 */
package com.talvivan.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;
import com.talvivan.app.Constants;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;
import com.talvivan.lib.bean.sign.TypeFile;
import com.talvivan.lib.bean.vo.DocumentVO;
import com.talvivan.lib.bean.vo.FileVO;
import com.talvivan.lib.util.exceptions.NetworkException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import talvivan.mobile.R;

public class TalvivanUtils {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static TalvivanUtils singleton = null;

    /**
     * Request codes handed to requestPermissions; the Activity receives the same code in its
     * result callback to tell which request was answered.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_LOCATION = 2;
    public static final int REQUEST_BLUETOOTH = 3;

    private static String[] PERMISSIONS_STORAGE = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private static String[] PERMISSIONS_LOCATION = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
    };

    /**
     * Legacy Bluetooth pair, requested by verifyBluetoothPermissions below Android 12.
     */
    private static String[] PERMISSIONS_BLUETOOTH_OLD = {
        "android.permission.BLUETOOTH",
        "android.permission.BLUETOOTH_ADMIN",
    };

    /**
     * Runtime Bluetooth pair, requested by verifyBluetoothPermissions on Android 12 and later.
     */
    private static String[] PERMISSIONS_BLUETOOTH = {
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.BLUETOOTH_SCAN",
    };

    private static final String TAG = "TalvivanUtils";

    public static TalvivanUtils getInstance() {
        if (singleton == null) {
            singleton = new TalvivanUtils();
        }
        return singleton;
    }

    /**
     * Open the browser with the url from the resources strings.xml.
     *
     * @param context - context of the activity/view who launch the action.
     * @deprecated Open the browser with the url from the resources
     */
    @Deprecated
    public void openTalvivanUrl(Context context) {

        Uri uri = Uri.parse("http://" + context.getResources().getString(R.string.textUrl));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Open the pdf file from the assets folder.
     *
     * @param context  - context of the activity/view who launch the action.
     * @param pdfName - name of the pdf storage in assets folder.
     * @deprecated Open the pdf file from the assets
     */
    @Deprecated
    public void openPdfFromAssets(Context context, String pdfName) {

        File file = filePdfFromAssets(context, pdfName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the activity is started from the application context, which
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app can view PDFs, the ActivityNotFoundException is turned into a
            // short toast instead of a crash.
            Toast.makeText(context, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get the pdf file from the assets.
     *
     * @param context  - context of the activity/view who launch the action.
     * @param pdfName - name of the pdf storage in assets folder.
     * @return File with the PDF file.
     * @deprecated Get pdf file
     */
    @Deprecated
    public File filePdfFromAssets(Context context, String pdfName) {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + pdfName);

        // The asset is copied only when no file of that name exists yet, so an existing file is
        // reused as is and never refreshed.
        if (!file.exists()) {
            copyAssetToSdcard(context, pdfName);
        }

        return new File(Environment.getExternalStorageDirectory().getPath() + "/" + pdfName);
    }


    /**
     * Copy the files from the assets to SDcard.
     *
     * @param context Activity context.
     * @param filename Name of the file to copy to the phone.
     */
    private void copyAssetToSdcard(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        String files[] = null;
        try {
            // Lists only the root of the assets folder, so assets in subfolders are not found.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        for (int i = 0; i < files.length; i++) {
            // Matching ignores case, so a request for "manual.pdf" also copies an asset named
            // "Manual.PDF", keeping the asset's own name as the target name.
            if (files[i].equalsIgnoreCase(filename)) {
                InputStream in = null;
                try {
                    in = assetManager.open(files[i]);
                    FileUtils.copyInputStreamToFile(in, new File("/sdcard/" + files[i]));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    // The asset stream is closed whether the copy succeeded or threw.
                    IOUtils.closeQuietly(in);
                }
            }
        }
    }

    /**
     * Replaces a fixed set of percent-encoded sequences with characters; any other sequence stays
     * encoded. The order matters: "+" becomes a space before "%2B" becomes "+", so "a+b%2Bc" gives
     * "a b%2Bc" and then "a b+c", and an encoded plus survives as a literal plus.
     */
    public static String decodeHelpText(String encodeHelp) {
        return encodeHelp.replace("+", " ").replace("%2F", "∕").replace("%3A", ":")
            .replace("%2B", "+").replace("%3D", "=").replace("%26", "&").replace("%C3%81",
                "Á").replace("%C3%89", "É").replace("%C3%8D", "Í")
            .replace("%C3%93", "Ó").replace("%C3%9A", "Ú").replace("%C3%A1", "á")
            .replace("%C3%A9", "é").replace("%C3%AD", "í").replace("%C3%B3", "ó")
            .replace("%C3%BA", "ú").replace("%C3%B1", "ñ").replace("%C3%91", "Ñ");
    }


    /**
     * With a URI, each value comes straight from its query parameter and is null when that
     * parameter is absent; the "logo" parameter is stored under the key "isLogo". Without a URI,
     * defaults apply: help text from resources, empty colour components, logo off and sign
     * positioning on.
     */
    public static Map<String, Object> loadClientParamsFromUrl(Context context, Uri dataUri) {
        Map<String, Object> map = new HashMap<>();
        if (dataUri != null) {
            //get params from URI data
            map.put("help", dataUri.getQueryParameter("help"));
            map.put("backred", dataUri.getQueryParameter("backred"));
            map.put("backgreen", dataUri.getQueryParameter("backgreen"));
            map.put("backblue", dataUri.getQueryParameter("backblue"));
            map.put("isLogo", dataUri.getQueryParameter("logo"));
            map.put("signPositionEnable", dataUri.getQueryParameter("signPositionEnable"));
        } else {
            //No parameters defined by url for clients.
            map.put("help", context.getString(R.string.digitalized_dev_help));
            map.put("backred", "");
            map.put("backgreen", "");
            map.put("backblue", "");
            map.put("isLogo", "false");
            map.put("signPositionEnable", "true");
        }
        return map;
    }

    /**
     * Delete all files under internal storage ROOT folder.
     */
    public static void deleteTalvivanFolder(Context context) {
        try {
            // Any exception while walking or deleting the tree is caught and logged, so callers
            // never see a failure from this cleanup.
            Log.d("", "Delete temporary folder - " + deleteRecursive(getFilesBasePath(context)));
        } catch (Exception e) {
            Log.e("", "Exception delete the temporary file, the folder possibly doesn't exist.");
        }
    }

    /**
     * Delete file and directories.
     * @param fileOrDirectory Folder to delete.
     * @return True if the process delete all files.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // Works depth first: files are deleted directly, subfolders recursively, then the entry
        // itself. Only the top-level delete result is returned, but a child that could not be
        // removed leaves the folder non-empty, so that delete then returns false. A path that does
        // not exist returns false.
        boolean delete = false;
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    if (child.isFile()) {
                        child.delete();
                    } else {
                        deleteRecursive(child);
                    }
                }
            }
            delete = fileOrDirectory.delete();
        }

        return delete;
    }

    public static File getFilesBasePath(Context context) {
        // Root of all downloaded documents; prepareFileToSign gives each document id its own
        // subfolder here.
        return new File(context.getFilesDir(), Constants.FOLDERNAME_SCHEME);
    }

    public static File getFileDocPath(Context context, DocPath docPath) {
        // Resolves to base/path/filename, the same relative layout used by getContentDocPath, so
        // both name the same stored document.
        return new File(getFilesBasePath(context), docPath.getPath() + File.separator + docPath.getFilename());
    }

    public static String getContentDocPath(Context context, DocPath docPath) {
        return FileContentProvider.getContentProviderAuth(context) + File.separator + docPath.getPath() + File.separator + docPath.getFilename();
    }

    public static TypeFile getMimeTypeFromFile(FileVO fileVO) {
        // Resolution order is the explicit type, then the extension, then byte sniffing. For
        // example, "contract.pdf" is resolved by its extension without reading the bytes.
        if(fileVO.getTypeFile() != null) {
            return fileVO.getTypeFile();
        }

        TypeFile type = getTypeFileByName(fileVO.getName());

        if(type != null) {
            return type;
        } else {
            type = getTypeFileByBytes(fileVO.getBytes());
        }

        return type;
    }

    public static TypeFile getTypeFileByBytes(byte[] bytes) {
        InputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
        ContentInfoUtil util = new ContentInfoUtil();

        // The returned type comes from this byte-array match; no match yields OTHER, and so does
        // an IOException from the stream match.
        ContentInfo contentInfo = util.findMatch(bytes);
        try {
            util.findMatch(in);

            if (contentInfo != null) {
                return TypeFile.getFromMimeType(contentInfo.getMimeType());
            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }

        return TypeFile.OTHER;
    }


    public static TypeFile getTypeFileByName(String name) {
        if (name != null) {
            // The extension keeps its leading dot: "report.final.docx" gives ".docx". A null name
            // or one without a dot returns null, which callers take as a cue to sniff the bytes.
            int lastIndexDot = name.lastIndexOf(".");
            if (lastIndexDot != -1) {
                String extension = name.substring(lastIndexDot);
                return TypeFile.getFromExtension(extension);
            }
        }

        return null;
    }

    /**
     * Prepare the files to be signed.
     *
     * @param activity     activity to call the method.
     * @param talvivanParams Application properties.
     *
     * @return List of the files paths.
     */
    public static List<DocPath> prepareFileToSign(Activity activity, TalvivanParams talvivanParams) {

        String idDocument;

        List<DocPath> listDocPath = new LinkedList<>();
        List<DocumentVO> listDocumentVO = new LinkedList<>();

        // For example, "A1;B2OL" gives two ids: a normal document A1 and a batch entry B2OL.
        String[] listIdDocument = talvivanParams.getIdDocuments().split(";");

        // If any id has no folder, the whole base folder is wiped. Folders of the ids that were
        // present go too, so the loop below downloads every document again. Batch ids never get a
        // folder, so including one always triggers this wipe.
        boolean someMissing = shouldDeleteFiles(activity, listIdDocument);

        if (someMissing) {
            TalvivanUtils.deleteTalvivanFolder(activity);
        }

        FileOutputStream output = null;
        for (int i = 0; i < listIdDocument.length; i++) {

            DocumentVO documentVO;

            idDocument = listIdDocument[i];

            // Batch entries carry no bytes; both the DocumentVO name and the DocPath path are the
            // BATCH marker.
            if (idDocument.endsWith("OL")) {
                //It is batch signing, no doc data.
                documentVO = new DocumentVO(TalvivanUtils.BATCH, null, TypeFile.OTHER);
                listDocumentVO.add(documentVO);
                listDocPath.add(new DocPath(TalvivanUtils.BATCH, documentVO));
                continue;
            }

            File filesPath = TalvivanUtils.getFilesBasePath(activity);
            File downloadPath = new File(filesPath, idDocument);

            // Canonical paths stop an id such as "../x" from resolving outside the base folder.
            // Such an id gets a FAIL entry and no DocPath.
            if (!isWithinFolder(filesPath, downloadPath)) {
                Log.e(TAG, "Invalid document path: " + idDocument);
                listDocumentVO.add(new DocumentVO(TalvivanUtils.FAIL, null, TypeFile.OTHER));
                continue;
            }

            if (!downloadPath.exists()) {
                // The folder is created before the download. It is removed again if the download
                // or the write fails, so a later call downloads the document again.
                downloadPath.mkdirs();
                try {
                    //download the original document from the server.
                    FileVO fileVO = TalvivanApi.getOriginalDocument(talvivanParams.getUrlTalvivan(), idDocument);

                    //load the file to be signed.
                    if (fileVO != null && fileVO.getBytes() != null) {

                        TypeFile typeFile = getMimeTypeFromFile(fileVO);
                        String fileVOName = fileVO.getName();

                        if (fileVOName == null) {
                            // The server may send no file name, so a default name is used for the
                            // stored file.
                            fileVOName = Constants.PDF_FILENAME_DEFAULT;
                        }

                        documentVO = new DocumentVO(fileVOName, fileVO.getBytes(), typeFile);
                    } else {
                        documentVO = new DocumentVO(TalvivanUtils.FAIL, null, TypeFile.OTHER);
                    }
                } catch (NetworkException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    documentVO = new DocumentVO(TalvivanUtils.FAIL, null, TypeFile.OTHER);
                }
                //If the documentVO is failed, it not write the file to memory for avoid errors
                if (!TalvivanUtils.FAIL.equals(documentVO.getFilename())) {
                    try {
                        //create the path for the temporary document to be signed.
                        File file = new File(downloadPath.getAbsolutePath(), documentVO.getFilename());
                        // The server-supplied name must also stay inside the document's folder;
                        // otherwise the IOException path below removes the folder.
                        if (!isWithinFolder(downloadPath, file)) {
                            throw new IOException("Invalid document name: " + documentVO.getFilename());
                        }

                        //write the temporary file.
                        output = new FileOutputStream(file);
                        output.write(documentVO.getDataToSign());
                        output.flush();

                        //add the file to array to be signed.
                        listDocPath.add(new DocPath(idDocument, documentVO));
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        FileUtils.deleteQuietly(downloadPath);
                    } finally {
                        IOUtils.closeQuietly(output);
                    }
                } else {
                    FileUtils.deleteQuietly(downloadPath);
                }
            } else {
                // An existing folder is expected to hold a single file; the first entry listFiles
                // returns is taken, and listFiles guarantees no order.
                if (downloadPath.listFiles().length > 0) {
                    File file = downloadPath.listFiles()[0];

                    String documentName;
                    byte[] documentBytes = null;
                    TypeFile type = TypeFile.OTHER;

                    //load the document in bytes
                    try {
                        documentName = file.getName();
                        documentBytes = IOUtils.toByteArray(file.toURI());
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        // A read failure marks the entry with the FAIL name, which keeps it out of
                        // the DocPath list below.
                        documentName = TalvivanUtils.FAIL;
                    }

                    type = getTypeFileByName(documentName);

                    if (type == null) {
                        type = getTypeFileByBytes(documentBytes);
                    }

                    documentVO = new DocumentVO(documentName, documentBytes, type);

                    //If the documentVO is failed, it not write the file to memory for avoid errors
                    if (!TalvivanUtils.FAIL.equals(documentVO.getFilename())) {
                        //add the file to array to be signed.
                        listDocPath.add(new DocPath(downloadPath.getName(), documentVO));
                    }
                } else {
                    // An empty folder counts as a failure and produces no DocPath.
                    documentVO = new DocumentVO(TalvivanUtils.FAIL, null, TypeFile.OTHER);
                }
            }
            listDocumentVO.add(documentVO);
        }

        // Each branch adds exactly one DocumentVO per id, so this list follows the order of the
        // ids, while listDocPath holds only batch entries and usable documents.
        talvivanParams.setDocumentVOList(listDocumentVO);

        return listDocPath;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Requiring the
     * separator after the folder path stops "/base/docs2" from counting as inside "/base/docs".
     * Equality admits the folder itself, and an IOException counts as outside.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Returns true at the first id without an existing file or folder, and false only when every
     * id has one.
     */
    private static boolean shouldDeleteFiles(Activity activity, String[] listIdDocument) {
        File filesPath = getFilesBasePath(activity);

        for (String idDocument : listIdDocument) {
            File fileOrDirectory = new File(filesPath, idDocument);
            if (!fileOrDirectory.exists()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Marker names stored as a DocumentVO filename; prepareFileToSign compares the FAIL marker
     * with equals to skip writing and DocPath creation.
     */
    public static final String BATCH = "BATCH";
    public static final String FAIL = "FAILURE";


    /**
     * Precedence: an explicit returnTo wins; otherwise, with no return scheme, the web bridge URL
     * is built, and with one, the app scheme URL.
     */
    public static String getReturnScheme(TalvivanParams talvivanParams, String idSign, String idDocs, String sessionId) {
        if (talvivanParams.getReturnTo() != null) {
            return talvivanParams.getReturnTo();
        } else {
            if (talvivanParams.getReturnScheme() == null) {
                return getWebReturnScheme(talvivanParams, idDocs, sessionId);
            } else {
                return getAppReturnScheme(talvivanParams, idSign, sessionId);
            }
        }
    }


    public static String getWebReturnScheme(TalvivanParams talvivanParams, String idDocs, String sessionId) {
        Map<String, String> data = new HashMap<>();

        data.put("idDocument", idDocs);
        // The same ids value is sent under both keys; the random "rnd" value makes every built URL
        // distinct.
        data.put("idDocuments", idDocs);
        data.put("result", "ok");
        data.put("sessionID", sessionId);
        data.put("rnd", "" + new Random().nextLong());

        String urlControlador;
        // Authentication and sca modes go to the authentication bridge; every other mode goes to
        // the signing bridge.
        if (talvivanParams.getOperationMode() == TalvivanOperationMode.auth
            || talvivanParams.getOperationMode() == TalvivanOperationMode.sca) {
            urlControlador = "/autenticacion/viafirmaV1AppletBridgeImp";
        } else {
            urlControlador = "/firma/viafirmaV1AppletBridgeImp";
        }
        // parseValues output starts with "&", so the URL reads like "...?&idDocument=..." with the
        // parameters in HashMap order.
        return talvivanParams.getUrlTalvivan() + urlControlador + "?" + parseValues(data);
    }


    public static String getAppReturnScheme(TalvivanParams talvivanParams, String idSign, String sessionId) {
        Map<String, String> data = new HashMap<String, String>();

        data.put("op", talvivanParams.getOperationMode().name());
        data.put("result", "ok");
        data.put("sessionID", sessionId);
        data.put("rnd", "" + new Random().nextLong());
        data.put("idSign", idSign);

        return talvivanParams.getReturnScheme() + "://?" + parseValues(data);
    }


    /**
     * Each pair is prefixed with "&" and joined unencoded, so values containing "&" or "=" change
     * how the query splits. A null map gives an empty string.
     */
    private static String parseValues(Map<String, String> params) {
        String result = "";
        if (params != null) {
            for (String key : params.keySet()) {
                result += "&" + key + "=" + params.get(key);
            }
        }
        return result;
    }


    public static boolean verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request is made only up to Android 10 (Q); on later versions the method returns true
        // whatever the grant state. A false return means the request was started and its answer
        // arrives with REQUEST_STORAGE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                REQUEST_STORAGE
            );
            return false;
        }

        return true;
    }

    public static boolean verifyBluetoothPermissions(Activity activity) {
        int permission = PackageManager.PERMISSION_GRANTED;
        String[] permissions;
        // Android 12 (S) and later check BLUETOOTH_CONNECT and request the CONNECT and SCAN pair;
        // older versions check BLUETOOTH_ADMIN and request the legacy pair. Only one permission is
        // checked, so that single grant is enough to return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
            permissions = PERMISSIONS_BLUETOOTH;
        } else {
            permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN);
            permissions = PERMISSIONS_BLUETOOTH_OLD;
        }
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                REQUEST_BLUETOOTH
            );
            return false;
        }

        return true;
    }

    public static boolean verifyLocationPermissions(Activity activity) {
        // Checks and requests fine location only, under REQUEST_LOCATION; false means the request
        // was started.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION
            );
            return false;
        }

        return true;
    }
}
