/*
 * Callback contract through which listeners receive each EventForLog.
 */
package events;

public interface EListener {
    void eventHappend(EventForLog eventForLog);
}
