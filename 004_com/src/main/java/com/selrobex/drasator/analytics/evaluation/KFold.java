/*
 * Estimates model quality by k-fold cross-validation. For each fold index it builds a fresh model
 * from the builder supplier and trains it on a SkipIterator view of the dataset. It then scores
 * that model with the inherited evaluate on a KeepIterator view that takes one element in every K,
 * and averages the K scores. Both views are passed as suppliers, so each consumer starts its own
 * pass over mDataset. getFinalModel trains separately on the whole dataset.
 */
package com.selrobex.drasator.analytics.evaluation;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.function.Supplier;

public class KFold<T extends Instance> extends Evaluator<T> {

    private final int mK;

    public KFold(Dataset<T> theDataset, Supplier<Model.ModelBuilder<T>> theBuilder, Supplier<EvaluationMetric> theMetric, int theK) {
        super(theDataset, theBuilder, theMetric);
        // Fewer than two folds is rejected with IllegalArgumentException.
        Preconditions.checkArgument(theK >= 2, "KFold needs at least 2 folds, %s given", theK);
        mK = theK;
    }

    @Override
    public double evaluate() {
        double aSum = 0.;
        for (int i = 0; i < mK; i++) {
            // The lambdas can only capture an effectively final copy of the loop counter.
            final int aIndex = i;
            try (final Model<T> aModel = mBuilder.get()
                                                 .add(() -> new SkipIterator<>(mDataset.iterator(),
                                                                               aIndex,
                                                                               mK - 1))
                                                 .build()) {
                aSum += evaluate(aModel,
                                 () -> new KeepIterator<>(mDataset.iterator(),
                                                          aIndex,
                                                          mK - 1));
            } catch (Exception e) {
                // Any failure, checked or unchecked, including one raised while closing the fold's
                // model, is rethrown wrapped in AnalyticsException.
                throw new AnalyticsException(e);
            }
        }
        return aSum / mK;
    }

    @Override
    public Model<T> getFinalModel() {
        // Each call builds a new model; the caller owns it, and it is not closed here.
        return mBuilder.get().add(mDataset).build();
    }

    @Override
    public String toString() {
        return "KFold=" + mK;
    }

    /**
     * Yields source positions start, start+freq+1, start+2(freq+1) and so on; with K=5 and fold 2
     * it returns positions 2, 7, 12. Guava's advance stops quietly at the end of the source, so
     * hasNext stays accurate.
     */
    static class KeepIterator<T> implements Iterator<T> {

        private final Iterator<T> mSource;
        private final int mFrequency;

        KeepIterator(Iterator<T> theSource, int theStart, int theFrequency) {
            mSource = theSource;
            mFrequency = theFrequency;
            Iterators.advance(mSource, theStart);
        }

        @Override
        public boolean hasNext() {
            return mSource.hasNext();
        }

        @Override
        public T next() {
            T aNext = mSource.next();
            Iterators.advance(mSource, mFrequency);
            return aNext;
        }
    }

    /**
     * Drops one source element whenever the count of skip calls reaches mNextToSkip, then
     * schedules the next drop mFrequency calls later. With start 0, the constructor's skip already
     * drops position 0.
     */
    static class SkipIterator<T> implements Iterator<T> {

        private final Iterator<T> mSource;
        private final int mFrequency;
        private int mIterations;
        private int mNextToSkip;

        SkipIterator(Iterator<T> theSource, int theStart, int theFrequency) {
            mSource = theSource;
            mFrequency = theFrequency;
            mIterations = 0;
            mNextToSkip = theStart;
            skip();
        }

        private void skip() {
            if (mIterations == mNextToSkip) {
                Iterators.advance(mSource, 1);
                mNextToSkip = mIterations + mFrequency;
            }
            mIterations++;
        }

        @Override
        public boolean hasNext() {
            return mSource.hasNext();
        }

        @Override
        public T next() {
            T aNext = mSource.next();
            skip();
            return aNext;
        }
    }
}
