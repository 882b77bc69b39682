// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): HTML options.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.ExportOptions;

/**
 * HTML options: whether the table is written with line breaks and indents.
 */
public class HtmlExportOptions extends ExportOptions {

	private boolean mPrettyPrint = false;

	public boolean isPrettyPrint() {
		return mPrettyPrint;
	}

	public void setPrettyPrint(final boolean thePrettyPrint) {
		mPrettyPrint = thePrettyPrint;
	}
}
