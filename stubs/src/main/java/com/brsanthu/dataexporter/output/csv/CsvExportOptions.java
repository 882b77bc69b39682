// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): CSV options.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.ExportOptions;

/**
 * CSV options: the delimiter (a comma by default) and whether every value is quoted.
 */
public class CsvExportOptions extends ExportOptions {

	private String mDelimiter = ",";

	private boolean mStrictQuoting = false;

	public String getDelimiter() {
		return mDelimiter;
	}

	public void setDelimiter(final String theDelimiter) {
		mDelimiter = theDelimiter;
	}

	public boolean isStrictQuoting() {
		return mStrictQuoting;
	}

	/**
	 * Quote every value, not only those holding the delimiter, quotes or line breaks
	 */
	public void setStrictQuoting(final boolean theStrictQuoting) {
		mStrictQuoting = theStrictQuoting;
	}
}
