/*
 * Base for tabular sources that rank columns as likely keys. The constructor stores headers and
 * records and maps headers to declared data types. Subclasses supply columns through getColumns,
 * which getKeyCandidates scores to fill the key map, and that scoring may overwrite data types.
 * Each key map entry maps a set of column names to a score.
 */
package com.selrobex.drasator.matcher;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.matcher.impl.TabularColumn;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class TabularMetadata<T> {

	protected String[] mHeaders;
	protected Map<String, IRI> mDataTypeMap;
	protected Iterator<T> mRecords;
	protected Map<Set<String>, Double> mUniqueColumnKeyMap;
	protected final Set<String> SPECIFIC_KEY_POSTFIXES = Sets.newHashSet("id", "num", "key");
	protected final double DEFAULT_KEY_SCORE = 0.8;
	protected boolean isRecordsEmpty = false;
	protected boolean columnCheck;
	
	public TabularMetadata(String[] theHeaders, Iterator<T> theRecords, IRI[] theDataTypes, boolean columnCheck) {
		mHeaders = theHeaders;
		mRecords = theRecords;
		// populateDataTypes reads mHeaders, so the headers must be assigned before it runs.
		mDataTypeMap = populateDataTypes(theDataTypes);
		mUniqueColumnKeyMap = Maps.newHashMap();
		this.columnCheck = columnCheck;
	}

    /**
	 * @return Headers
	 */
	public String[] getHeaders() {
		return mHeaders;
	}
	
	/**
	 * @return Column names and data types
	 */
	public Map<String, IRI> getDataTypeMap() {
		return mDataTypeMap;
	}

	/**
	 * @return Column names and associated key scores
	 */
	public Map<Set<String>, Double> getUniqueColumnKeyMap() {
		return mUniqueColumnKeyMap;
	}
	
	/**
	 * Map each header to its data type when the counts match. No data types leave the map empty; any other
	 * count mismatch is rejected.
	 * @return Data type map
	 */
     public Map<String, IRI> populateDataTypes(IRI[] theDataTypes) {
		Map<String, IRI> dataTypeMap = Maps.newHashMap();

		// Example: three headers with three types map pairwise, three headers with no types give
		// an empty map, and three headers with two types throw.
		if(mHeaders.length != theDataTypes.length) {
			if(theDataTypes.length > 0) {
				throw new DrasatorException("The tabular source has inconsistent number of column count and data type count.");
			}
		} else {
			for (int i = 0; i < theDataTypes.length; i++) {
				dataTypeMap.put(mHeaders[i], theDataTypes[i]);
			}
		}

     	return dataTypeMap;
     }

	public abstract TabularColumn[] getColumns();

	/**
	 * Populate key scores by iterating header columns and searching unique column values of each column.
	 */
	public void getKeyCandidates(TabularColumn[] columns, Double theOverallPropertyThreshold) {
		// Columns are indexed in step with mHeaders, so columns needs at least one entry per
		// header.
		for(int i = 0; i < mHeaders.length; i++) {
			double keyScore = DEFAULT_KEY_SCORE;
			// The suffix match on the lower-cased header adds 0.1 at most once, so "customerId"
			// gains it and so does "monkey".
			for (String postfix : SPECIFIC_KEY_POSTFIXES) {
				if (mHeaders[i].toLowerCase(Locale.ROOT).endsWith(postfix)) {
					keyScore += 0.1;
					break;
				}
			}

			// With columnCheck the type is inferred from the values and replaces the declared one;
			// otherwise a declared integer, int or long type earns the same 0.05.
			if(columnCheck) {
				if(!isRecordsEmpty) {
					if(columns[i].isColumnInteger()) {
						mDataTypeMap.put(mHeaders[i], Datatype.INTEGER.iri());
						keyScore += 0.05;
					} else {
						mDataTypeMap.put(mHeaders[i], Datatype.STRING.iri());
					}
				}
			}
			else {
				if(Datatype.INTEGER.iri().equals(mDataTypeMap.get(mHeaders[i])) || Datatype.INT.iri().equals(mDataTypeMap.get(mHeaders[i])) || Datatype.LONG.iri().equals(mDataTypeMap.get(mHeaders[i]))) {
					keyScore += 0.05;
				}
			}

			// Example: a unique integer column customerId scores 0.8+0.1+0.05 = 0.95. Only
			// single-column sets are added here.
			if(columns[i].columnHasUniqueValues()) {
				mUniqueColumnKeyMap.put(Sets.newHashSet(mHeaders[i]),keyScore);
			}
		}

		// With no records nothing could be inferred, so every column is typed as string.
		if(isRecordsEmpty && columnCheck) {
			for(int i = 0; i < mHeaders.length; i++) {
				mDataTypeMap.put(mHeaders[i], Datatype.STRING.iri());
			}
		}

		// Fallback when no column is unique: the column with the largest ratio of
		// getColumn().size() to getSize() scores 0.8 minus its shortfall from 1. For example, 90
		// of 100 gives 0.7, which is kept only if it is above the threshold.
		if(mUniqueColumnKeyMap.isEmpty()) {
			double maxRatio = 0.0;
			int indexWithMaxRatio = -1;
			for(int i = 0; i < mHeaders.length; i++) {
				if(columns[i].getSize() > 0) {
					double uniquenessRatio = ((double) columns[i].getColumn().size() / columns[i].getSize());
					if(uniquenessRatio > maxRatio) {
						indexWithMaxRatio = i;
						maxRatio = uniquenessRatio;
					}
				}
			}
			double keyScore = DEFAULT_KEY_SCORE - (1 - maxRatio);
			if (keyScore > theOverallPropertyThreshold) {
				mUniqueColumnKeyMap.put(Sets.newHashSet(mHeaders[indexWithMaxRatio]),keyScore);
			}
		}
	}
					
}
