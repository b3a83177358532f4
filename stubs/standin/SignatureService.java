/*
 * Stand-in for the remote signature service the app talks to (the remote connector, the REST services,
 * the document downloads and the return pages). It is not the real service: a small local server for
 * runs and tests that does the work itself. It holds documents, opens sessions, hands out the bytes to
 * sign, verifies each signature against the certificate sent, reads names from that certificate,
 * records the handwritten/biometric data and answers the sign id only when every document is done.
 * Start: java standin.SignatureService <port|0> <appKey> <appPass> [[id=]file ...]; startHttps() serves it over https.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talvivan.lib.util.exceptions.ErrorCode;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.PrincipalUtil;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class SignatureService {

    /** Bad credentials, unknown session/document, missing or malformed parameters. */
    public static final int ERR_PARAMS = ErrorCode.ERROR_WRONG_PARAMETERS.getCode();
    /** Certificate that can't be read, or a signature that it does not verify. */
    public static final int ERR_CERT = ErrorCode.ERROR_WITH_CERTIFICATE.getCode();
    /** The names of TalvivanSignatureAlgorithm (and parseSignatureAlgorithm's codes) are JCA names. */
    static final List<String> ALGORITHMS = Arrays.asList("SHA256withRSA", "SHA1withRSA", "SHA384withRSA", "SHA512withRSA");
    /** The key and IV strings TalvivanSigner.encryptBiometricData passes to AesCipher for op=pen. */
    static final String PEN_KEY = "AES_KEY_16_CHARS", PEN_IV = "0101010101010101";

    public static class Document {
        public final String id, name;
        public final byte[] bytes;
        public final String algorithm; // SIGNATURE_ALGORITHM of the upload's policy, or null
        Document(String id, String name, byte[] bytes, String algorithm) {
            this.id = id; this.name = name; this.bytes = bytes; this.algorithm = algorithm;
        }
    }

    /** One operation; public fields are the record a test reads. */
    public static class Session {
        public final String id, op; // op: auth or sign
        public final List<String> documentIds = new ArrayList<>();
        public String algorithm; // asked at begin sign, or null
        public X509Certificate certificate;
        public final Map<String, byte[]> toSign = new LinkedHashMap<>();
        public final Map<String, String> verified = new LinkedHashMap<>(); // document id -> JCA algorithm, or op=pen|biometric
        public final Map<String, byte[]> signatures = new LinkedHashMap<>();
        public final List<String> rejected = new ArrayList<>();
        public final Map<String, String> authData = new LinkedHashMap<>();
        public final Map<String, String> handwritten = new LinkedHashMap<>(); // fields of the pen/biometric post
        public final Map<String, JsonObject> biometricHashes = new LinkedHashMap<>();
        public byte[] signImage;
        public String strokes, idSign;
        Session(String id, String op) { this.id = id; this.op = op; }
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String why) { super(why); this.code = code; }
    }

    private final int port;
    private final String appKey, appPass;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Document> documents = Collections.synchronizedMap(new LinkedHashMap<String, Document>());
    private final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>());
    private final KeyPair keys;
    private final X509Certificate serviceCertificate;
    private volatile Integer failNext;
    private HttpServer server;
    private X509Certificate tlsCertificate;

    public SignatureService(int port, String appKey, String appPass) throws Exception {
        this.port = port; this.appKey = appKey; this.appPass = appPass;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, random);
        keys = kpg.generateKeyPair();
        serviceCertificate = selfSigned("CN=Biometric data encryption, O=Signature service stand-in").generate(keys.getPrivate());
    }

    /** A generator of a year's self-signed certificate of the service's key pair. */
    private X509V3CertificateGenerator selfSigned(String name) {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal dn = new X500Principal(name);
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(dn);
        gen.setSubjectDN(dn);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen;
    }

    public SignatureService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The same service over https, with a certificate of its own for 127.0.0.1 (tlsCertificate()). */
    public SignatureService startHttps() throws Exception {
        X509V3CertificateGenerator gen = selfSigned("CN=127.0.0.1, O=Signature service stand-in");
        gen.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        tlsCertificate = gen.generate(keys.getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tls", keys.getPrivate(), new char[0], new java.security.cert.Certificate[]{tlsCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, random);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = https;
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public X509Certificate tlsCertificate() { return tlsCertificate; }

    public void stop() { server.stop(0); }
    public int getPort() { return server.getAddress().getPort(); }

    /** Holds a document as if it had been uploaded before; a null id gets a new one. */
    public String addDocument(String id, String name, byte[] bytes) {
        id = id != null ? id : newId();
        documents.put(id, new Document(id, name, bytes, null));
        return id;
    }

    /** The next request, whatever it is, is answered #error#code. */
    public void failNext(int code) { failNext = code; }
    public Session session(String id) { return sessions.get(id); }
    public Session lastSession() { synchronized (sessions) { Session last = null; for (Session s : sessions.values()) last = s; return last; } }
    public Document document(String id) { return documents.get(id); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (failNext != null) {
                int code = failNext;
                failNext = null;
                throw new Fail(code, "switched");
            }
            if (path.endsWith("/remoteConnector") && p.containsKey("download")) {
                body = download(ex, p.get("download"));
                type = "application/octet-stream";
            } else if (path.endsWith("/remoteConnector")) {
                body = connector(ex, p).getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("/rest/services/")) {
                body = rest(ex, path.substring(path.lastIndexOf('/') + 1), p).getBytes(StandardCharsets.UTF_8);
            } else if (path.matches(".*/v/[^/]+")) {
                body = download(ex, path.substring(path.lastIndexOf('/') + 1));
                type = "application/octet-stream";
            } else if (path.contains("/firma/") || path.contains("/autenticacion/")) {
                body = "<html><body>Operation finished. You can go back to the app.</body></html>".getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=UTF-8";
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            body = ("#error#" + f.code).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = ("#error#" + ERR_PARAMS).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private String connector(HttpExchange ex, Map<String, String> p) throws Exception {
        String action = p.getOrDefault("operationAction", ""), op = p.getOrDefault("op", "");
        if ("true".equals(p.get("start"))) {
            checkCredentials(ex, p, false);
            Session s;
            if (action.equals("BEGIN_AUTHENTICATION_OPENID")) {
                s = new Session(newId(), "auth");
            } else if (action.equals("BEGIN_SIGN_OPENID")) {
                s = new Session(newId(), "sign");
                for (String id : need(p, "idDocument").split(";")) s.documentIds.add(doc(id).id);
                s.algorithm = algorithm(p.get("signatureAlgorithm"));
            } else {
                throw new Fail(ERR_PARAMS, "unknown start " + action);
            }
            sessions.put(s.id, s);
            return "sessionID:" + s.id;
        }
        Session s = session(p);
        if (action.equals("END_AUTHENTICATION_OPENID")) {
            if (!"OK".equals(p.get("result")) || s.certificate == null) throw new Fail(ERR_PARAMS, "no certificate");
            readNames(s.certificate, s.authData);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : s.authData.entrySet()) sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            return sb.toString();
        }
        if (action.equals("END_SIGN_OPENID")) {
            if (!"OK".equals(p.get("result")) || s.documentIds.isEmpty()) throw new Fail(ERR_PARAMS, "not a sign session");
            if (!s.verified.keySet().containsAll(s.documentIds)) throw new Fail(ERR_CERT, "not every document verified");
            if (s.idSign == null) s.idSign = newId();
            return "idSign:" + s.idSign + "\nsessionID:" + s.id + "\n";
        }
        if (op.equals("requestHash")) {
            checkCredentials(ex, p, true);
            return biometricHashes(s, need(p, "idDocuments"));
        }
        if (op.equals("pen") || op.equals("biometric")) return handwritten(s, op, p);
        if (op.equals("auth") && p.containsKey("certificado")) {
            s.certificate = certificate(p.get("certificado"));
            return "OK";
        }
        String id = need(p, "idDocuments");
        if (!s.documentIds.contains(id)) throw new Fail(ERR_PARAMS, "document not in session");
        if (p.containsKey("signature")) {
            byte[] sig = b64(p.get("signature"));
            String alg = verify(s, id, sig);
            if (alg == null) s.rejected.add(id);
            else { s.verified.put(id, alg); s.signatures.put(id, sig); }
            return "OK";
        }
        s.certificate = certificate(need(p, "certificado"));
        if (p.get("algorithm") != null && s.algorithm == null) s.algorithm = algorithm(p.get("algorithm"));
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(s.id.getBytes(StandardCharsets.UTF_8)); // bytes to sign: SHA-256 of session id and document
        byte[] hash = md.digest(doc(id).bytes);
        s.toSign.put(id, hash);
        return Base64.encodeBase64String(hash);
    }

    /** The algorithm the signature verifies with; only the one asked when the session or document names one. */
    private String verify(Session s, String id, byte[] sig) throws Exception {
        byte[] data = s.toSign.get(id);
        if (data == null || s.certificate == null) throw new Fail(ERR_PARAMS, "no hash handed out");
        String asked = s.algorithm != null ? s.algorithm : doc(id).algorithm;
        // With none asked, the client's handler picks (CertificateHelper.sign and the cards: SHA-1): try each.
        for (String alg : asked != null ? Collections.singletonList(asked) : ALGORITHMS) {
            Signature v = Signature.getInstance(alg);
            v.initVerify(s.certificate.getPublicKey());
            v.update(data);
            try {
                if (v.verify(sig)) return alg;
            } catch (SignatureException e) { /* malformed: not verified */ }
        }
        return null;
    }

    private String handwritten(Session s, String op, Map<String, String> p) throws Exception {
        List<String> ids = Arrays.asList(need(p, "idDocuments").split(";"));
        if (!s.documentIds.containsAll(ids)) throw new Fail(ERR_PARAMS, "document not in session");
        byte[] data = b64(need(p, "biometrica"));
        String strokes;
        if (op.equals("pen")) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PEN_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(PEN_IV.getBytes(StandardCharsets.UTF_8)));
            strokes = new String(c.doFinal(data), StandardCharsets.UTF_8);
        } else {
            // RsaEncryptor: base64 of modulus-long PKCS#1 blocks (base64 again on the form), holding
            // {timestamp, pageHash: [...], data: base64 strokes} built from an answer to op=requestHash.
            byte[] blocks = b64(new String(data, StandardCharsets.US_ASCII));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            int n = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
            for (int off = 0; off < blocks.length; off += n) plain.write(c.doFinal(blocks, off, Math.min(n, blocks.length - off)));
            JsonObject request = JsonParser.parseString(plain.toString("UTF-8")).getAsJsonObject();
            boolean issued = false;
            for (String id : ids) {
                JsonObject h = s.biometricHashes.get(id);
                issued |= h != null && h.get("timestamp").equals(request.get("timestamp"))
                        && request.getAsJsonArray("pageHash").contains(h.get("pageHash"));
            }
            if (!issued) throw new Fail(ERR_PARAMS, "no such hash handed out");
            strokes = new String(b64(request.get("data").getAsString()), StandardCharsets.UTF_8);
        }
        JsonParser.parseString(strokes);
        s.signImage = b64(need(p, "firma"));
        s.strokes = strokes;
        s.handwritten.putAll(p);
        for (String id : ids) s.verified.put(id, op);
        return "OK";
    }

    /** Per document: when, the service's encryption certificate, a time-stamp token and the page hash. */
    private String biometricHashes(Session s, String idDocuments) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (String id : idDocuments.split(";")) {
            if (!s.documentIds.contains(id)) throw new Fail(ERR_PARAMS, "document not in session");
            String pageHash = Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(doc(id).bytes));
            String timestamp = String.valueOf(System.currentTimeMillis());
            Signature tsa = Signature.getInstance("SHA256withRSA");
            tsa.initSign(keys.getPrivate());
            tsa.update((id + timestamp + pageHash).getBytes(StandardCharsets.UTF_8));
            JsonObject page = new JsonObject();
            page.addProperty("pageHash", pageHash);
            page.addProperty("pageNumber", 1);
            JsonObject d = new JsonObject();
            d.addProperty("documentId", id);
            d.addProperty("timestamp", timestamp);
            d.addProperty("rsaPublicKey", pem(serviceCertificate.getEncoded()));
            d.addProperty("tsaResponse", Base64.encodeBase64String(tsa.sign()));
            d.add("pageHash", page);
            s.biometricHashes.put(id, d);
            list.add(d);
        }
        JsonObject result = new JsonObject();
        result.add("documents", gson.toJsonTree(list));
        return result.toString();
    }

    private String rest(HttpExchange ex, String method, Map<String, String> p) throws Exception {
        checkCredentials(ex, p, true);
        if (method.equals("prepareSignWithPolicy")) {
            byte[] bytes = b64(need(p, "docFile"));
            JsonObject file = JsonParser.parseString(need(p, "param2")).getAsJsonObject();
            JsonObject policy = JsonParser.parseString(need(p, "param1")).getAsJsonObject();
            JsonObject params = policy.has("parameters") ? policy.getAsJsonObject("parameters") : new JsonObject();
            String alg = params.has("SIGNATURE_ALGORITHM") ? algorithm(params.get("SIGNATURE_ALGORITHM").getAsString()) : null;
            String id = newId();
            documents.put(id, new Document(id, file.get("name").getAsString(), bytes, alg));
            return id;
        }
        String id = need(p, "param1");
        if (method.equals("checkCertificate")) return gson.toJson(certificateStatus(certificate(id)));
        Session signed = null; // the last session that signed the document, or whose sign id this is
        synchronized (sessions) {
            for (Session s : sessions.values()) if (s.idSign != null && (id.equals(s.idSign) || s.documentIds.contains(id))) signed = s;
        }
        Document d = doc(signed != null && id.equals(signed.idSign) ? signed.documentIds.get(0) : id);
        if (method.equals("getDocumentoCustodiado")) return Base64.encodeBase64String(d.bytes);
        if (!method.equals("getSignInfo")) throw new Fail(ERR_PARAMS, "unknown service " + method);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("idDocument", d.id);
        info.put("filename", d.name);
        info.put("size", d.bytes.length);
        info.put("signed", signed != null);
        if (signed != null) {
            info.put("idSign", signed.idSign);
            info.put("sessionID", signed.id);
            info.put("signatureAlgorithm", signed.verified.get(d.id));
            if (signed.certificate != null) info.put("signer", PrincipalUtil.getSubjectX509Principal(signed.certificate).toString());
        }
        return gson.toJson(info);
    }

    /** As certificate.CertificateStatus reads it: valid, else the code and message of why not. */
    private Map<String, Object> certificateStatus(X509Certificate c) {
        Map<String, Object> m = new LinkedHashMap<>();
        Date now = new Date();
        ErrorCode error = now.after(c.getNotAfter()) ? ErrorCode.ERROR_EXPIRED_CERTIFICATE
                : now.before(c.getNotBefore()) ? ErrorCode.ERROR_EXPIRED_INVALID_CERTIFICATE : null;
        m.put("valid", error == null);
        if (error != null) { m.put("errorCode", error.getCode()); m.put("errorMessage", error.getDetail()); }
        return m;
    }

    private byte[] download(HttpExchange ex, String id) {
        Document d = doc(id);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + d.name + "\"");
        return d.bytes;
    }

    /** name, surname, title, numberUserId, email, ca, caShort, type: values with no ':' or line break. */
    private void readNames(X509Certificate c, Map<String, String> out) throws Exception {
        X509Name subject = PrincipalUtil.getSubjectX509Principal(c), issuer = PrincipalUtil.getIssuerX509Principal(c);
        String email = value(subject, X509Name.EmailAddress);
        if (email == null && c.getSubjectAlternativeNames() != null) {
            for (List<?> alt : c.getSubjectAlternativeNames()) if (Integer.valueOf(1).equals(alt.get(0))) email = String.valueOf(alt.get(1));
        }
        String given = value(subject, X509Name.GIVENNAME);
        put(out, "name", given != null ? given : value(subject, X509Name.CN));
        put(out, "surname", value(subject, X509Name.SURNAME));
        put(out, "title", value(subject, X509Name.T));
        put(out, "numberUserId", value(subject, X509Name.SERIALNUMBER));
        put(out, "email", email);
        put(out, "ca", value(issuer, X509Name.CN));
        String issuerOrg = value(issuer, X509Name.O);
        put(out, "caShort", issuerOrg != null ? issuerOrg : value(issuer, X509Name.CN));
        // A subject within an organisation is a legal person's certificate, otherwise a natural person's.
        put(out, "type", value(subject, X509Name.O) != null ? "legal" : "natural");
    }

    private static String value(X509Name n, DERObjectIdentifier oid) {
        Vector<?> v = n.getValues(oid);
        return v.isEmpty() ? null : v.get(0).toString();
    }

    private static void put(Map<String, String> out, String key, String value) {
        if (value != null) out.put(key, value.replaceAll("[:\"\\r\\n]+", " ").trim());
    }

    /** base64 DER with or without line breaks, PEM armor, or a PKCS#7 chain: the first certificate. */
    private X509Certificate certificate(String text) {
        try {
            String body = text.replaceAll("-----[A-Z ]+-----", "").replace(' ', '+');
            byte[] der = Base64.decodeBase64(body.replaceAll("\\s", ""));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificates(new ByteArrayInputStream(der)).iterator().next();
        } catch (Exception e) {
            throw new Fail(ERR_CERT, "unreadable certificate");
        }
    }

    private void checkCredentials(HttpExchange ex, Map<String, String> p, boolean headerNeeded) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String basic = "Basic " + Base64.encodeBase64String((appKey + ":" + appPass).getBytes(StandardCharsets.UTF_8));
        boolean bad = header == null ? headerNeeded : !header.trim().equals(basic);
        if (!headerNeeded) bad |= !appKey.equals(p.get("appKey")) || !appPass.equals(p.get("appPass"));
        if (bad) throw new Fail(ERR_PARAMS, "bad credentials");
    }

    private String algorithm(String name) {
        if (name == null) return null;
        for (String a : ALGORITHMS) if (a.equalsIgnoreCase(name)) return a;
        throw new Fail(ERR_PARAMS, "unknown algorithm " + name);
    }

    private Session session(Map<String, String> p) {
        Session s = sessions.get(need(p, "sessionID"));
        if (s == null) throw new Fail(ERR_PARAMS, "unknown session");
        return s;
    }

    private Document doc(String id) {
        Document d = documents.get(id);
        if (d == null) throw new Fail(ERR_PARAMS, "unknown document " + id);
        return d;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(ERR_PARAMS, "missing " + key);
        return v;
    }

    private static byte[] b64(String s) { return Base64.decodeBase64(s.replace(' ', '+').replaceAll("\\s", "")); }

    static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n" + new Base64(64, "\n".getBytes()).encodeToString(der) + "-----END CERTIFICATE-----\n";
    }

    private String newId() { return new BigInteger(64, random).toString(16); }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        SignatureService service = new SignatureService(Integer.parseInt(args[0]), args[1], args[2]).start();
        for (String arg : Arrays.copyOfRange(args, 3, args.length)) {
            int eq = arg.indexOf('=');
            File f = new File(eq > 0 ? arg.substring(eq + 1) : arg);
            String id = service.addDocument(eq > 0 ? arg.substring(0, eq) : null, f.getName(), Files.readAllBytes(f.toPath()));
            System.out.println("document " + id + " " + f.getName());
        }
        System.out.println("listening on 127.0.0.1:" + service.getPort());
    }
}
