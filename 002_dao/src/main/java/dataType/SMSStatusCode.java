package dataType;

/**
 * Outcome of sending an SMS through the gateway.
 */
public enum SMSStatusCode {
    OK,
    INSUFFICIENT_FUNDS,
    INVALID_TOKEN,
    /** Any other failure (gateway unreachable, unexpected answer). */
    ERROR
}
