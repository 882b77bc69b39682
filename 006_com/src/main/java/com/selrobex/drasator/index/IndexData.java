/*
 * Declares a set of ternary, binary and unary indexes looked up by IndexOrder, with close, dispose
 * and persist operations, and methods that return an IndexData after clearing, optimizing or
 * applying a writer data map.
 */
package com.selrobex.drasator.index;

/**
 * 
 * A collection of related {@link TernaryIndex}es.
 * 
 * @see IndexGroup
 */
public interface IndexData extends IndexGroup, ListenableIndex<Quad> {

	TernaryIndex getTernaryIndex(IndexOrder theOrder);

	BinaryIndex getBinaryIndex(IndexOrder theOrder);

	UnaryIndex getUnaryIndex(IndexOrder theOrder);

	IndexData getBaseData();

	boolean isClosed();

	void close() throws IndexException;

	void dispose();

    IndexData clear() throws IndexException;

	IndexData optimize() throws IndexException;

	IndexData update(IndexWriterDataMap theDataMap) throws IndexException;

	void persist() throws IndexException;

	long size();

}
