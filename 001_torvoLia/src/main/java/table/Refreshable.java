/*
 * Single-method contract that both controller tables implement to reload their rows.
 */
package table;

public interface Refreshable {
    public void refresh();
}
