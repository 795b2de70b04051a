package senders;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dataType.SMSStatusCode;

import database.configuratorDB.ConnectH2;

import entity.configuratorDB.NotificationBroadcastParameters;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Sends SMS through an HTTP gateway with the sender name and product token fixed at construction.
 * <p>
 * The gateway address is the system property {@code sms.gateway.url}, by default
 * {@value #DEFAULT_GATEWAY_URL}. Each message is one request:
 * <pre>
 * POST &lt;gateway address&gt;
 * Content-Type: application/json; charset=UTF-8
 * {"productToken": "...", "sender": "...", "to": "+123456789", "text": "..."}
 * </pre>
 * The gateway answers HTTP 200 with a JSON body {@code {"status": "..."}}, the status being
 * {@code OK}, {@code INVALID_TOKEN} or {@code INSUFFICIENT_FUNDS}; each maps to the
 * SMSStatusCode of the same name. Any other HTTP code, other status, or a failed request gives
 * ERROR.
 */
public class SMSSender {

    private static final Logger logger = Logger.getLogger(SMSSender.class);

    public static final String GATEWAY_URL_PROPERTY = "sms.gateway.url";
    public static final String DEFAULT_GATEWAY_URL = "http://localhost:8090/sms";

    private String senderName;
    private String productToken;

    public SMSSender(String senderName, String productToken) {
        this.senderName = senderName;
        this.productToken = productToken;
    }

    /**
     * Reads the broadcast parameters from the configurator H2 database. Any failure is logged and
     * yields null, so callers must check the result.
     */
    public static SMSSender constructSMSSender() {
        ConnectH2 db = null;
        try {
            db = new ConnectH2();
            NotificationBroadcastParameters params = db.getNotificationBroadcastParameters();
            return constructSMSSender(params);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    private static SMSSender constructSMSSender(NotificationBroadcastParameters params) {
        return new SMSSender(params.getSmsSenderName(), params.getSmsProductToken());
    }

    public SMSStatusCode sendSMS(String phoneNumber, String message) {
        JsonObject request = new JsonObject();
        request.addProperty("productToken", productToken);
        request.addProperty("sender", senderName);
        request.addProperty("to", phoneNumber);
        request.addProperty("text", message);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty(GATEWAY_URL_PROPERTY, DEFAULT_GATEWAY_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.error("SMS gateway answered HTTP " + responseCode);
                return SMSStatusCode.ERROR;
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement status = JsonParser.parseReader(in).getAsJsonObject().get("status");
                logger.info("SMS gateway status => " + status);
                return toStatusCode(status == null ? null : status.getAsString());
            }
        } catch (Exception e) {
            logger.error("", e);
            return SMSStatusCode.ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static SMSStatusCode toStatusCode(String status) {
        if ("OK".equals(status)) {
            return SMSStatusCode.OK;
        } else if ("INVALID_TOKEN".equals(status)) {
            return SMSStatusCode.INVALID_TOKEN;
        } else if ("INSUFFICIENT_FUNDS".equals(status)) {
            return SMSStatusCode.INSUFFICIENT_FUNDS;
        }
        return SMSStatusCode.ERROR;
    }

    /**
     * Builds a sender from the given parameters instead of the stored ones.
     */
    public static SMSStatusCode sendTestSms(NotificationBroadcastParameters parameters, String phoneNumber, String message) {
        return constructSMSSender(parameters).sendSMS(phoneNumber, message);
    }
}
