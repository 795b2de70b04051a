package org.tepi.filtertable;

import java.io.Serializable;

/**
 * Stand-in for {@code org.tepi.filtertable.FilterGenerator} of the FilteringTable add-on. The
 * stand-in table draws no filter bar, so no filter is ever generated and no method is declared.
 */
public interface FilterGenerator extends Serializable {
}
