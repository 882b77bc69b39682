package com.selrobex.drasator.index;

import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.util.Comparator;

/**
 * Defines a collection of indexed elements, and specifies details
 * controlling how to store the index on disk
 */
public interface IndexedCollectionSpec<T> {
	/**
	 * Return the {@link Comparator} to order the objects
	 */
	Comparator<T> getComparator();

	/**
	 * Return the {@link RocksIO} instance for handling serialization and deserialization of objects to RocksDB
	 */
	RocksIO<T> getIO();

	/**
	 * Return the {@link SortedDataCompressor} instance used to compress blocks
	 */
	SortedDataCompressor<T> getCompressor();

	/**
	 * Return the page number for the keys index
	 */
	int getKeyPage();

	/**
	 * Return the page number for the positions index
	 */
	int getPositionsPage();

	/**
	 * Return the name to use when storing the collection
	 */
	String getIndexCollectionName();

	/**
	 * Return the order of this index, e.g. subject, predicate, graph, then object
	 */
	IndexOrder getIndexOrdering();

	/**
	 * Return the encoder for converting objects into the index
	 */
	Encoder<T> getEncoder();
}
