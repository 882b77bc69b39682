/*
 * Maps an IndexOrder to one of three fixed pairs of Quad coordinates. Each constant's first() and
 * second() read two of getX, getY and getZ, and getSelector() groups every listed order under the
 * constant whose pair it covers.
 */
package com.selrobex.drasator.index;

public enum PairSelector {
	SP {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getX();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getY();
		}
	},
	/**
	 * OS reads Z first and X second, so its pair is not in X-Y-Z order.
	 */
	OS {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getZ();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getX();
		}
	},
	PO {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getY();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getZ();
		}
	};

	public abstract long first(final Quad theQuad);

	public abstract long second(final Quad theQuad);

	/**
	 * Returns the selector for the pair of positions covered by the given order.
	 *
	 * @param theOrder the index order
	 * @return the matching selector
	 */
	public static PairSelector getSelector(final IndexOrder theOrder) {
		switch (theOrder) {
			case SP:
			case PS:
			case SP_NOC:
			case PS_NOC:
			case S:
			case S_NOC:
			case SPC:
			case PSC:
			case SC:
			case C:
				return SP;
			case SO:
			case OS:
			case SO_NOC:
			case OS_NOC:
			case O:
			case O_NOC:
			case SOC:
			case OSC:
			case OC:
				return OS;
			case PO:
			case PO_NOC:
			case OP:
			case OP_NOC:
			case P:
			case P_NOC:
			case POC:
			case OPC:
			case PC:
				return PO;
			// Any order not named in the cases above throws IllegalArgumentException instead of
			// getting a selector.
			default:
				throw new IllegalArgumentException("Illegal order: " + theOrder);
		}
	}
}
