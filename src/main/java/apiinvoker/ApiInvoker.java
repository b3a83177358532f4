/*
 * Sends GET and POST requests over HttpURLConnection with optional HTTP Basic credentials, and
 * returns the response body either as text or as downloaded bytes with a file name. Each request
 * method opens its connection through openConnection, which chooses the TLS socket factory from
 * the trust manager field. That field is set by setTrustStore or setTrustManager, so either call
 * must come before a request for it to apply. Parameters are form-encoded by buildQuery, into the
 * URL for GET and into the body for POST. A 301, 302 or 303 reply makes a method call itself again
 * with the Location URL.
 */
package apiinvoker;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.talvivan.lib.bean.vo.FileVO;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.NetworkException;

import app.trust.CompositeTrustManager;
import app.trust.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

/**
 * Servicio para realizar llamadas contra la API REST.
 */
public abstract class ApiInvoker {
    /**
     * Trust manager to use
     */
    private X509TrustManager trustManager;

    /*
     * Network timeouts
     */
    private int readTimeoutMs = 30*1000;
    /**
     * Both timeouts are applied to every connection the request methods open. 30*1000 is 30000
     * milliseconds, so a stalled connect or read ends after 30 seconds with a
     * SocketTimeoutException, which callers receive as a request-timeout NetworkException.
     */
    private int connectTimeoutMs = 30*1000;

    /**
     * Creates a new connection with the logic around the trust manager.
     */
    public HttpURLConnection openConnection(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // A malformed URL throws MalformedURLException, which is an IOException, before any
        // connection object exists.
        URL urlCon = new URL(url);
        URLConnection urlConnection = urlCon.openConnection();
        HttpURLConnection httpURLConnection =null;
        // Only https connections get a socket factory chosen here; a plain http connection is
        // simply cast and returned unchanged.
        if (urlConnection instanceof HttpsURLConnection){
            httpURLConnection = ((HttpsURLConnection)urlConnection);
            // When the TLS socket factory is needed and no custom trust manager is set, the
            // platform's default trust applies; with one, the factory wraps the trust set below.
            boolean needsTlsSocketFactory = TlsSocketFactory.needsTlsSocketFactory();
            if (needsTlsSocketFactory && this.trustManager == null){
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(new TlsSocketFactory());
            } else {
                // This branch is reached when no TLS socket factory is needed or when a custom
                // trust manager is set.
                SSLContext ctx;
                X509TrustManager systemTrustManager = null;

                //Get system TrustManager
                try {
                    // A failure to load the system CA store is only logged and leaves
                    // systemTrustManager null, so the branches below use the custom manager alone.
                    // An IllegalStateException from getSystemTrustManager is not caught here and
                    // leaves openConnection.
                    systemTrustManager = getSystemTrustManager();
                } catch (IOException e) {
                    Log.w(ApiInvoker.class.getSimpleName(), e.getLocalizedMessage());
                } catch (GeneralSecurityException e) {
                    Log.w(ApiInvoker.class.getSimpleName(), e.getLocalizedMessage());
                }

                //Creating SSLContext
                ctx = SSLContext.getInstance("TLS");

                //Setting SSLContext dependiendo de los trustmanager
                if (this.trustManager != null && systemTrustManager != null){
                    // The custom manager is listed before the system one; how the two are combined
                    // when validating is decided by CompositeTrustManager.
                    List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
                    managers.add(trustManager);
                    managers.add(systemTrustManager);
                    X509TrustManager compositeTrustManager = new CompositeTrustManager(managers);
                    ctx.init(null, new TrustManager[]{compositeTrustManager},new SecureRandom());
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(ctx.getSocketFactory());

                }else if (this.trustManager != null){
                    // This branch is taken only when a custom manager is set but the system CA
                    // store could not be loaded.
                    ctx.init(null, new TrustManager[]{trustManager},new SecureRandom());
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(ctx.getSocketFactory());
                }else if (systemTrustManager != null){
                    // This branch is taken only when no custom manager is set, which within this
                    // else branch means needsTlsSocketFactory is false. If the system store also
                    // failed to load, no branch runs and the connection keeps its default factory.
                    ctx.init(null, new TrustManager[]{systemTrustManager},new SecureRandom());
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(ctx.getSocketFactory());
                }
                // In this branch needsTlsSocketFactory is true only together with a non-null
                // trustManager, so one of the first two branches has already installed a context
                // factory, and TlsSocketFactory wraps that factory.
                if (needsTlsSocketFactory){
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(new TlsSocketFactory(((HttpsURLConnection) httpURLConnection).getSSLSocketFactory()));
                }

            }

        } else {
            httpURLConnection = (HttpURLConnection)urlConnection;
        }

        // The connection is returned unconnected, so callers can still set the method, timeouts
        // and headers before the request is sent.
        return httpURLConnection;
    }

    /**
     * Metodo para descargar un fichero con parametros.
     */
    public FileVO downloadFile(String urlGet,String apiKey,String secretApiKey,List params) throws NetworkException{
        // The returned object is filled only on a 200 reply; every other path either returns from
        // the recursive call or throws.
        FileVO fileVO = new FileVO();

        HttpURLConnection urlConnection= null;
        try {

            // Params are appended after '?'; an empty list leaves the URL as it is.
            String param=buildQuery(params);
            urlConnection = openConnection(param.isEmpty() ? urlGet : urlGet + "?" + param);

            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(this.readTimeoutMs);
            urlConnection.setConnectTimeout(this.connectTimeoutMs);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-agent", buildUserAgent());

            // The header is sent only when both values are non-null. For example, "k" and "s" give
            // "k:s", which Base64 encodes as "azpz", so the header is "Basic azpz".
            if (apiKey != null && secretApiKey != null) {
                String credentials = apiKey + ":" + secretApiKey;
                urlConnection.setRequestProperty("Authorization", "Basic "+new String((Base64.encodeBase64(credentials.getBytes()))));
            }

            // getResponseCode sends the request and reads the status line; a connection failure
            // here is an IOException handled by the catch blocks below.
            int responseCode = urlConnection.getResponseCode();

            // HttpURLConnection does not follow redirects that change protocol, such as http to
            // https, so those 3xx responses reach here and are followed by recursion. The params
            // are appended again unless the Location URL carries its own query, and the
            // credentials are resent only to the same host and never from https to http.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                // get redirect url from "location" header field
                String newUrl = urlConnection.getHeaderField("Location");
                // getURL gives the URL actually reached after any same-protocol redirects. It is
                // read before disconnect, and a missing Location header makes this call throw,
                // which ends as a NetworkException.
                boolean keep = keepsCredentials(urlConnection.getURL(), newUrl);
                urlConnection.disconnect();
                return (downloadFile(newUrl, keep ? apiKey : null, keep ? secretApiKey : null, newUrl.contains("?") ? new ArrayList() : params));
            } else {
                if (responseCode == HttpURLConnection.HTTP_OK){
                    // The whole body is copied into memory in chunks of 4096 bytes before the file
                    // object is filled.
                    byte[] buffer = new byte[4096];
                    int n = - 1;
                    ByteArrayOutputStream output = new ByteArrayOutputStream( );
                    while ((n = urlConnection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, n);
                    }

                    // done
                    byte[] dataBytes=output.toByteArray( );
                    // For example, a header value of attachment; filename="doc.pdf" yields
                    // doc.pdf: the substring starts after the last filename=" and stops one
                    // character before the end, which drops the closing quote. Without the header
                    // the name stays null.
                    String disposition = urlConnection.getHeaderField("Content-Disposition");

                    String filename = null;
                    if (disposition != null) {
                        String keyName="filename=\"";
                        int length=keyName.length();
                        int index = disposition.lastIndexOf(keyName);
                        if (index >= 0) {
                            filename = disposition.substring(index + length,disposition.length()-1);
                        }
                    }
                    fileVO.setName(filename);
                    fileVO.setBytes(dataBytes);
                    output.close();
                    urlConnection.disconnect();
                } else {
                    // No tenemos el codigo esperado
                    urlConnection.disconnect();
                    // For example, a 404 reply produces NetworkException(404, "Error 404 with
                    // remote connection").
                    throw new NetworkException(responseCode,"Error " + responseCode + " with remote connection");
                }
            }
        } catch (SocketTimeoutException sente){
            Log.e(getClass().getSimpleName(), sente.getLocalizedMessage(), sente);
            // SocketTimeoutException is caught before the general Exception so that timeouts carry
            // the ERROR_REQUEST_TIMEOUT code instead of a wrapped cause.
            throw new NetworkException(ErrorCode.ERROR_REQUEST_TIMEOUT.getCode(), sente.toString());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(e);
        }finally {
            // The finally block runs on every exit, including the return of a recursive call, so
            // the connection is released even when reading the body fails.
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return fileVO;
    }

    /**
     * Metodo POST para obtener texto desde el servidor.
     */
    public String postText(String urlPost,String apiKey,String secretApiKey,List params) throws NetworkException{
        String result = null;
        HttpURLConnection connection = null;
        try {
            // No query is added to the URL; the parameters travel in the request body written
            // below.
            connection = openConnection(urlPost);
            connection.setInstanceFollowRedirects(true);
            connection.setReadTimeout(this.readTimeoutMs);
            connection.setConnectTimeout(this.connectTimeoutMs);
            connection.setRequestMethod("POST");
            // A chunk length of 0 selects the default chunk size, so the body can be streamed
            // without knowing its length in advance.
            connection.setChunkedStreamingMode(0);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-agent", buildUserAgent());

            if (apiKey != null && secretApiKey != null) {
                String credentials = apiKey + ":" + secretApiKey;
                connection.setRequestProperty("Authorization", "Basic "+new String((Base64.encodeBase64(credentials.getBytes()))));
            }


            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is the same form encoding the GET methods place in the URL, for example
            // "a=1&b=2".
            String query = buildQuery(params);
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // The body must be fully written and its streams closed before this call, because
            // reading the response code completes the request.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                // get redirect url from "location" header field
                String newUrl = connection.getHeaderField("Location");
                boolean keep = keepsCredentials(connection.getURL(), newUrl);
                connection.disconnect();
                // The redirect is reissued as a POST to the new URL, with the same parameters sent
                // again in the body.
                return (postText(newUrl, keep ? apiKey : null, keep ? secretApiKey : null, params));
            } else {
                if (responseCode == HttpURLConnection.HTTP_OK){
                    InputStream in = connection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader rd = new BufferedReader(isr);

                    String line;
                    result = "";
                    while ((line = rd.readLine()) != null) {
                        // Lines are joined with "\n" whatever line endings the server used, so a
                        // body of "a\r\nb\n" becomes "a\nb" and an empty body gives "". Bytes are
                        // decoded with the platform default charset.
                        result += !result.isEmpty()?"\n"+line:line;
                    }
                    rd.close();
                    isr.close();
                } else {
                    // No tenemos el codigo esperado
                    connection.disconnect();
                    throw new NetworkException(responseCode,"Error " + responseCode + " with remote connection");
                }

            }
        } catch (SocketTimeoutException sente){
            Log.e(getClass().getSimpleName(), sente.getLocalizedMessage(), sente);
            throw new NetworkException(ErrorCode.ERROR_REQUEST_TIMEOUT.getCode(), sente.toString());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(e);
        } finally {
            if (connection != null){
                connection.disconnect();
            }
        }
        return result;

    }

    /**
     * Metodo GET para obtener texto desde el servidor.
     */
    public String getText(String urlGet,String apiKey,String secretApiKey,List params) throws NetworkException{

        HttpURLConnection connection= null;
        String result =null;
        try {
            // Built the same way as in downloadFile, and a redirect below is followed the same way.
            String param=buildQuery(params);
            connection = openConnection(param.isEmpty() ? urlGet : urlGet + "?" + param);

            connection.setInstanceFollowRedirects(true);
            connection.setReadTimeout(this.readTimeoutMs);
            connection.setConnectTimeout(this.connectTimeoutMs);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("User-agent", buildUserAgent());

            if (apiKey != null && secretApiKey != null) {
                String credentials = apiKey + ":" + secretApiKey;
                connection.setRequestProperty("Authorization", "Basic "+new String((Base64.encodeBase64(credentials.getBytes()))));
            }


            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                // get redirect url from "location" header field
                String newUrl = connection.getHeaderField("Location");
                boolean keep = keepsCredentials(connection.getURL(), newUrl);
                connection.disconnect();
                return (getText(newUrl, keep ? apiKey : null, keep ? secretApiKey : null, newUrl.contains("?") ? new ArrayList() : params));
            } else {
                if (responseCode == HttpURLConnection.HTTP_OK){
                    InputStream in = connection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader rd = new BufferedReader(isr);

                    String line;
                    result = "";
                    while ((line = rd.readLine()) != null) {
                        // Lines are joined the same way as in postText, so the result has no
                        // trailing newline.
                        result += !result.isEmpty()?"\n"+line:line;
                    }
                } else {
                    // No tenemos el codigo esperado
                    connection.disconnect();
                    throw new NetworkException(responseCode,"Error " + responseCode + " with remote connection");
                }

            }
        } catch (SocketTimeoutException sente){
            Log.e(getClass().getSimpleName(), sente.getLocalizedMessage(), sente);
            throw new NetworkException(ErrorCode.ERROR_REQUEST_TIMEOUT.getCode(), sente.toString());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(e);
        }finally {
            if (connection != null){
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Credentials follow a redirect only to the same host, and never from https to plain http.
     */
    private static boolean keepsCredentials(URL from, String location) throws IOException {
        URL to = new URL(from, location);
        return from.getHost().equalsIgnoreCase(to.getHost())
                && !("https".equals(from.getProtocol()) && "http".equals(to.getProtocol()));
    }

    /**
     * Compone y devuelve un user agent con un String con formato: 'Android <version>/<libreria>'
     */
    private String buildUserAgent (){
        // The result is "Android ", then the platform release string such as 13, then "/" and a
        // fixed client name.
        StringBuilder userAgent = new StringBuilder();
    	userAgent.append("Android ");
    	userAgent.append(Build.VERSION.RELEASE);
    	userAgent.append("/");
    	userAgent.append("DocSignerClient");
    	return userAgent.toString();
    }

    /**
     * Generates a {@link X509TrustManager} instance from a keyStore.
     */
    private X509TrustManager createTrustManager(InputStream keyStore,
                                                String keyStorePassword) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The store is read as the platform default keystore type. The password must be non-null
        // because toCharArray is called on it; setTrustStore checks for null before calling this.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(keyStore, keyStorePassword.toCharArray());

        final TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        final TrustManager[] trustManagers = tmf.getTrustManagers();
        // Exactly one X509TrustManager is expected from the factory; any other result throws
        // IllegalStateException instead of guessing which manager to use.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    /**
     * Checks if a custom trust manager has been set.
     */
    public boolean hasCustomTrustManager(){
        return trustManager != null;
    }

    /**
     * Builds a URL query string based on a list of parameters, url encoding values.
     */
    private String buildQuery(List params) throws UnsupportedEncodingException {
        // Every element must be an android.util.Pair, otherwise the cast throws
        // ClassCastException, which the request methods rethrow as NetworkException. An empty list
        // gives "", which the GET methods use to leave out the "?". Keys and values are encoded as
        // UTF-8, so ("q","a&b c") becomes "q=a%26b+c".
        StringBuilder query = new StringBuilder();
        boolean first = true;
        for (Object parameter : params) {
            @SuppressWarnings("unchecked")
            Pair<String, String> pair = (Pair<String, String>) parameter;
            if (first) {
                first = false;
            } else {
                query.append("&");
            }
            Object key = pair.first;
            Object value = pair.second;
            if (key == null || value == null) {
                continue;
            }
            query.append(URLEncoder.encode(key.toString(), "UTF-8"));
            query.append("=");
            query.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Creates a trust manager using the Android system CA store.
     */
    private X509TrustManager getSystemTrustManager() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException{
        // AndroidCAStore is the Android keystore type that holds the device's CA certificates. It
        // must be loaded, here with null arguments, before the factory can read it.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null, null);
        final TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        final TrustManager[] trustManagers = tmf.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    /**
     * Establece un almacen de confianza a partir del stream indicado y su password.
     * Si alguno de los dos es null no se modifica el trust manager actual.
     */
    public void setTrustStore(InputStream trustStore,String password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The manager is built when this is called and is used by later openConnection calls;
        // connections opened earlier keep their factory.
        if (trustStore != null && password != null) {
            trustManager=createTrustManager(trustStore,password);
        }
    }

    /**
     * Establece el trust manager especificado contra el que validar.
     * Null para desactivar.
     */
    public void setTrustManager(X509TrustManager trustManager) {
        // Passing null makes later connections fall back to the system CA store, or to
        // TlsSocketFactory alone when the platform needs it.
        this.trustManager=trustManager;
    }


}
