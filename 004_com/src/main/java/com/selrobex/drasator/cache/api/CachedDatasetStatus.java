/*
 * Holds, in final fields, one cache's name, type, target name, size and last refresh time, as
 * returned by the cache status calls.
 */
package com.selrobex.drasator.cache.api;

import com.drasator.stark.IRI;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Basic info on cache.
 *
 */
public class CachedDatasetStatus {
	
	private final IRI mName;
	private final String mType;
	private final String mTargetName;
	private final long mSize;
	/**
	 * Last refresh time in the XML Schema date-time form.
	 */
	private final XMLGregorianCalendar mLastRefreshed;
	
	/**
	 * No argument is checked, so any reference field may be null.
	 */
	public CachedDatasetStatus(IRI name, String type, String targetName, long size, XMLGregorianCalendar lastRefreshed) {
		mName = name;
		mType = type;
		mTargetName = targetName;
		mSize = size;
		mLastRefreshed = lastRefreshed;
	}
	
	public IRI getName() {
		return mName;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getTargetName() {
		return mTargetName;
	}

	public long getSize() {
		return mSize;
	}

	public XMLGregorianCalendar getLastRefreshed() {
		return mLastRefreshed;
	}
}
