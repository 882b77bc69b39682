/*
 * Supplies the fixed sort orders for quads, pairs, single values and contexts as Comparator
 * constants, selected by IndexOrder through each nested class's get. Every comparator compares
 * long fields lexicographically with Longs.compare and stops at the first field that differs. The
 * ordinary orders put the context first, while the orders ending in C put it last. The constants
 * are shared static instances with no state, so one comparator can serve any number of sorts.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * <p>Utility class for creating comparators based on the various {@link com.selrobex.drasator.index.IndexOrder}s.</p>
 * 
 * 
 */
public final class IndexComparators {

	private IndexComparators() {
	}

	/**
	 * <p>The comparator for quads.</p>
	 * 
	 * 
	 */
	public static class Quads {

		private Quads() {
		}

		/**
		 * Retrieve the comparator for the provided plan index
		 */
		public static Comparator<Quad> get(IndexOrder theOrder) {
			// Orders without a trailing C map to a comparator that compares the context first, and
			// orders ending in C map to one that compares it last. Take a = (X 1, Y 2, Z 3,
			// context 9) and b = (X 2, Y 1, Z 1, context 1). Under SPO (CSPO), 9 > 1, so a sorts
			// after b. Under SPOC (SPO), 1 < 2, so a sorts first.
			switch (theOrder) {
				case SPO:
					return CSPO;
				case SPOC:
					return SPO;
				case SOP:
					return CSOP;
				case SOPC:
					return SOP;
				case POS:
					return CPOS;
				case POSC:
					return POS;
				case PSO:
					return CPSO;
				case PSOC:
					return PSO;
				case OPS:
					return COPS;
				case OPSC:
					return OPS;
				case OSP:
					return COSP;
				case OSPC:
					return OSP;
				default:
					// Reached for the pair, single and context orders, which this switch has no
					// case for.
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}

		/**
		 * Compares X, then Y, then Z, then the context. Longs.compare returns -1, 0 or 1 without
		 * subtracting, so ids far apart cannot overflow an int result.
		 */
		private static final Comparator<Quad> SPO = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Compares Y, then Z, then X, then the context.
		 */
		private static final Comparator<Quad> POS = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Compares Z, then X, then Y, then the context.
		 */
		private static final Comparator<Quad> OSP = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getZ(), o2.getZ());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Compares Y, then X, then Z, then the context.
		 */
		private static final Comparator<Quad> PSO = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Compares X, then Z, then Y, then the context.
		 */
		private static final Comparator<Quad> SOP = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Compares Z, then Y, then X, then the context.
		 */
		private static final Comparator<Quad> OPS = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getZ(), o2.getZ());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							// compare the contexts
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then X, Y, Z. This groups all quads of one context together before
		 * ordering within it.
		 */
		private static final Comparator<Quad> CSPO = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							comp = Longs.compare(o1.getZ(), o2.getZ());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then Y, Z, X.
		 */
		private static final Comparator<Quad> CPOS = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							comp = Longs.compare(o1.getX(), o2.getX());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then Z, X, Y.
		 */
		private static final Comparator<Quad> COSP = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							comp = Longs.compare(o1.getY(), o2.getY());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then Y, X, Z.
		 */
		private static final Comparator<Quad> CPSO = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							comp = Longs.compare(o1.getZ(), o2.getZ());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then X, Z, Y.
		 */
		private static final Comparator<Quad> CSOP = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							comp = Longs.compare(o1.getY(), o2.getY());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * Context first, then Z, Y, X.
		 */
		private static final Comparator<Quad> COPS = new Comparator<Quad>() {
			@Override
			public int compare(Quad o1, Quad o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							comp = Longs.compare(o1.getX(), o2.getX());
						}
					}
				}

				return comp;
			}
		};

		/**
		 * This is the context-last comparator that get returns for SPOC, not the one for SPO. It
		 * must stay below SPO's declaration, because static fields initialise in text order and an
		 * earlier placement would leave it null.
		 */
		public static final Comparator<Quad> DEFAULT = Quads.SPO;
	}

	/**
	 * <p>The comparator for binary pairs.</p>
	 * 
	 * 
	 */
	public static class Binary {

		private Binary() {
		}

		/**
		 * Retrieve the comparator for the provided binary index
		 */
		public static Comparator<BinaryCount> get(IndexOrder theOrder) {
			// The three context-first pair orders share CPAIR and the three context-last ones
			// share PAIR. The orders whose letters are swapped use the _REVERT variants, which
			// compare Y before X.
			switch (theOrder) {
				case SP:
				case PO:
				case OS:
					return CPAIR;
				case SPC:
				case POC:
				case OSC:
					return PAIR;
				case PS:
				case OP:
				case SO:
					return CPAIR_REVERT;
				case PSC:
				case OPC:
				case SOC:
					return PAIR_REVERT;
				default:
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}

		/**
		 * Context, then X, then Y.
		 */
		private static final Comparator<BinaryCount> CPAIR = new Comparator<BinaryCount>() {
			@Override
			public int compare(BinaryCount o1, BinaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
					}
				}
				return comp;
			}
		};

		/**
		 * Context, then Y, then X.
		 */
		private static final Comparator<BinaryCount> CPAIR_REVERT = new Comparator<BinaryCount>() {
			@Override
			public int compare(BinaryCount o1, BinaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
					}
				}
				return comp;
			}
		};

		/**
		 * X, then Y, then the context.
		 */
		private static final Comparator<BinaryCount> PAIR = new Comparator<BinaryCount>() {
			@Override
			public int compare(BinaryCount o1, BinaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}
		};

		/**
		 * Y, then X, then the context.
		 */
		private static final Comparator<BinaryCount> PAIR_REVERT = new Comparator<BinaryCount>() {
			@Override
			public int compare(BinaryCount o1, BinaryCount o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}
		};

		/**
		 * Declared after CPAIR so that it is non-null. It equals get(SP), get(PO) and get(OS).
		 */
		public static final Comparator<BinaryCount> DEFAULT = Binary.CPAIR;
	}

	/**
	 * <p>The comparator for unary fields.</p>
	 * 
	 * 
	 */
	public static class Unary {

		private Unary() {
		}

		/**
		 * Retrieve the comparator for the provided unary index
		 */
		public static Comparator<UnaryCount> get(IndexOrder theOrder) {
			// S, P and O compare the context first. SC, PC and OC compare X first and use the
			// context as the tie-breaker.
			switch (theOrder) {
				case S:
				case P:
				case O:
					return CFIRST;
				case SC:
				case PC:
				case OC:
					return FIRST;
				default:
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}

		private static Comparator<UnaryCount> CFIRST = new Comparator<UnaryCount>() {
			@Override
			public int compare(UnaryCount o1, UnaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
				}
				return comp;
			}
		};

		private static Comparator<UnaryCount> FIRST = new Comparator<UnaryCount>() {
			@Override
			public int compare(UnaryCount o1, UnaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getContext(), o2.getContext());
				}
				return comp;
			}
		};

		/**
		 * Unlike FIRST, this puts the count between X and the context. Entries (X 5, count 2,
		 * context 1) and (X 5, count 3, context 0) sort by count here, so the first comes first.
		 * FIRST would put the second first, because its context is lower.
		 */
		public static final Comparator<UnaryCount> DEFAULT = new Comparator<UnaryCount>() {
			@Override
			public int compare(UnaryCount o1, UnaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getCount(), o2.getCount());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}
		};
	}

	/**
	 * <p>The comparator for contexts.</p>
	 * 
	 * 
	 */
	public static class Contexts {

		private Contexts() {
		}

		/**
		 * Contexts have no alternative orders, so get takes no IndexOrder.
		 */
		public static Comparator<ContextCount> get() {
			return INSTANCE;
		}

		/**
		 * Only the default order is implemented
		 */
		private static Comparator<ContextCount> INSTANCE = new Comparator<ContextCount>() {
			@Override
			public int compare(ContextCount o1, ContextCount o2) {
				return Longs.compare(o1.getContext(), o2.getContext());
			}
		};

	}

}
