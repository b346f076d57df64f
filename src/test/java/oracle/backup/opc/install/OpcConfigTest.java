/*
 * Runs opc_install.jar in its own JVM against a local storage server started once for the class,
 * and checks each run's exit status, its printed text, the wallet and config file it writes, and
 * the server's state as seen through direct storage requests or the server's request log. Every
 * test reaches the tool through opc(), or through setUp(), which adds the account, credentials,
 * wallet and config paths. The server and its library tree are static and shared, so a container
 * made by one test stays for later tests, and each test uses container names of its own.
 */
package oracle.backup.opc.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * opc_install.jar run against the storage stand-in
 */
public class OpcConfigTest {

    /**
     * A new folder for each test, so wallet and config paths under tmp.getRoot() never carry over
     * from another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Library tree served for downloads; any GET outside /v1/ and /n/ is answered from it.
     */
    private static File files;
    /**
     * Shared by all tests; it accepts user backup with password secret, the same credentials setUp
     * passes.
     */
    private static Tools.StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each library file holds the text "library <its path>", so libraryDownloadForPlatform can
        // tell which platform's file was fetched by reading it back.
        files = Files.createTempDirectory("opc-files").toFile();
        for (String lib : new String[] {"opc/linux64/libopc.so", "opc/windows64/opc.dll"}) {
            File f = new File(files, lib);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("library " + lib).getBytes());
        }
        // The StandIn constructor returns only after the server prints its listening line, so the
        // tests can send requests as soon as this returns.
        server = new Tools.StandIn(Tools.freePort(), "-user", "backup", "-password", "secret",
                                   "-files", files.getPath());
    }

    @AfterClass
    public static void stopServer() {
        // Destroys the server process; leaving it running would keep the port taken after the
        // class ends.
        server.stop();
    }

    private String account() {
        return server.url() + "/v1/acct";
    }

    /**
     * The download URL points at the same server, so library requests are served from the files
     * tree. No environment is added, and Tools.run drops ORACLE_HOME and ORACLE_SID, so the tool
     * sees neither.
     */
    private Tools.Result opc(String... args) throws Exception {
        return Tools.run("opc_install.jar", Collections.emptyMap(),
                         Arrays.asList("-Doracle.backup.download.url=" + server.url()), args);
    }

    /** A set-up run against the stand-in's account, with more options */
    private Tools.Result setUp(String... more) throws Exception {
        // The options given to setUp are appended after these fixed ones.
        List<String> args = new ArrayList<>(Arrays.asList("-host", account(), "-opcId", "backup",
            "-opcPass", "secret", "-walletDir", tmp.getRoot() + "/wallet",
            "-configFile", tmp.getRoot() + "/opc.ora"));
        args.addAll(Arrays.asList(more));
        return opc(args.toArray(new String[0]));
    }

    @Test
    public void usageForNoArgumentsUnknownOptionOrMissingValue() throws Exception {
        // A run with no arguments must end with status 1 and print the usage.
        Tools.Result r = opc();
        Tools.assertError(r, "Usage: java -jar opc_install.jar");
        // Checks the usage layout: -walletDir is printed after a tab and -proxyPass at the start
        // of a line.
        assertTrue(r.out, r.out.contains("\t-walletDir:      ") && r.out.contains("\n-proxyPass:      "));
        // The usage must not show the token COMMON_PARAMETER.
        assertFalse(r.out, r.out.contains("COMMON_PARAMETER"));
        Tools.assertError(opc("-walletDir", "w", "-bogus", "x"), "Unknown option -bogus");
        // -opcId is the last argument, so it has no value to take.
        Tools.assertError(opc("-walletDir", "w", "-opcId"), "Option -opcId requires a value");
    }

    @Test
    public void requiredOptionsAreNamedAndNamesTakeAnyCase() throws Exception {
        Tools.Result r = opc("-host", account(), "-opcId", "backup", "-opcPass", "secret",
                             "-configFile", tmp.getRoot() + "/opc.ora");
        // The message names the option in lower case although it was typed as -walletDir, so the
        // tool reports option names lower-cased.
        Tools.assertError(r, "Missing required option -walletdir");
        assertTrue(r.out, r.out.contains("Usage: java -jar opc_install.jar"));
        Tools.assertError(opc("-host", account(), "-opcId", "backup", "-walletDir", "w"),
                    "Missing required option -configfile");
        Tools.assertError(opc("-walletDir", "w", "-configFile", "c", "-opcId", "u"), "Missing required option -opcpass");

        // The config file follows from ORACLE_HOME and ORACLE_SID, and names are typed in any case.
        File home = tmp.newFolder("home");
        new File(home, "dbs").mkdir();
        // Without -configFile the tool writes ORACLE_HOME/dbs/opc<SID>.ora, here
        // home/dbs/opcORCL.ora; the test creates dbs first. The option names are typed in mixed
        // case.
        r = Tools.run("opc_install.jar", Map.of("ORACLE_HOME", home.getPath(), "ORACLE_SID", "ORCL"),
                      Collections.emptyList(), "-HOST", account(), "-opcid", "backup", "-OPCPASS", "secret",
                      "-walletdir", tmp.getRoot() + "/w");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, Tools.read(new File(home, "dbs/opcORCL.ora")).startsWith("OPC_HOST=" + account()));
    }

    @Test
    public void credentialCheck() throws Exception {
        Tools.Result r = setUp();
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("credentials are valid"));

        // A wrong password must fail before anything is written: the folder holds neither the
        // wallet w nor opc.ora afterwards.
        File wallet = tmp.newFolder("refused");
        r = opc("-host", account(), "-opcId", "backup", "-opcPass", "wrong",
                "-walletDir", wallet + "/w", "-configFile", wallet + "/opc.ora");
        assertTrue(r.out, r.exit != 0 && r.out.contains("Could not authenticate"));
        assertTrue(r.out, r.out.contains("Please verify the values of -host, -opcId, and -opcPass"));
        assertEquals(0, wallet.list().length);

        // The container listed is created first, so the host URL names a container that exists on
        // the server.
        Tools.storage("PUT", account() + "/listed", "backup", "secret", null, null);
        r = opc("-host", account() + "/listed", "-opcId", "backup", "-opcPass", "secret",
                "-walletDir", wallet + "/w", "-configFile", wallet + "/opc.ora");
        Tools.assertError(r, "should not include container or object");
    }

    @Test
    public void hostFromServiceNameAndIdentityDomain() throws Exception {
        // With neither -host nor -identityDomain, no host URL can be built.
        Tools.assertError(opc("-serviceName", "svc", "-opcId", "backup", "-opcPass", "secret",
                        "-walletDir", "w", "-configFile", "c"), "missing OPC host name");

        // The derived https URL is pointed at a stand-in on this machine's port 443.
        String host = "dom.storage.oraclecloud.com";
        // A self-signed RSA key for the derived host name, whose SAN matches so that the TLS host
        // name check passes; keytool must exit with 0.
        File ks = new File(tmp.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File hosts = tmp.newFile("hosts");
        Files.write(hosts.toPath(), ("127.0.0.1 " + host + "\n").getBytes());
        // Port 443, because the derived https URL names no port.
        Tools.StandIn https = new Tools.StandIn(443, "-user", "backup", "-password", "secret",
                                                "-keystore", ks.getPath(), "-storepass", "changeit");
        try {
            // The tool trusts the server's self-signed certificate through its trust store.
            Tools.Result r = Tools.run("opc_install.jar", Collections.emptyMap(), Arrays.asList(
                    "-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + ks,
                    "-Djavax.net.ssl.trustStorePassword=changeit"),
                "-serviceName", "svc", "-identityDomain", "dom", "-opcId", "backup", "-opcPass", "secret",
                "-walletDir", tmp.getRoot() + "/wallet", "-configFile", tmp.getRoot() + "/opc.ora");
            assertEquals(r.out, 0, r.exit);
            assertTrue(Tools.read(new File(tmp.getRoot(), "opc.ora"))
                       .startsWith("OPC_HOST=https://" + host + "/v1/svc-dom"));
            // The credential check is a one-entry XML listing of the account; the server logs
            // method, URI and status 200.
            assertTrue(https.log.toString(), https.log.toString().contains("GET /v1/svc-dom/?format=xml&limit=1 200"));
            // The wallet trusts the certificates of the trust store the tool ran with.
            KeyStore wallet = Tools.wallet(new File(tmp.getRoot(), "wallet"));
            // findFirst().get() throws when no alias contains the host, which fails the test just
            // as a false assertion would.
            assertTrue(wallet.isCertificateEntry(Collections.list(wallet.aliases()).stream()
                .filter(a -> a.contains(host)).findFirst().get()));
        } finally {
            // Stopped in finally, so port 443 is freed even when an assertion fails.
            https.stop();
        }
    }

    @Test
    public void newContainerIsCreatedWithItsClassAndPolicy() throws Exception {
        // A container made without -containerClass exists (HEAD gives 204) and has no lifecycle
        // policy (GET ?lifecycle gives 404).
        assertEquals(0, setUp("-container", "standard1").exit);
        String[] head = Tools.storage("HEAD", account() + "/standard1", "backup", "secret", null, null);
        assertEquals("204", head[0]);
        assertEquals("404", Tools.storage("GET", account() + "/standard1?lifecycle", "backup", "secret", null, null)[0]);

        // Tiering without -containerLTP gets a default policy. Inside the stored JSON the filter
        // is written "\\.xml", the JSON escape of the pattern \.xml, and archiving happens after
        // time 0.
        Tools.Result r = setUp("-container", "tiering1", "-containerClass", "Tiering");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.contains("Backups would be sent to container tiering1."));
        String policy = Tools.storage("GET", account() + "/tiering1?lifecycle", "backup", "secret", null, null)[1];
        assertTrue(policy, policy.contains("\"exclusionFilter\":\"\\\\.xml\"") && policy.contains("\"time\":0"));

        // A policy file given with -containerLTP is stored as given: archive after 30 days, with
        // the .xml exclusion.
        File ltp = tmp.newFile("ltp.json");
        Files.write(ltp.toPath(), ("{\"archiveAfter\":{\"timeUnit\":\"DAYS\",\"time\":30},\"exclusions\":"
            + "[{\"exclusionType\":\"REGEX\",\"exclusionFilter\":\"\\\\.xml\"}]}").getBytes());
        assertEquals(0, setUp("-container", "tiering2", "-containerLTP", ltp.getPath()).exit);
        policy = Tools.storage("GET", account() + "/tiering2?lifecycle", "backup", "secret", null, null)[1];
        assertTrue(policy, policy.contains("\"time\":30"));
        // An existing tiering container with a valid policy passes.
        assertEquals(0, setUp("-container", "tiering2").exit);
    }

    @Test
    public void existingContainerAndClassAreChecked() throws Exception {
        // A lifecycle PUT to a new name also creates the container on the server; since badltp
        // then has a policy, HEAD reports it as Tiering, and its empty exclusions leave XML files
        // unexcluded.
        Tools.storage("PUT", account() + "/archive1", "backup", "secret", "Archive", null);
        Tools.storage("PUT", account() + "/std1", "backup", "secret", "Standard", null);
        Tools.storage("PUT", account() + "/badltp?lifecycle", "backup", "secret", "Standard",
            "{\"archiveAfter\":{\"timeUnit\":\"DAYS\",\"time\":1},\"exclusions\":[]}");

        // std1 exists as Standard while Tiering is asked for.
        Tools.assertError(setUp("-container", "std1", "-containerClass", "Tiering"), "Container class mismatch");
        Tools.assertError(setUp("-container", "badltp"), "XML files must be excluded");
        Tools.assertError(setUp("-container", "archive1"), "storage class \"Archive\" are unsupported");
        // No -container is given; the run fails only on the unknown class.
        Tools.assertError(setUp("-containerClass", "Cold"), "Container class \"Cold\" not supported");
        // A container name holding a slash is refused.
        Tools.assertError(setUp("-container", "a/b"), "cannot contain \"/\"");
    }

    @Test
    public void containerCreationNotSupportedWarns() throws Exception {
        // A server of its own on another free port; it answers 501 to every container PUT.
        Tools.StandIn noCreate = new Tools.StandIn(Tools.freePort(), "-user", "backup",
                                                   "-password", "secret", "-noContainerCreate");
        try {
            Tools.Result r = opc("-host", noCreate.url() + "/v1/acct", "-opcId", "backup", "-opcPass", "secret",
                "-walletDir", tmp.getRoot() + "/w", "-configFile", tmp.getRoot() + "/opc.ora", "-container", "c1");
            // The refusal is only a warning: the run still ends with status 0.
            assertEquals(r.out, 0, r.exit);
            assertTrue(r.out, r.out.contains("Warning: REST API does not support container creation"));
        } finally {
            noCreate.stop();
        }
    }

    /** Wallet, config file and the proxy that the tool's own requests go through */
    @Test
    public void walletAndConfigFileThroughProxy() throws Exception {
        File dir = tmp.getRoot();
        // The .invalid domain is reserved and never resolves, so the request can only succeed by
        // going through the proxy, which the shared server answers itself. The owner My_DB.1
        // becomes the alias prefix my-db-1: lower case, with '_' and '.' turned into '-'.
        Tools.Result r = opc("-host", "http://storage.invalid/v1/acct", "-opcId", "backup", "-opcPass", "secret",
            "-walletDir", dir + "/wallet", "-configFile", dir + "/opc.ora", "-owner8", "My_DB.1",
            "-containerClass", "Tiering", "-proxyHost", "127.0.0.1", "-proxyPort", Integer.toString(server.port),
            "-proxyID", "puser", "-proxyPass", "ppass");
        assertEquals(r.out, 0, r.exit);
        // The log shows the absolute URI, which proves the request arrived in proxy form.
        assertTrue(server.log.toString().contains("GET http://storage.invalid/v1/acct/?format=xml&limit=1 200"));

        KeyStore wallet = Tools.wallet(new File(dir, "wallet"));
        // Each credential is stored as user and secret joined by a NUL character, which
        // Tools.credential splits back apart.
        assertEquals(Arrays.asList("backup", "secret"), Arrays.asList(Tools.credential(wallet, "my-db-1_opc")));
        assertEquals(Arrays.asList("puser", "ppass"), Arrays.asList(Tools.credential(wallet, "my-db-1_http_proxy")));
        // isCertificateEntry throws a checked exception, which the lambda cannot pass on, so such
        // an alias counts as no match.
        assertTrue(Collections.list(wallet.aliases()).stream().anyMatch(a -> {
            try {
                return wallet.isCertificateEntry(a);
            } catch (Exception e) {
                return false;
            }
        }));

        String nl = System.lineSeparator();
        assertEquals("OPC_HOST=http://storage.invalid/v1/acct" + nl
            + "OPC_PROXY=127.0.0.1:" + server.port + nl
            + "OPC_WALLET='LOCATION=file:" + new File(dir, "wallet").getCanonicalPath()
            + " CREDENTIAL_ALIAS=my-db-1_opc PROXY_AUTH_ALIAS=my-db-1_http_proxy'" + nl
            + "OPC_CONTAINER_CLASS=Tiering" + nl, Tools.read(new File(dir, "opc.ora")));
    }

    @Test
    public void libraryDownloadForPlatform() throws Exception {
        File libs = new File(tmp.getRoot(), "libs");
        // Windows64 is accepted in mixed case and fetches opc/windows64/opc.dll, saved under its
        // own file name.
        Tools.Result r = setUp("-libDir", libs.getPath(), "-libPlatform", "Windows64");
        assertEquals(r.out, 0, r.exit);
        assertEquals("library opc/windows64/opc.dll", Tools.read(new File(libs, "opc.dll")));
        // This machine's platform when none is given.
        assertEquals(0, setUp("-libDir", libs.getPath()).exit);
        assertEquals("library opc/linux64/libopc.so", Tools.read(new File(libs, "libopc.so")));

        // Without -libDir the run reports that no library was downloaded.
        assertTrue(setUp().out.contains("library not downloaded"));
        r = setUp("-libDir", libs.getPath(), "-libPlatform", "vax");
        Tools.assertError(r, "Platform vax is not supported");
        // The error lists the supported platforms.
        assertTrue(r.out, r.out.contains("linux64, windows64, solaris_sparc64"));
        // aix_ppc64 passes the platform check, but the server holds no file for it and answers
        // 404, so the download fails.
        Tools.assertError(setUp("-libDir", libs.getPath(), "-libPlatform", "aix_ppc64"), "Could not download");
    }
}
