package dataType;

/**
 * Result of checking a frame received from a controller.
 */
public enum DataErrorEnum {
    NOINIT,     // nothing received yet
    DATAOK,
    ERRORCS,    // wrong checksum
    ERRORSTART, // no start byte
    ERRORSTOP   // no stop byte
}
