/*
 * Stand-in for the wallet library, which is not available here. It keeps what it is
 * given, trusted certificates and credentials, in a PKCS#12 key store saved as
 * ewallet.p12 in the wallet directory, with an empty password. A credential is a
 * secret key entry under its alias whose bytes are the user name and the secret,
 * joined by a NUL character.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

public class OracleWallet {

    public static final String FILE_NAME = "ewallet.p12";

    private static final char[] PASSWORD = new char[0];

    private final KeyStore store;

    /** A new, empty wallet */
    public OracleWallet() {
        try {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, PASSWORD);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not create a PKCS#12 key store", e);
        }
    }

    public void addTrustedCertificate(X509Certificate cert) {
        try {
            store.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not add a trusted certificate", e);
        }
    }

    public void createCredential(String alias, String user, String secret)
    throws OracleSecretStoreException {
        byte[] value = (user + "\0" + secret).getBytes(StandardCharsets.UTF_8);
        try {
            store.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(value, "HmacSHA256")),
                           new KeyStore.PasswordProtection(PASSWORD));
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Could not store credential " + alias, e);
        }
    }

    /** Save the wallet into a directory */
    public void saveAs(String dir) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME))) {
            store.store(out, PASSWORD);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not save the wallet in " + dir, e);
        }
    }
}
