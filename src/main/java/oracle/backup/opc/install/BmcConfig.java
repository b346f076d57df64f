/*
 * Validates OCI API signing credentials, prepares an Object Storage bucket, and writes an Oracle
 * wallet and an initialization file for the backup library. main runs initConfig, then
 * doBmcConfig, then downloadLibrary. doBmcConfig calls setBmcParams, testConnection, setBucket,
 * setOwner8, createWallet and createConfigFile in that order. Each step fills instance fields that
 * later steps read: the key ID and private key sign every request, testConnection sets the
 * endpoint used for all bucket URLs, setBucket settles the compartment and archival periods, and
 * setOwner8 fixes the alias prefix shared by the wallet and the file. The -newRSAKeyPair and
 * -displayBucketAttrs options end the process early through System.exit.
 */
package oracle.backup.opc.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class BmcConfig extends ConfigSetup
{
  /**
   * Frame 1 of the stack trace taken during static initialization is this class's initializer, so
   * the logger is named after this class.
   */
  private static final Logger lg = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

  /**
   * Handed to the superclass constructor as the platforms this installer accepts.
   */
  private static final Platforms.Platform[] supportedPlatforms = {
    Platforms.Platform.PLATFORM_LINUX64,
    Platforms.Platform.PLATFORM_WINDOWS64,
    Platforms.Platform.PLATFORM_SOLARIS_SPARC64,
    Platforms.Platform.PLATFORM_SOLARIS_X64,
    Platforms.Platform.PLATFORM_ZLINUX64,
    Platforms.Platform.PLATFORM_HPUXIA64,
    Platforms.Platform.PLATFORM_AIXPPC64
  };

  /**
   * Appended to the owner8 prefix to form the wallet alias of the OCI credential, e.g.
   * "alias_oci"; createWallet and createConfigFile must build the same alias.
   */
  private static final String bmcCredSuffix = "_oci";
  private static final String httpCredSuffix = "_http_proxy";

  /**
   * Null until testConnection succeeds; it then holds host + "/n/" + namespace and is the base of
   * every bucket URL.
   */
  private String bmcEndpoint = null;
  private String bmcKeyId = null;
  /**
   * Text read from the -pvtKeyFile file after CreateWallet.getPEMFormatBody; used to sign requests
   * and stored in the wallet.
   */
  private String privateKey = null;
  /**
   * Tenancy OCID; it is the default compartment and is compared with cOCID to decide whether the
   * config file needs OPC_COMPARTMENT_ID.
   */
  private String tOCID = null;
  /**
   * Compartment chosen by setBucket; it must be set before createConfigFile, which dereferences
   * it.
   */
  private String cOCID = null;
  /**
   * Lower-case alias prefix set by setOwner8 before the wallet and config file are written.
   */
  private String owner8 = null;
  /**
   * Only true when -enableArchiving is given as true in any letter case; false also covers a
   * missing option.
   */
  private boolean enableArchive = false;
  private boolean dbg_flag = false;
  private String archiveAfterBackup = null;
  private String retainAfterRestore = null;
  /**
   * Two-element [amount, unit] pairs from getTimePeriodDetails; they stay null unless archiving is
   * requested together with the matching period option.
   */
  private String timePeriodToRetain[] = null;
  private String timePeriodToArchive[] = null;

  public BmcConfig()
  {
    // The last argument to the superclass is "oci"; setLibType below selects the "opc" library
    // type.
    super("Oracle Database Cloud Backup Module", "opc", supportedPlatforms, "oci");

    // Options in this first list are only tested for presence in this class, never for a value.
    setArgPart1(new ArrayList(Arrays.asList(new String[]{
          "-newrsakeypair",
          "-trace",
          "-displayBucketAttrs"
        })));

    // Options in this second list carry values; this class reads all of them back by their
    // lower-case names.
    setArgPart2(new ArrayList(Arrays.asList(new String[]{
          "-pvtkeyfile",
          "-pubfingerprint",
          "-host",
          "-cocid",
          "-tocid",
          "-uocid",
          "-bucket",
          "-owner8",
          "-enableArchiving",
          "-archiveAfterBackup",
          "-retainAfterRestore"
        })));

    setLibType("opc");
  }

  @Override
  public void usage()
  {
    // The first block is the short summary and the rest the long help; both are passed together to
    // the inherited usage(String[]).
    String usage_messages[] = {
      "Usage: java -jar oci_install.jar",
      "\t-host;           OCI host name",
      "\t-pvtKeyFile:     OCI API private key file name",
      "\t-pubFingerPrint: OCI API public key finger print",
      "\t-tOCID:          OCI tenancy OCID",
      "\t-uOCID:          OCI user OCID",
      "\t-bucket:         OCI bucket to store backups",
      "\t-cOCID:          OCI resource compartment ID",
      "\t-newRSAKeyPair:  Set up new RSA key pair for authentication",
      "\t-enableArchiving: Enable archival.",
      "\t-archiveAfterBackup: ",
      "\t                 The timeline after which to archive ",
      "\t                 backups.",
      "\t-retainAfterRestore : ",
      "\t                 The number of hours after which ",
      "\t                 object is retained in standard storage ",
      "\t                 before it is sent back to archival, post the ",
      "\t                 restore.",
      "\t-displayBucketAttrs : ",
      "\t                 Display bucket properties",
      "\t-trace :         Enable Tracing",
      "COMMON_PARAMETER_SHORT",
      "",
      this.getDescription() + " Install Tool.",
      "",
      "This utility installs the credentials and software that are",
      "required to use the Oracle Cloud Infrastructure (OCI) Backup",
      "Service library.",
      "",
      "The following parameters can be specified:",
      "",
      "-host:           Host name for the OCI account.",
      "",
      "-pvtKeyFile:     Private key used to sign OCI API requests.",
      "                 The key file must be in PEM format.",
      "",
      "Note that your private key used for OCI API request authentication",
      "is never transmitted outside of the computer where the install",
      "utility is running.",
      "",
      "-pubFingerPrint: Finger print of the public key paired with the",
      "                 specified private key. The finger print tells OCI",
      "                 which private and public key pair is used to",
      "                 authenticate OCI API requests.",
      "",
      "-tOCID:          The tenancy OCID for the OCI account.",
      "",
      "-uOCID:          The user OCID for the OCI account.",
      "",
      "-bucket:         The name of the bucket where the backup will go.",
      "",
      "Note that the install tool will create the specified bucket if it",
      "does not exist. If the parameter is not specified, RMAN interface",
      "library will automatically create a bucket to store backups.",
      "",
      "-cOCID:          The resource comparment ID for the OCI account.",
      "                 The default value is the tenancy OCID if not",
      "                 specified.",
      "",
      "-newRSAKeyPair:  Set up a new pair of public and private RSA keys",
      "                 for authentication. If specified, the install tool",
      "                 will generate a random RSA private and public key",
      "                 pair of 2048 bits and outputs them in the",
      "                 specified Oracle Wallet directory.",
      "",
      "-enableArchiving:  Enable archival. If specified the value should",
      "                 be either TRUE/true OR FALSE/false. By default the ",
      "                 archival is disabled.",
      "",
      "-archiveAfterBackup: The timeline after which backups from a",
      "                 container would be archived.",
      "                 This parameter is only effective when the",
      "                 enableArchiving parameter is specified. This should",
      "                 be specified as [timeAmount timeUnit] such as ",
      "                 \"4 days\", \"52 years\". By default this value",
      "                 will be set to 0 days.",
      "",
      "-retainAfterRestore: The number of hours after which backups",
      "                 from a container would be sent back to archival",
      "                 storage once it is restored on to standard storage.",
      "                 This parameter is only effective when the",
      "                 enableArchiving parameter is specified. This should",
      "                 be specified as [timeAmount timeUnit] such as ",
      "                 \"24 hours\", \"48 hours\". By default the number",
      "                 of hours will be set to 48.",
      "                 It is recommended to keep this considerably large ",
      "                 so that the restored data from archival storage ",
      "                 is retained in standard storage till the actual ",
      "                 restore is completed. There is a risk of data ",
      "                 resent back to archival storage if the value is ",
      "                 low. Recommended setting is 48 hours.",
      "-displayBucketAttrs: Display storage bucket properties",
      "                 Not recommended to be used while creating bucket.",
      "-trace : Enable Tracing",
      "",
      "COMMON_PARAMETER_LONG"
    };

    usage(usage_messages);
  }

  public static void main(String[] args) throws Exception
  {
    // The calls must run in this order: doBmcConfig needs the properties parsed by initConfig, and
    // the library is downloaded only after configuration returned normally.
    BmcConfig bmc = new BmcConfig();
    bmc.initConfig(args);
    bmc.doBmcConfig(bmc.getProperties());
    bmc.downloadLibrary();
  }

  private void doBmcConfig(Properties p) throws IOException, OracleSecretStoreException, Exception
  {
    // Runs first because it sets bmcKeyId and privateKey, which every signed request below needs.
    setBmcParams(p);
    // Must precede every bucket call, since it sets bmcEndpoint; a failed login stops the run
    // before anything is written.
    testConnection(p);

    // With a bucket, its lifecycle rules are printed; without one, nothing is printed; either way
    // the process exits before any wallet or file is written.
    if (p.getProperty("-displaybucketattrs") != null)
    {
      String bucket = p.getProperty("-bucket");

      if (bucket != null)
        displayBucketLCP(bucket);

      System.exit(0);
     }

    // setBucket sets cOCID and the retention period that createConfigFile reads, and setOwner8
    // sets the alias prefix both following calls use.
    setBucket(p);
    setOwner8(p);
    createWallet(p);
    createConfigFile(p);
  }

  /**
   * Reads -trace, handles the key-generation shortcut, checks that the five signing options exist,
   * and loads the private key.
   */
  private void setBmcParams(Properties p) throws IOException
  {
    if (p.getProperty("-trace") != null)
    {
      dbg_flag = true;
    }

    // Key generation only needs the wallet directory; it writes oci_pvt and oci_pub there and
    // exits, so the other required options are not checked on this path.
    if (p.getProperty("-newrsakeypair") != null)
    {
      File walletDir = new File(p.getProperty("-walletdir"));

      if (!walletDir.exists())
      {
        // File.mkdir creates only the last directory level, so a missing parent directory ends
        // here with a RuntimeException.
        if (!walletDir.mkdir())
        {
          throw new RuntimeException(String.format("Cannot create directory %s.", walletDir.getCanonicalPath()));
        }
      }

      File pvtKeyFile = new File(walletDir.getCanonicalPath() + "/oci_pvt");
      File pubKeyFile = new File(walletDir.getCanonicalPath() + "/oci_pub");
      genRSAKeyPair(pvtKeyFile, pubKeyFile);
      System.out.println(String.format("OCI API signing keys are created:\n  PRIVATE KEY --> %s\n  PUBLIC  KEY --> %s\nPlease upload the public key in the OCI console.", pvtKeyFile.getCanonicalPath(), pubKeyFile.getCanonicalPath()));
      System.exit(0);
    }

    // Runs only after the key-generation branch, so -newRSAKeyPair works without -host and the
    // OCID options.
    checkParameters(p, new ArrayList(Arrays.asList(new String[]{
          "-host",
          "-tocid",
          "-uocid",
          "-pubfingerprint", 
          "-pvtkeyfile"
        })));

    File pvtKeyFile = new File(p.getProperty("-pvtkeyfile"));

    try
    {
      // The whole file is read with the platform default charset before
      // CreateWallet.getPEMFormatBody processes it.
      privateKey = new String(Files.readAllBytes(pvtKeyFile.toPath()));
      privateKey = CreateWallet.getPEMFormatBody(privateKey);
    }
    catch (IOException e)
    {
      System.out.println("  Error: Could not read private keyfile: " + pvtKeyFile.getCanonicalPath());
      // An unreadable key file ends the process with status 1 instead of throwing.
      System.exit(1);
    }

    tOCID = p.getProperty("-tocid");
    // Key ID in tenancy/user/fingerprint form; with tenancy T, user U and fingerprint F it is
    // "T/U/F".
    bmcKeyId = String.format("%s/%s/%s", tOCID, p.getProperty("-uocid"), p.getProperty("-pubfingerprint"));
  }

  /**
   * Generates a 2048-bit RSA pair and writes both halves as PEM text with the labels PRIVATE KEY
   * and PUBLIC KEY; checked errors become RuntimeExceptions.
   */
  private void genRSAKeyPair(File pvtKeyFile, File pubKeyFile)
  {
    KeyPairGenerator keyGen = null;

    try
    {
      keyGen = KeyPairGenerator.getInstance("RSA");
      // Seeds the generator from the SHA1PRNG algorithm of the SUN provider; a missing algorithm
      // or provider is rethrown unchecked.
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
      keyGen.initialize(2048, random);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (NoSuchProviderException ex)
    {
      throw new RuntimeException(ex);
    }

    KeyPair pair = keyGen.generateKeyPair();
    PrivateKey pvt = pair.getPrivate();
    PublicKey pub = pair.getPublic();

    try
    {
      FileWriter fw = new FileWriter(pvtKeyFile);
      // Only the owner may read or write the private key; the rights are set before the key is written.
      pvtKeyFile.setReadable(false, false);
      pvtKeyFile.setWritable(false, false);
      pvtKeyFile.setReadable(true, true);
      pvtKeyFile.setWritable(true, true);
      fw.write(CreateWallet.writePEMFormat(pvt.getEncoded(), "PRIVATE KEY"));
      fw.close();
      fw = new FileWriter(pubKeyFile);
      fw.write(CreateWallet.writePEMFormat(pub.getEncoded(), "PUBLIC KEY"));
      fw.close();
    }
    catch (IOException ex)
    {
      throw new RuntimeException("Could not write to file", ex);
    }
  }

  /**
   * A signed GET on the namespace path proves that the credentials work and returns the namespace
   * that completes the endpoint.
   */
  private void testConnection(Properties p)
  {
    String host = p.getProperty("-host") + "/n/";
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.GET);

    try
    {
      fd.getHttpResponse();

      // Any status of 400 or more becomes an IOException, which the catch below reports as an
      // authentication failure.
      if (fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
      {
        lg.fine(String.format("testConnection: %s", fd.getHttpResponseErrorBody()));
        throw new IOException(String.format("testConnection: %d %s.", fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      String text = fd.getHttpResponseBody();
      // Drops the first and last characters of the body, the quotes around the namespace; a body
      // of "\"abc\"" yields abc.
      String namespace = text.substring(1, text.length() - 1);
      lg.fine(String.format("OCI User Namespace: %s", namespace));
      bmcEndpoint = host + namespace;
    }
    catch (IOException ex)
    {
      // Every IOException, including a status of 400 or more, leads to this message and then a
      // RuntimeException that ends the install.
      System.out.println("  Error: Could not authenticate to " + getDescription());
      throw new RuntimeException(ex);
    }

    System.out.println(getDescription() + " credentials are valid.");
  }

  private FileDownload initBmcConnection(String host, FileDownload.ReqMethod method)
  {
    return initBmcConnection(host, method, null);
  }

  /**
   * Every request is signed with the key ID and private key from setBmcParams; the payload is the
   * same array the caller later sends with putHttpRequestData.
   */
  private FileDownload initBmcConnection(String host, FileDownload.ReqMethod method, byte[] payload)
  {
    FileDownload fd = new FileDownload(host, method, getTrustManager());
    fd.addHttpAuthHeader(bmcKeyId, privateKey, payload);
    return fd;
  }

  /**
   * Splits a "<amount> <unit>" string into two elements and checks both; invalid input ends the
   * process with status 1, so a returned array always has both elements set.
   */
  private String[] getTimePeriodDetails(String StrVal, Boolean ArchivalPeriod)
  {
    String trimmedStrVal = StrVal.trim();
    // Whitespace is normalized before the split: "  4   days " becomes "4 days" and splits into
    // "4" and "days".
    trimmedStrVal = trimmedStrVal.replaceAll("\\s+"," ");
    String[] TimePeriodDetails = new String[2];
    TimePeriodDetails[0] = null;
    TimePeriodDetails[1] = null;

    String[] arrOfStr = trimmedStrVal.split(" ");

    // Any other count of words, such as "4days" or an empty string, which splits into one empty
    // element, is rejected.
    if (arrOfStr.length == 2)
    {
      TimePeriodDetails[0] = arrOfStr[0];
      TimePeriodDetails[1] = arrOfStr[1];

      if (dbg_flag)
      {
        System.out.println("TimeAmount: " + TimePeriodDetails[0] + " TimeUnit: " + TimePeriodDetails[1]);
      }
    }
    else
    {
      if (ArchivalPeriod)
      {
        System.out.println("Error: Invalid Input. Please specify archival time in [timeAmount timeUnit] format. Example 2 Days | 10 Mins | 3 Years");
      }
      else
      {
        System.out.println("Error: Invalid Input. Please specify retention time in [timeAmount timeUnit] format. Example 5 Hours");
      }
      System.exit(1);
    }

    // The amount may only contain digits, so "-4" and "4.5" are rejected; zero passes here and,
    // for retention, is caught by setBucket's range check.
    if (TimePeriodDetails[0] != null && !TimePeriodDetails[0].matches("^\\d+$"))
    {
      if (ArchivalPeriod)
      {
        System.out.println("Error: Value of timeAmount [days, years] must be a non zero positive integer.");
      }
      else
      {
        System.out.println("Error: Value of timeAmount [hours] must be a non zero positive integer.");
      }
      System.exit(1);
    }

    // Archival accepts day, year and the minute forms in any letter case; retention accepts only
    // hour or hours.
    if (TimePeriodDetails[1] != null)
    {
      if (ArchivalPeriod)
      {
        if (TimePeriodDetails[1].equalsIgnoreCase("DAYS") || TimePeriodDetails[1].equalsIgnoreCase("DAY") || TimePeriodDetails[1].equalsIgnoreCase("_MINUTE") || (TimePeriodDetails[1].equalsIgnoreCase("_MINUTES") | TimePeriodDetails[1].equalsIgnoreCase("YEAR"))  || TimePeriodDetails[1].equalsIgnoreCase("YEARS"))
        {
          if (dbg_flag)
          {
            System.out.println("Valid timeUnit set");
          }
        }
        else
        {
          System.out.println("Error: Value of timeUnit for archival must be DAY/day OR DAYS/days OR YEAR/year OR YEARS/years");
          System.exit(1);
        }
      }
      else if (TimePeriodDetails[1].equalsIgnoreCase("HOURS") || TimePeriodDetails[1].equalsIgnoreCase("HOUR"))
      {
        if (dbg_flag)
        {
          System.out.println("Valid timeUnit set");
        }
      }
      else
      {
       System.out.println("Error: Value of timeUnit for retention must be HOUR/hour or HOURS/hours");
       System.exit(1);
      }
    }

    return TimePeriodDetails;
  }

  /**
   * Validates the archival options, settles the compartment ID, creates the bucket when it is
   * absent, and sends the lifecycle policy when -enableArchiving was given.
   */
  private void setBucket(Properties p)
  {
    String bucket = p.getProperty("-bucket");
    // Reset first so that state left from an earlier call cannot leak into this run.
    enableArchive = false;
    archiveAfterBackup = null;
    retainAfterRestore = null;
    Boolean archivalPolicySet = false;

    // The archival options are validated even when no bucket is given, so createConfigFile can
    // still read the retention period.
    if (p.getProperty("-enablearchiving") != null)
    {
      if (p.getProperty("-enablearchiving") != null)
      {
        String archivalPolicyVal =  p.getProperty("-enablearchiving");

        if (archivalPolicyVal.equalsIgnoreCase("TRUE") || archivalPolicyVal.equalsIgnoreCase("FALSE"))
        {
          if (dbg_flag)
          {
            System.out.println("Valid archival policy set");
          }
          archivalPolicySet = true;
        }
        else
        {
          System.out.println("Error: Value of -enableArchiving option must be either TRUE/true OR FALSE/false");
          System.exit(1);
        }
        
        // The value was already checked to be true or false in any letter case, so this yields
        // true only for a form of TRUE.
        enableArchive = Boolean.parseBoolean(archivalPolicyVal);
        archiveAfterBackup = p.getProperty("-archiveafterbackup");  
  
        if (archiveAfterBackup != null)
        {
          timePeriodToArchive = getTimePeriodDetails(archiveAfterBackup, true);
          lg.fine(String.format("archival policy set to %s %s", timePeriodToArchive[0], timePeriodToArchive[1]));
    
          if (dbg_flag)
          {
            System.out.println(String.format("archival policy set to %s %s", timePeriodToArchive[0], timePeriodToArchive[1]));
          }
        }
  
        retainAfterRestore = p.getProperty("-retainafterrestore");  
  
        if (retainAfterRestore != null)
        {
          timePeriodToRetain = getTimePeriodDetails(retainAfterRestore, false);
          lg.fine(String.format("retention policy set to %s %s", timePeriodToRetain[0], timePeriodToRetain[1]));

          if (dbg_flag)
          {
            System.out.println(String.format("retention policy set to %s %s", timePeriodToRetain[0], timePeriodToRetain[1]));
          }
        }

        // Default retention is 48 hours; only values from 1 to 240 are accepted.
        int retention_time = (retainAfterRestore == null)? 48 : Integer.parseInt(timePeriodToRetain[0]);

        // An amount too large for an int makes Integer.parseInt throw before this check is
        // reached.
        if ((retention_time < 1) || (retention_time > 240))
        {
          System.out.println("Error: Value of -retainAfterRestore option must be set between 1 to 240. Recommended and default setting is 48 hours.");
          System.exit(1);
        }
      }
    }

    // Without a bucket, no request is made: the compartment is -cOCID or, by default, the tenancy,
    // and no lifecycle policy is sent.
    if (bucket == null)
    {
      cOCID = p.getProperty("-cocid", tOCID);
      return;
    }

    // Returns null only when the bucket answers 404.
    String compartmentId = getBucketCompartmentId(bucket);

    // A new bucket is created in -cOCID or, without it, in the tenancy.
    if (compartmentId == null)
    {
      cOCID = p.getProperty("-cocid", tOCID);
      createBucket(bucket, cOCID);
    }
    else
    {
      // For an existing bucket the bucket's own compartment wins: a missing -cOCID adopts it, and
      // a different one ends the run with status 1.
      cOCID = p.getProperty("-cocid");

      if (cOCID == null)
      {
        cOCID = compartmentId;
      }
      else if (!cOCID.equals(compartmentId))
      {
        System.out.println(String.format(
          "  Error: The value of -cOCID option %s and the compartment ID %s of tbe bucket %s do not match.",
          cOCID, compartmentId, bucket));
        System.exit(1);
      }
    }

    // Set whenever -enableArchiving held a valid value, so "false" also sends a policy, with the
    // rule disabled.
    if (archivalPolicySet) 
    {
      SetBucketLCP(bucket, cOCID, enableArchive, archiveAfterBackup);
    }

    System.out.println(String.format("Backups would be sent to bucket %s.", bucket));
  }

  /**
   * Returns the compartmentId field of the bucket's JSON description, null on 404, and throws for
   * any other failed status.
   */
  private String getBucketCompartmentId(String bucket)
  {
    String host = bmcEndpoint + "/b/" + bucket;
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.GET);

    try
    {
      // When no JSON object comes back, the status decides below between a missing bucket and a
      // failure.
      JsonObject obj = (JsonObject) fd.getHttpResponseJson();

      if (obj != null)
      {
        String compartmentId = obj.getString("compartmentId");
        lg.fine(String.format("Bucket %s compartment ID: %s", bucket, compartmentId));
        return compartmentId;
      }

      if (fd.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
      {
        lg.fine(String.format("getBucketCompartmentId: %s", fd.getHttpResponseErrorBody()));
        throw new RuntimeException(String.format("getBucketCompartmentId: %d %s.", fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      return null;
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }
 
  /**
   * Reads the bucket's lifecycle rules and prints, for each item, whether it is enabled and its
   * time amount and unit.
   */
  private void displayBucketLCP(String bucket)
  {
    String host = bmcEndpoint + "/b/" + bucket+ "/l";
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.GET);

    try
    {
      JsonObject obj = (JsonObject) fd.getHttpResponseJson();
      if (dbg_flag)
      {
        System.out.println("Json Dump Bucket Details " + obj + "\n");
      }

      if (obj != null)
      {
        JsonArray LCPArray = obj.getJsonArray("items");

        for (JsonValue LCPjsonVal : LCPArray)
        {
          JsonObject LCPobj = (JsonObject)LCPjsonVal;
          System.out.println("enableArchiving=" + LCPobj.getBoolean("isEnabled"));
          System.out.println("archiveAfterBackup=" + LCPobj.getInt("timeAmount") + " " + LCPobj.getString("timeUnit"));
        }
        return;
      }

      if (fd.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
      {
        lg.fine(String.format("getBucketLCP: %s", fd.getHttpResponseErrorBody()));
        throw new RuntimeException(String.format("getBucketLCP: %d %s.", fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      // A 404 leads here, printing a message instead of failing.
      System.out.println("Bucket " + bucket + " does not exist, or it does not have archival enabled");
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * POSTs a JSON body with the bucket name and compartment to the bucket collection; only status
   * 200 is accepted.
   */
  private void createBucket(String bucket, String compartmentId)
  {
    String host = bmcEndpoint + "/b/";
    JsonObject obj = Json.createObjectBuilder()
      .add("name", bucket)
      .add("compartmentId", compartmentId)
      .build();
    byte[] payload;
    
    try {
      payload = obj.toString().getBytes("UTF-8");
      lg.fine(String.format("CreateBucketDetails: %s", obj.toString()));
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Could not find encoding UTF-8", e);
    }

    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.POST, payload);

    try
    {
      fd.putHttpRequestData(payload);
      fd.getHttpResponse();

      // Any status other than 200 is rethrown as a RuntimeException and ends the install.
      if (fd.getHttpResponseCode() != HttpURLConnection.HTTP_OK)
      {
        lg.fine(String.format("createBucket: %s", fd.getHttpResponseErrorBody()));
        throw new RuntimeException(String.format("createBucket: %d %s.", fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      lg.fine(String.format("Created bucket %s.", bucket));
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Replaces the bucket's lifecycle rules with a single ARCHIVE rule built from the archival
   * period read in setBucket.
   */
  private void SetBucketLCP(String bucket, String compartmentId, Boolean enableArchive, String archiveAfterBackup)
  {
    String host = bmcEndpoint + "/b/" + bucket + "/l";
    // Without -archiveAfterBackup the rule archives after 0 DAYS; otherwise it uses the parsed
    // pair, e.g. "4 day" gives 4 and DAY.
    int timeAmount = (archiveAfterBackup == null)? 0 : Integer.parseInt(timePeriodToArchive[0]);
    String timeUnit = (archiveAfterBackup == null)? "DAYS" : timePeriodToArchive[1].toUpperCase();
    JsonObject obj;

    // The accepted unit spellings are mapped to the plural forms sent in the rule: minute forms to
    // MINUTES, DAY to DAYS, YEAR to YEARS.
    if (timeUnit.equalsIgnoreCase("_MINUTE") || timeUnit.equalsIgnoreCase("_MINUTES"))
    {
      timeUnit = "MINUTES";
    }
    if (timeUnit.equalsIgnoreCase("DAY")) 
    {
      timeUnit = "DAYS";
    }
    if (timeUnit.equalsIgnoreCase("YEAR")) 
    {
      timeUnit = "YEARS";
    }

    // The rule name joins the amount and unit, e.g. "archive-objects-after-4DAYS-rule", and
    // objects matching *.xml are excluded from archiving.
    obj = Json.createObjectBuilder()
      .add("items", Json.createArrayBuilder()
        .add(Json.createObjectBuilder()
          .add("name", "archive-objects-after-" + timeAmount + timeUnit + "-rule")
          .add("action", "ARCHIVE")
          .add("timeUnit", timeUnit)
          .add("timeAmount", timeAmount)
          .add("objectNameFilter", Json.createObjectBuilder()
            .add("exclusionPatterns", Json.createArrayBuilder().add("*.xml"))
          )
          .add("isEnabled", enableArchive)
        )
      ).build();

    byte[] payload;
    
    try {
      payload = obj.toString().getBytes("UTF-8");
      lg.fine(String.format("SetBucketLCPDetails: %s", obj.toString()));
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Could not find encoding UTF-8", e);
    }
    
    if (dbg_flag)
    {
      System.out.println("Json Dump payoad host" + obj + "\n" + new String(payload) + "\n" + host);
    }
    // The same payload array is passed for signing and then written as the request body.
    FileDownload fd = initBmcConnection(host, FileDownload.ReqMethod.PUT, payload);

    try
    {
      fd.putHttpRequestData(payload);
      fd.getHttpResponse();

      // Only status 200 counts as success; any other status ends the install.
      if (fd.getHttpResponseCode() != HttpURLConnection.HTTP_OK)
      {
        lg.fine(String.format("SetBucketLCP: %s", fd.getHttpResponseErrorBody()));
        if (dbg_flag)
        { 
          System.out.println("Life Cycle Policy Not Set for bucket" + fd.getHttpResponseErrorBody());
        }
        throw new RuntimeException(String.format("SetBucketLCP: %d %s.", fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
      }

      lg.fine(String.format("Life Cycle Policy Set for bucket %s.", bucket));
      if (dbg_flag)
      {
        System.out.println("Life Cycle Policy Set for bucket");
      }
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Builds the alias prefix from -owner8 or the default "alias"; it is lower-cased and every
   * character outside a-z, 0-9 and '-' becomes '-', so "My_Host.1" becomes "my-host-1".
   */
  private void setOwner8(Properties p)
  {
    owner8 = p.getProperty("-owner8");

    if (owner8 == null)
      owner8 = "alias";

    owner8 = owner8.toLowerCase().replaceAll("[^a-z0-9\\-]", "-");
  }

  /**
   * Stores the OCI key ID and private key under the "<owner8>_oci" alias and, when -proxyId is
   * given, the proxy user and password under "<owner8>_http_proxy".
   */
  private void createWallet(Properties p)
    throws IOException, OracleSecretStoreException, KeyStoreException,
           NoSuchAlgorithmException, CertificateException, Exception
  {
    CreateWallet cw = new CreateWallet();
    OracleWallet w = cw.createWallet(p, getTrustManager());
    cw.createCert(w, owner8 + bmcCredSuffix, bmcKeyId, privateKey);

    if (p.getProperty("-proxyid") != null)
    {
      cw.createCert(w, owner8 + httpCredSuffix, p.getProperty("-proxyid"), p.getProperty("-proxypass"));
    }

    System.out.println(String.format(this.getDescription() + " wallet created in directory %s.", getWalletPath()));
  }

  /**
   * Writes the initialization file line by line; the aliases in OPC_WALLET must match those
   * createWallet stored.
   */
  private void createConfigFile(Properties p) throws IOException
  {
    File cf = new File(p.getProperty("-configfile"));
    FileWriter fw = new FileWriter(cf);
    String tmp = String.format("OPC_HOST=%s", bmcEndpoint);
    tmp += System.getProperty("line.separator");

    if (p.getProperty("-proxyhost") != null)
    {
      // Without -proxyPort the proxy port defaults to 80, e.g. OPC_PROXY=proxy.local:80.
      tmp += String.format("OPC_PROXY=%s:%s", p.getProperty("-proxyhost"), p.getProperty("-proxyport", "80"));
      tmp += System.getProperty("line.separator");
    }

    // With owner8 "alias" and a proxy user this yields CREDENTIAL_ALIAS=alias_oci
    // PROXY_AUTH_ALIAS=alias_http_proxy; without one, only the credential alias.
    tmp += String.format("OPC_WALLET='LOCATION=file:%s CREDENTIAL_ALIAS=%s%s'",
             getWalletPath(), owner8 + bmcCredSuffix,
             p.getProperty("-proxyid") == null ? ""
               : " PROXY_AUTH_ALIAS=" + owner8 + httpCredSuffix);
    tmp += System.getProperty("line.separator");

    if (p.getProperty("-bucket") != null)
    {
      tmp += String.format("OPC_CONTAINER=%s", p.getProperty("-bucket"));
      tmp += System.getProperty("line.separator");
    }

    // The compartment line is written only when it differs from the tenancy, which is the default.
    if (!cOCID.equals(tOCID))
    {
      tmp += String.format("OPC_COMPARTMENT_ID=%s", cOCID);
      tmp += System.getProperty("line.separator");
    }

    tmp += String.format("OPC_AUTH_SCHEME=BMC");
    tmp += System.getProperty("line.separator");

    // The retention line is written only when archiving is enabled; it then uses the parsed hours
    // or the default of 48.
    if (p.getProperty("-enablearchiving") != null)
    {
      if (Boolean.parseBoolean(p.getProperty("-enablearchiving")))
      {
        if (p.getProperty("-retainafterrestore") != null)
        {
          tmp += String.format("retainAfterRestore=\"%s HOURS\"", timePeriodToRetain[0]);
        }
        else
        {
          tmp += String.format("retainAfterRestore=48 HOURS");
        }
        tmp += System.getProperty("line.separator");
      }
    }
    fw.write(tmp);
    fw.close();
    System.out.println(String.format(this.getDescription() + " initialization file %s created.", cf.getCanonicalPath()));
  }
}
