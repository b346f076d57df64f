/*
 * Stand-in for the wallet library, which is not available here: see OracleWallet.
 */
package oracle.security.pki;

/** A credential could not be stored in the wallet */
public class OracleSecretStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleSecretStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
