package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.function.ToLongFunction;

import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

/**
 * Various comparator implementations as well as an enum of all of the comparators used by the index.
 * There are three notions that could be considered ordering:
 * <ol>
 * <li>Index order - the ordering of the fields (e.g. SPOC)</li>
 * <li>Comparator order - the precedence in which fields are sorted (e.g. PSO vs. SPO)</li>
 * <li>Partition order - the logical ordering of partitions in the file</li>
 * </ol>
 * <p/>
 * Special note: The comparator order and partition order are not necessarily the same, since some
 * of the statistics may not include contexts and all of the default graph would be in the first
 * partition of the file.
 */
public final class IndexComparators {

	/**
	 * Static holder only.
	 */
	private IndexComparators() {
	}

	/**
	 * The set of quad comparators that this class provides
	 */
	public static enum Quads implements Comparator<Quad> {
		/**
		 * Letters map to getters as S=X, P=Y, O=Z, C=context. Comparison is signed, so negative
		 * marker ids such as NO_CONTEXT (-1) and ANY_CONTEXT (-2) sort before non-negative ids.
		 */
		SPO {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "SPO";
			}
		},
		POS {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "POS";
			}
		},
		OSP {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getZ(), o2.getZ());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "OSP";
			}
		},
		PSO {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getZ(), o2.getZ());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "PSO";
			}
		},
		SOP {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "SOP";
			}
		},
		OPS {
			@Override
			public int compare(final Quad o1, final Quad o2) {
				int comp = Longs.compare(o1.getZ(), o2.getZ());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
						if (comp == 0) {
							comp = Longs.compare(o1.getContext(), o2.getContext());
						}
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "OPS";
			}
		},
		/**
		 * Orders with a leading C compare context first, so each graph's quads form one contiguous
		 * run.
		 */
		CSPO {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "CSPO";
			}
		},
		CPOS {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "CPOS";
			}
		},
		COSP {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "COSP";
			}
		},
		CPSO {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "CPSO";
			}
		},
		CSOP {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "CSOP";
			}
		},
		COPS {
			@Override
			public int compare(final Quad o1, final Quad o2) {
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

			@Override
			public String toString() {
				return "COPS";
			}
		};

		/**
		 * Returns the default quad comparator
		 */
		public static final Comparator<Quad> DEFAULT = SPO;

		/**
		 * Get the quad comparator for the specified index order
		 *
		 * @param theOrder   the desired index statistics order
		 * @return 						the corresponding quad comparator
		 * @throws IllegalArgumentException if the specified index order has no corresponding comparator
		 */
		public static Comparator<Quad> get(final IndexOrder theOrder) {
			// Index orders ending in C put context last. The bare three-letter orders map to
			// context-first comparators, e.g. SPO gives CSPO and SPOC gives SPO, so a comparator's
			// name need not match its order's name.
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

				// Pair, single-field and context orders are not quad orders and are rejected here.
				default:
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}
	}

	/**
	 * All of the binary ID count comparators
	 */
	public static enum Binary implements Comparator<BinaryCount> {
		/**
		 * Plain pair comparators read X before Y; REVERT variants read Y before X. CPAIR variants
		 * compare context first, PAIR variants last.
		 */
		CPAIR {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getY(), o2.getY());
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "CPAIR";
			}
		},
		CPAIR_REVERT {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getX(), o2.getX());
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "CPAIR_REVERT";
			}
		},
		PAIR {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getY(), o2.getY());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "PAIR";
			}
		},
		PAIR_REVERT {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}

			@Override
			public String toString() {
				return "PAIR_REVERT";
			}
		},
		/**
		 * X then Y, the context ignored: the counts of a pair in several graphs compare equal (the _NOC orders)
		 */
		PAIR_NOC {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				return comp == 0 ? Longs.compare(o1.getY(), o2.getY()) : comp;
			}

			@Override
			public String toString() {
				return "PAIR_NOC";
			}
		},
		/**
		 * Y then X, the context ignored
		 */
		PAIR_REVERT_NOC {
			@Override
			public int compare(final BinaryCount o1, final BinaryCount o2) {
				int comp = Longs.compare(o1.getY(), o2.getY());
				return comp == 0 ? Longs.compare(o1.getX(), o2.getX()) : comp;
			}

			@Override
			public String toString() {
				return "PAIR_REVERT_NOC";
			}
		};

		/**
		 * Returns the default pair count comparator
		 */
		public static final Comparator<BinaryCount> DEFAULT = CPAIR;

		/**
		 * Get the count comparator for the specified statistics order
		 *
		 * @param theOrder   the desired statistics order
		 * @return 										the corresponding quad comparator
		 * @throws IllegalArgumentException if the specified statistics order has no corresponding comparator
		 */
		public static Comparator<BinaryCount> get(final IndexOrder theOrder) {
			// As for quads, orders ending in C put context last. PS, OP and SO read the pair's
			// second field first.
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
				case SP_NOC:
				case PO_NOC:
				case OS_NOC:
					return PAIR_NOC;
				case PS_NOC:
				case OP_NOC:
				case SO_NOC:
					return PAIR_REVERT_NOC;
				default:
					// Quad, single-field and context orders are rejected here.
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}
	}

	/**
	 * All of the unary ID count comparators
	 */
	public static enum Unary implements Comparator<UnaryCount> {
		/**
		 * CFIRST groups by context, then X; FIRST orders by X, then context.
		 */
		CFIRST {
			@Override
			public int compare(final UnaryCount o1, final UnaryCount o2) {
				int comp = Longs.compare(o1.getContext(), o2.getContext());
				if (comp == 0) {
					comp = Longs.compare(o1.getX(), o2.getX());
				}
				return comp;
			}

			@Override
			public String toString() {
				return "CFIRST";
			}
		},
		FIRST {
			@Override
			public int compare(final UnaryCount o1, final UnaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getContext(), o2.getContext());
				}
				return comp;
			}

			@Override
			public String toString() {
				return "FIRST";
			}
		},
		/**
		 * Orders by X alone, ignoring the context.
		 */
		FIRST_NOC {
			@Override
			public int compare(final UnaryCount o1, final UnaryCount o2) {
				return Longs.compare(o1.getX(), o2.getX());
			}

			@Override
			public String toString() {
				return "FIRST_NOC";
			}
		};

		/**
		 * Returns the default unary count comparator
		 */
		public static final Comparator<UnaryCount> DEFAULT = new Comparator<UnaryCount>() {
			// Unlike CFIRST and FIRST this ordering includes the count, so entries with the same X
			// but different counts stay distinct, and count ranks ahead of context.
			public int compare(final UnaryCount o1, final UnaryCount o2) {
				int comp = Longs.compare(o1.getX(), o2.getX());
				if (comp == 0) {
					comp = Longs.compare(o1.getCount(), o2.getCount());
					if (comp == 0) {
						comp = Longs.compare(o1.getContext(), o2.getContext());
					}
				}
				return comp;
			}

			public String toString() {
				return "DEFAULT";
			}
		};

		/**
		 * Get the count comparator for the specified statistics order
		 *
		 * @param theOrder   the desired statistics order
		 * @return 										the corresponding quad comparator
		 * @throws IllegalArgumentException if the specified statistics order has no corresponding comparator
		 */
		public static Comparator<UnaryCount> get(final IndexOrder theOrder) {
			// S, P and O map to the context-first comparator; SC, PC and OC to the context-last
			// one.
			switch (theOrder) {
				case S:
				case P:
				case O:
					return CFIRST;
				case SC:
				case PC:
				case OC:
					return FIRST;
				case S_NOC:
				case P_NOC:
				case O_NOC:
					return FIRST_NOC;
				default:
					throw new IllegalArgumentException("Not a valid index order: " + theOrder);
			}
		}
	}

	public static class Contexts {
		private Contexts() {
		}

		/**
		 * Orders by context alone and ignores the count. A context of 0 is an ordinary value here,
		 * unlike in ContextCount.compareTo where 0 matches any context.
		 */
		public static Comparator<ContextCount> get() {
			return INSTANCE;
		}

		private static Comparator<ContextCount> INSTANCE = new Comparator<ContextCount>() {
			@Override
			public int compare(final ContextCount o1, final ContextCount o2) {
				return Longs.compare(o1.getContext(), o2.getContext());
			}
		};
	}

	/**
	 * Comparators over the elements of a binary index that compare only the part named by a smaller
	 * output order: the context alone for an arity-0 output, else the first position of the input
	 * order, with the context (first or last, as in the input order) when the output keeps one.
	 */
	public static final class BinaryPartial {
		private BinaryPartial() {
		}

		public static Comparator<BinaryCount> get(final IndexOrder theInputOrder, final IndexOrder theOutputOrder) {
			final BinaryTransformer aT = BinaryTransformers.getTransformer(theInputOrder);
			return partial(theInputOrder, theOutputOrder, aT::getX, aT::getY, null);
		}
	}

	/**
	 * Comparators over the elements of a quad index that compare only the part named by a smaller
	 * output order, as {@link BinaryPartial} does for binary indexes.
	 */
	public static final class QuadsPartial {
		private QuadsPartial() {
		}

		/**
		 * Orders by X, Y and Z, ignoring the context, so the copies of a triple in several graphs compare equal.
		 */
		public static final Comparator<Quad> SPO_NOC = (o1, o2) -> {
			int comp = Longs.compare(o1.getX(), o2.getX());
			if (comp == 0) {
				comp = Longs.compare(o1.getY(), o2.getY());
				if (comp == 0) {
					comp = Longs.compare(o1.getZ(), o2.getZ());
				}
			}
			return comp;
		};

		public static Comparator<Quad> get(final IndexOrder theInputOrder, final IndexOrder theOutputOrder) {
			final QuadTransformer aT = QuadTransformers.getTransformer(theInputOrder);
			return partial(theInputOrder, theOutputOrder, aT::getX, aT::getY, aT::getZ);
		}
	}

	private static <T extends SupportsContext> Comparator<T> partial(final IndexOrder theInputOrder, final IndexOrder theOutputOrder,
	                                                                 final ToLongFunction<T> theX, final ToLongFunction<T> theY,
	                                                                 final ToLongFunction<T> theZ) {
		final int aArity = theOutputOrder.getArity();
		final boolean aContext = aArity == 0 || theOutputOrder.hasContext();
		final boolean aContextFirst = theInputOrder.isContextFirst();
		return (o1, o2) -> {
			int comp = aContext && aContextFirst ? Longs.compare(o1.getContext(), o2.getContext()) : 0;
			if (comp == 0 && aArity >= 1) {
				comp = Longs.compare(theX.applyAsLong(o1), theX.applyAsLong(o2));
			}
			if (comp == 0 && aArity >= 2) {
				comp = Longs.compare(theY.applyAsLong(o1), theY.applyAsLong(o2));
			}
			if (comp == 0 && aArity >= 3 && theZ != null) {
				comp = Longs.compare(theZ.applyAsLong(o1), theZ.applyAsLong(o2));
			}
			if (comp == 0 && aContext && !aContextFirst) {
				comp = Longs.compare(o1.getContext(), o2.getContext());
			}
			return comp;
		};
	}
}
