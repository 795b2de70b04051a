package org.tepi.filtertable;

import com.vaadin.ui.CustomTable;
import com.vaadin.ui.Table;
import com.vaadin.ui.TreeTable;

/**
 * Stand-in for {@code org.tepi.filtertable.FilterTreeTable} of the FilteringTable add-on, which no
 * registry reached here offers. A plain {@link TreeTable} that accepts the filter calls the code
 * makes; no filter bar is drawn.
 */
@SuppressWarnings("serial")
public class FilterTreeTable extends TreeTable {

	public void setFilterDecorator(FilterDecorator decorator) {
	}

	public void setFilterGenerator(FilterGenerator generator) {
	}

	public void setFilterBarVisible(boolean visible) {
	}

	public void setFilterFieldVisible(Object propertyId, boolean visible) {
	}

	public void setColumnHeaderMode(CustomTable.ColumnHeaderMode mode) {
		setColumnHeaderMode(Table.ColumnHeaderMode.valueOf(mode.name()));
	}

	public void setColumnAlignment(Object propertyId, CustomTable.Align alignment) {
		setColumnAlignment(propertyId, Table.Align.valueOf(alignment.name()));
	}
}
