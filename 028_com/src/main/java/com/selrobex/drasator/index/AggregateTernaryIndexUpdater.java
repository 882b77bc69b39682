/*
 * Routes each quad update into one of two pending updaters, additions or removals, which together
 * with a base index describe the wanted contents. Every update first tries to cancel the opposite
 * pending change, and records a new change only when the base disagrees with the wanted state.
 * Non-ignored results are normalised to ADDED or REMOVED and forwarded to the listener.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterators;

import java.util.function.Predicate;

/**
 * <p>Updater which records additions and removals against a base {@link TernaryIndex} in separate addition and removal updaters.</p>
 */
public class AggregateTernaryIndexUpdater extends IndexUpdaterBase<Quad> {

    private final boolean mAddition;
    private final IndexUpdater<Quad> mAddUpdater;
    private final IndexUpdater<Quad> mRemoveUpdater;
    private final Predicate<Quad> mContains;

    AggregateTernaryIndexUpdater(final TernaryIndex theBaseIndex, 
                                 final IndexUpdateFunction<Quad> theFunc, 
                                 final IndexUpdater<Quad> theAddUpdater, 
                                 final IndexUpdater<Quad> theRemoveUpdater) {
        super(theFunc);

        mAddUpdater = theAddUpdater;
        mRemoveUpdater = theRemoveUpdater;
        // Membership test on the base, built once from a single base iterator when the updater is
        // constructed.
        mContains = SkippingIterators.sortedContains(theBaseIndex.iterator());
        // Default direction for value(quad): true only when the updater's function equals the
        // insert function.
        mAddition = IndexUpdateFunctions.insert().equals(theFunc);
    }

    @Override
    public Result value(final Quad aQuad) throws IndexException {
        return value(aQuad, mAddition);
    }

    @Override
    public Result value(final Quad aQuad,
                        final IndexUpdateFunction<Quad> theUpdateFunction) throws IndexException {
        // Applies the function to no old value and the quad. A non-null result is read as an
        // addition, and null as a removal.
        boolean isAdd = theUpdateFunction.apply(null, aQuad) != null;
        return value(aQuad, isAdd);
    }

    private Result value(final Quad aQuad,
                         final boolean isAdd) throws IndexException {
        IndexUpdater<Quad> mAddTarget = isAdd ? mAddUpdater : mRemoveUpdater;
        IndexUpdater<Quad> mRemoveTarget = !isAdd ? mAddUpdater : mRemoveUpdater;

        // Example, adding q while q is pending removal: the delete on the removals succeeds and
        // nothing is inserted. If q was not pending and the base lacks it, the delete is IGNORED
        // and q goes into the additions. If the base already has q, the result stays IGNORED.
        Result aResult = mRemoveTarget.value(aQuad, IndexUpdateFunctions.delete());
        if (aResult == Result.IGNORED && (mContains.test(aQuad) != isAdd)) {
            aResult = mAddTarget.value(aQuad, IndexUpdateFunctions.insert());
        }

        if (aResult != Result.IGNORED) {
            if (isAdd) {
                if (mListener != null) {
                    mListener.added(aQuad);
                }

                // An addition that only cancelled a pending removal is still reported as ADDED.
                aResult = Result.ADDED;
            }
            else {
                if (mListener != null) {
                    mListener.removed(aQuad);
                }

                aResult = Result.REMOVED;
            }
        }

        return aResult;
    }

    @Override
    public void finish() throws IndexException {
        // Both inner updaters are finished before the base-class finish runs.
        mAddUpdater.finish();
        mRemoveUpdater.finish();
        super.finish();
    }
}
