// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): a table's columns.
package com.brsanthu.dataexporter.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of a table being written.
 */
public class Table {

	private List<Column> mColumns = Collections.emptyList();

	public List<Column> getColumns() {
		return mColumns;
	}

	public void setColumns(final List<? extends Column> theColumns) {
		mColumns = Collections.unmodifiableList(new ArrayList<>(theColumns));
	}
}
