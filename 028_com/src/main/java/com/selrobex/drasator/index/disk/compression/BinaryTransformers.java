/*
 * Chooses, for each IndexOrder, one of two shared stateless transformers. DEFAULT passes a
 * BinaryCount's X and Y through unchanged, and REVERTED swaps them. Each transformer swaps the
 * same way in its getters and in its create methods, so create(getX(c), getY(c), ...) gives back
 * c's original X and Y under either one.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;

public class BinaryTransformers {

	private BinaryTransformers() {
	}

	public static BinaryTransformer getTransformer(final IndexOrder theOrder) {
		// Each two-letter order and its reverse map to opposite transformers, for example SP to
		// DEFAULT and PS to REVERTED. Any IndexOrder not listed fails with a RuntimeException.
		switch (theOrder) {
			// Binary views of Triple Indexes
			case SP:
			case SPC:
			case PO:
			case POC:
			case OS:
			case OSC:
			case SP_NOC:
			case PO_NOC:
			case OS_NOC:
				return DEFAULT;
			case PS:
			case PSC:
			case OP:
			case OPC:
			case SO:
			case SOC:
			case PS_NOC:
			case OP_NOC:
			case SO_NOC:
				return REVERTED;
			default:
				throw new RuntimeException("Unexpected IndexOrder: " + theOrder);
		}
	}

	private static final BinaryTransformer DEFAULT = new BinaryTransformer() {
		@Override
		public long getX(final BinaryCount theQuad) {
			return theQuad.getX();
		}

		@Override
		public long getY(final BinaryCount theQuad) {
			return theQuad.getY();
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theZ, final long theContext) {
			return BinaryCounts.create(theX, theY, theZ, theContext);
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theZ) {
			return BinaryCounts.create(theX, theY, theZ);
		}

		@Override
		public String toString() {
			return "DEFAULT";
		}
	};

	/**
	 * Swaps X and Y in both directions, so the getters and create stay inverses of each other.
	 */
	private static final BinaryTransformer REVERTED = new BinaryTransformer() {
		@Override
		public long getX(final BinaryCount theQuad) {
			return theQuad.getY();
		}

		@Override
		public long getY(final BinaryCount theQuad) {
			return theQuad.getX();
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theZ, final long theContext) {
			// The arguments are in transformer coordinates, so theY becomes the BinaryCount's X.
			return BinaryCounts.create(theY, theX, theZ, theContext);
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theZ) {
			return BinaryCounts.create(theY, theX, theZ);
		}

		@Override
		public String toString() {
			return "REVERTED";
		}
	};
}
