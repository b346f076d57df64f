package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Base of the install tools: reads the command line, prints the usage and
 * downloads the library of the module.
 */
public abstract class ConfigSetup {

    protected final static Logger lg = Logger.getLogger(ConfigSetup.class.getName());

    /**
     * Location the libraries are downloaded from, as <location>/<service>/<platform>/<file>.
     * The real location is not known to this build: the system property
     * oracle.backup.download.url sets it.
     */
    public final static String downloadLocation = "https://download.invalid/backup";

    /*
     * Options every tool takes, each with its value: name, short and long description.
     */
    private final static String[][] commonArgs = {
        {"-walletDir", "Directory to store wallet",
         "Directory in which the wallet holding the credentials is created.\n" +
         "This parameter is required."},
        {"-configFile", "File name of config file",
         "Name of the initialization file that is created. The default is\n" +
         "$ORACLE_HOME/dbs/%s$ORACLE_SID.ora when ORACLE_HOME and ORACLE_SID are set."},
        {"-libDir", "Directory to store library",
         "Directory into which the library is downloaded. If it is not\n" +
         "specified, the library is not downloaded."},
        {"-libPlatform", "Platform of library to download",
         "Platform of the library to download. The default is the platform\n" +
         "of this computer. Supported platforms:\n%s."},
        {"-proxyHost", "HTTP proxy host",
         "Host name of the HTTP proxy used to reach the cloud and download\n" +
         "the library."},
        {"-proxyPort", "HTTP proxy port",
         "Port of the HTTP proxy. The default is 80."},
        {"-proxyID", "HTTP proxy user name",
         "User name for the HTTP proxy, stored in the wallet."},
        {"-proxyPass", "HTTP proxy password",
         "Password for the HTTP proxy, stored in the wallet."}
    };

    private final String description;
    private final String prefix;
    private final String service;
    private final Platforms.Platform[] supportedPlatforms;
    private final Properties props = new Properties();
    private List<String> argPart1 = new ArrayList<>();
    private List<String> argPart2 = new ArrayList<>();
    private List<String> mandatoryArgs = new ArrayList<>();
    private String libType;
    private X509TrustManager trustManager = null;

    public ConfigSetup(String description, String prefix, Platforms.Platform[] supportedPlatforms) {
        this(description, prefix, supportedPlatforms, prefix);
    }

    public ConfigSetup(String description, String prefix, Platforms.Platform[] supportedPlatforms,
                       String service) {
        this.description = description;
        this.prefix = prefix;
        this.supportedPlatforms = supportedPlatforms;
        this.service = service;
        for (String[] arg : commonArgs) {
            argPart2.add(arg[0].toLowerCase());
        }
    }

    /** Print the usage of the tool */
    public abstract void usage();

    /** Options that take no value */
    public void setArgPart1(List<String> args) {
        argPart1 = lowerCase(args);
    }

    /** Options that take a value, besides the common ones */
    public void setArgPart2(List<String> args) {
        argPart2.addAll(lowerCase(args));
    }

    /** Options that are required, besides -walletDir and -configFile */
    public void setMandatoryArg(List<String> args) {
        mandatoryArgs = lowerCase(args);
    }

    public void setLibType(String libType) {
        this.libType = libType;
    }

    public String getDescription() {
        return description;
    }

    /** The options given, by their lower-case names */
    public Properties getProperties() {
        return props;
    }

    public String getWalletPath() throws IOException {
        return new File(props.getProperty("-walletdir")).getCanonicalPath();
    }

    /** The JVM's default X.509 trust manager */
    public X509TrustManager getTrustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Could not get the default trust manager", e);
            }
        }
        return trustManager;
    }

    /**
     * Read the command line into the properties; exits with the usage on an
     * unknown option, an option without its value or a missing required option.
     *
     * @param args  Command line arguments
     */
    public void initConfig(String[] args) {
        if (args.length == 0) {
            usage();
            System.exit(1);
        }
        for (int i = 0; i < args.length; i++) {
            String name = args[i].toLowerCase();
            if (argPart1.contains(name)) {
                props.setProperty(name, "true");
            } else if (!argPart2.contains(name)) {
                exitWithUsage(String.format("  Error: Unknown option %s.", args[i]));
            } else if (i + 1 == args.length) {
                exitWithUsage(String.format("  Error: Option %s requires a value.", args[i]));
            } else {
                props.setProperty(name, args[++i]);
            }
        }

        String oracleHome = System.getenv("ORACLE_HOME");
        String oracleSid = System.getenv("ORACLE_SID");
        if ((props.getProperty("-configfile") == null) && (oracleHome != null) && (oracleSid != null)) {
            props.setProperty("-configfile",
                new File(new File(oracleHome, "dbs"), prefix + oracleSid + ".ora").getPath());
        }

        List<String> required = new ArrayList<>(Arrays.asList("-walletdir", "-configfile"));
        required.addAll(mandatoryArgs);
        checkParameters(props, required);

        // The tool's own requests go through the proxy as well.
        String proxyHost = props.getProperty("-proxyhost");
        if (proxyHost != null) {
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", proxyHost);
                System.setProperty(scheme + ".proxyPort", props.getProperty("-proxyport", "80"));
            }
        }
    }

    /**
     * Exit with the usage when any of the options is missing
     *
     * @param p      Installation parameters
     * @param names  lower-case option names
     */
    public void checkParameters(Properties p, List<String> names) {
        boolean missing = false;
        for (String name : names) {
            if (p.getProperty(name) == null) {
                System.out.println(String.format("  Error: Missing required option %s.", name));
                missing = true;
            }
        }
        if (missing) {
            usage();
            System.exit(1);
        }
    }

    /**
     * Print the usage lines, with the common options in place of
     * COMMON_PARAMETER_SHORT and COMMON_PARAMETER_LONG
     */
    public void usage(String[] lines) {
        for (String line : lines) {
            if (line.equals("COMMON_PARAMETER_SHORT")) {
                for (String[] arg : commonArgs) {
                    System.out.println(String.format("\t%-17s%s", arg[0] + ":", arg[1]));
                }
            } else if (line.equals("COMMON_PARAMETER_LONG")) {
                for (String[] arg : commonArgs) {
                    String text = String.format(arg[2], arg[0].equals("-configFile") ? prefix : platformNames());
                    System.out.println(String.format("%-17s%s", arg[0] + ":",
                                                     text.replace("\n", "\n                 ")));
                    System.out.println();
                }
            } else {
                System.out.println(line);
            }
        }
    }

    /**
     * Download the library for -libPlatform, or this machine's platform, into -libDir
     */
    public void downloadLibrary() throws IOException {
        String libDir = props.getProperty("-libdir");
        if (libDir == null) {
            System.out.println(description + " library not downloaded: -libDir was not specified.");
            return;
        }

        String platformName = props.getProperty("-libplatform");
        Platforms.Platform platform = (platformName == null) ?
            Platforms.Platform.current() : Platforms.Platform.fromName(platformName);
        if ((platform == null) || !Arrays.asList(supportedPlatforms).contains(platform)) {
            System.out.println(String.format("  Error: Platform %s is not supported. Supported platforms: %s.",
                (platformName != null) ? platformName :
                    System.getProperty("os.name") + " " + System.getProperty("os.arch"),
                platformNames()));
            System.exit(1);
        }

        String file = (platform == Platforms.Platform.PLATFORM_WINDOWS64) ?
            libType + ".dll" : "lib" + libType + ".so";
        String url = String.format("%s/%s/%s/%s",
            System.getProperty("oracle.backup.download.url", downloadLocation),
            service, platform.getName(), file);
        FileDownload fd = new FileDownload(url, FileDownload.ReqMethod.GET, getTrustManager());
        fd.getHttpResponse();
        if (fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            System.out.println(String.format("  Error: Could not download %s: %d %s.",
                url, fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            System.exit(1);
        }

        File dir = new File(libDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir.getCanonicalPath());
        }
        File lib = new File(dir, file);
        fd.saveHttpResponseBody(lib);
        System.out.println(String.format("%s library downloaded to %s.", description, lib.getCanonicalPath()));
    }

    private void exitWithUsage(String error) {
        System.out.println(error);
        usage();
        System.exit(1);
    }

    private String platformNames() {
        List<String> names = new ArrayList<>();
        for (Platforms.Platform platform : supportedPlatforms) {
            names.add(platform.getName());
        }
        return String.join(", ", names);
    }

    private static List<String> lowerCase(List<String> args) {
        List<String> names = new ArrayList<>();
        for (String arg : args) {
            names.add(arg.toLowerCase());
        }
        return names;
    }
}
