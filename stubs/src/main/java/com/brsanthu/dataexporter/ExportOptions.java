// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): export options.
package com.brsanthu.dataexporter;

/**
 * Options common to all exporters.
 */
public class ExportOptions {

	private boolean mPrintHeaders = true;

	private String mNullString = "";

	public boolean isPrintHeaders() {
		return mPrintHeaders;
	}

	public void setPrintHeaders(final boolean thePrintHeaders) {
		mPrintHeaders = thePrintHeaders;
	}

	/**
	 * The text written for null values
	 */
	public String getNullString() {
		return mNullString;
	}

	public void setNullString(final String theNullString) {
		mNullString = theNullString;
	}
}
