package oracle.backup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP or HTTPS request to the cloud, or a download
 */
public class FileDownload {

    public enum ReqMethod { GET, HEAD, PUT, POST }

    private final URL url;
    private final ReqMethod method;
    private final HttpURLConnection conn;
    private String errorBody = null;

    /**
     * Open a connection for the request
     *
     * @param url     request URL
     * @param method  HTTP request method
     * @param tm      trust manager for an https URL
     */
    public FileDownload(String url, ReqMethod method, X509TrustManager tm) {
        this.method = method;
        try {
            this.url = new URL(url);
            conn = (HttpURLConnection) this.url.openConnection();
            conn.setRequestMethod(method.name());
            if (conn instanceof HttpsURLConnection) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {tm}, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("Could not open a connection to " + url, e);
        }
    }

    public HttpURLConnection getHttpConnection() {
        return conn;
    }

    /** HTTP Basic authentication */
    public void addHttpAuthHeader(String user, String password) {
        String token = user + ":" + password;
        conn.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sign the request with RSA-SHA256
     *
     * @param keyId       key id of the signing key
     * @param privateKey  base64 of the PKCS#8 private key
     * @param payload     request body, or null for none
     */
    public void addHttpAuthHeader(String keyId, String privateKey, byte[] payload) {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[] {"date", fmt.format(new Date())});
        String target = url.getPath() + ((url.getQuery() == null) ? "" : "?" + url.getQuery());
        headers.add(new String[] {"(request-target)", method.name().toLowerCase() + " " + target});
        // The host line as the connection sends it: the port only when it is not the scheme's own.
        boolean ownPort = (url.getPort() == -1) || (url.getPort() == url.getDefaultPort());
        headers.add(new String[] {"host", url.getHost() + (ownPort ? "" : ":" + url.getPort())});
        try {
            if (payload != null) {
                String sha = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(payload));
                headers.add(new String[] {"content-length", Integer.toString(payload.length)});
                headers.add(new String[] {"content-type", "application/json"});
                headers.add(new String[] {"x-content-sha256", sha});
                conn.setFixedLengthStreamingMode(payload.length);
            }
            for (String[] header : headers) {
                if (!header[0].startsWith("(") && !header[0].equals("host") &&
                        !header[0].equals("content-length")) {
                    conn.setRequestProperty(header[0], header[1]);
                }
            }

            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            signer.update(headers.stream().map(h -> h[0] + ": " + h[1])
                          .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", String.format(
                "Signature version=\"1\",keyId=\"%s\",algorithm=\"rsa-sha256\",headers=\"%s\",signature=\"%s\"",
                keyId, headers.stream().map(h -> h[0]).collect(Collectors.joining(" ")),
                Base64.getEncoder().encodeToString(signer.sign())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new RuntimeException("Could not sign the request with the private key", e);
        }
    }

    /** Send the request body */
    public void putHttpRequestData(byte[] data) throws IOException {
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.close();
    }

    /** Perform the request */
    public void getHttpResponse() throws IOException {
        conn.getResponseCode();
    }

    public int getHttpResponseCode() throws IOException {
        return conn.getResponseCode();
    }

    public String getHttpResponseMessage() throws IOException {
        return conn.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return conn.getHeaderField(name);
    }

    /** The response body, its lines joined without line breaks */
    public String getHttpResponseBody() throws IOException {
        return readLines(conn.getInputStream());
    }

    /** The error body, empty when there is none */
    public String getHttpResponseErrorBody() throws IOException {
        if (errorBody == null) {
            InputStream in = conn.getErrorStream();
            errorBody = (in == null) ? "" : readLines(in);
        }
        return errorBody;
    }

    /**
     * Perform the request and parse its JSON body
     *
     * @return the body, or null for a status of 400 or above
     */
    public JsonStructure getHttpResponseJson() throws IOException {
        if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            return null;
        }
        try (JsonReader rdr = Json.createReader(conn.getInputStream())) {
            return rdr.read();
        }
    }

    /** Write the response body to a file */
    public void saveHttpResponseBody(File file) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String readLines(InputStream in) throws IOException {
        try (BufferedReader rdr = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return rdr.lines().collect(Collectors.joining());
        }
    }
}
