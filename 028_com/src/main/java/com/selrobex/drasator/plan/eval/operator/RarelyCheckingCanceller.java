package com.selrobex.drasator.plan.eval.operator;

/**
 * A Canceller that decorates another {@link Canceller}, but only delegates the
 * {@link #isCanceled()} check to the delegate every nth time.
 *
 */
public class RarelyCheckingCanceller implements Canceller {
    private final Canceller mCanceller;
    private final int mFrequency;

    private int mCounter = 0;
    private boolean mCancelled;

    public RarelyCheckingCanceller(Canceller theCanceller, int theFrequency) {
        mCanceller = theCanceller;
        // Checks the delegate once at construction, so an existing cancellation is seen at once.
        mCancelled = theCanceller.isCanceled();
        mFrequency = theFrequency;
    }

    @Override
    public boolean isCanceled() {
        // A cancellation is sticky. With frequency 100 the delegate is asked on calls 100, 200 and
        // so on. Frequencies of 0 or 1 ask it every time.
        if (!mCancelled && ++mCounter >= mFrequency) {
            mCancelled = mCanceller.isCanceled();
            mCounter = 0;
        }

        return mCancelled;
    }

    @Override
    public void handleCancel() {
        mCanceller.handleCancel();
    }
}
