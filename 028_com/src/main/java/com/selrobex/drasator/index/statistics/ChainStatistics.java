package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

/**
 * Chain statistics for a property. For a Property P1, it contains information about all pairs (P1,v1,P2,v2) such that
 * P1 connects subject with {@code v1} and P2 emanates from {@code v1} reaching object {@code v2}.
 */
public interface ChainStatistics extends Persistable {
	/**
	 * The marker tells computed, empty and unavailable statistics apart, so the three values must
	 * stay distinct.
	 */
	static final byte NON_EMPTY_MARKER = 0;
	static final byte EMPTY_MARKER = 1; //used if no chain statistics are found
	static final byte UNAVAILABLE_MARKER = 2; //used if chain statistics are not available

	/**
	 * Shared empty instance. It writes and reads nothing and reports size 0, so only EMPTY_MARKER
	 * signals that it is empty.
	 */
	static final PrecomputedChainStatistics EMPTY = new PrecomputedChainStatistics(
			0L,
			new HPPCLongMultiset(new LongLongScatterMap()),
			ApproximateLongMultiset.dummy()) {
		@Override
		public int sizeInBytes() {
			return 0;
		}

		@Override
		public byte getMarker() {
			return EMPTY_MARKER;
		}

		@Override
		public void write(ByteWriter theWriter) {}

		@Override
		public void read(ByteReader theReader) {}
	};

	/**
	 * Answers every query with Cardinality.UNKNOWN, which makes the chain estimate fall back to
	 * the degree-based formula.
	 */
	static final ChainStatistics UNAVAILABLE = new ChainStatistics() {
		@Override
		public byte getMarker() {
			return UNAVAILABLE_MARKER;
		}

		@Override
		public Cardinality countCompositions(long rightProperty, long rightPropertyObj) {
			return Cardinality.UNKNOWN;
		}

		@Override
		public void write(ByteWriter theWriter) {}

		@Override
		public void read(ByteReader theReader) {}

		@Override
		public int sizeInBytes() {
			return 0;
		}
	};

	int sizeInBytes();

	byte getMarker(); //NON_EMPTY_MARKER, EMPTY_MARKER or UNAVAILABLE_MARKER

	/**
	 * Given pair (P1,v1,P2,v2), the estimation of the pairs (s,o) such that
	 * s-P1->v1-P2->o
	 */
	Cardinality countCompositions(long rightProperty, long rightPropertyObj);

	static ChainStatistics empty() {
		return EMPTY;
	}
}
