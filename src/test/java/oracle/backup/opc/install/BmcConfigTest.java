package oracle.backup.opc.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * oci_install.jar run against the storage stand-in, which checks each request's
 * signature with a key written by -newRSAKeyPair
 */
public class BmcConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File keys;
    private static String fingerprint;
    private static Tools.StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        keys = Files.createTempDirectory("oci-keys").toFile();
        Tools.Result r = oci("-newRSAKeyPair", "-walletDir", keys.getPath(), "-configFile", "unused.ora");
        assertEquals(r.out, 0, r.exit);
        fingerprint = fingerprint(new File(keys, "oci_pub"));
        File lib = new File(keys, "files/oci/linux64/libopc.so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "oci library".getBytes());
        server = new Tools.StandIn(Tools.freePort(), "-publicKey", keys + "/oci_pub",
                                   "-namespace", "testns", "-files", keys + "/files");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String fingerprint(File pub) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(der(pub));
        List<String> hex = new ArrayList<>();
        for (byte b : md5) {
            hex.add(String.format("%02x", b));
        }
        return String.join(":", hex);
    }

    private static byte[] der(File pem) throws Exception {
        return Base64.getMimeDecoder().decode(Tools.read(pem).replaceAll("-----[A-Z ]+-----", ""));
    }

    private static Tools.Result oci(String... args) throws Exception {
        return Tools.run("oci_install.jar", Collections.emptyMap(),
            Arrays.asList("-Doracle.backup.download.url=" + (server == null ? "" : server.url())), args);
    }

    /** A run against the stand-in, signed with the key of the class, with more options */
    private Tools.Result setUp(String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-host", server.url(), "-tOCID", "tenancy1",
            "-uOCID", "user1", "-pubFingerPrint", fingerprint, "-pvtKeyFile", keys + "/oci_pvt",
            "-walletDir", tmp.getRoot() + "/wallet", "-configFile", tmp.getRoot() + "/oci.ora"));
        args.addAll(Arrays.asList(more));
        return oci(args.toArray(new String[0]));
    }

    @Test
    public void usageAndRequiredOptions() throws Exception {
        Tools.Result r = oci();
        Tools.assertError(r, "Usage: java -jar oci_install.jar");
        assertTrue(r.out, r.out.contains("\t-libPlatform:    "));
        Tools.assertError(oci("-walletDir", "w", "-configFile", "c", "-tOCID"), "Option -tOCID requires a value");
        r = oci("-host", server.url(), "-uOCID", "u", "-pubFingerPrint", fingerprint,
                "-pvtKeyFile", keys + "/oci_pvt", "-walletDir", "w", "-configFile", "c");
        Tools.assertError(r, "Missing required option -tocid");
        assertTrue(r.out, r.out.contains("Usage: java -jar oci_install.jar"));
    }

    @Test
    public void newRSAKeyPairIsWrittenAsPEM() throws Exception {
        File dir = new File(tmp.getRoot(), "keys");
        Tools.Result r = oci("-newRSAKeyPair", "-walletDir", dir.getPath(), "-configFile", tmp.getRoot() + "/oci.ora");
        assertEquals(r.out, 0, r.exit);
        assertEquals(Arrays.asList("oci_pub", "oci_pvt"), Arrays.asList(dir.list()).stream().sorted().toList());
        assertFalse(new File(tmp.getRoot(), "oci.ora").exists());
        assertTrue(Tools.read(new File(dir, "oci_pvt")).startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "oci_pvt").toPath())));

        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(der(new File(dir, "oci_pub"))));
        assertEquals(2048, pub.getModulus().bitLength());
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(rsa.generatePrivate(new PKCS8EncodedKeySpec(der(new File(dir, "oci_pvt")))));
        byte[] signature = sig.sign();
        sig.initVerify(pub);
        assertTrue(sig.verify(signature));
    }

    @Test
    public void signedCredentialCheck() throws Exception {
        Tools.Result r = setUp();
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.contains("credentials are valid"));
        assertTrue(Tools.read(new File(tmp.getRoot(), "oci.ora")).startsWith("OPC_HOST=" + server.url() + "/n/testns"));

        r = setUp("-pubFingerPrint", "00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff");
        assertTrue(r.out, r.exit != 0 && r.out.contains("Could not authenticate"));
        File other = tmp.newFolder("other");
        assertEquals(0, oci("-newRSAKeyPair", "-walletDir", other.getPath(), "-configFile", "c").exit);
        r = setUp("-pvtKeyFile", other + "/oci_pvt");
        assertTrue(r.out, r.exit != 0 && r.out.contains("Could not authenticate"));
        Tools.assertError(setUp("-pvtKeyFile", other + "/missing"), "Could not read private keyfile");
    }

    @Test
    public void displayBucketAttrs() throws Exception {
        assertEquals(0, setUp("-bucket", "shown", "-enableArchiving", "true", "-archiveAfterBackup", "4 day").exit);
        File dir = tmp.newFolder("display");
        String[] args = {"-host", server.url(), "-tOCID", "tenancy1", "-uOCID", "user1", "-pubFingerPrint",
            fingerprint, "-pvtKeyFile", keys + "/oci_pvt", "-walletDir", dir + "/wallet",
            "-configFile", dir + "/oci.ora", "-displayBucketAttrs", "-bucket", "shown"};
        Tools.Result r = oci(args);
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("enableArchiving=true\narchiveAfterBackup=4 DAYS"));
        args[args.length - 1] = "absent";
        r = oci(args);
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("Bucket absent does not exist, or it does not have archival enabled"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void bucketCompartmentIsChecked() throws Exception {
        Tools.Result r = setUp("-bucket", "comp1", "-cOCID", "compartment1");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.contains("Backups would be sent to bucket comp1."));
        // An existing bucket's compartment is used, and another -cOCID is refused.
        assertEquals(0, setUp("-bucket", "comp1").exit);
        assertTrue(Tools.read(new File(tmp.getRoot(), "oci.ora")).contains("OPC_COMPARTMENT_ID=compartment1"));
        Tools.assertError(setUp("-bucket", "comp1", "-cOCID", "compartment2"), "do not match");
    }

    @Test
    public void archivingValuesAreChecked() throws Exception {
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "yes"), "must be either TRUE/true OR FALSE/false");
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "true", "-archiveAfterBackup", "4"),
                    "Please specify archival time in [timeAmount timeUnit] format");
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "true", "-archiveAfterBackup", "four days"),
                    "timeAmount [days, years] must be a non zero positive integer");
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "true", "-archiveAfterBackup", "4 weeks"),
                    "timeUnit for archival must be");
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "true", "-retainAfterRestore", "2 days"),
                    "timeUnit for retention must be HOUR/hour or HOURS/hours");
        Tools.assertError(setUp("-bucket", "b", "-enableArchiving", "true", "-retainAfterRestore", "241 hours"),
                    "must be set between 1 to 240");
    }

    /** Bucket with archiving, wallet, config file and library */
    @Test
    public void walletConfigFileAndLibrary() throws Exception {
        File dir = tmp.getRoot();
        Tools.Result r = setUp("-bucket", "backups", "-enableArchiving", "TRUE", "-archiveAfterBackup", "2  years",
            "-retainAfterRestore", "24 hours", "-owner8", "Db1", "-proxyID", "puser", "-proxyPass", "ppass",
            "-libDir", dir + "/lib", "-libPlatform", "linux64");
        assertEquals(r.out, 0, r.exit);
        assertTrue(server.log.toString().contains("PUT /n/testns/b/backups/l 200"));

        KeyStore wallet = Tools.wallet(new File(dir, "wallet"));
        String[] cred = Tools.credential(wallet, "db1_oci");
        assertEquals("tenancy1/user1/" + fingerprint, cred[0]);
        assertEquals(Base64.getEncoder().encodeToString(der(new File(keys, "oci_pvt"))), cred[1]);
        assertEquals("puser", Tools.credential(wallet, "db1_http_proxy")[0]);

        String nl = System.lineSeparator();
        assertEquals("OPC_HOST=" + server.url() + "/n/testns" + nl
            + "OPC_WALLET='LOCATION=file:" + new File(dir, "wallet").getCanonicalPath()
            + " CREDENTIAL_ALIAS=db1_oci PROXY_AUTH_ALIAS=db1_http_proxy'" + nl
            + "OPC_CONTAINER=backups" + nl + "OPC_AUTH_SCHEME=BMC" + nl
            + "retainAfterRestore=\"24 HOURS\"" + nl, Tools.read(new File(dir, "oci.ora")));
        assertEquals("oci library", Tools.read(new File(dir, "lib/libopc.so")));
    }

    /** Without -proxyPort the proxy is on port 80; signed requests go through it */
    @Test
    public void requestsGoThroughProxyOnDefaultPort() throws Exception {
        Tools.StandIn proxy = new Tools.StandIn(80, "-publicKey", keys + "/oci_pub", "-namespace", "proxied");
        try {
            Tools.Result r = setUp("-host", "http://objectstorage.invalid", "-bucket", "viaproxy",
                                   "-proxyHost", "127.0.0.1");
            assertEquals(r.out, 0, r.exit);
            assertTrue(proxy.log.toString(), proxy.log.toString().contains("POST http://objectstorage.invalid/n/proxied/b/ 200"));
            assertTrue(Tools.read(new File(tmp.getRoot(), "oci.ora")).contains("OPC_PROXY=127.0.0.1:80" + System.lineSeparator()));
        } finally {
            proxy.stop();
        }
    }
}
