/*
 * Stand-in for the cloud storage server and the library download site, which cannot be
 * reached here. It keeps its state in memory and answers:
 *  - the storage API of the password tool under /v1/<account>, with HTTP Basic authentication;
 *  - the object storage API of the key tool under /n/, each request's signature checked
 *    against a public key;
 *  - any other GET with a file under -files.
 * A request in proxy form (absolute URI) is answered the same way, so it also stands in for
 * an HTTP proxy. It prints a line for each request it answers.
 *
 * java -cp target/oci_install.jar stubs/StorageStandIn.java -port N [-user U -password P]
 *      [-publicKey oci_pub] [-namespace NS] [-files DIR] [-keystore ks.p12 -storepass PW]
 *      [-noContainerCreate]
 */

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Routes every request through one synchronized handler by path prefix, to the password tool's
 * storage API, the key tool's object storage API or a file read. Containers, buckets and lifecycle
 * policies live in maps that last only as long as the process, unlike the real services, which
 * keep them.
 */
public class StorageStandIn {

    /** A container of the storage API: its storage class and lifecycle policy */
    static class Container {
        String storageClass;
        String policy;
    }

    private final Map<String, String> opts;
    private final Map<String, Container> containers = new TreeMap<>();   // by <account>/<name>
    private final Map<String, JsonObject> buckets = new HashMap<>();
    private final Map<String, String> lifecycles = new HashMap<>();
    private PublicKey publicKey = null;
    private String fingerprint = null;

    StorageStandIn(Map<String, String> opts) throws Exception {
        this.opts = opts;
        if (opts.containsKey("-publickey")) {
            String pem = Files.readString(Paths.get(opts.get("-publickey")));
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(der)) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            fingerprint = sb.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].toLowerCase();
            opts.put(name, name.equals("-nocontainercreate") ? "true" : args[++i]);
        }
        StorageStandIn standIn = new StorageStandIn(opts);
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", Integer.parseInt(opts.get("-port")));
        HttpServer server;
        if (opts.containsKey("-keystore")) {
            char[] pass = opts.get("-storepass").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(opts.get("-keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            server = https;
        } else {
            server = HttpServer.create(addr, 0);
        }
        server.createContext("/", standIn::handle);
        server.start();
        if (standIn.fingerprint != null) {
            System.out.println("Public key fingerprint: " + standIn.fingerprint);
        }
        System.out.println("Storage stand-in listening on port " + opts.get("-port"));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] answer;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/v1/")) {
                answer = storage(ex, path.substring(4), body);
            } else if (path.startsWith("/n/")) {
                answer = objectStorage(ex, path.substring(3), body);
            } else {
                answer = file(ex, path);
            }
        } catch (RuntimeException e) {
            answer = new String[] {"400", e.toString()};
        }
        if (answer != null) {   // null: a file was sent
            send(ex, Integer.parseInt(answer[0]),
                 (answer.length > 1) ? answer[1].getBytes(StandardCharsets.UTF_8) : null);
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getResponseCode());
    }

    /** Answer with a status and a body, or none */
    private static void send(HttpExchange ex, int status, byte[] out) throws IOException {
        if ((out == null) || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /** The storage API: /v1/<account>[/<container>] */
    private String[] storage(HttpExchange ex, String path, byte[] body) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
            (opts.get("-user") + ":" + opts.get("-password")).getBytes(StandardCharsets.UTF_8));
        if (!opts.containsKey("-user") || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"storage\"");
            return new String[] {"401", "Unauthorized"};
        }
        String[] parts = path.split("/", 3);
        String account = parts[0];
        String name = (parts.length > 1) ? parts[1] : "";
        String query = ex.getRequestURI().getRawQuery();
        boolean lifecycle = (query != null) && query.contains("lifecycle");
        String method = ex.getRequestMethod();
        Container c = containers.get(account + "/" + name);

        if (name.isEmpty() && method.equals("GET")) {
            // The listing honours only limit; it ignores format and marker and always answers XML.
            Matcher m = Pattern.compile("limit=(\\d+)").matcher((query == null) ? "" : query);
            int limit = m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
            StringBuilder sb = new StringBuilder(String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<account name=\"%s\">\n", account));
            for (String key : containers.keySet()) {
                if (key.startsWith(account + "/") && (limit-- > 0)) {
                    sb.append(String.format("<container><name>%s</name></container>\n",
                                            key.substring(account.length() + 1)));
                }
            }
            return new String[] {"200", sb.append("</account>\n").toString()};
        } else if (method.equals("PUT") && !name.isEmpty()) {
            // With -noContainerCreate every PUT is refused, lifecycle writes included, whereas the
            // real service creates containers.
            if (opts.containsKey("-nocontainercreate")) {
                return new String[] {"501", "Not Implemented"};
            }
            if (c == null) {
                c = new Container();
                containers.put(account + "/" + name, c);
            }
            String storageClass = ex.getRequestHeaders().getFirst("X-Storage-Class");
            c.storageClass = (storageClass == null) ? "Standard" : storageClass;
            if (lifecycle) {
                c.policy = Json.createReader(new ByteArrayInputStream(body)).readObject().toString();
            }
            return new String[] {"201"};
        } else if (c == null) {
            return new String[] {"404", "Not Found"};
        } else if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("X-Storage-Class", c.storageClass);
            if (c.policy != null) {
                ex.getResponseHeaders().set("X-Container-Policies-Enabled", "Tiering");
            }
            return new String[] {"204"};
        } else if (method.equals("GET") && lifecycle) {
            return (c.policy == null) ? new String[] {"404", "Not Found"} : new String[] {"200", c.policy};
        } else if (method.equals("GET")) {
            return new String[] {"200", String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container name=\"%s\">\n</container>\n", name)};
        }
        return new String[] {"405", "Method Not Allowed"};
    }

    /** The object storage API: /n/[<namespace>/b/[<bucket>[/l]]] */
    private String[] objectStorage(HttpExchange ex, String path, byte[] body) throws IOException {
        if (!signatureValid(ex, body)) {
            return new String[] {"401", "{\"code\":\"NotAuthenticated\"}"};
        }
        String namespace = opts.getOrDefault("-namespace", "namespace");
        String method = ex.getRequestMethod();
        if (path.isEmpty() && method.equals("GET")) {
            return new String[] {"200", "\"" + namespace + "\""};
        }
        Matcher m = Pattern.compile("([^/]+)/b/([^/]*)(/l)?").matcher(path);
        if (!m.matches() || !m.group(1).equals(namespace)) {
            return new String[] {"404", "{\"code\":\"NotFound\"}"};
        }
        String bucket = m.group(2);
        if (bucket.isEmpty() && method.equals("POST")) {
            JsonObject details = Json.createReader(new ByteArrayInputStream(body)).readObject();
            if (buckets.containsKey(details.getString("name"))) {
                return new String[] {"409", "{\"code\":\"BucketAlreadyExists\"}"};
            }
            JsonObject created = Json.createObjectBuilder()
                .add("namespace", namespace)
                .add("name", details.getString("name"))
                .add("compartmentId", details.getString("compartmentId"))
                .build();
            buckets.put(details.getString("name"), created);
            return new String[] {"200", created.toString()};
        } else if (!buckets.containsKey(bucket)) {
            return new String[] {"404", "{\"code\":\"BucketNotFound\"}"};
        } else if ((m.group(3) == null) && method.equals("GET")) {
            return new String[] {"200", buckets.get(bucket).toString()};
        } else if ((m.group(3) != null) && method.equals("PUT")) {
            lifecycles.put(bucket, Json.createReader(new ByteArrayInputStream(body)).readObject().toString());
            return new String[] {"200", lifecycles.get(bucket)};
        } else if ((m.group(3) != null) && method.equals("GET")) {
            return lifecycles.containsKey(bucket) ?
                new String[] {"200", lifecycles.get(bucket)} : new String[] {"404", "{\"code\":\"LifecyclePolicyNotFound\"}"};
        }
        return new String[] {"405", "{\"code\":\"MethodNotAllowed\"}"};
    }

    /**
     * The key id must end with the public key's fingerprint, the signature must verify over the
     * headers it lists, which include the request target, and x-content-sha256 must match the body.
     */
    private boolean signatureValid(HttpExchange ex, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if ((publicKey == null) || (auth == null) || !auth.startsWith("Signature ")) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        String keyId = params.getOrDefault("keyId", "");
        // Only the key id's ending, the presence of (request-target) and, for a body,
        // x-content-sha256 are checked. The date and host headers are not required and the
        // request's age is not checked, whereas the real service requires both headers and rejects
        // requests whose date is too far off.
        String headers = " " + params.getOrDefault("headers", "") + " ";
        if (!keyId.endsWith("/" + fingerprint) || !headers.contains(" (request-target) ") ||
                ((body.length > 0) && !headers.contains(" x-content-sha256 "))) {
            return false;
        }
        try {
            if (body.length > 0) {
                String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
                if (!sha.equals(ex.getRequestHeaders().getFirst("x-content-sha256"))) {
                    return false;
                }
            }
            StringBuilder signed = new StringBuilder();
            URI uri = ex.getRequestURI();
            for (String name : headers.trim().split(" ")) {
                String value = name.equals("(request-target)") ?
                    ex.getRequestMethod().toLowerCase() + " " + uri.getRawPath() +
                        ((uri.getRawQuery() == null) ? "" : "?" + uri.getRawQuery()) :
                    ex.getRequestHeaders().getFirst(name);
                signed.append(signed.length() == 0 ? "" : "\n").append(name).append(": ").append(value);
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(params.getOrDefault("signature", "")));
        } catch (Exception e) {
            return false;
        }
    }

    /** A library file under -files */
    private String[] file(HttpExchange ex, String path) throws IOException {
        Path root = Paths.get(opts.getOrDefault("-files", ".")).toAbsolutePath().normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!ex.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            return new String[] {"404", "Not Found"};
        }
        send(ex, 200, Files.readAllBytes(file));
        return null;
    }
}
