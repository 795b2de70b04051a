package com.vaadin.ui;

/**
 * Stand-in for {@code com.vaadin.ui.CustomTable} of the FilteringTable add-on, which no registry
 * reached here offers. Only the nested enums the code names are declared; the stand-in
 * {@link org.tepi.filtertable.FilterTreeTable} maps them to those of {@link Table}.
 */
public class CustomTable {

	public enum ColumnHeaderMode {
		EXPLICIT
	}

	public enum Align {
		CENTER
	}
}
