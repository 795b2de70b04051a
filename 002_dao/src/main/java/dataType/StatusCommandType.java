package dataType;

/**
 * Result of sending a command to a controller.
 */
public enum StatusCommandType {
    OK,
    ERROR
}
