/*
 * Pairs an object ID with the characteristic set it appears in and a mutable occurrence count. The
 * set ID and object ID form its identity. Ordering, equality and hashing all use only those two,
 * so entries with different counts still compare equal.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.google.common.collect.ComparisonChain;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Small wrapper class to link an object, the number of times it's
 * seen in a specific characteristic set, and that characteristic
 * set's ID.
 */
class ObjectCount implements Comparable<ObjectCount> {
	
	private final long mObjectID;
	private int mCount;
	private final int mCharSetID;
	
	/**
	 * The argument order is set ID, object ID, count, which differs from the field order.
	 */
	public ObjectCount(final int theCharSetID, final long theObjID, final int theCount) {
		mCharSetID = theCharSetID;
		mObjectID = theObjID;
		mCount = theCount;
	}
	
	public int getCount() {
		return mCount;
	}
	
	/**
	 * The count is not part of the identity, so changing it does not change how this entry
	 * compares, equals or hashes.
	 */
	public void setCount(final int theCount) {
		mCount = theCount;
	}
	
	public long getObjectID() {
		return mObjectID;
	}
	
	public int getCharSetID() {
		return mCharSetID;
	}
	
	@Override
	public int compareTo(ObjectCount arg) {
		// Sorting by set ID first puts all objects of one set next to each other in ascending
		// object order. The compressor relies on this to write small object ID deltas.
		return ComparisonChain.start().
													 compare(mCharSetID, arg.getCharSetID()).
													 compare(mObjectID, arg.getObjectID()).
													 result(); 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Only an object of exactly the same class can be equal, and then only when set ID and
		// object ID match.
		return obj.getClass().equals(getClass()) ? compareTo((ObjectCount)obj) == 0 : false;
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(mCharSetID)
												  .append(mObjectID)
											    .toHashCode();
	}
	
	@Override
	public String toString() {
		return "<" + mCharSetID + ": " + mObjectID + "=" + mCount + ">";
	}

}
