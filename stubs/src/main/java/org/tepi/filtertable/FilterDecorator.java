package org.tepi.filtertable;

import java.io.Serializable;

/**
 * Stand-in for {@code org.tepi.filtertable.FilterDecorator} of the FilteringTable add-on. The
 * stand-in table draws no filter bar, so none of the add-on's caption and icon methods is asked
 * for and none is declared.
 */
public interface FilterDecorator extends Serializable {
}
