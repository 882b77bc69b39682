package com.selrobex.common.dataexporter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.util.List;

/**
 * Writes each row as a JSON object on its own line, keyed by the field names (null values left
 * out). Nothing is held back.
 */
public class LogJsonOuput implements LogOutputter {

	private static final Gson GSON = new Gson();

	private final PrintStream mOut;

	private final List<String> mFieldNames;

	private long mCount = 0;

	public LogJsonOuput(final PrintStream theOut, final List<String> theFieldNames) {
		mOut = theOut;
		mFieldNames = theFieldNames;
	}

	@Override
	public void addRow(final Object... theRow) {
		if (theRow.length != mFieldNames.size()) {
			throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
		}
		final JsonObject aObject = new JsonObject();
		for (int i = 0; i < theRow.length; i++) {
			if (theRow[i] instanceof Number) {
				aObject.addProperty(mFieldNames.get(i), (Number) theRow[i]);
			}
			else if (theRow[i] instanceof Boolean) {
				aObject.addProperty(mFieldNames.get(i), (Boolean) theRow[i]);
			}
			else if (theRow[i] != null) {
				aObject.addProperty(mFieldNames.get(i), theRow[i].toString());
			}
		}
		mOut.println(GSON.toJson(aObject));
		mCount++;
	}

	/**
	 * Nothing is held back: rows are written as they come
	 */
	@Override
	public void setPrefetchLimit(final int thePrefetchLimit) {
	}

	@Override
	public long output() {
		mOut.flush();
		return mCount;
	}
}
