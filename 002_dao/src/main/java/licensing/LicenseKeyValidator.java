/*
 * Checks a license key against the current machine. The key is Base64-decoded, RSA-decrypted by
 * RSADecoder and parsed as a JSON object, whose optional CPU and MAC fields are compared with the
 * local processor serial number and the addresses from LicensingUtils.getMacAddresses. A field
 * absent from the key is not checked, so a key with neither field passes once it decrypts and
 * parses. Decoding or parsing failures inside the try yield false rather than an exception.
 */
package licensing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

public class LicenseKeyValidator {
    private static final Logger logger = Logger.getLogger(LicenseKeyValidator.class);

    public boolean licenseIsValid(String licenseKey) {
        // An empty key is rejected before any decoding is attempted.
        if (licenseKey.equals("")) {
            return false;
        }
        try {
            byte[] base64decoded = DatatypeConverter.parseBase64Binary(licenseKey);
            String decodedLicenseKey = RSADecoder.decode(base64decoded);
            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(decodedLicenseKey).getAsJsonObject();
            // The CPU check runs only when the key names a CPU; a mismatch rejects at once, before
            // MAC is looked at.
            if (o.has("CPU")) {
                String cpuId = getCpuIdFromJson(o);
                if (!cpuIdIsValid(cpuId)) {
                    return false;
                }
            }

            if (!o.has("MAC")) {
                return true;
            }

            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> hwList = new Gson().fromJson(o.get("MAC"), listType);

            // A null or empty MAC list places no hardware restriction.
            if (hwList == null || hwList.isEmpty()) {
                return true;
            }

            // Each listed address must appear among the local ones; their order and any extra
            // local addresses do not matter.
            if (!macAddressesAreValid(hwList)) {
                logger.info("Mac addresses are not valid");
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Error decoding license key");
            return false;
        }
    }

    private boolean macAddressesAreValid(List<String> hwList) {
        try {
            List<String> macAddresses = LicensingUtils.getMacAddresses();
            for (String s : hwList) {
                if (!macAddresses.contains(s))
                    return false;
            }
            return true;
        } catch (UnknownHostException | SocketException e) {
            logger.error("Cannot fetch MAC-addresses", e);
            return true;
        }
    }

    private boolean cpuIdIsValid(String cpuId) {
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        CentralProcessor processor = hal.getProcessor();
        // Exact, case-sensitive match against the OSHI system serial number.
        String thisCpuId = processor.getSystemSerialNumber();
        return thisCpuId.equals(cpuId);
    }

    private static String getCpuIdFromJson(JsonObject jsonObject) {
        final JsonElement element = jsonObject.get("CPU");
        if (element != null) {
            return element.getAsString();
        } else {
            return "";
        }
    }

    private static List<String> getMacAddressesFromJson(JsonObject jsonObject) {

        Gson gson = new Gson();
        final JsonElement element = jsonObject.get("MAC");
        String[] addresses = new String[0];
        if (element != null) {
            addresses = gson.fromJson(element, String[].class);
        }

        return Arrays.asList(addresses);
    }
}
