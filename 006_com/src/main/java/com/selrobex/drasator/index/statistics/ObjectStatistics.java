package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * <p>
 * 	This class keeps statistics on objects of triples in the database.
 * </p>
 * 
 *
 */
public class ObjectStatistics implements Persistable {
	private double mOOCard = 0.0;
	private double mOSCard = 0.0;
	
	/**
	 * <p>
	 * 	This constructor creates an object with the object-object and object-subject cardinalities preset.
	 * </p>
	 * 
	 * <p>
	 * 	Object-object cardinality is the relative frequency that two triples in the database choosen at random share an object value.
	 * 	Object-subject cardinality is the relative frequency that a subject and an object triples in the database choosen at random share an object value.
	 * </p>
	 * 
	 * @param theOOCard the object-object cardinality
	 * @param theOSCard the object-subject cardinality
	 */
	public ObjectStatistics(double theOOCard, double theOSCard) {
		mOOCard = theOOCard;
		mOSCard = theOSCard;
	}
	
	/**
	 * <p>
	 * 	Returns the object-object cardinality.
	 * </p>
	 * 
	 * @return the object-object cardinality
	 */
	public double getObjectObjectCardinality() {
		return mOOCard;
	}
	
	/**
	 * Returns the object-subject cardinality given to the constructor or loaded by read.
	 */
	public double getObjectSubjectCardinality() {
		return mOSCard;
	}
	
	@Override
	public void write(ByteWriter theData) throws IOException {
		// Write order is object-object then object-subject; read must use the same order.
		theData.writeDouble(mOOCard);
		theData.writeDouble(mOSCard);
	}
	
	@Override
	public void read(ByteReader theData) throws IOException {
		mOOCard = theData.readDouble();
		mOSCard = theData.readDouble();
	}
}
