/*
 * Turns the rules for one binary predicate into a property path tree that can be evaluated in
 * place of those rules. The public rewrite clears per-call state, then walks the predicate's
 * clauses. Clauses recognised as transitivity, symmetry or reflexivity only set flags. Every other
 * clause is chained from the head's first argument into a list of steps, which is filed as a core
 * alternative, a prefix loop or a suffix loop depending on where the predicate itself occurs. Body
 * predicates that have their own clauses are rewritten recursively: a stack tracks predicates in
 * progress, a seen set cuts cycles and a map memoises finished paths. The assembled tree is then
 * simplified bottom-up, dropping predicates that the supplied test reports as empty and nested
 * loops that an enclosing loop already covers.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.ClauseUtilities;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a predicate to a SPARQL property path
 * expression that returns the same results as evaluating all rules defining that predicate together with all the basic
 * and intermediate predicates used in the definition of the rules.
 * <p/>
 * This rewriting assumes that the set of rules does not contain any cycles through the specified predicate. Thus, the
 * only allowed cycles are directly through the predicate, which enables rewriting into a property path using a
 * <code>*</code>, <code>+</code> or <code>?</code> unary operation.
 * <p/>
 * The rewriting assumes that the predicates are binary (since they encode roles).
 */
public class PropertyPathRewriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyPathRewriter.class);

    /**
     * Clauses keyed by head predicate name. Only predicates present here are expanded; any other
     * name becomes a plain predicate step.
     */
    private final Multimap<String, Clause> mClauses;
    /**
     * Paths finished during the current rewrite call, reused when a predicate occurs in several
     * bodies. The map is cleared by each public rewrite.
     */
    private final Map<String, PropertyPath> mComputedPaths = Maps.newHashMap();
    /**
     * Predicates entered during the current call. Reaching one again yields a plain predicate step
     * instead of recursing, which stops rule cycles.
     */
    private final Set<String> mSeenPredicates = Sets.newHashSet();
    /**
     * Predicates being rewritten, with the innermost on top. The top is the predicate whose
     * clauses are being processed right now.
     */
    private final Deque<String> mPredicateStack = Queues.newArrayDeque();

    /**
     * Tells simplify which predicate names match nothing, so their steps can be pruned.
     */
    private final Predicate<String> mEmptyPredicate;

    PropertyPathRewriter(Multimap<String, Clause> theClauses, Predicate<String> theEmptyPredicate) {
        mClauses = theClauses;
        mEmptyPredicate = theEmptyPredicate;
    }

    /**
     * A rewriter for the recursive binary predicates of the clauses: those with a binary rule that cannot be
     * unfolded. All the binary rules of such a predicate are kept; no predicate counts as empty.
     */
    PropertyPathRewriter(final Iterable<Clause> theClauses) {
        this(recursiveBinaryPredicates(theClauses), thePredicate -> false);
    }

    /**
     * Groups binary-headed clauses by head name, skipping clauses with any other arity. It then
     * keeps only the names with at least one clause that ClauseUtilities reports as not
     * unfoldable.
     */
    private static Multimap<String, Clause> recursiveBinaryPredicates(final Iterable<Clause> theClauses) {
        final Multimap<String, Clause> aResult = HashMultimap.create();
        final Set<String> aRecursive = Sets.newHashSet();
        for (final Clause aClause : theClauses) {
            final Term aHead = aClause.getHead();
            if (aHead.getArity() == 2) {
                aResult.put(aHead.getName(), aClause);
                if (!ClauseUtilities.isUnfoldable(aClause)) {
                    aRecursive.add(aHead.getName());
                }
            }
        }
        // Trimming the key set view also removes every clause of the non-recursive predicates from
        // the multimap.
        aResult.keySet().retainAll(aRecursive);
        return aResult;
    }

    /**
     * Whether the predicate is one this rewriter turns into a property path, i.e. a recursive binary predicate.
     */
    public boolean canRewrite(final String thePredicate) {
        return mClauses.containsKey(thePredicate);
    }

    public PropertyPath rewrite(Value thePredicate) {
        Preconditions.checkArgument(thePredicate instanceof IRI);

        // Per-call state is reset, so paths memoised for an earlier predicate are not reused for
        // this one.
        mComputedPaths.clear();
        mSeenPredicates.clear();
        mPredicateStack.clear();

        // The IRI's string form is the key into the clauses, so it must match the clause head
        // names.
        String aPredicate = thePredicate.toString();
        // Simplification starts with no parents. The result may be null when every alternative
        // turns out to be empty.
        return rewrite(aPredicate).simplify(mEmptyPredicate, Queues.<PropertyPath>newArrayDeque());
    }

    private PropertyPath rewrite(String thePredicate) {
        // Because finished predicates are found in the memo first, this branch is reached only for
        // a predicate still in progress further down the stack. That is a cycle through other
        // predicates, and returning the plain step ends the recursion.
        if (!mSeenPredicates.add(thePredicate)) {
            return new PredicatePath(Values.iri(thePredicate));
        }

        // The predicate is pushed before processing so createPredicatePath can tell it apart from
        // the body predicates.
        mPredicateStack.push(thePredicate);

        // Multimap.get returns an empty collection for a predicate with no clauses, which leaves
        // the path as just the predicate itself.
        Collection<Clause> aPredClauses = mClauses.get(thePredicate);

        LOGGER.debug("Rewriting predicate: {}", thePredicate);
        LOGGER.debug("Clauses: {}", ClauseFormatUtil.formatClauses(aPredClauses));

        PropertyPath aPath = processClauses(thePredicate, aPredClauses);

        LOGGER.debug("Property path: {}", aPath);

        String aPopped = mPredicateStack.pop();
        // Pushes and pops are paired through the recursion, so the popped entry is the same string
        // object pushed above.
        assert thePredicate == aPopped;

        mComputedPaths.put(thePredicate, aPath);

        return aPath;
    }

    private String currentPredicate() {
        return mPredicateStack.peek();
    }

    /**
     * Example: p(x,y) :- q(x,y), p(x,y) :- p(x,z), r(z,y) and p(x,y) :- s(x,z), p(z,y) give core
     * [p, q], suffix [r] and prefix [s]. The result is the sequence s*, then the alternative of p
     * and q, then r*.
     */
    private PropertyPath processClauses(String thePredicate, Iterable<Clause> theClauses) {
        List<PropertyPath> aCorePaths = Lists.newArrayList();
        List<PropertyPath> aPrefixPaths = Lists.newArrayList();
        List<PropertyPath> aSuffixPaths = Lists.newArrayList();
        boolean aTransitive = false;
        boolean aReflexive = false;
        boolean aSymmetric = false;

        // the core must contain the predicate
        aCorePaths.add(createPredicatePath(thePredicate));

        for (Clause aClause : theClauses) {
            Preconditions.checkArgument(aClause.getHead().getArity() == 2,
                                        "Unsupported rule head atom: %s",
                                        aClause);

            // These three checks run in this order. A recognised clause only sets its flag and
            // contributes no steps, so for example p(x,y) :- p(y,x) never reaches the head-name
            // check below.
            if (isTransitive(aClause)) {
                aTransitive = true;
                continue;
            }

            if (isSymmetric(aClause)) {
                aSymmetric = true;
                continue;
            }

            if (isReflexive(aClause)) {
                aReflexive = true;
                continue;
            }

            String aClausePredicate = aClause.getHead().getName();

            // Every remaining clause must define this same predicate, because all of them are
            // filed under it.
            Preconditions.checkArgument(thePredicate.equals(aClausePredicate),
                                        "Multiple predicates: %s != %s",
                                        thePredicate,
                                        aClausePredicate);

            // The step list follows the body from the head's first argument, for example [s, p]
            // for p(x,y) :- s(x,z), p(z,y).
            List<PropertyPath> aPredicatePath = computePredicatePath(aClause);
            int aPathLength = aPredicatePath.size();

            if (isPredicatePath(aPredicatePath.get(0), thePredicate)) {
                // p(x,y) :- p(x,y), a view's rule over the stored p, adds nothing: the core holds p
                if (aPathLength > 1) {
                    aSuffixPaths.add(createSequencePath(aPredicatePath.subList(1, aPathLength)));
                }
            }
            else if (isPredicatePath(aPredicatePath.get(aPathLength - 1), thePredicate)) {
                aPrefixPaths.add(createSequencePath(aPredicatePath.subList(0, aPathLength-1)));
            }
            else {
                // A predicate in a middle step cannot be expressed as a single loop and is
                // rejected. A chain that does not contain the predicate becomes another core
                // alternative.
                Preconditions.checkArgument(!containsPredicatePath(aPredicatePath, thePredicate),
                                            "Unsupported cycle in the rules: %s",
                                            aClause);

                aCorePaths.add(createSequencePath(aPredicatePath));
            }
        }

        return createPropertyPath(aCorePaths, aPrefixPaths, aSuffixPaths, aTransitive, aReflexive, aSymmetric);
    }

    /**
     * Matches p(x,y) :- p(x,z), p(z,y) with the body atoms in either order. A body that does not
     * have exactly two atoms is rejected first.
     */
    private boolean isTransitive(Clause theClause) {
        if (theClause.getBody().size() != 2) {
            return false;
        }

        Term aHead = theClause.getHead();
        Term aBody1 = theClause.getBody().get(0);
        Term aBody2 = theClause.getBody().get(1);

        return aHead.getArity() == 2 && aBody1.getArity() == 2 && aBody2.getArity() == 2
               && aHead.getName().equals(aBody1.getName())
               && aHead.getName().equals(aBody2.getName())
               && (isChain(aHead, aBody1, aBody2) || isChain(aHead, aBody2, aBody1));
    }

    /**
     * Matches head(x,y), first(x,z), second(z,y): the chain starts at the head's first argument,
     * ends at its second, and the two body atoms meet on a shared variable.
     */
    private boolean isChain(Term theHead, Term theBody1, Term theBody2) {
        return theHead.getArgument(0).equals(theBody1.getArgument(0))
               && theHead.getArgument(1).equals(theBody2.getArgument(1))
               && theBody1.getArgument(1).equals(theBody2.getArgument(0));
    }

    /**
     * Matches a bodiless rule p(x,x). The caller has already checked that the head has arity 2, so
     * both head arguments exist.
     */
    private boolean isReflexive(Clause theClause) {
        Term aHead = theClause.getHead();
        List<Term> aBody = theClause.getBody();

        return aBody.size() == 0 && aHead.getArgument(0).equals(aHead.getArgument(1));
    }

    /**
     * Matches p(x,y) :- p(y,x), whose single body atom has the head's arguments swapped.
     */
    private boolean isSymmetric(Clause theClause) {
        if (theClause.getBody().size() != 1) {
            return false;
        }

        Term aHead = theClause.getHead();
        Term aBody = theClause.getBody().get(0);

        return aHead.getArity() == 2 && aBody.getArity() == 2 && aHead.getName().equals(aBody.getName())
               && aHead.getArgument(0).equals(aBody.getArgument(1))
               && aHead.getArgument(1).equals(aBody.getArgument(0));
    }

    /**
     * Compares by the predicate's string form. Wrapped steps, such as inverses, do not match.
     */
    private boolean isPredicatePath(PropertyPath thePath, String thePredicate) {
        return thePath instanceof PredicatePath
               && ((PredicatePath) thePath).getPredicate().toString().equals(thePredicate);
    }

    private boolean containsPredicatePath(Iterable<PropertyPath> thePath, String thePredicate) {
        for (PropertyPath aPath : thePath) {
            if(isPredicatePath(aPath, thePredicate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Greedily orders the body into a chain. Starting from the head's first argument, each step
     * picks an unplaced atom containing the current variable, preferring one that has it as its
     * first argument, then moves on to that atom's other argument. Example: for p(x,y) :- q(z,x),
     * r(z,y), x is q's second argument, giving ^q; then z is r's first argument, giving [^q, r].
     */
    private List<PropertyPath> computePredicatePath(Clause theClause) {
        Term aHead = theClause.getHead();
        // The body is copied so the swaps below do not reorder the clause's own body list.
        List<Term> aBody = Lists.newArrayList(theClause.getBody());

        PropertyPath[] aPredicates = new PropertyPath[aBody.size()];
        Term aVar = aHead.getArgument(0);

        for (int i = 0; i < aPredicates.length; i++) {
            // The search covers only position i onward, because earlier positions already hold
            // placed atoms.
            int aNextPredIndex = findTermWithVar(aBody, aVar, i);
            Preconditions.checkArgument(aNextPredIndex != -1,
                                        "Unsupported rule: %s",
                                        theClause instanceof ObjectClause
                                        ? ((ObjectClause) theClause).original()
                                        : theClause);

            // negative indexes (below -1) mark a term reached through its second argument
            boolean aInverse = aNextPredIndex < 0;

            if (aInverse) {
                // Decodes the marker back to a position, for example -5 becomes 3.
                aNextPredIndex = -aNextPredIndex - 2;
            }

            // Moving the chosen atom to position i keeps all unplaced atoms after i.
            Collections.swap(aBody, i, aNextPredIndex);
            Term aTerm = aBody.get(i);

            // This may recursively rewrite the body predicate if it has clauses of its own.
            PropertyPath aPath = createPredicatePath(aTerm.getName());

            if (aInverse) {
                aPath = new InversePath(aPath);
            }

            aPredicates[i] = aPath;

            // An inverse step is entered at its second argument, so the chain continues from its
            // first.
            aVar = aTerm.getArgument(aInverse ? 0 : 1);
        }

        return Arrays.asList(aPredicates);
    }

    /**
     * Returns the first index whose atom has the variable as its first argument. Failing that, it
     * returns the last index with the variable as the second argument, encoded as -i-2 so that
     * index 0 gives -2 and stays distinct from -1 for no match. Every atom scanned must be binary.
     */
    private int findTermWithVar(List<Term> theTerms, Term theVar, int theStartIndex) {
        int aIndex = -1;

        for (int i = theStartIndex; i < theTerms.size(); i++) {
            Term aTerm = theTerms.get(i);

            Preconditions.checkArgument(aTerm.getArity() == 2, "Unsupported rule body atom: %s", aTerm);

            if (aTerm.getArgument(0).equals(theVar)) {
                return i;
            }

            if (aTerm.getArgument(1).equals(theVar)) {
                aIndex = -i - 2;
            }
        }

        return aIndex;
    }

    /**
     * Memoised paths are used first. Otherwise a predicate with clauses is rewritten, unless it is
     * the predicate currently being processed, which must stay a plain step to serve as the core
     * or as a loop anchor.
     */
    private PropertyPath createPredicatePath(String thePredicate) {
        PropertyPath aPath = mComputedPaths.get(thePredicate);

        if (aPath == null) {
            if (mClauses.containsKey(thePredicate) && !thePredicate.equals(currentPredicate())) {
                aPath = rewrite(thePredicate);
            }
            else {
                aPath = new PredicatePath(Values.iri(thePredicate));
            }
        }

        return aPath;
    }

    /**
     * A one-element list is unwrapped, so a single step is never wrapped in a sequence.
     */
    private PropertyPath createSequencePath(List<PropertyPath> thePaths) {
        return thePaths.size() == 1
               ? thePaths.get(0)
               : new SequencePath(thePaths);
    }

    private PropertyPath createAlternativePath(List<PropertyPath> thePaths) {
        return thePaths.size() == 1
               ? thePaths.get(0)
               : new AlternativePath(thePaths);
    }

    /**
     * Builds the sequence prefix*, core, suffix*. The core alternatives are wrapped as follows:
     * symmetry adds an inverse alternative, transitivity gives + (or * when also reflexive), and
     * reflexivity alone gives ?. For example, a transitive and symmetric p yields (p|^p)+.
     */
    private PropertyPath createPropertyPath(List<PropertyPath> theCorePaths, List<PropertyPath> thePrefixPaths, List<PropertyPath> theSuffixPaths, boolean theTransitive, boolean theReflexive, boolean theSymmetric) {
        List<PropertyPath> aPaths = Lists.newArrayList();

        if (!thePrefixPaths.isEmpty()) {
            aPaths.add(new ZeroOrMorePath(createAlternativePath(thePrefixPaths)));
        }

        PropertyPath aCorePath = createAlternativePath(theCorePaths);

        if (theSymmetric) {
            aCorePath = new AlternativePath(Lists.newArrayList(aCorePath, new InversePath(aCorePath)));
        }

        if (theTransitive) {
            if (theReflexive) {
                aCorePath = new ZeroOrMorePath(aCorePath);
            }
            else {
                aCorePath = new OneOrMorePath(aCorePath);
            }
        }
        else if (theReflexive) {
            aCorePath = new ZeroOrOnePath(aCorePath);
        }

        aPaths.add(aCorePath);

        if (!theSuffixPaths.isEmpty()) {
            aPaths.add(new ZeroOrMorePath(createAlternativePath(theSuffixPaths)));
        }

        return createSequencePath(aPaths);
    }

    /**
     * simplify returns null when the path can match nothing, the same object when nothing changed,
     * or a rebuilt path otherwise. theParents holds the enclosing paths, innermost first.
     */
    static abstract class PropertyPath {
        protected abstract PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents);
    }

    static class PredicatePath extends PropertyPath {
        private final IRI mPredicate;

        private PredicatePath(IRI mPredicate) {
            this.mPredicate = mPredicate;
        }

        IRI getPredicate() {
            return mPredicate;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            // A predicate reported as empty becomes null, which enclosing paths then prune.
            return theEmptyPredicate.apply(mPredicate.toString()) ? null : this;
        }

        @Override
        public String toString() {
            return mPredicate.localName();
        }
    }

    static abstract class UnaryPath extends PropertyPath {
        private final PropertyPath mPath;

        private UnaryPath(PropertyPath thePath) {
            mPath = thePath;
        }

        PropertyPath getPath() {
            return mPath;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            // This path stays on the parent stack only while its child is being simplified.
            theParents.push(this);
            PropertyPath aPath = mPath.simplify(theEmptyPredicate, theParents);
            theParents.pop();

            // A null child empties this wrapper too. The wrapper is rebuilt only when the child
            // came back as a different object.
            return aPath == null ? null : aPath == mPath ? this : create(aPath);
        }

        protected abstract PropertyPath create(PropertyPath thePath);

        @Override
        public String toString() {
            // Parentheses are added only around compound children.
            return mPath instanceof PredicatePath ? mPath.toString() : "(" + mPath + ")";
        }
    }

    static class InversePath extends UnaryPath {
        private InversePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        protected PropertyPath create(PropertyPath thePath) {
            return new InversePath(thePath);
        }

        @Override
        public String toString() {
            return "^" + super.toString();
        }
    }

    /**
     * mMinRecursion is the fewest repetitions allowed: 0 for * and 1 for +.
     */
    static abstract class RecursivePath extends UnaryPath {
        protected final int mMinRecursion;

        private RecursivePath(PropertyPath thePath, int theMinRecursion) {
            super(thePath);

            mMinRecursion = theMinRecursion;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            PropertyPath aPath = super.simplify(theEmptyPredicate, theParents);
            // drop the recursion when an enclosing recursive path, reached only through inverse or
            // alternative paths, already covers it
            if (aPath != null && aPath instanceof RecursivePath) {
                // ArrayDeque.push adds at the head, so this walks the ancestors from the innermost
                // one outward.
                for (Iterator<PropertyPath> aParents = theParents.iterator(); aParents.hasNext();) {
                    PropertyPath aParent = aParents.next();

                    if (aParent instanceof RecursivePath) {
                        // An outer loop allowing at least as few repetitions absorbs this one, so
                        // in (a+|b)* the a+ becomes a. An a* inside an enclosing + is kept,
                        // because stripping it would lose the zero-length match.
                        if (((RecursivePath) aParent).mMinRecursion <= mMinRecursion) {
                            aPath = ((RecursivePath) aPath).getPath();
                        }
                        break;
                    }

                    // Any other enclosing path, such as a sequence, ends the search, because a
                    // loop inside a sequence step is not covered by an outer loop.
                    if (!(aParent instanceof InversePath) && !(aParent instanceof AlternativePath)) {
                        break;
                    }
                }
            }

            return aPath;
        }
    }

    static class ZeroOrMorePath extends RecursivePath {
        private ZeroOrMorePath(PropertyPath thePath) {
            super(thePath, 0);
        }

        @Override
        protected PropertyPath create(PropertyPath thePath) {
            return new ZeroOrMorePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + "*";
        }
    }

    static class OneOrMorePath extends RecursivePath {
        private OneOrMorePath(PropertyPath thePath) {
            super(thePath, 1);
        }

        @Override
        protected PropertyPath create(PropertyPath thePath) {
            return new OneOrMorePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + "+";
        }
    }

    /**
     * ZeroOrOnePath is not a RecursivePath, so it neither absorbs nor is absorbed by enclosing
     * loops.
     */
    static class ZeroOrOnePath extends UnaryPath {
        private ZeroOrOnePath(PropertyPath thePath) {
            super(thePath);
        }

        @Override
        protected PropertyPath create(PropertyPath thePath) {
            return new ZeroOrOnePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + "?";
        }
    }

    /**
     * Holds the non-empty list of alternatives or sequence steps.
     */
    static abstract class NaryPath extends PropertyPath {
        private final List<PropertyPath> mPaths;

        private NaryPath(List<PropertyPath> thePaths) {
            Preconditions.checkArgument(!thePaths.isEmpty());

            mPaths = thePaths;
        }

        List<PropertyPath> getPaths() {
            return mPaths;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            // Records whether any child came back as a different object or as null.
            boolean aSimplified = false;

            theParents.push(this);

            List<PropertyPath> aSimplifiedPaths = Lists.newArrayListWithCapacity(mPaths.size());

            for (PropertyPath aPath : mPaths) {
                PropertyPath aNormalizedPath = aPath.simplify(theEmptyPredicate, theParents);
                aSimplified |= (aNormalizedPath != aPath);
                if (aNormalizedPath != null) {
                    aSimplifiedPaths.add(aNormalizedPath);
                }
                // an empty * or ? step still matches the zero-length path, so only the sequence
                // step is dropped; any other empty step empties the sequence
                else if (this instanceof SequencePath && !(aPath instanceof ZeroOrMorePath) && !(aPath instanceof ZeroOrOnePath)) {
                    // The pop comes before the early return so the parent stack stays balanced for
                    // the caller.
                    theParents.pop();
                    return null;
                }
            }

            theParents.pop();

            // Example with q reported empty: the alternative p|q keeps only p and, with one child
            // left, returns p itself. If every child is gone, it returns null.
            return !aSimplified
                   ? this
                   : aSimplifiedPaths.isEmpty()
                     ? null
                     : aSimplifiedPaths.size() == 1
                       ? aSimplifiedPaths.get(0)
                       : create(aSimplifiedPaths);
        }

        protected abstract PropertyPath create(List<PropertyPath> thePaths);

        /**
         * Children are joined with the separator and without parentheses.
         */
        public String toString(char theSeparator) {
            return Joiner.on(theSeparator).join(mPaths);
        }
    }

    static class SequencePath extends NaryPath {
        public SequencePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new SequencePath(thePaths);
        }

        @Override
        public String toString() {
            return toString('/');
        }
    }

    static class AlternativePath extends NaryPath {
        public AlternativePath(List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(List<PropertyPath> thePaths) {
            return new AlternativePath(thePaths);
        }

        @Override
        public String toString() {
            return toString('|');
        }
    }
}
