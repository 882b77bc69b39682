package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrder.Field;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.optimizer.SetOperatorSortType;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;

/**
 * Utility methods for plans and plan nodes.
 */
public final class PlanUtil {

	/**
	 * Plan info that can be provided when there is none.
	 */
	public static final PlanVarInfo NO_INFO = null;

	/**
	 * Join key used when a scan node is not part of a join.
	 */
	public static final int NO_JOINS = -1;

	/**
	 * Private default constructor.
	 */
	private PlanUtil() {
		// Guards against instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Convert a plan node to a string representation
	 *
	 * @param thePlan  the plan node
	 * @return  a string representation of the plan
	 */
	public static String toString(final PlanNode thePlan) {
		return new PlanRenderer().render(thePlan);
	}

	/**
	 *  Convert a plan to a string representation
	 *
	 * @param thePlan  a plan to render
	 * @return  a string representation of the plan
	 */
	public static String toString(final Plan thePlan) {
		return toString(thePlan.getNode());
	}

	/**
	 * Convert a plan to an explain string for display to the user, the retrieved namespaces
	 * will be used to render information in the plan
	 *
	 * @param thePlan        a plan to render
	 * @param theNamespaces  an iterable of namespaces in the plan
	 * @return  an explain string
	 */
	public static String toExplainString(final Plan thePlan, final Iterable<Namespace> theNamespaces) {
		return new ExplainRenderer().render(thePlan, theNamespaces);
	}

	/**
	 * Select an index order from a set of possible orders for a scan node.
	 *
	 * @param theOrders  a set of possible enumerated orders for a scan node
	 * @param aNode  the scan node
	 * @param theVarInfo  variable information for a query; may be null
	 * @param theJoinKeys  the current join key for a join being constructed using the current scan node; -1 if
	 *                     the scan node is not part of a join
	 * @return  the selected index order
	 */
	public static IndexOrder selectOrder(final Set<IndexOrder> theOrders, final ScanNode aNode, final PlanVarInfo theVarInfo, final int theJoinKeys) {
		// Passes the node's named graphs through so the context position can be judged.
		return selectOrder(theOrders, aNode.getSubject(), aNode.getPredicate(), aNode.getObject(), aNode.getContext(), theVarInfo, theJoinKeys, aNode.getNamedGraphs());
	}

	/**
	 * Select an index order from a set of possible orders for a scan node.
	 *
	 * @param theOrders  a set of possible enumerated orders for a scan node
	 * @param theSubj  the subject
	 * @param thePred  the predicate
	 * @param theObj  the object
	 * @param theContext  the context; may be null
	 * @param theVarInfo  variable information for a query; may be null
	 * @param theJoinKeys  the current join key for a join being constructed using the current scan node; -1 if
	 *                     the scan node is not part of a join
	 * @return  the selected index order
	 */
	public static IndexOrder selectOrder(final Set<IndexOrder> theOrders, final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theContext, final PlanVarInfo theVarInfo, final int theJoinKeys, final long[] theNamedGraphs) {
		IndexOrder aOrder = null;

		final int theSubjName = theSubj.getName();
		final int thePredName = thePred.getName();
		final int theObjName  = theObj.getName();

		// Without variable info, no variable counts as projected.
		final boolean aSubjInProjection = theVarInfo != null && theVarInfo.isInProjection(theSubjName);
		final boolean aPredInProjection = theVarInfo != null && theVarInfo.isInProjection(thePredName);
		final boolean aObjInProjection  = theVarInfo != null && theVarInfo.isInProjection(theObjName);
		// Only an unbound part can match the join key. A constant never joins.
		final boolean aSubjInJoin = !theSubj.hasValue() && theJoinKeys == theSubjName;
		final boolean aPredInJoin = !thePred.hasValue() && theJoinKeys == thePredName;
		final boolean aObjInJoin  = !theObj.hasValue() && theJoinKeys == theObjName;
		final boolean aContextInJoin = theContext != null && !theContext.hasValue() && theJoinKeys == theContext.getName();
		final boolean aSubjUsed = aSubjInProjection || isUsed(theSubj, theVarInfo);
		final boolean aPredUsed = aPredInProjection || isUsed(thePred, theVarInfo);
		final boolean aObjUsed  = aObjInProjection || isUsed(theObj, theVarInfo);

		assert !aSubjInJoin || !theSubj.hasValue() : "A constant subject cannot be in a join";
		assert !aPredInJoin || !thePred.hasValue() : "A constant predicate cannot be in a join";
		assert !aObjInJoin || !theObj.hasValue() : "A constant object cannot be in a join";

		int numInJoin = countTrues(aSubjInJoin, aPredInJoin, aObjInJoin);

		// Two join positions holding the same variable count as one join key. With join key ?x and
		// the pattern ?x :p ?x, the subject and object are both in the join, so the count of 2 is
		// reduced to 1.
		if (numInJoin >= 2) {
			if (aSubjInJoin && ((aPredInJoin && theSubjName == thePredName) || (aObjInJoin && theSubjName == theObjName))) {
				numInJoin--;
			}
			else if (aPredInJoin && ((aSubjInJoin && theSubjName == thePredName) || (aObjInJoin && thePredName == theObjName))) {
				numInJoin--;
			}
		}

		assert numInJoin < 2 : String.format("More than one join key is not supported (%s,%s,%s) %s", theSubj, thePred, theObj, theJoinKeys);

		// The named graphs must agree with a bound context before context first is considered.
		assert isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

		// put context first when the context is the join key or a single specific named graph is given
		boolean aContextFirstPreferred = aContextInJoin || (theNamedGraphs.length == 1 && !ID.isWildcard(theNamedGraphs[0]));

		// With no join and no constants, nothing narrows the scan, so context first is preferred.
		if (!aContextFirstPreferred && numInJoin == 0) {
			int aBound = countTrues(theSubj.hasValue(), thePred.hasValue(), theObj.hasValue());

			// if none of the three parts is a constant, we should put context first.
			if (aBound == 0) {
				aContextFirstPreferred = true;
			}
		}

		// Without variable info the heuristic is skipped, and the order always comes from the
		// constant-first fallback.
		if (theVarInfo != null) {
			if (!aSubjUsed && !aPredUsed && !aObjUsed) {
				// No part is constant or repeated, so any full scan will do. C is used when the
				// index offers it.
				aOrder = theOrders.contains(IndexOrder.C) ? IndexOrder.C : IndexOrder.P;
			}
			else if (aSubjUsed && !aPredUsed && !aObjUsed) {
				aOrder = IndexOrder.S;
			}
			else if (!aSubjUsed && aPredUsed && !aObjUsed) {
				aOrder = IndexOrder.P;
			}
			else if (!aSubjUsed && !aPredUsed && aObjUsed) {
				aOrder = IndexOrder.O;
			}
			else if (aSubjUsed && aPredUsed && !aObjUsed) {
				// A constant goes first. If neither part is constant, the join variable goes
				// first. Otherwise the predicate leads.
				aOrder = theSubj.hasValue() ? IndexOrder.SP : thePred.hasValue() ? IndexOrder.PS : aSubjInJoin ? IndexOrder.SP : IndexOrder.PS;
			}
			else if (aSubjUsed && !aPredUsed && aObjUsed) {
				aOrder = theSubj.hasValue() ? IndexOrder.SO : theObj.hasValue() ? IndexOrder.OS : aSubjInJoin ? IndexOrder.SO : IndexOrder.OS;
			}
			else if (!aSubjUsed && aPredUsed && aObjUsed) {
				aOrder = thePred.hasValue() ? IndexOrder.PO : theObj.hasValue() ? IndexOrder.OP : aPredInJoin ? IndexOrder.PO : IndexOrder.OP;
			}

			if (aOrder != null) {
				final boolean aOrderExists  = theOrders.contains(aOrder);
				final boolean aCanUseContextLast = theOrders.contains(aOrder.flipContext());

				// Prefer the context-last variant unless context first is wanted and the
				// context-first order exists. If neither variant is in theOrders, drop to the
				// constant-first fallback below.
				if (!(aContextFirstPreferred && aOrderExists) && aCanUseContextLast) {
					aOrder = aOrder.flipContext();
				}
				else if (!aOrderExists) {
					aOrder = null;
				}
			}
		}
		/*
		 * If we think we can pick an order, and the index indicates it can be satisfied, 
		 * use that order.  Otherwise fallback on an order that begins with a 
		 * constant.
		 * 
		 * aVariables holds the variables in placed in the order they are picked so that 
		 * selectTertiaryOrder doesn't make any decisions about which ordering to use for 
		 * unbound variables. aConstants holds the constants.
		 */
		if (aOrder == null) {
	        final List<Field> aConstants = Lists.newArrayListWithExpectedSize(3);
	        final List<Field> aVariables = Lists.newArrayListWithExpectedSize(3);
	        
	        if (theSubj.hasValue()) {
	            aConstants.add(Field.S);

	        }
	        else {
	            aVariables.add(Field.S);
	        }

	        if (thePred.hasValue()) {
	            aConstants.add(Field.P);

	        }
	        else {
	            aVariables.add(Field.P);
	        }

	        if (theObj.hasValue()) {
	            aConstants.add(Field.O);

	        }
	        else {
	            aVariables.add(Field.O);
	        }

	        // Moves the join variable to the front of the variable list so it comes first after
	        // the constants. The subject is swapped last, so it wins when it shares its name with
	        // another join position.
	        if (aObjInJoin) {
		        Collections.swap(aVariables, 0, aVariables.indexOf(Field.O));
	        }
	        
            if (aPredInJoin) {
                Collections.swap(aVariables, 0, aVariables.indexOf(Field.P));
            }
            
            if (aSubjInJoin) {
                Collections.swap(aVariables, 0, aVariables.indexOf(Field.S));
            }
            
            // selectTertiaryOrder either returns a match or throws. The null default of getFirst
            // is therefore never the result.
            aOrder = Iterables.getFirst(selectTertiaryOrder(theOrders, aConstants, aVariables, !aContextFirstPreferred, false), null);
		}

		return aOrder;
	}

	public static Collection<IndexOrder> selectTertiaryOrder(final Set<IndexOrder> theOrders,
			                                          final List<Field> aConstants,
			                                          final List<Field> aVariables,
			                                          final boolean aContextLastPreferred,
			                                          final boolean theSelectAll) {
		
        final List<IndexOrder> aOrders = Lists.newArrayListWithExpectedSize(theOrders.size());
        
        final int aConstantCount = aConstants.size();

        final Field[] aFields = new Field[4];

        // Pass 0 puts context where the caller prefers it, and pass 1 tries the other end. Each
        // pass rewrites all four slots, so nothing from the previous pass leaks into the array.
        for (int i = 0; i < 2; i++) {
            final boolean aContextLast = i == 0 ? aContextLastPreferred : !aContextLastPreferred;

            aFields[aContextLast ? 3 : 0] = Field.C;
            final int aOffset = aContextLast ? 0 : 1;

            // Constants fill the leading positions in every permutation of themselves, and
            // variables fill the rest. Earlier variables in aVariables are tried first, so the
            // join variable swapped to the front wins. With constants [P], variables [S,O] and
            // context last preferred, the candidates tried are PSOC, POSC, CPSO, CPOS.
            for (final Field aFirst : aConstantCount >= 1 ? aConstants : aVariables) {
                aFields[aOffset + 0] = aFirst;

                for (final Field aSecond : aConstantCount >= 2 ? aConstants : aVariables) {
                    if (aSecond == aFirst) {
                        continue;
                    }

                    aFields[aOffset + 1] = aSecond;

                    for (final Field aThird : aConstantCount >= 3 ? aConstants : aVariables) {
                        if (aThird == aFirst || aThird == aSecond) {
                            continue;
                        }

                        aFields[aOffset + 2] = aThird;

                        final IndexOrder aOrder = IndexOrder.getOrder(aFields);

                        assert aOrder != null : "An invalid order: " + Arrays.toString(aFields);

                        if (theOrders.contains(aOrder)) {
                            if (theSelectAll) {
                                aOrders.add(aOrder);
                            }
                            else {
                                return Collections.singleton(aOrder);
                            }
                        }
                    }
                }
            }
        }

        // This is reached in both modes when no candidate is in theOrders. So the single-order
        // mode never returns null: it returns a match or throws.
        if (aOrders.isEmpty()) {
            throw new IllegalStateException("No order selected: " + theOrders + " " + aConstants + " " + aVariables);
        }

        return aOrders;
	}

	/**
	 * Returns the types of sorts available for {@code theNode}
	 * 
	 * Determines how we're ordering based on what the caller claims is sorted in the indexes and the constants in the
	 * pattern.
	 * 
	 * @param theNode the scan node
	 * @param theOrders the orders available from the index
	 * @return the sort types available
	 */
	public static SortType getPossibleSortType(final ScanNode theNode, final Iterable<IndexOrder> theOrders) {
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        
        final Function<Field, Variable> aFieldToVar = new Function<Field, Variable>() {
            @Override
            public Variable apply(final Field theField) {
                switch (theField) {
                    case C:
                        return theNode.getContext();
                    case O:
                        return theNode.getObject();
                    case P:
                        return theNode.getPredicate();
                    case S:
                        return theNode.getSubject();
                }
                
                return null;
            }
        };

        final boolean aUnboundScan = !theNode.getSubject().hasValue() &&
                                     !theNode.getPredicate().hasValue() &&
                                     !theNode.getObject().hasValue() &&
                                     (theNode.getContext() == null || !theNode.getContext().hasValue());

        // When any part is bound, only orders led by a bound part are candidates, since the scan
        // is driven by that constant prefix. An order led by C on a node with no context maps to
        // null and is excluded.
        final Iterable<IndexOrder> aFilteredOrders = aUnboundScan ? theOrders : Iterables.filter(theOrders, new Predicate<IndexOrder>() {
            @Override
            public boolean apply(final IndexOrder theOrder) {    
                final Variable aFirstVar = aFieldToVar.apply(theOrder.getFields()[0]);
                
                return aFirstVar != null && aFirstVar.hasValue();
            }
        });

        if (orderAvailable(theNode.getSubject(), aFilteredOrders, aFieldToVar)) {
            aBuilder.add(theNode.getSubject().getName());
        }

        if (orderAvailable(theNode.getPredicate(), aFilteredOrders, aFieldToVar)) {
            aBuilder.add(theNode.getPredicate().getName());
        }

        if (orderAvailable(theNode.getObject(), aFilteredOrders, aFieldToVar)) {
            aBuilder.add(theNode.getObject().getName());
        }

        if (theNode.getContext() != null && orderAvailable(theNode.getContext(), aFilteredOrders, aFieldToVar)) {
            aBuilder.add(theNode.getContext().getName());
        }

		// The builder is a set, so a variable appearing in several positions contributes its name
		// once.
		return SortType.by(aBuilder.build());
	}

    /**
     * Returns <code>true</code> if {@code theVar} is ordered when scanning {@code theOrders}.  This is
     * used internally when determining if a variable is available to be sorted by
     * @param theVar the variable to check for
     * @param theOrders the index orders available
     * @param theFieldToVar the function to convert from field to var
     * @return <code>true</code> if the variable is ordered
     */
    private static boolean orderAvailable(final Variable theVar, final Iterable<IndexOrder> theOrders, final Function<Field,Variable> theFieldToVar) {
        // A constant counts as sorted only when its name is addressable.
        if (theVar.hasValue()) {
            return Variable.isAddressableName(theVar.getName());
        }

        return Iterables.any(theOrders, new Predicate<IndexOrder>() {
            @Override
            public boolean apply(final IndexOrder theOrder) {
                // A variable is sorted by an order only if it is the first unbound field in it.
                // Bound fields and an absent context are skipped as part of the fixed prefix.
                // Variables are compared by reference, not by name.
                for (final Field aOrderField : theOrder.getFields()) {
                    final Variable aVariable = theFieldToVar.apply(aOrderField);
                    
                    if (aVariable == theVar) {
                        return true;
                    }
                    
                    if (aVariable == null || aVariable.hasValue()) {
                        continue;
                    }
                    
                    return false;
                }

                return false;
            }
        });
    }

	public static boolean isContextConsistentWithNamedGraphs(final Variable theContext, final long[] theNamedGraphs) {
		// An absent or unbound context is always consistent. A bound context needs exactly one
		// named graph, equal to its index, or the graphs must equal ID.ALL_GRAPHS. theNamedGraphs
		// is only read when the context is bound.
		return theContext == null || !theContext.hasValue() ||
		       (theNamedGraphs.length == 1 && (theNamedGraphs[0] == theContext.getIndex() || Arrays.equals(theNamedGraphs, ID.ALL_GRAPHS)));
	}

	private static boolean isUsed(final Variable theVar, final PlanVarInfo theVarInfo) {
		// A part is used when it is a constant, or a variable occurring more than once in the
		// query. Without variable info, only constants qualify.
		return theVar.hasValue() || theVarInfo != null && theVarInfo.getVarCount(theVar.getName()) > 1;
	}

	public static int countTrues(final boolean aSubjInJoin, final boolean aPredInJoin, final boolean aObjInJoin) {
		int aJoinCount = 0;

		if (aSubjInJoin) {
			aJoinCount++;
		}
		if (aPredInJoin) {
			aJoinCount++;
		}
		if (aObjInJoin) {
			aJoinCount++;
		}

		return aJoinCount;
	}

	/**
	 * When a node has an order associated with it, determine the sort key marker
	 *
	 * @param theOrder the order being used by the node
	 * @param theSubject the subject variable, regardless of whether the order is constant
	 * @param thePredicate the predicate variable, regardless of whether the order is constant
	 * @param theObject the object variable, regardless of whether the order is constant
	 * @return the key used to identify the type of index order
	 */
	public static int determineSortKey(IndexOrder theOrder, Variable theSubject, Variable thePredicate, Variable theObject, Variable theContext, long[] theNamedGraphs) {

		int aUnsorted = SortType.UNSORTED.getSingleSortKey();
		int aSortKey = aUnsorted;

		int aConstantCount = countTrues(theSubject.hasValue(), thePredicate.hasValue(), theObject.hasValue());

		// Assumes the constants form the prefix of theOrder, so the first field after them is the
		// sort field. When the constant count reaches the order's arity, the result is UNSORTED.
		if (aConstantCount < theOrder.getArity()) {
			//The first non-constant part of the order defines the sort type
			//adjust if the context is first in the order and unused
			if (theOrder.isContextFirst()) {
				if (theNamedGraphs == null || (!ID.isWildcard(theNamedGraphs) && theNamedGraphs.length <= 1)) {
					aConstantCount++;
				}
				else {
					// An unbound or absent context leaves the scan unsorted by S, P or O. Without
					// a context this yields UNSORTED.
					return (theContext != null ? theContext.getName() : aUnsorted);
				}
			}

			// Example: with order PSO and a constant predicate, the count is 1 and field 1 is S,
			// so the key is the subject's name. With CPSO and a single graph, the count becomes 2
			// and the key is again S. A C field hits no case and stays unsorted.
			Field aSortField = theOrder.getFields()[aConstantCount];

			switch (aSortField) {
				case O:
					aSortKey = theObject.getName();
					break;
				case P:
					aSortKey = thePredicate.getName();
					break;
				case S:
					aSortKey = theSubject.getName();
					break;
			}
		}

		return aSortKey;
	}

	/**
	 * Return a new plan from {@code thePlan} where the offline optimizer has made a second pass and assigned unique sort
	 * types to any to explicitly differentiate values that are free variables after a scan.  The rewritten plan will
	 * contain additional orderings in the sort type such that unique nodes in separate branches can still be joined on
	 * the unique value.
	 * 
	 * @param thePlan the plan
	 * @param theReader the index reader
	 * @return a new plan with {@code thePlan} except with unique sort types where traditionally just the order would be
	 * specified
	 */
    public static Plan setUniqueSortTypes(final Plan thePlan, final IndexReader theReader) {
        return Plan.create(setUniqueSortTypes(thePlan.getNode(), theReader), thePlan.getVarInfo());
    }

    /**
     * Runs the {@link SetOperatorSortType offline optimizer pass} on {@code theNode} and returns the
     * rewritten node.
     * @see #setUniqueSortTypes(Plan, IndexReader)
     * @param theNode the node to rewrite
     * @param theReader the index reader
     * @return a new node root on {@code theNode} except with unique sort types where traditionally just the order would be
     * specified
     */
    public static PlanNode setUniqueSortTypes(final PlanNode theNode, final IndexReader theReader) {
        // Runs the pass without variable info.
        return new SetOperatorSortType().optimize(theNode, NO_INFO, theReader);
    }

    /**
     * Returns a {@link Function function} which maps from a name to an index in {@code theInfo}
     * @param theInfo the plan var info
     * @return the function to map from name to index
     */
    public static Function<String, Integer> nameToIndex(final PlanVarInfo theInfo) {
        return new Function<String, Integer>() {
            @Override
            public Integer apply(final String theVar) {
                return theInfo.getVarId(theVar);
            }    
        };
    }

    /**
     * Returns a {@link Function function} which maps from an index to a name in {@code theInfo}
     * @param theInfo the plan var info
     * @return the function to map from index to name
     */
    public static Function<Integer, String> indexToName(final PlanVarInfo theInfo) {
        return new Function<Integer, String>() {
            @Override
            public String apply(final Integer theVar) {
                return theInfo.getName(theVar);
            }
        };
    }

    /**
     * Maps from a {@link Variable Variable} to its index in a {@link PlanVarInfo PlanVarInfo}
     * @return maps from a variable to its index
     */
    public static Function<Variable, Integer> varToIndex() {
        return new Function<Variable, Integer>() {
            @Override
            public Integer apply(final Variable theVariable) {
                return theVariable.getName();
            }
        };
    }

    /**
     * Maps from a {@link Variable Variable} to its name or to its value if it has one
     * @param theInfo the plan var info
     * @return maps from a variable to its name or value
     */
    public static Function<Variable, String> varToName(final PlanVarInfo theInfo) {
        return new Function<Variable, String>() {
            @Override
            public String apply(final Variable theVariable) {
                // Constants render as their value, and variables as their name from theInfo.
                return theVariable.hasValue() 
                       ? theVariable.getValue().stringValue()
                       : theInfo.getName(theVariable.getName());
            }
        };
    }

    /**
     * Returns a {@link Predicate Predicate} that {@code Variable}s have an actual value 
     * @return the predicate
     */
	public static Predicate<Variable> boundVariable() {
	    return BoundVariable;
    }

    /**
     * Returns a {@link Predicate Predicate} that {@code Variable}s do not have an actual value 
     * @return the predicate
     */
	public static Predicate<Variable> unboundVariable() {
	    return UnboundVariable;
    }

	/**
	 * Tests whether {@code theVar} has a value
	 * 
	 * @param theVar the variable to check
	 * @return <code>true</code> if {@code theVar} has a value; <code>false</code> otherwise
	 */
	public static boolean isBound(Variable theVar) {
	    return boundVariable().apply(theVar);
    }

	/**
	 * A predicate to test that a {@link Variable Variable} is not bound to a value
	 */
    private static final Predicate<Variable> UnboundVariable = new Predicate<Variable>() {
        @Override
        public boolean apply(final Variable theVar) {
            return !theVar.hasValue();
        }
    };

    /**
     * A predicate to test that a {@link Variable Variable} is bound to a value
     */
	private static final Predicate<Variable> BoundVariable = new Predicate<Variable>() {
        @Override
        public boolean apply(final Variable theVar) {
            return theVar.hasValue();
        }
    };
}
