package oracle.backup.opc.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged tools and the storage stand-in as a user does, each in its own JVM.
 */
class Tools {

    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /** What a run of a tool printed and its exit status */
    static class Result {
        final int exit;
        final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /** A running stand-in server and what it printed so far */
    static class StandIn {
        final Process process;
        final int port;
        final StringBuffer log = new StringBuffer();

        StandIn(int port, String... args) throws Exception {
            this.port = port;
            List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", "target/oci_install.jar",
                "stubs/StorageStandIn.java", "-port", Integer.toString(port)));
            cmd.addAll(Arrays.asList(args));
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (((line = rdr.readLine()) != null) && !line.contains("listening")) {
                log.append(line).append('\n');
            }
            assertTrue("stand-in did not start: " + log, line != null);
            Thread reader = new Thread(() -> rdr.lines().forEach(l -> log.append(l).append('\n')));
            reader.setDaemon(true);
            reader.start();
        }

        String url() {
            return "http://127.0.0.1:" + port;
        }

        void stop() {
            process.destroy();
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Run a packaged tool
     *
     * @param env      environment to add; ORACLE_HOME and ORACLE_SID are left out otherwise
     * @param jvmArgs  JVM options
     * @param args     the tool's arguments
     */
    static Result run(String jar, Map<String, String> env, List<String> jvmArgs, String... args)
    throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA));
        cmd.addAll(jvmArgs);
        cmd.addAll(Arrays.asList("-jar", "target/" + jar));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        pb.environment().remove("ORACLE_SID");
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("tool did not end", p.waitFor(60, TimeUnit.SECONDS));
        return new Result(p.exitValue(), out);
    }

    /** The run ended with status 1 and printed the text */
    static void assertError(Result r, String text) {
        assertEquals(r.out, 1, r.exit);
        assertTrue(r.out, r.out.contains(text));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The wallet written in a directory, opened with its empty password */
    static KeyStore wallet(File dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "ewallet.p12"))) {
            ks.load(in, new char[0]);
        }
        return ks;
    }

    /** A credential of the wallet: user name and secret */
    static String[] credential(KeyStore wallet, String alias) throws Exception {
        KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) wallet.getEntry(alias,
            new KeyStore.PasswordProtection(new char[0]));
        return new String(e.getSecretKey().getEncoded(), StandardCharsets.UTF_8).split("\0", 2);
    }

    /** A storage API request with Basic authentication: its status and body */
    static String[] storage(String method, String url, String user, String password,
                            String storageClass, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (storageClass != null) {
            c.setRequestProperty("X-Storage-Class", storageClass);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = (code < HttpURLConnection.HTTP_BAD_REQUEST) ? c.getInputStream() : c.getErrorStream();
        return new String[] {Integer.toString(code),
            (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }
}
