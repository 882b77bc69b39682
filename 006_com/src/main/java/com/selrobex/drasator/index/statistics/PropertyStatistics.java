/*
 * Keeps, per property id, whether the property is quasi-functional and its object-object
 * cardinality, as a hash map of PropertyStatisticsBean entries. Lookups return defaults (false, or
 * -1) for unknown properties, and the package-private setters create an entry on first use. The
 * map is persisted as a variable-length count followed by one fixed-layout record per property,
 * which read restores by replacing the whole map.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 	This class provides a set of statistics for all properties in the database.
 * </p>
 * 
 *
 */
public class PropertyStatistics implements Persistable {
	/**
	 * Keyed by each bean's own property id; not final because read replaces the map.
	 */
	private Map<Long,PropertyStatisticsBean> mPropStats;
	
	public PropertyStatistics() {
		mPropStats = Maps.newHashMap();
	}
	
	protected PropertyStatisticsBean getPropertyStatistics(long theProp) {
		return mPropStats.get(theProp);
	}
	
	
	/**
	 * Replaces any existing entry for the property, discarding both earlier values.
	 */
	protected void addPropertyStatistics(long theProp, double theOOCard, boolean theIsFunc) {
		mPropStats.put(theProp, new PropertyStatisticsBean(theProp, theIsFunc, theOOCard));
	}
	
	/**
	 * <p>
	 * 	Returns a collection of properties that are functional or quasi-functional.
	 * </p>
	 */
	List<Long> getQuasiFunctionalProperties() {
		// Entries come out in hash-map order, so the list is not sorted by property id.
		List<Long> aFuncProps = Lists.newArrayList();
		
		for (Map.Entry<Long,PropertyStatisticsBean> aEntry : mPropStats.entrySet()) {
			if (aEntry.getValue().isFunc) {
				aFuncProps.add(aEntry.getKey());
			}
		}
		
		return aFuncProps;
	}
	
	/**
	 * <p>
	 * 	Returns a collection of properties that are not functional.
	 * </p>
	 */
	List<Long> getNonFunctionalProperties() {
		List<Long> aProps = Lists.newArrayList();
		
		for (Map.Entry<Long,PropertyStatisticsBean> aEntry : mPropStats.entrySet()) {
			if (!aEntry.getValue().isFunc) {
				aProps.add(aEntry.getKey());
			}
		}
		
		return aProps;
	}
	
	/**
	 * <p>
	 * 	Returns true if the given property is functional or quasi-functional.
	 * </p>
	 */
	public boolean isQuasiFunctional(long theProp) {
		PropertyStatisticsBean aStats = getPropertyStatistics(theProp);
		
		// Unknown properties count as not quasi-functional.
		return (aStats == null? false : aStats.isFunc);		
	}
	
	/**
	 * <p>
	 * Returns the object-object cardinality of a property, or -1 if it is unknown.
	 * </p>
	 */
	public double getObjectObjectCardinality(long theProp) {
		PropertyStatisticsBean aStats = getPropertyStatistics(theProp);
		
		// -1 is the unknown value; setIsQuasiFunctional also stores -1 when it creates an entry,
		// so such a property reads as unknown until its cardinality is set.
		return (aStats == null? -1 : aStats.ooCardinality);
	}
	
	void setObjectObjectCardinality(long theProp, double theOOCard) {
		PropertyStatisticsBean aStats = getPropertyStatistics(theProp);
		
		// A first cardinality for an unseen property creates an entry marked not quasi-functional.
		if (aStats == null) {
			aStats = new PropertyStatisticsBean(theProp, false, theOOCard);
			mPropStats.put(theProp, aStats);
		}
		else {
			aStats.ooCardinality = theOOCard;
		}
	}
	
	void setIsQuasiFunctional(long theProp, boolean theIsFunc) {
		PropertyStatisticsBean aStats = getPropertyStatistics(theProp);
		
		if (aStats == null) {
			aStats = new PropertyStatisticsBean(theProp, theIsFunc, -1);
			mPropStats.put(theProp, aStats);
		}
		else {
			aStats.isFunc = theIsFunc;
		}
	}

	@Override
	public void write(ByteWriter theData) throws IOException {
		// Record layout: the count as VLong, then per property its id as VLong, the cardinality as
		// double and a flag byte of 1 or 0; read consumes the fields in this same order.
		theData.writeVLong(mPropStats.size());
		
		for (PropertyStatisticsBean aPropBean : mPropStats.values()) {
			theData.writeVLong(aPropBean.getProperty());
			theData.writeDouble(aPropBean.getObjectObjectCardinality());
			theData.writeByte((byte) (aPropBean.isQuasiFunctional()? 1 : 0));
		}
	}

	@Override
	public void read(ByteReader theData) throws IOException {
		long aSize = theData.readVLong();
		
		// The stored count is cast to int only to size the new map.
		mPropStats = Maps.newHashMapWithExpectedSize((int) aSize);
		
		for (int i=0; i < aSize; i++) {
			long aProp = theData.readVLong();
			double aOOCard = theData.readDouble();
			// Any positive byte reads as true, so the 1 written by write maps back to
			// quasi-functional.
			boolean aIsFunc = theData.readByte() > 0; 
			
			mPropStats.put(aProp, new PropertyStatisticsBean(aProp, aIsFunc, aOOCard));			
		}
		
	}
	
	
	// ------------------------------- NESTED CLASSES -----------------------------------------
	
	
	/**
	 * <p>
	 * A statistics bean for a specific property in the database.
	 * </p>
	 * 
	 *
	 */
	public static class PropertyStatisticsBean implements Comparable<PropertyStatisticsBean> {
		/**
		 * A bean's identity is its property id alone: equals, hashCode and compareTo ignore the
		 * cardinality and the flag.
		 */
		final long prop;
		double ooCardinality = 0.0; // the object/object cardinality
		boolean isFunc = false; // is property quasi-functional
		
		public PropertyStatisticsBean(long theProp, boolean theFunc, double theOOCard) {
			prop = theProp;
			ooCardinality = theOOCard;
			isFunc = theFunc;
		}
		
		public long getProperty() {
			return prop;
		}
		
		public double getObjectObjectCardinality() {
			return ooCardinality;
		}
		
		public boolean isQuasiFunctional() {
			return isFunc;
		}

		@Override
		public int compareTo(PropertyStatisticsBean theBean) {
			return Longs.compare(prop, theBean.prop);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !getClass().equals(obj.getClass())) {
				return false;
			}
			else {
				return prop == ((PropertyStatisticsBean) obj).prop;
			}
		}
		
		@Override
		public int hashCode() {
			return Longs.hashCode(prop);
		}
	}
}
