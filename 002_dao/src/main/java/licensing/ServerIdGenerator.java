/*
 * Produces an encrypted identifier of this machine. A JSON object with UUID, CPU and MAC fields,
 * filled from LicensingUtils, is encrypted by RSAEncoder and Base64-encoded. These are the same
 * fields that LicenseKeyValidator and getUuidFromLicenseKey later read from a decrypted license
 * key.
 */
package licensing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class ServerIdGenerator {
    private static final Logger logger = Logger.getLogger(ServerIdGenerator.class);
    /**
     * Static, so every construction overwrites the value for all instances.
     */
    private static String softwareVersion;

    public ServerIdGenerator() {
        softwareVersion = LicensingUtils.getSoftwareVersion();
    }

    public String generateServerId() throws CipherGenerationException {
        // Builds a fresh instance, which reloads the software version before the identity is read.
        JsonObject pcParameters = new ServerIdGenerator().getRawComputerId();
        return encodeComputerId(pcParameters.toString());
    }

    private JsonObject getRawComputerId() {
        String uuid = LicensingUtils.getUuid();
        String cpuId = LicensingUtils.getCPUSerial();

        List<String> hardwareAddresses = new ArrayList<>();
        try {
            hardwareAddresses = LicensingUtils.getMacAddresses();
        } catch (UnknownHostException | SocketException e) {
            logger.error("Cannot fetch MAC-addresses", e);
        }

        JsonElement jsonElement = new Gson().toJsonTree(hardwareAddresses);

        JsonObject obj = new JsonObject();
        obj.addProperty("UUID", uuid);
        obj.addProperty("CPU", cpuId);
        obj.add("MAC", jsonElement);

        return obj;
    }

    private String encodeComputerId(String rawComputerId) throws CipherGenerationException {
        byte[] encodedId = RSAEncoder.encode(rawComputerId);
        return DatatypeConverter.printBase64Binary(encodedId);
    }
}
