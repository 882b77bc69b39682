package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.index.NativeReader;

import java.util.Comparator;

/**
 * Checks its cancellation point before every step and every seek, so a cancelled query stops at
 * the next element.
 */
public class NativeSkippingIterator<T> extends AbstractSkippingIterator<T> {

    private final NativeReader<T> mReader;
    private final CancellationPoint mCancellationPoint;
    private final boolean mCloseCancelPoint;

    /**
     * This constructor registers a cancellation point of its own, or a dummy one when the manager
     * is null. It owns that point and closes it in close().
     */
    public NativeSkippingIterator(NativeReader<T> theReader,
                                  Comparator<T> theComparator,
                                  String theName,
                                  CancellationManager theCancellationManager) {
        this(theReader,
             theComparator,
             theCancellationManager == null ? new DummyCancellationPoint()
                           : theCancellationManager.registerCancellationPoint("Reading from the database ",
                                                                              theName,
                                                                              AbstractOperator.CANCELLATION_THROWER),
             true);
    }

    /**
     * The caller keeps ownership of this point, and close() leaves it open.
     */
    public NativeSkippingIterator(NativeReader<T> theReader,
                                  Comparator<T> theComparator,
                                  CancellationPoint theCancellationPoint) {
        this(theReader, theComparator, theCancellationPoint, false);
    }

    private NativeSkippingIterator(NativeReader<T> theReader,
                                  Comparator<T> theComparator,
                                  CancellationPoint theCancellationPoint,
                                  boolean theOwnsCancelPoint) {
        super(theComparator);
        // A null point is rejected here rather than failing on the first step.
        Preconditions.checkNotNull(theCancellationPoint);
        mReader = theReader;
        mCancellationPoint = theCancellationPoint;
        mCloseCancelPoint = theOwnsCancelPoint;
    }

    public void performReset() {
        mReader.reset();
    }

    @Override
    final public void close() {
        try {
            // The reader is cast through Object, so the conversion is checked only at run time. A
            // reader that is not a ThreadUnsafeNativeObject throws ClassCastException at this
            // point.
            AutoCloser.close(new AutoCloseable[] { ((ThreadUnsafeNativeObject) (Object) mReader)::dispose,
                                                   () -> super.close() });
        }
        finally {
            // In the finally block, so an owned point is closed even if disposing the reader or
            // the parent close throws.
            if(mCloseCancelPoint) {
                mCancellationPoint.close();
            }
        }
    }

    @Override
    protected T computeNext() {
        mCancellationPoint.check();
        if (mReader.hasNext()) {
            return mReader.next();
        }
        else {
            return endOfData();
        }
    }

    /**
     * Repositions the native reader at the element and continues from there with a normal step.
     */
    public T computeSkipTo(T theElement) {
        mCancellationPoint.check();
        mReader.seek(theElement);
        return computeNext();
    }
}
