/*
 * Builds and adapts SolutionSequence instances: a shared empty sorted sequence, one-solution and
 * array-backed sequences, an iterable view with a caller-given size, bulk add and remove helpers,
 * and builder factories that copy each solution before handing it on. The varargs of picks among
 * the empty, singleton and ImmutableSolutionSequence forms by argument count, and the singleton
 * form refuses null. The copying factories wrap another factory so that builders fed flyweight or
 * mutable solutions keep their own copies. The empty sequence and the singleton class hold no
 * resources, so their close does nothing.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Utility class for working with/creating {@link SolutionSequence solution sequences}.
 *
 *
 */
public final class SolutionSequences {

    /**
     * Throwing stops even reflective instantiation from producing an instance; the class only
     * holds static members.
     */
    private SolutionSequences() {
        throw new AssertionError();
    }

    /**
     * Returns the one shared instance, so callers may compare it by identity; it is typed as
     * sorted and its iterator is a skipping iterator.
     */
    public static SolutionSequence.SortedSolutionSequence empty() {
        return EMPTY_SOLUTION_SEQUENCE;
    }

    /**
     * Null is refused here with a NullPointerException rather than surfacing later from hashCode
     * or iteration.
     */
    public static SolutionSequence singleton(Solution theSoln) {
        Preconditions.checkNotNull(theSoln);
        return new SingletonSolutionSequence(theSoln);
    }

    /**
     * Example: no arguments or a null array give the shared empty sequence; one argument gives a
     * singleton, where null throws; three give an ImmutableSolutionSequence over a list view
     * backed by the array.
     */
    public static SolutionSequence of(Solution... theSolns) {
        if (theSolns == null || theSolns.length == 0) {
            return empty();
        }
        else if (theSolns.length == 1) {
            return singleton(theSolns[0]);
        }
        return new ImmutableSolutionSequence(Arrays.asList(theSolns));
    }

    /**
     * The results of add are not checked; the builder itself is returned so the call can be
     * chained, for example into build().
     */
    public static <T extends SolutionSequence.Builder> T addAll(T theBuilder, Iterable<Solution> theSolutions) throws OperatorException {
        for (Solution aEntry : theSolutions) {
            theBuilder.add(aEntry);
        }
        return theBuilder;
    }

    public static <T extends SolutionSequence.Builder> long addAll(T theBuilder, Iterator<? extends Solution> theSolutions) throws OperatorException {
        long aCardinality = 0;
        while (theSolutions.hasNext()) {
            Solution aSolution = theSolutions.next();
            // Multiplicity is counted before add and whatever add returns; for example, solutions
            // with multiplicities 2 and 3 give 5 even if the builder rejects one of them.
            aCardinality += aSolution.getMultiplicity();
            theBuilder.add(aSolution);
        }
        return aCardinality;
    }

    /**
     * Every solution is passed to add; once an add returns false the result stays false. An empty
     * iterable returns true.
     */
    public static boolean addAll(MutableSolutionSequence theSeq, Iterable<Solution> theSolutions) {
        boolean added = true;
        for (Solution aSoln : theSolutions) {
            // The call comes first so that && cannot skip it once added is false; for example,
            // results true, false, true leave added false with all three calls made.
            added = theSeq.add(aSoln) && added;
        }

        return added;
    }

    /**
     * As with addAll, every solution is passed to remove even after one fails; an empty iterable
     * returns true.
     */
    public static boolean removeAll(MutableSolutionSequence theSeq, Iterable<Solution> theSolutions) {
        boolean removed = true;
        for (Solution aSoln : theSolutions) {
            // The remove call comes before && for the same reason, so a failed removal does not
            // stop later ones.
            removed = theSeq.remove(aSoln) && removed;
        }

        return removed;
    }

    /**
     * Equality is by identity and hashCode is fixed at 0, which matches a single shared instance;
     * iteration yields no elements.
     */
    private static final SolutionSequence.SortedSolutionSequence EMPTY_SOLUTION_SEQUENCE = new SolutionSequence.SortedSolutionSequence() {

        @Override
        public SkippingIterator<Solution> iterator() {
            return SkippingIterators.emptyIterator();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object theObj) {
            return theObj == this;
        }

        @Override
        public void close() throws OperatorException {
            // noop
        }
    };

    /**
     * isEmpty and size report theSize as given, without counting theIterable, so pass UNKNOWN_SIZE
     * when the count is not known; each iterator() call starts a fresh iterator over theIterable.
     */
    public static SolutionSequence of(Iterable<Solution> theIterable, long theSize) {
        return new SolutionSequence() {

            @Override
            public CloseableIterator<Solution> iterator() {
                return CloseableIterator.toCloseable(theIterable.iterator());
            }

            @Override
            public boolean isEmpty() {
                return theSize == 0;
            }

            @Override
            public long size() {
                return theSize;
            }

            @Override
            public void close() throws OperatorException {
                // noop
            }
        };
    }

    /**
     * Get a new builder factory which enforces copying of every solution added to a builder: for use when joining flyweights or
     * other objects which could mutate.
     *
     * @param theFactory the factory to be wrapped, the new factory will instantiate this to get the actual builders.
     */
    public static <B extends SolutionSequence.Builder> SolutionSequence.BuilderFactory<SolutionSequence.Builder> copyingFactory(SolutionSequence.BuilderFactory<B> theFactory) {
        // Each call of the returned factory creates a new wrapper, whose field initializer obtains
        // the inner builder from theFactory through its no-argument get.
        return theHook-> {
            return new SolutionSequence.Builder() {
                SolutionSequence.Builder mBuilder = theFactory.get();

                @Override
                public boolean add(Solution theSolution) throws OperatorException {
                    // Copying before add lets the caller reuse or mutate theSolution after the
                    // call while the wrapped builder keeps its own copy.
                    return mBuilder.add(theSolution.copy());
                }

                @Override
                public SolutionSequence build() throws OperatorException {
                    return mBuilder.build();
                }

                @Override
                public void close() throws OperatorException {
                    mBuilder.close();
                }

                @Override
                public long size() {
                    return mBuilder.size();
                }
            };
        };
    }

    /**
     * Get a new builder factory which enforces copying of every solution added to a sorted builder: for use when joining flyweights or
     * other objects which could mutate.
     *
     * @param theFactory the factory to be wrapped, the new factory will instantiate this to get the actual builders.
     */
    public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> copyingSortedFactory(SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> theFactory) {
        // Works like copyingFactory but keeps the SortedBuilder type, so build() returns a
        // SortedSolutionSequence.
        return theHook-> {
            return new SolutionSequence.SortedBuilder() {
                SolutionSequence.SortedBuilder mBuilder = theFactory.get();

                @Override
                public boolean add(Solution theSolution) throws OperatorException {
                    return mBuilder.add(theSolution.copy());
                }

                @Override
                public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
                    return mBuilder.build();
                }

                @Override
                public void close() throws OperatorException {
                    mBuilder.close();
                }

                @Override
                public long size() {
                    return mBuilder.size();
                }
            };
        };
    }

    /**
     * Holds exactly one solution: size is 1, it is never empty, and its iterator yields that
     * solution once.
     */
    private static final class SingletonSolutionSequence implements SolutionSequence {

        private final Solution mSolution;

        private SingletonSolutionSequence(Solution theSolution) {
            mSolution = theSolution;
        }

        @Override
        public int hashCode() {
            // The hash comes from the contained solution, consistent with equals, which compares
            // only that solution.
            return mSolution.hashCode();
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            if (theObj == this) {
                return true;
            }
            // Only another SingletonSolutionSequence can be equal; any other SolutionSequence type
            // holding the same solution compares unequal from this side.
            if (theObj instanceof SingletonSolutionSequence) {
                SingletonSolutionSequence aSeq = (SingletonSolutionSequence) theObj;
                return mSolution.equals(aSeq.mSolution);
            }
            return false;
        }

        @Override
        public CloseableIterator<Solution> iterator() {
            return CloseableIterator.singleton(mSolution);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public long size() {
            return 1;
        }

        @Override
        public void close() throws OperatorException {
            // noop
        }

    }
}
