/*
 * Collects this machine's identity for licensing and keeps the license files. The identity is the
 * processor serial number via OSHI, up to five formatted MAC addresses, and a random UUID that is
 * generated once and then persisted in a file under the user's home directory. The license key is
 * stored as text beside that file. getUuidFromLicenseKey decodes a key the same way
 * LicenseKeyValidator does to pull out its UUID. getUuid must have saved a new UUID for the folder
 * to exist, because only saveUuidToFile creates it.
 */
package licensing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

public class LicensingUtils {
    private static final Logger logger = Logger.getLogger(LicensingUtils.class);

    /**
     * Both files live in the same folder in the user's home, and each holds its value on the first
     * line.
     */
    private static final String UUID_FILE_NAME = System.getProperty("user.home") + File.separator + ".vendor_acm" + File.separator + "acm.uuid";
    private static final String LICENSE_FILE_NAME = System.getProperty("user.home") + File.separator + ".vendor_acm" + File.separator + "acm.license";


    /**
     * Any OSHI failure is logged and turns into an empty string.
     */
    static String getCPUSerial() {
        try {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            CentralProcessor processor = hal.getProcessor();
            return processor.getSystemSerialNumber();
        } catch (Exception e) {
            logger.error("", e);
            return "";
        }
    }

    /**
     * Lists hardware addresses in interface enumeration order as uppercase hex pairs joined by
     * colons; bytes 0x0A and 0xFF give "0A:FF", since %02X prints a negative byte as unsigned.
     */
    static List<String> getMacAddresses() throws UnknownHostException, SocketException {
        List<String> macAddresses = new ArrayList<>();
        StringBuilder sb;
        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

        ArrayList<NetworkInterface> list = Collections.list(networks);

        for (NetworkInterface netint : list) {
            byte[] mac = netint.getHardwareAddress();
            // Interfaces that report no hardware address are skipped and do not count toward the
            // limit.
            if (mac == null)
                continue;
            sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
            }
            macAddresses.add(sb.toString());
            int maxNumberOfMacAddresses = 5;
            // Stops after five addresses, so later interfaces are never read.
            if (macAddresses.size() >= maxNumberOfMacAddresses)
                break;
        }

        return macAddresses;
    }

    /**
     * Tries the Maven pom.properties in the jar, then the package manifest's implementation and
     * specification versions, and falls back to an empty string.
     */
    static String getSoftwareVersion() {
        String version = null;

        // try to load from maven properties first
        try {
            Properties p = new Properties();
            InputStream is = ServerIdGenerator.class.getResourceAsStream("/META-INF/maven/com.vendor.ac/srv-controller-acm/pom.properties");
            if (is != null) {
                p.load(is);
                // A properties file that exists but has no version gives "" here, which is not
                // null, so the manifest fallback is skipped.
                version = p.getProperty("version", "");
            }
        } catch (Exception e) {
            // ignore
        }

        // fallback to using Java API
        if (version == null) {
            Package aPackage = ServerIdGenerator.class.getPackage();
            if (aPackage != null) {
                version = aPackage.getImplementationVersion();
                if (version == null) {
                    version = aPackage.getSpecificationVersion();
                }
            }
        }
        if (version == null) {
            // we could not compute the version so use a blank
            version = "";
        }

        return version;
    }

    /**
     * Overwrites the license file with the key and a line separator; I/O errors are logged and
     * rethrown.
     */
    public static void setLicenseKey(String licenseKey) throws IOException {
        logger.info("setLicenseKey => start");
        PrintWriter writer = null;
        try {
            File licenseFile = new File(LICENSE_FILE_NAME);
            licenseFile.createNewFile();
            writer = new PrintWriter(licenseFile, "UTF-8");
            writer.println(licenseKey);
            writer.close();
        } catch (IOException e) {
            logger.error("", e);
            throw e;
        } finally {
            if (writer != null)
                writer.close();
        }

        logger.info("UUID file created");
    }

    public static String getLicenseKey() {
        logger.info("getLicenseKey => start");
        // Only the first line is used; a missing or empty file (readLine returns null) ends in the
        // catch and yields an empty string.
        try (BufferedReader br = new BufferedReader(new FileReader(LICENSE_FILE_NAME))) {
            return br.readLine().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * If saving fails, the fresh UUID is still returned but not kept, so the next call generates
     * another.
     */
    public static String getUuid() {
        logger.info("getUuid => start");
        if (uuidFileExists()) {
            return getUuidFromFile();
        } else {
            String newUuid = generateUUID();
            saveUuidToFile(newUuid);
            return newUuid;
        }
    }

    private static boolean uuidFileExists() {
        logger.info("uuidFileExists => start");
        File f = new File(UUID_FILE_NAME);
        // A directory at that path counts as no file.
        if (f.exists() && !f.isDirectory()) {
            return true;
        }
        return false;
    }

    private static String getUuidFromFile() {
        logger.info("getUuidFromFile => start");
        try (BufferedReader br = new BufferedReader(new FileReader(UUID_FILE_NAME))) {
            return br.readLine().trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static String generateUUID() {
        logger.info("generateUUID => start");
        // Random version-4 UUID in its canonical 36-character text form.
        return String.valueOf(UUID.randomUUID());
    }

    private static void saveUuidToFile(String newUuid) {
        logger.info("saveUuidToFile => start");
        PrintWriter writer = null;
        try {
            File uuidFile = new File(UUID_FILE_NAME);
            // Creates the folder first; errors are logged and swallowed, so the caller never
            // learns the save failed.
            uuidFile.getParentFile().mkdirs();
            uuidFile.createNewFile();
            writer = new PrintWriter(uuidFile, "UTF-8");
            writer.println(newUuid);
            logger.info("UUID file created");
        } catch (IOException e) {
            logger.error("", e);
        } finally {
            if (writer !=  null)
                writer.close();
        }
    }


    public static String getUuidFromLicenseKey() {
        logger.info("getUuidFromLicenseKey => start");
        String licenseKey = getLicenseKey();
        // Without a stored key, returns empty without attempting decryption.
        if (licenseKey.equals(""))
            return "";
        return getUuidFromLicenseKey(licenseKey);
    }

    public static String getUuidFromLicenseKey(String licenseKey) {
        logger.info("getUuidFromLicenseKey => start");
        try {
            byte[] base64decoded = DatatypeConverter.parseBase64Binary(licenseKey);
            // Same Base64, RSA and JSON steps as LicenseKeyValidator; a missing UUID field or any
            // failure yields an empty string.
            String decodedLicenseKey = RSADecoder.decode(base64decoded);

            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(decodedLicenseKey).getAsJsonObject();
            if (!o.has("UUID"))
                return "";
            final JsonElement element = o.get("UUID");
            return element.getAsString();
        } catch (Exception e) {
            logger.error("", e);
            return "";
        }
    }
}
