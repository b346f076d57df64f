package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.X509TrustManager;

import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Create the wallet that holds the credentials and the trusted certificates
 */
public class CreateWallet {

    private String walletDir = null;

    /**
     * Create a new wallet in -walletDir with the trust manager's accepted issuers
     *
     * @param p   Installation parameters
     * @param tm  trust manager whose accepted issuers are stored as trusted certificates
     * @return the new wallet
     */
    public OracleWallet createWallet(Properties p, X509TrustManager tm) throws IOException {
        File dir = new File(p.getProperty("-walletdir"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir.getCanonicalPath());
        }
        walletDir = dir.getCanonicalPath();
        OracleWallet wallet = new OracleWallet();
        for (X509Certificate cert : tm.getAcceptedIssuers()) {
            wallet.addTrustedCertificate(cert);
        }
        wallet.saveAs(walletDir);
        return wallet;
    }

    /**
     * Store a credential and save the wallet
     *
     * @param wallet  wallet from createWallet
     * @param alias   credential alias
     * @param user    user name
     * @param secret  password or key
     */
    public void createCert(OracleWallet wallet, String alias, String user, String secret)
    throws IOException, OracleSecretStoreException {
        wallet.createCredential(alias, user, secret);
        wallet.saveAs(walletDir);
    }

    /**
     * @param pem  PEM text
     * @return the base64 between the BEGIN and END lines, without line breaks
     */
    public static String getPEMFormatBody(String pem) {
        return pem.replaceAll("(?s).*-----BEGIN [^-]*-----|-----END [^-]*-----.*", "").replaceAll("\\s", "");
    }

    /**
     * @param der   DER encoded key
     * @param type  PEM type, such as PRIVATE KEY
     * @return PEM text with base64 lines of 64 characters
     */
    public static String writePEMFormat(byte[] der, String type) {
        String nl = System.lineSeparator();
        return String.format("-----BEGIN %s-----%s%s%s-----END %s-----%s", type, nl,
            Base64.getMimeEncoder(64, nl.getBytes()).encodeToString(der), nl, type, nl);
    }
}
