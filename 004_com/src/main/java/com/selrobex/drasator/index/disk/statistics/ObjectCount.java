/*
 * Records how often an object occurs in a characteristic set. Identity, ordering and hashing use
 * only the character set ID and the object ID, so a probe carrying any count finds the stored
 * entry.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.google.common.collect.ComparisonChain;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An ObjectCount is a mapping between a single object value within a characteristic set
 * and its count.
 *
 */
class ObjectCount implements Comparable<ObjectCount> {
	
	private final long mObjectID;
	
	private int mCount;
	
	private final int mCharSetID;
	
	public ObjectCount(int theCharSetID, long theObjID, int theCount) {
		mCharSetID = theCharSetID;
		mObjectID = theObjID;
		mCount = theCount;
	}
	
	/**
	 * Return the object count.
	 * 
	 * @return
	 */
	public int getCount() {
		return mCount;
	}
	
	public long getObjectID() {
		return mObjectID;
	}
	
	public int getCharSetID() {
		return mCharSetID;
	}

	@Override
	public int compareTo(ObjectCount arg) {
		return ComparisonChain.start()
				.compare(mCharSetID, arg.getCharSetID())
				.compare(mObjectID, arg.getObjectID())
				.result();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		// Counts for the same set and object are equal even when their counts differ, which
		// matches hashCode, since it also leaves out the count.
		return obj.getClass().equals(getClass()) 
			? compareTo((ObjectCount) obj) == 0
			: false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(mCharSetID).append(mObjectID).toHashCode();
	}
	
	@Override
	public String toString() {
		// Set 7, object 42 and count 13 print as <7: 42=13>.
		return "<" + mCharSetID + ": " + mObjectID + "=" + mCount + ">";
	}
}
