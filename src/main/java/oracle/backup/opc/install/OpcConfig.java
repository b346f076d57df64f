/*
 * Installs the cloud backup module in a fixed sequence: it parses the command line through the
 * inherited setup, checks the credentials against the object store, validates or creates the
 * backup container, stores the credentials in a wallet, writes the library's configuration file
 * and then downloads the library. main drives the order, and doOpcConfig runs the steps in
 * between. Those steps share the instance fields opcHost, opcUser, opcPasswd, isExplicitHost and
 * owner8, so each must be set by setOpcHost or setOwner8 before a later step reads it. Bad user
 * input prints an error and calls System.exit(1), while HTTP and file failures surface as
 * RuntimeExceptions.
 */
package oracle.backup.opc.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Install a supported OPC module library
 *
 */

public class OpcConfig extends ConfigSetup {

    /*
     *  Class Variables
     */

    @SuppressWarnings("hiding")
    private final static Logger lg =
        Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

    private final static String opcHostFormat =
        "https://%s.storage.oraclecloud.com/v1/%s-%s";

    /**
     * Base URL for every request built in this class, so it must be set by setOpcHost before any
     * network call.
     */
    private String opcHost  = null;
    /**
     * Credentials attached by initOpcConnection to each request; both are copied from the
     * mandatory -opcid and -opcpass options.
     */
    private String opcUser  = null;
    private String opcPasswd = null;
    /**
     * True only when -host was given explicitly; testConnection uses it to choose which options to
     * name in its failure hint.
     */
    private boolean isExplicitHost = false;
    
    /*
     * Supported Platforms
     */

    private final static Platforms.Platform[] supportedPlatforms = {
        Platforms.Platform.PLATFORM_LINUX64,
        Platforms.Platform.PLATFORM_WINDOWS64,
        Platforms.Platform.PLATFORM_SOLARIS_SPARC64,
        Platforms.Platform.PLATFORM_SOLARIS_X64,
        Platforms.Platform.PLATFORM_ZLINUX64,
        Platforms.Platform.PLATFORM_HPUXIA64,
        Platforms.Platform.PLATFORM_AIXPPC64
    };


    /**
     * Prefix for the wallet credential aliases; createWallet and createConfigFile both build alias
     * names from it, so it must be set by setOwner8 before either runs.
     */
    private String owner8 = null;

    /*
     * Wallet Credential Suffix
     */
    private static final String opcCredSuffix = "_opc";
    /**
     * Each suffix is appended to owner8 to form an alias, so the default prefix gives "alias_opc"
     * and "alias_http_proxy"; the wallet entries and the config file must use the same names.
     */
    private static final String httpCredSuffix = "_http_proxy";

    public OpcConfig() {
        super("Oracle Database Cloud Backup Module", "opc", supportedPlatforms);
        // Module-specific options accepted in addition to the common ones; they are lower case
        // because this class looks up every option with a lower-case key, even though usage shows
        // mixed case.
        setArgPart2(new ArrayList<>(Arrays.asList(new String[] {
                        "-servicename",
                        "-identitydomain",
                        "-opcid",
                        "-opcpass",
                        "-owner8",
                        "-host",
                        "-container",
                        "-containerclass",
                        "-containerltp"})));
        // Only the user id and password are mandatory; later steps read them without a null check.
        setMandatoryArg(new ArrayList<>(Arrays.asList(new String[] {
                        "-opcid",
                        "-opcpass"})));
        setLibType("opc");
    }

    /**
     * Print usage message
     */
    @Override
    public void usage() {
        String[] usage_messages = {
            "Usage: java -jar opc_install.jar",
            "\t-host:           OPC hostname",
            "\t-opcId:          OPC Username",
            "\t-opcPass:        OPC Password",
            "\t-container:      OPC container to store backups",
            "\t-containerClass: OPC container storage class",
            "\t-containerLTP:   file name of lifecycle tiering policy (LTP)",
            "COMMON_PARAMETER_SHORT",
            "",
            getDescription() + " Install Tool.",
            "",
            "This utility installs the credentials and software",
            "that are required to use the OPC Backup Service",
            "library.",
            "",
            "The following parameters can be specified:",
            "",
            "-host:           Host name for the Oracle Public Cloud account.",
            "                 It is recommended to use this parameter to specify.",
            "                 the host to which backups to be sent. Usage of",
            "                 -serviceName and -identityDomain is deprecated.",
            "",
            "-opcId:          The userid for the Oracle Public Cloud account.",
            "                 This parameter is required.",
            "",
            "-opcPass:        The password for the Oracle Public Cloud account.",
            "                 This parameter is required.",
            "",
            "Note that your Oracle Public Cloud userid and password",
            "are never transmitted outside of the computer where",
            "the install utility is running.",
            "",
            "-container:      The container where the backup will go. This ",
            "                 parameter is optional. If the specified container",
            "                 does not exist, the installer will create it.",
            "                 If the parameter is not specified, RMAN interface",
            "                 library will automatically create a container",
            "                 and use that for backups.",
            "",
            "-containerClass: Storage class of the OPC container. This",
            "                 parameter is optional. The only valid values are",
            "                 \"Standard\" and \"Tiering\". If not specified,",
            "                 the default value is either \"Standard\" or",
            "                 the storage class of the specified container",
            "                 if it exists.",
            "",
            "-containerLTP:   The name of LTP file. The file is a JSON document",
            "                 specifying the time after which objects in the ",
            "                 OPC container will be moved to the Archive tier",
            "                 and type of objects which can be excluded from",
            "                 being archived.",
            "",
            "COMMON_PARAMETER_LONG"
        };

        usage(usage_messages);
    }


    /*
     *  Methods
     */

    /**
     * OpcConfig main method to configure wallet and opc config file, and
     * download and install the shared library.
     *
     * @param argv Command line arguments for OpcConfig
     */
    public static void
    main(String argv[])
    throws Exception {
        // initConfig must run first because it fills the properties that every later step reads.
        OpcConfig opc = new OpcConfig();
        opc.initConfig(argv);
        // If any check in doOpcConfig exits or throws, downloadLibrary is never reached, so the
        // library is installed only after the account and container have been validated.
        opc.doOpcConfig(opc.getProperties());
        opc.downloadLibrary();
    }


    /**
     * Install and configure the OPC module
     *
     *  @param  p  Installation parameters
     */
    private void
    doOpcConfig(
            Properties p)
    throws IOException, OracleSecretStoreException, Exception {
        setOpcHost(p);  // Testing connection requires opcHost to be set
        // Runs before any container work, so a bad account stops the install before anything is
        // created remotely or written locally.
        testConnection(p);
        // May create the container remotely and may record -containerclass in the properties.
        setContainer(p);
        // Must come before createWallet and createConfigFile, because both derive alias names from
        // owner8.
        setOwner8(p);
        createWallet(p);
        // Runs last because the file refers to the wallet path and to the aliases created in the
        // previous step.
        createConfigFile(p);
    }

    /**
     * Set the OPC host name and credentials
     *
     *  @param  p  Installation parameters
     *
     */
    private void
    setOpcHost(
            Properties p) {
        opcUser = p.getProperty("-opcid");
        opcPasswd = p.getProperty("-opcpass");
        opcHost = p.getProperty("-host");
        // Without -host, the host is derived from the legacy pair of -identitydomain and
        // -servicename.
        if (opcHost == null) {
            String identityDomain = p.getProperty("-identitydomain");
            String serviceName = p.getProperty("-servicename");
            // Both legacy values are needed to fill the URL format, so if either is missing the
            // install exits.
            if ((identityDomain == null) || (serviceName == null)) {
                System.out.println("  Error: missing OPC host name." +
                    " Please specify it using the -host option.");
                System.exit(1);
            }
            opcHost = String.format(opcHostFormat, identityDomain,
                                    serviceName, identityDomain);
            // The derived URL is written back so that the properties passed on to later steps
            // carry the host.
            p.setProperty("-host", opcHost);
        } else {
            isExplicitHost = true;
        }
    }

    /**
     * Test whether the supplied Oracle Cloud credentials (serviceName (or opcHost URL),
     * identityDomain identify, user name, and password for Oracle Cloud.)
     * are accepted based on a simple object listing
     *
     * @param p Command line arguments
     *
     */
    private void
    testConnection(
            Properties p) {
        // Asks for an XML listing capped at one entry, which is enough to see the account element
        // without fetching a full listing.
        String host = opcHost + "/?format=xml&limit=1";
        FileDownload fd = initOpcConnection(host, FileDownload.ReqMethod.GET);
        try {
            fd.getHttpResponse();
            // Any status of 400 or above counts as a failure, except for the 404 case accepted
            // below.
            if (fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                lg.fine(String.format("testConnection: %s",
                                            fd.getHttpResponseErrorBody()));
                // A 404 with "authorization" in the error message is
                // accepted without further checks.
                if ((fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) &&
                        fd.getHttpResponseErrorBody().contains("authorization")) {
                    // Returning here also skips the "credentials are valid" message printed at the
                    // end.
                    return;
                }
                // The exception is caught by the handler below, so the caller sees a
                // RuntimeException only after the hint has been printed.
                throw new IOException(
                    String.format("testConnection: %d %s.",
                                  fd.getHttpResponseCode(),
                                  fd.getHttpResponseMessage()));
            }

            String content = fd.getHttpResponseBody();
            lg.fine(String.format ("OPC Account Verification: %s", content));
            // String.matches must match the whole body, so the pattern is wrapped in ".*" on both
            // sides, and it passes only when an account element is present.
            if (!content.matches(".*<account name=.*>.*")) {
                // Looks like a path was supplied in the host URL.
                System.out.println("  Error: The specified OPC host name should not include container or object in the URL path.");
                System.exit(1);
            }
        } catch (IOException ex) {
            // Most likely bad Cloud credentials
            System.out.println("  Error: Could not authenticate to " + getDescription());
            // The hint names the options actually used to form the host: -host when it was
            // explicit, or the legacy pair when it was derived.
            if (isExplicitHost) {
                System.out.println("    Please verify the values of -host, -opcId, and -opcPass options.");
            } else {
                System.out.println("    Please verify the values of -servicename, -identityDomain, -opcId, and -opcPass options.\n"
                + "  It is recommended to use the -host option to specify the OPC hostname.");
            }
            // The IOException is wrapped so that this method declares no checked exception; main
            // then ends with that exception.
            throw new RuntimeException(ex);
        }
        System.out.println(getDescription() + " credentials are valid.");
        return;
    }

    /**
     * Prepare an authenticated request to the OPC service
     *
     * @param host   OPC url
     * @param method HTTP request method
     * @return request with the OPC credentials attached
     */
    private FileDownload
    initOpcConnection(
            String host,
            FileDownload.ReqMethod method) {
        // Each call builds a new request object that uses the shared trust manager and the
        // credentials stored by setOpcHost.
        FileDownload fd = new FileDownload(host, method, getTrustManager());
        fd.addHttpAuthHeader(opcUser, opcPasswd);
        return fd;
    }

    /**
     * Setup and create container if necessary to hold backup data
     *
     * @param p  Command line arguments
     *
     */
    private void
    setContainer(
            Properties p) {
        String container = p.getProperty("-container");
        String containerClass = p.getProperty("-containerclass");

        // The class is checked case-insensitively and before the container name, so an invalid
        // -containerClass fails even when no -container is given.
        if ((containerClass != null) &&
            !containerClass.equalsIgnoreCase("Standard") &&
            !containerClass.equalsIgnoreCase("Tiering")) {
            // valid storage class "Standard", "Tiering"
            System.out.println(
                    String.format("  Error: Container class \"%s\" not supported. " +
                                  "  Please check the value of -containerClass option.",
                                  containerClass));
            System.exit(1);
        }

        // With no container name nothing is checked remotely; a valid -containerclass is still
        // passed on to createConfigFile.
        if (container == null) {
            return;  // no container name specified, will be created by library
        }

        // A "/" would add an extra path segment to URLs such as host/container, so it is rejected.
        if (container.contains("/")) {  // container name cannot contain "/".
            System.out.println(
                    String.format("  Error: Container name \"%s\" cannot contain \"/\".\n", container));
            System.exit(1);
        }

        //Lookup container's storage class for validation purpose.
        String storageClass = getContainerClass(container);

        // check if container exists.
        if (storageClass == null) {
            // container does not exist, create container.
            createContainer(container, containerClass, p.getProperty("-containerltp"));
        } else if ((containerClass != null) &&
                !(containerClass.equalsIgnoreCase(storageClass))) {
            // Reached when an existing container's class differs from the one requested, for
            // example -containerClass Standard against an existing Tiering container.
            System.out.println(
                    String.format("  Error: Container class mismatch.\n" +
                                  "  The class of the specified container %s is %s," +
                                  " whereas the container class specified by the parameter" +
                                  " -containerClass is %s.",
                                  container, storageClass, containerClass));
            System.exit(1);
        } else if (storageClass.equalsIgnoreCase("Tiering")) {
            // Validate the LTP of the existing tiering container.
            JsonObject ltp = getContainerLTP(container);
            // An existing tiering container is accepted only if its lifecycle policy excludes XML
            // files; otherwise validateContainerLTP exits.
            validateContainerLTP(ltp);
            if (containerClass == null) {
                // Records the class that was discovered, but only when the user gave none.
                p.setProperty("-containerclass", storageClass);
            }
        } else if (!storageClass.equalsIgnoreCase("Standard")){
            // unsupported container storage class.
            System.out.println(
                    String.format("  Error: Containers of storage class \"%s\" are unsupported.",
                                  storageClass));
            // Any class other than Standard or Tiering (compared case-insensitively) ends the
            // install.
            System.exit(1);
        }
        // Reached when the container was just created or when an existing one passed every check.
        System.out.println(
                String.format("Backups would be sent to container %s.", container));
    }

    /**
     * Get storage class of a container
     *
     * @param container  Container name
     * @return class     Container's storage class, null means no container
     *
     */
    private String
    getContainerClass(
            String container) {
        // A HEAD request is used because only the response headers are read.
        String host = String.format("%s/%s?format=xml", opcHost, container);

        FileDownload fd = initOpcConnection(host, FileDownload.ReqMethod.HEAD);
        String storage = null;

        try {
            fd.getHttpResponse();
            if (fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // A 404 means the container does not exist; the null return tells setContainer to
                // create it.
                if (fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {  // No container
                    return null;
                }
                lg.fine(String.format("getContainerClass: %s",
                                      fd.getHttpResponseErrorBody()));
                throw new IOException(
                    String.format("getContainerClass: %d %s.",
                                  fd.getHttpResponseCode(),
                                  fd.getHttpResponseMessage()));
            }
            lg.fine(String.format("Container %s already exists.", container));
            // When this header is missing, storage stays null and the method returns "Standard".
            storage = fd.getHeaderField("X-Storage-Class");
            String policy = fd.getHeaderField("X-Container-Policies-Enabled");
            // The policies header overrides the storage class whenever it contains "tiering" in
            // any case, so a header value of "Tiering" makes the method report "Tiering".
            if ((policy != null) && (policy.toLowerCase().contains("tiering"))) {
                /*
                 * Report tiering class when container policies are
                 * enabled.
                 */
                storage = "Tiering";
            }
        } catch (IOException ex) {
            // Statuses other than 404 that are 400 or above, as well as I/O errors, end the
            // install through an unchecked exception.
            throw new RuntimeException(ex);
        }
        return (storage != null) ? storage : "Standard";
    }

    /**
     * Get LTP of a tiering container
     *
     * @param container   OPC container name
     * @return Container's LTP
     */
    private JsonObject getContainerLTP(String container) {
        // The "lifecycle" query addresses the container's lifecycle tiering policy instead of its
        // listing.
        String host = String.format("%s/%s?lifecycle", opcHost, container);

        FileDownload fd = initOpcConnection(host, FileDownload.ReqMethod.GET);

        try {
            // The body is parsed as JSON before the status is checked.
            JsonStructure js = fd.getHttpResponseJson();
            if (fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                if (fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A 404 returns null, meaning no policy was found.
                    return null;
                }
                lg.fine(String.format("getContainerLTP: %s",
                                            fd.getHttpResponseErrorBody()));
                throw new IOException(
                    String.format("getContainerLTP: %d %s.",
                                  fd.getHttpResponseCode(),
                                  fd.getHttpResponseMessage()));
            }
            // The cast assumes a top-level JSON object; any other shape throws and is wrapped by
            // the catch below.
            return (JsonObject) js;
        } catch (Exception ex) {
            // Catching Exception also wraps parse and cast failures, not only I/O errors.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Create Oracle cloud container
     *
     * @param container   Container name
     * @param containerClass   Container storage class
     * @param ltpfile LTP file
     */
    private void
    createContainer(
            String container,
            String containerClass,
            String ltpfile) {
        String host = String.format("%s/%s", opcHost, container);
        JsonObject obj = null;
        byte[] payload = new byte[0];
        String storageClass;

        // With no class requested, an LTP file implies Tiering; otherwise the class defaults to
        // Standard.
        if (containerClass == null) {
            containerClass = (ltpfile == null) ? "Standard" : "Tiering";
        }
        // A tiering container is still created with the header value Standard, and tiering is
        // expressed by the lifecycle policy sent as the body; for example, -containerClass Tiering
        // gives the header Standard plus an LTP payload.
        if (containerClass.equalsIgnoreCase("Tiering")) {
            storageClass = "Standard";
        } else {
            storageClass = containerClass;
        }

        // A user-supplied LTP is read even for a Standard container and must pass the XML
        // exclusion check before it is sent.
        if (ltpfile != null) {
            try {
                InputStream in = new FileInputStream(
                                     new File(ltpfile));
                JsonReader rdr = Json.createReader(in);
                obj = rdr.readObject();
                rdr.close();
            } catch (IOException e) {
                // Only I/O errors are wrapped here; a malformed JSON file raises the library's own
                // unchecked exception, which propagates unchanged.
                throw new RuntimeException("Could not read LTP file: " + ltpfile, e);
            }
            validateContainerLTP(obj);
        } else if (containerClass.equalsIgnoreCase("Tiering")) {
            // Default policy: archive after zero days, excluding names that match the regex
            // backslash-dot-xml, which is exactly the exclusion validateContainerLTP requires.
            obj = Json.createObjectBuilder()
            .add("archiveAfter", Json.createObjectBuilder()
                 .add("timeUnit", "DAYS")
                 .add("time", 0))
            .add("exclusions", Json.createArrayBuilder()
                 .add(Json.createObjectBuilder()
                      .add("exclusionType", "REGEX")
                      .add("exclusionFilter", "\\.xml")))
            .build();
        }

        // With a policy, the PUT targets the lifecycle URL and sends the JSON as UTF-8; without
        // one, an empty body is sent to the plain container URL.
        if (obj != null) {
            host += "?lifecycle";
            try {
                payload = obj.toString().getBytes("UTF-8");
                lg.fine(String.format("LTP: %s", obj.toString()));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Could not find encoding UTF-8", e);
            }
        }

        FileDownload fd = initOpcConnection(host, FileDownload.ReqMethod.PUT);

        try {
            // Request headers must be set before putHttpRequestData writes the body, because an
            // HttpURLConnection rejects new request properties once it is connected.
            fd.getHttpConnection().setRequestProperty("X-Storage-Class", storageClass);
            fd.putHttpRequestData(payload);
            fd.getHttpResponse();

            // Any status below 400 counts as success.
            if (fd.getHttpResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                lg.fine(String.format("Container %s created.", container));
            } else if (fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                /*
                 * REST API returns 501 when PUT container operation is
                 * unsupported.
                 */
                System.out.println(String.format(
                        "  Warning: REST API does not support container creation.\n" +
                        "    Please create container %s before sending backups.",
                        container));
            } else {
                lg.fine(String.format("createContainer: %s",
                                      fd.getHttpResponseErrorBody()));
                // Any other error status is wrapped and ends the install.
                throw new IOException(String.format("createContainer: %d %s.",
                                                    fd.getHttpResponseCode(),
                                                    fd.getHttpResponseMessage()));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Exit unless the LTP excludes XML files from being archived
     *
     * @param ltp  Container LTP
     */
    private void
    validateContainerLTP(
            JsonObject ltp) {
        // The flag stays false unless an entry matches, so an empty or missing exclusions list
        // fails the check.
        boolean xmlExcluded = false;
        // A missing "exclusions" key is treated as an empty array.
        for (JsonValue val: ltp.getOrDefault("exclusions", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()) {
            JsonObject obj = (JsonObject) val;
            // Both strings must match exactly and case-sensitively; an entry that lacks either
            // key, or that is not an object, throws instead of being skipped.
            if (obj.getString("exclusionType").equals("REGEX") &&
                    obj.getString("exclusionFilter").equals("\\.xml")) {
                xmlExcluded = true;
                break;
            }
        }
        if (!xmlExcluded) {
            System.out.println("  Error: XML files must be excluded from being archived in the container LTP.");
            System.exit(1);
        }
    }

    /**
     * Derives the alias prefix from -owner8, defaulting to "alias"; for example, "My DB_1" becomes
     * "my-db-1".
     */
    private void
    setOwner8(Properties p) {
        owner8 = p.getProperty("-owner8");
        if (owner8 == null) {
            owner8 = "alias";
        }
        // Keep only lower-case letters, digits and hyphens in the alias
        owner8 =  
            owner8.toLowerCase().replaceAll(
                    "[^a-z0-9\\-]", "-");
    }

    /**
     * Create wallet to store OPC user name and password
     *
     * @param p  Command line arguments
     *
     */
    private void
    createWallet(
            Properties p)
    throws IOException, OracleSecretStoreException, KeyStoreException,
           NoSuchAlgorithmException, CertificateException, Exception {
        CreateWallet cw = new CreateWallet();
        // The wallet is built from the install properties; its location is later reported by
        // getWalletPath.
        OracleWallet w = cw.createWallet(p, getTrustManager());
        // The account credentials are stored under owner8 plus "_opc", for example "alias_opc".
        cw.createCert(w, owner8 + opcCredSuffix,
                         p.getProperty("-opcid"), p.getProperty("-opcpass"));
        // The proxy credential is stored only when -proxyid is given, and createConfigFile adds
        // PROXY_AUTH_ALIAS under the same condition.
        if (p.getProperty("-proxyid") != null) {
            cw.createCert(w, owner8 + httpCredSuffix,
                          p.getProperty("-proxyid"), p.getProperty("-proxypass"));
        }
        System.out.println(String.format(getDescription() +
                                         " wallet created in directory %s.",
                                         getWalletPath()));
    }

    /**
     * Create the configuration file to be used by the OPC library
     *
     * @param p  Command line arguments
     *
     */
    private void
    createConfigFile(
            Properties p)
    throws IOException {
        // FileWriter truncates any existing file at this path, so a rerun replaces the previous
        // configuration.
        File cf = new File (p.getProperty("-configfile"));
        FileWriter fw = new FileWriter(cf);
        String tmp = String.format("OPC_HOST=%s", opcHost);
        tmp += System.getProperty("line.separator");
        // The proxy line is written only when -proxyhost is set, and the port defaults to "80".
        if (p.getProperty("-proxyhost") != null) {
            tmp += String.format("OPC_PROXY=%s:%s",
                                 p.getProperty("-proxyhost"),
                                 p.getProperty("-proxyport", "80"));
            tmp += System.getProperty("line.separator");
        }
        
        // For example, owner8 "alias", wallet path /w and a proxy id give
        // OPC_WALLET='LOCATION=file:/w CREDENTIAL_ALIAS=alias_opc
        // PROXY_AUTH_ALIAS=alias_http_proxy'.
        tmp += String.format(
                "OPC_WALLET='LOCATION=file:%s CREDENTIAL_ALIAS=%s%s'",
                getWalletPath(), owner8 + opcCredSuffix,
                p.getProperty("-proxyid") == null ? "" :
                    " PROXY_AUTH_ALIAS=" + owner8 + httpCredSuffix);
        tmp += System.getProperty("line.separator");
        // A container name takes precedence; the container class is written only when no container
        // name is set.
        if (p.getProperty("-container") != null) {
            tmp += String.format("OPC_CONTAINER=%s", p.getProperty("-container"));
            tmp += System.getProperty("line.separator");
        } else if (p.getProperty("-containerclass") != null) {
            tmp += String.format("OPC_CONTAINER_CLASS=%s", p.getProperty("-containerclass"));
            tmp += System.getProperty("line.separator");
        }
        // The whole content is built in memory first and then written in a single call before the
        // file is closed.
        fw.write(tmp);
        fw.close();
        System.out.println(String.format(getDescription() +
                                         " initialization file %s created.",
                                         cf.getCanonicalPath()));
    }

}
/* End OpcConfig Class */
