package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

/**
 * Retrieve the number of datoms in each of the indices.
 */
public interface IndexSizeStatistics extends Persistable {

	/**
	 * Returns the net number of asserted datoms in all indices
	 * @return the data size
	 */
	long getDataSize();	

	/**
	 * Returns the number of datoms in the index
	 * @param theOrder
	 * @return the size of the index
	 */
	long getIndexSize(IndexReader reader, IndexOrder theOrder);
	
	/**
	 * Returns an empty instance of the IndexSizeStatistics
	 */
	static IndexSizeStatistics empty() {
		return new IndexSizeStatistics() {
			@Override
			public long getDataSize() {
				return 0;
			}
			
			@Override
			public long getIndexSize(IndexReader theReader, IndexOrder theOrder) {
				// Zero for every order, whatever reader is passed.
				return 0;
			}
			
			@Override
			public void write(ByteWriter theWriter) throws IOException {}
			
			@Override
			public void read(ByteReader theReader) throws IOException {}
		};
	}

	/**
	 * An estimation of the size of the different indexes as a proportion of the data size.
	 * Orders not listed here are assumed to be as large as the data.
	 */
	static Map<IndexOrder, Double> SIZE_ESTIMATIONS = Maps.immutableEnumMap(
			ImmutableMap.<IndexOrder, Double>builder()
			            .put(IndexOrder.PS, .85)
			            .put(IndexOrder.PSC, .85)
			            .put(IndexOrder.PS_NOC, .85)

			            .put(IndexOrder.PO, .35)
			            .put(IndexOrder.POC, .35)
			            .put(IndexOrder.PO_NOC, .35)

			            .put(IndexOrder.OS, .95)
			            .put(IndexOrder.OSC, .95)
			            .put(IndexOrder.OS_NOC, .95)

			            .put(IndexOrder.S, .15)
			            .put(IndexOrder.SC, .15)
			            .put(IndexOrder.S_NOC, .15)

			            .put(IndexOrder.O, .3)
			            .put(IndexOrder.OC, .3)
			            .put(IndexOrder.O_NOC, .3)

			            .put(IndexOrder.P, 0.0)
			            .build());

	/**
	 * Returns the size in bytes of the IndexSizeStatistics, 0 by default.
	 */
	default int sizeInBytes() {
		return 0;
	}

	/**
	 * Returns a default size estimation for the index order, scaled from the data size
	 * by the proportions in {@link #SIZE_ESTIMATIONS}.
	 *
	 * @param theOrder  an {@link IndexOrder} to estimate
	 * @param theDataSize P
	 * @return a default size for the provided {@link IndexOrder}
	 */
   static long getDefaultSize(IndexOrder theOrder, long theDataSize) {
      // Scales the data size by the order's proportion and truncates toward zero. For example, PO
      // with 1000 datoms gives 0.35 * 1000 = 350. PS with 7 gives 5.95, which becomes 5. An
      // unlisted order gives the full 1000, and P always gives 0.
      return (long) (SIZE_ESTIMATIONS.getOrDefault(theOrder, 1.0) * theDataSize);
   }
}
