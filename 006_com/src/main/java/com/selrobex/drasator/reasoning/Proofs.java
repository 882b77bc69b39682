package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Pair;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;


public final class Proofs {

	/**
	 * Static utility class; never instantiated.
	 */
	private Proofs() {
		throw new AssertionError();
	}

    /**
     * Create and return a new proof for the given expressions, where each of the expressions is a top level child of the proof and each is {@link ProofType#ASSERTED}.
     * The root proof type is defined by the parameter.
     * 
     * @return the proof
     */
    public static Proof forExpressions(Axiom theExpression, ProofType theStatus, Iterable<Axiom> theExpressions) {
        // For each of the expressions, create a proof where the root is the dependency, and the dependency
        // has no children. Then create a proof for the given expression and return it.
        List<Proof> aNodes = Lists.newArrayList();
        List<Proof> noChildren = ImmutableList.<Proof>of();
        for (Axiom aExpr : theExpressions) {
            // Each dependency becomes a leaf ASSERTED proof. All leaves share the one empty child
            // list.
            aNodes.add(newProof(aExpr, ProofType.ASSERTED, noChildren));
        }
        return newProof(theExpression, theStatus, aNodes);
    }

    public static Proof newProof(final Axiom theExpression, final ProofType theStatus) {
        return newProof(theExpression, theStatus, ImmutableList.<Proof>of());
    }

	public static Proof newProof(final Axiom theExpression, final ProofType theStatus, final Iterable<Proof> theChildren) {
        // No named graphs and no alternate.
        return new ImmutableProof(theExpression, theStatus, theChildren, ImmutableSet.<IRI>of(), null);
	}

	public static Proof newProof(final Axiom theExpression, final ProofType theStatus,
                                  final Iterable<Proof> theChildren, final Iterable<IRI> theNamedGraphs,
                                  final Proof theAlternate) {
        return new ImmutableProof(theExpression, theStatus, theChildren, theNamedGraphs, theAlternate);
    }

	/**
	 * For each of the proofs, merge them into the current mutable proof if they are identical.  If they are not identical
	 * they will be added as a alternate.  Note that currently no checks will be performed to avoid adding proofs that
	 * are not isomorphic, I.e.  as the number of proofs explodes non-isomorphic proofs with similar axioms will likely be
	 * added, performance is unknown however as the number of proofs explodes.
	 *
	 * @param theProofs the actual proofs being merged into this one
	 */
    public static List<MutableProof> merge(Iterable<? extends Proof> theProofs) {
        // Each proof is compared only with the most recently kept result. A proof that does not
        // merge starts a new entry. Empty input gives an empty list.
        List<MutableProof> aList = Lists.newArrayList();
        MutableProof aMutableProof = null;
        for (Proof aProof : theProofs) {
            // An input that is already mutable is used as is, so merging can modify the caller's
            // proofs in place.
            MutableProof aNewProof = mutable(aProof);
            if (aMutableProof == null || !merge(aMutableProof, aNewProof)) {
                aMutableProof = aNewProof;
                aList.add(aMutableProof);
            }
        }

        return aList;
    }

    /**
     * Returns the same instance when it is already mutable; otherwise builds a mutable copy.
     */
    public static MutableProof mutable(Proof theProof) {
        if (theProof instanceof MutableProof) {
            return (MutableProof) theProof;
        }
        else {
            return copy(theProof);
        }
    }

    /**
     * Children and alternates are converted recursively. Any that are already mutable are shared,
     * not copied.
     */
    public static MutableProof copy(Proof theProof) {
        MutableProof aMutable = new MutableProof(theProof.getExpression(), theProof.getType());
        if (theProof.hasAlternate()) {
            aMutable.setAlternate(Proofs.mutable(theProof.getAlternate()));
        }

        for (IRI aNamedGraph : theProof.getNamedGraphs()) {
            aMutable.addNamedGraph(aNamedGraph);
        }

        for (Proof aChild : theProof.getChildren()) {
            MutableProof aMutableChild = Proofs.mutable(aChild);

            aMutable.addChild(aMutableChild);
        }

        return aMutable;
    }

	/**
	 * Attempts to merge the two proofs.  If the expected proof contains all
	 * of the dependants necessary (possibly in alternates) to prove the actual proof it should return true indicating
	 * that all relevant explanations were already generated.
     *
     * In the case that the obvious candidate does not have a corresponding node any of its alternates will be explored
     * for a merge candidate.  If no candidates are found it will be added to the first node with no alternates.
	 *
	 * @param theResult the current proof result being generated
	 * @param theProof the newly computed proof
	 * @return if the merge was successful
	 */
    private static boolean merge(MutableProof theResult, MutableProof theProof) {
        // Roots with different axioms never merge. Returning false makes the caller start a new
        // result.
        if (!Objects.equal(theResult.getAxiom(), theProof.getAxiom())) {
            return false;
        }

        MutableProof theMergeTarget = theResult;
        // Try each proof in the alternate chain as a target. If none has matching children, the
        // new proof is appended as the last alternate. Either way the merge counts as successful
        // once the root axioms match.
        while (!mergeProofs(theMergeTarget.getMutableChildren(), theProof.getMutableChildren())) {
            if (!theMergeTarget.hasAlternate()) {
                setAlternate(theMergeTarget, theProof);
                break;
            }

            theMergeTarget = theMergeTarget.getAlternate();
        }

        return true;
    }

    /**
     * Appends to the tail of the alternate chain, never replacing an existing alternate.
     */
    private static void setAlternate(MutableProof theProof, Proof theAlternate) {
        MutableProof aProof = theProof;
        while (aProof.getAlternate() != null) {
            aProof = aProof.getAlternate();
        }

        aProof.setAlternate(mutable(theAlternate));
    }

    /**
     * Every child in aActual must match a distinct child in aExpected by axiom, in any order. Each
     * expected child is consumed at most once, so duplicate axioms need duplicate matches. Extra
     * unmatched children in aExpected are allowed.
     */
    private static boolean mergeProofs(Iterable<MutableProof> aActual, Iterable<MutableProof> aExpected) {
        List<MutableProof> aExpectedChildren = Lists.newArrayList(aExpected);

        List<Pair<MutableProof, MutableProof>> aMergePairs = Lists.newArrayList();

        // No children in aActual can match a non-empty aExpected. Both empty counts as a match.
        if (Iterables.isEmpty(aActual) && !aExpectedChildren.isEmpty()) {
            return false;
        }

        for (MutableProof aActualChild : aActual) {
            com.clarkparsia.pellet.api.term.axiom.Axiom aActualAxiom = aActualChild.getAxiom();

            // since the expected children may not be represented in the same order, need to check if they all
            // exist in the previously computed set, regardless of order
            Iterator<MutableProof> i = aExpectedChildren.iterator();
            boolean aMerged = false;
            while (i.hasNext()) {
                MutableProof aExpectedChild = i.next();
                if (Objects.equal(aActualAxiom, aExpectedChild.getAxiom())) {
                    aMergePairs.add(Pair.create(aActualChild, aExpectedChild));
                    i.remove();

                    aMerged = true;
                    break;
                }
            }

            // we didn't merge anything, bail
            if (!aMerged) {
                return false;
            }
        }

        // Recursive merges run only after every child has matched, so a failed match leaves both
        // trees unchanged.
        for (Pair<MutableProof, MutableProof> aMergePair : aMergePairs)
            merge(aMergePair.first, aMergePair.second);

        return true;
    }

    /**
     * Return the number of distinct proofs this results represents
     */
    public static int countDistinctProofs(Proof theProof) {
        // Children multiply, because each combination of child proofs is a distinct proof;
        // alternates add. For example, two children with 2 proofs each give 4, and one leaf
        // alternate makes it 5. The count is int arithmetic and wraps on overflow.
        int aCount = 1;
        for (Proof aChild : theProof.getChildren()) {
            aCount *= countDistinctProofs(aChild);
        }

        if (theProof.hasAlternate()) {
            aCount += countDistinctProofs(theProof.getAlternate());
        }

        return aCount;
    }

    /**
     * The proof itself comes first, then each alternate in chain order. The list always has at
     * least one element.
     */
    public static List<Proof> getAlternateList(Proof theProof) {
        List<Proof> aResult = Lists.newArrayList();
        while (theProof.hasAlternate()) {
            aResult.add(theProof);
            theProof = theProof.getAlternate();
        }
        aResult.add(theProof);

        return aResult;
    }
}
